package com.brivenia.soundphysics.longrange;

import net.minecraft.world.phys.Vec3;

/**
 * A segment swept by a radius, such as the body of a train car.
 */
public record AcousticCapsule(Vec3 start, Vec3 end, double radius) {
    public Vec3 midpoint() {
        // Halfway between the ends; the radius plays no part.
        return start.lerp(end, 0.5D);
    }

    public AcousticCapsule translate(Vec3 offset) {
        // Both ends move by the same offset and the radius is kept, so the shape is unchanged.
        return new AcousticCapsule(start.add(offset), end.add(offset), radius);
    }

    /**
     * Blends both ends and the radius by the same fraction; 0 gives this capsule, 1 the other.
     */
    public AcousticCapsule lerp(AcousticCapsule other, double fraction) {
        return new AcousticCapsule(start.lerp(other.start, fraction), end.lerp(other.end, fraction),
                radius + (other.radius - radius) * fraction);
    }
}
