/*
 * Turns per-tick listener observations into a motion epoch that advances whenever the listener's
 * movement cannot be treated as continuous, plus a velocity estimate while it is continuous. Each
 * accepted observation is compared with the last accepted one, and the first discontinuity found,
 * in a fixed priority order, becomes the reset reason. Invalid input is reported without touching
 * stored state, and clear forgets the last observation but keeps the epoch counter.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Detects listener discontinuities that must invalidate motion history. */
public final class ListenerAcousticEpochTracker {
    public static final double TELEPORT_DISTANCE_BLOCKS = 16.0D;
    public static final String ROOT_ACOUSTIC_SPACE = "root";

    public enum ResetReason { NONE, INITIAL, TIME_ROLLBACK, DIMENSION_CHANGED, CAMERA_OWNER_CHANGED, ACOUSTIC_SPACE_CHANGED, TELEPORT, INVALID }

    public record Observation(long epoch, boolean accepted, boolean reset, ResetReason reason, Vec3 position, Vec3 velocity,
                              boolean velocityReliable, String acousticSpaceId) {}

    private long epoch;
    private long lastTick = Long.MIN_VALUE;
    /**
     * Last accepted state; a null position means no observation since construction or clear.
     */
    private Object dimension, cameraOwner; private String acousticSpace = ROOT_ACOUSTIC_SPACE; private Vec3 position;

    public Observation observe(long tick, Object currentDimension, Object currentCameraOwner, Vec3 currentPosition,
                               String currentAcousticSpace) {
        // A negative tick, a null dimension or camera owner, or a null or non-finite position is
        // refused with stored state and epoch unchanged.
        if (tick < 0L || currentDimension == null || currentCameraOwner == null || !finite(currentPosition))
            return new Observation(epoch, false, false, ResetReason.INVALID, currentPosition, Vec3.ZERO, false,
                    acousticSpace);
        String normalizedSpace = normalizeSpace(currentAcousticSpace);
        ResetReason reason = ResetReason.NONE;
        // Checks run in order and the first match wins, so a rollback in a new dimension reports
        // TIME_ROLLBACK.
        if (position == null) reason = ResetReason.INITIAL;
        else if (tick < lastTick) reason = ResetReason.TIME_ROLLBACK;
        else if (!Objects.equals(dimension, currentDimension)) reason = ResetReason.DIMENSION_CHANGED;
        else if (cameraOwner != currentCameraOwner) reason = ResetReason.CAMERA_OWNER_CHANGED;
        else if (!Objects.equals(acousticSpace, normalizedSpace)) reason = ResetReason.ACOUSTIC_SPACE_CHANGED;
        else if (position.distanceTo(currentPosition) > TELEPORT_DISTANCE_BLOCKS) reason = ResetReason.TELEPORT;
        Vec3 velocity = Vec3.ZERO; boolean reliable = false;
        // A repeated tick has no elapsed time, so it keeps a zero, unreliable velocity instead of
        // dividing by zero.
        if (reason == ResetReason.NONE && tick > lastTick) {
            // Ticks run at 20 per second.
            double elapsed = (tick - lastTick) / 20.0D;
            // Moving 1 block over 2 ticks gives 0.1 seconds elapsed and 10 blocks per second.
            velocity = currentPosition.subtract(position).scale(1.0D / elapsed);
            reliable = finite(velocity); if (!reliable) velocity = Vec3.ZERO;
        }
        // The epoch starts at 0, so the INITIAL first observation yields 1; past Long.MAX_VALUE it
        // wraps to 1, never returning to 0 or going negative.
        boolean reset = reason != ResetReason.NONE; if (reset) epoch = epoch == Long.MAX_VALUE ? 1L : epoch + 1L;
        lastTick = tick; dimension = currentDimension; cameraOwner = currentCameraOwner;
        acousticSpace = normalizedSpace; position = currentPosition;
        return new Observation(epoch, true, reset, reason, currentPosition, velocity, reliable, normalizedSpace);
    }

    public void clear() { lastTick = Long.MIN_VALUE; dimension = null; cameraOwner = null; acousticSpace = ROOT_ACOUSTIC_SPACE; position = null; }
    public long epoch() { return epoch; }

    /**
     * A null or blank space counts as the root space, so omitting it never counts as a change.
     */
    private static String normalizeSpace(String value) {
        return value == null || value.isBlank() ? ROOT_ACOUSTIC_SPACE : value;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
