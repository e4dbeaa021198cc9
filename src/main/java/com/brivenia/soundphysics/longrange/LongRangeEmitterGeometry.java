package com.brivenia.soundphysics.longrange;

import net.minecraft.world.phys.Vec3;

/**
 * The extent a managed emitter occupies; distances are measured from its closest point.
 */
public sealed interface LongRangeEmitterGeometry {
    /**
     * The point of the emitter nearest to the listener; a listener inside the emitter is its own
     * closest point.
     */
    Vec3 closestPoint(Vec3 listener);

    record Point(Vec3 position) implements LongRangeEmitterGeometry {
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            // A point has no extent, so it is its own closest point for every listener.
            return position;
        }
    }

    record Sphere(Vec3 center, double radius) implements LongRangeEmitterGeometry {
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            // For example, a sphere of radius 2 at the origin and a listener at (10, 0, 0) give
            // (2, 0, 0).
            return towards(center, listener, radius);
        }
    }

    record Capsule(AcousticCapsule capsule) implements LongRangeEmitterGeometry {
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            Vec3 axis = capsule.end().subtract(capsule.start());
            double lengthSqr = axis.lengthSqr();
            // The listener is projected onto the axis and clamped to its ends; a capsule whose
            // ends coincide behaves as a sphere around the start.
            double fraction = lengthSqr <= 0.0D ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, listener.subtract(capsule.start()).dot(axis) / lengthSqr));
            return towards(capsule.start().add(axis.scale(fraction)), listener, capsule.radius());
        }
    }

    record Disc(Vec3 center, Vec3 axis, double radius) implements LongRangeEmitterGeometry {
        @Override
        public Vec3 closestPoint(Vec3 listener) {
            // The axis may be of any length; only its direction is used.
            Vec3 normal = axis.normalize();
            Vec3 offset = listener.subtract(center);
            // The listener is dropped into the disc plane, then pulled in to the rim. For example,
            // a listener 10 blocks out in the plane of a disc of radius 2 gives the rim point 2
            // blocks from the center.
            Vec3 planar = offset.subtract(normal.scale(offset.dot(normal)));
            double planarLength = planar.length();
            return planarLength <= radius ? center.add(planar) : center.add(planar.scale(radius / planarLength));
        }
    }

    /**
     * Gives the listener itself when it lies within the radius of the center, else the surface
     * point toward it. A listener exactly at the center counts as inside when the radius is not
     * negative, so the division never sees a zero distance then.
     */
    private static Vec3 towards(Vec3 center, Vec3 listener, double radius) {
        Vec3 offset = listener.subtract(center);
        double distance = offset.length();
        return distance <= radius ? listener : center.add(offset.scale(radius / distance));
    }
}
