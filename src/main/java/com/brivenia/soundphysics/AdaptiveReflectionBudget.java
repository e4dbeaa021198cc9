package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * How many reflection rays and bounces a sound's trace may spend. With the adaptive budget on,
 * traces past half the sound starts allowed in a tick get a quarter of the rays and half the
 * bounces, so a burst of sounds does not stall the tick.
 */
final class AdaptiveReflectionBudget {
    static final int FULL_RAYS = 32;
    static final int FULL_BOUNCES = 4;
    /**
     * Long.MIN_VALUE, so the first call starts a new tick.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int tracesThisTick;

    private AdaptiveReflectionBudget() {
    }

    /**
     * Synchronized because the tick and its count change together. Example: with 20 starts allowed
     * per tick, the 11th trace gets 8 rays and 2 bounces. With a limit of 0 or 1, every trace is
     * reduced.
     */
    static synchronized Budget next(SoundPhysicsConfig config, long gameTime) {
        if (gameTime != budgetTick) {
            budgetTick = gameTime;
            tracesThisTick = 0;
        }
        tracesThisTick++;
        if (config.adaptiveReflectionBudgetEnabled.get()
                && tracesThisTick > config.soundPhysicsMaxSoundStartsPerTick.get() / 2) {
            return new Budget(FULL_RAYS / 4, FULL_BOUNCES / 2);
        }
        return new Budget(FULL_RAYS, FULL_BOUNCES);
    }

    record Budget(int rays, int bounces) {
    }
}
