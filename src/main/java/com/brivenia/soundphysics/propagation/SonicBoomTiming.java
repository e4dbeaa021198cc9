package com.brivenia.soundphysics.propagation;

/**
 * Spacing of the two shocks of a boom's N-wave, which pass the listener one body length apart.
 */
public final class SonicBoomTiming {
    /**
     * SonicBoomArrival accepts only a delay from 35 ms to 180 ms, so the delay is clamped to them.
     */
    static final double MINIMUM_REAR_SHOCK_DELAY_SECONDS = 0.035D;
    static final double MAXIMUM_REAR_SHOCK_DELAY_SECONDS = 0.18D;

    private SonicBoomTiming() {
    }

    /**
     * The body length over the speed; for example 64 blocks at 400 blocks per second gives
     * 0.16 s. Invalid input gives the minimum.
     */
    public static double rearShockDelaySeconds(double effectiveLength, double speed) {
        // Zero speed gives infinity or NaN, and both fall back to the minimum, as does a negative
        // delay.
        double delay = effectiveLength / speed;
        if (!Double.isFinite(delay) || delay <= 0.0D) {
            return MINIMUM_REAR_SHOCK_DELAY_SECONDS;
        }
        // Example: 100 blocks at 400 blocks per second gives 0.25 s, clamped to 0.18 s.
        return Math.max(MINIMUM_REAR_SHOCK_DELAY_SECONDS, Math.min(MAXIMUM_REAR_SHOCK_DELAY_SECONDS, delay));
    }
}
