package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/** Detects source motion discontinuities that must start a new motion epoch. */
public final class AcousticMotionEpochTracker {
    /**
     * Position noise a tick may show beyond what the speed limit explains, in blocks.
     */
    private static final double JUMP_SLACK_BLOCKS = 1.0D;

    public enum ResetReason { NONE, INITIAL, TIME_ROLLBACK, DISCONTINUITY, INVALID }

    public record Observation(long epoch, boolean accepted, boolean reset, ResetReason reason, boolean velocityReliable) {}

    /**
     * Starts at 0, so the first accepted observation gives epoch 1.
     */
    private long epoch;
    private long lastTick = Long.MIN_VALUE;
    private Vec3 position;

    /**
     * Non-finite input, or a velocity beyond the speed limit, is rejected and leaves the tracker
     * untouched.
     */
    public Observation observe(long tick, Vec3 currentPosition, Vec3 velocity, boolean velocityReliable,
                               double maxSpeedBlocksPerSecond) {
        // A rejected observation reports the current epoch and an unreliable velocity.
        if (tick < 0L || !finite(currentPosition) || !finite(velocity) || !Double.isFinite(maxSpeedBlocksPerSecond)
                || maxSpeedBlocksPerSecond <= 0.0D || velocity.length() > maxSpeedBlocksPerSecond)
            return new Observation(epoch, false, false, ResetReason.INVALID, false);
        ResetReason reason = ResetReason.NONE;
        // A repeat of the same tick is no rollback, but it is allowed only the 1-block slack.
        if (position == null) reason = ResetReason.INITIAL;
        else if (tick < lastTick) reason = ResetReason.TIME_ROLLBACK;
        // A move the speed limit cannot explain over the elapsed ticks, at 20 per second, is a
        // jump; for example 30 blocks in one tick at a limit of 350 blocks per second (17.5 + 1).
        else if (position.distanceTo(currentPosition)
                > maxSpeedBlocksPerSecond * (tick - lastTick) / 20.0D + JUMP_SLACK_BLOCKS) reason = ResetReason.DISCONTINUITY;
        boolean reset = reason != ResetReason.NONE;
        // The epoch skips 0 and restarts at 1 on overflow.
        if (reset) epoch = epoch == Long.MAX_VALUE ? 1L : epoch + 1L;
        // Velocity is reliable only across an unbroken step forward in time, never on the tick of
        // a reset or a repeated tick.
        boolean reliable = velocityReliable && !reset && tick > lastTick;
        // After a rollback or jump the new position becomes the reference, so later ticks are
        // judged from it.
        lastTick = tick; position = currentPosition;
        return new Observation(epoch, true, reset, reason, reliable);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
