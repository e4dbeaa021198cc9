package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Infers a propeller's velocity, in blocks per second, from the change of its centre between
 * successive observations at 20 ticks per second. Speed limits are left to the motion continuity
 * check that reads the result.
 */
public final class PropellerInferredMotionTracker {
    /**
     * Over a longer gap the emitter may have turned or changed speed, so the mean velocity across
     * it is no measure of the current one.
     */
    private static final long MAX_GAP_TICKS = 5L;
    private static final Sample UNRELIABLE = new Sample(Vec3.ZERO, false);

    @Nullable
    private Vec3 lastCenter;
    private long lastTick;

    /**
     * The first sample, one after clear(), one whose tick does not advance and one after a gap
     * give no velocity; each still becomes the base for the next difference.
     */
    public Sample observe(long gameTick, Vec3 center) {
        Vec3 previous = lastCenter;
        // A tick earlier than the last one gives a negative gap and is handled like a repeated
        // tick.
        long elapsedTicks = gameTick - lastTick;
        lastCenter = center;
        lastTick = gameTick;
        if (previous == null || elapsedTicks <= 0L || elapsedTicks > MAX_GAP_TICKS) {
            return UNRELIABLE;
        }
        // Example: a 0.5-block move over 2 ticks gives 0.5 * 20 / 2 = 5 blocks per second.
        return new Sample(center.subtract(previous).scale(20.0 / elapsedTicks), true);
    }

    public void clear() {
        lastCenter = null;
        // Resetting lastTick is not what marks the next sample unreliable; a null centre alone
        // does that.
        lastTick = 0L;
    }

    public record Sample(Vec3 velocity, boolean reliable) {
    }
}
