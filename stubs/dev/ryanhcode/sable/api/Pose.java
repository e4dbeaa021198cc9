// Stand-in for Sable's sub-level pose: where a sub-level's rotation point sits in the world and how
// the sub-level is turned (yaw about Y, then pitch about X, then roll about Z, in degrees).
package dev.ryanhcode.sable.api;

import net.minecraft.world.phys.Vec3;

public record Pose(Vec3 position, Vec3 rotationPoint, double yaw, double pitch, double roll) {
    public Vec3 transformPosition(Vec3 plotPosition) {
        return position.add(rotate(plotPosition.subtract(rotationPoint)));
    }

    public Vec3 transformPositionInverse(Vec3 worldPosition) {
        return rotationPoint.add(rotateInverse(worldPosition.subtract(position)));
    }

    public Vec3 transformNormal(Vec3 normal) {
        return rotate(normal);
    }

    public Vec3 transformNormalInverse(Vec3 normal) {
        return rotateInverse(normal);
    }

    private Vec3 rotate(Vec3 v) {
        return yaw(pitch(roll(v, roll), pitch), yaw);
    }

    private Vec3 rotateInverse(Vec3 v) {
        return roll(pitch(yaw(v, -yaw), -pitch), -roll);
    }

    private static Vec3 yaw(Vec3 v, double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    private static Vec3 pitch(Vec3 v, double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        return new Vec3(v.x, v.y * c - v.z * s, v.y * s + v.z * c);
    }

    private static Vec3 roll(Vec3 v, double degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        return new Vec3(v.x * c - v.y * s, v.x * s + v.y * c, v.z);
    }
}
