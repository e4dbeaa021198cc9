// Stand-in for Minecraft's net.minecraft.world.phys.Vec3 (immutable double vector).
package net.minecraft.world.phys;

public final class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

    private static final double NORMALIZE_EPSILON = 1.0E-8D;

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(Vec3 other) {
        return new Vec3(x + other.x, y + other.y, z + other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    /** Unit vector in the same direction; a (near-)zero vector yields {@link #ZERO}. */
    public Vec3 normalize() {
        double length = length();
        // The negated test also sends a NaN length to ZERO, where Minecraft's less-than check
        // would divide and give NaN components.
        if (!(length >= NORMALIZE_EPSILON)) {
            return ZERO;
        }
        return new Vec3(x / length, y / length, z / length);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double distanceToSqr(Vec3 other) {
        double dx = other.x - x;
        double dy = other.y - y;
        double dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceTo(Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    /** Linear interpolation: {@code t = 0} gives this vector, {@code t = 1} gives {@code target}. */
    public Vec3 lerp(Vec3 target, double t) {
        return new Vec3(
                x + (target.x - x) * t,
                y + (target.y - y) * t,
                z + (target.z - z) * t);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Vec3 vec)) {
            return false;
        }
        return Double.compare(x, vec.x) == 0
                && Double.compare(y, vec.y) == 0
                && Double.compare(z, vec.z) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(x);
        result = 31 * result + Double.hashCode(y);
        result = 31 * result + Double.hashCode(z);
        return result;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
