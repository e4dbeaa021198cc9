package com.brivenia.soundphysics.propagation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A straight piece of a source path: it leaves the start position at the start time and moves at
 * a constant velocity until the end time.
 */
public record AcousticTrajectorySegment(int index, double startTimeSeconds, double endTimeSeconds, Vec3 startPosition,
                                        Vec3 velocity, ResourceKey<Level> dimension, long motionEpoch) {
    /**
     * Checks only that the numbers are finite; the solver separately rejects an end time not after
     * the start.
     */
    public boolean isFinite() {
        return Double.isFinite(startTimeSeconds) && Double.isFinite(endTimeSeconds) && startPosition != null
                && velocity != null && Double.isFinite(startPosition.x) && Double.isFinite(startPosition.y)
                && Double.isFinite(startPosition.z) && Double.isFinite(velocity.x) && Double.isFinite(velocity.y)
                && Double.isFinite(velocity.z);
    }

    public Vec3 positionAt(double timeSeconds) {
        // Extrapolates without clamping to the segment's span. Example: start (0,0,0) at 1 s,
        // velocity (2,0,0), time 3 s gives (4,0,0).
        return startPosition.add(velocity.scale(timeSeconds - startTimeSeconds));
    }
}
