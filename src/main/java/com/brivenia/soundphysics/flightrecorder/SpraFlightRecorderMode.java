package com.brivenia.soundphysics.flightrecorder;

/**
 * How much a session records: the baseline, or high or extreme detail while their keys are
 * active. Each mode samples the listener and target sounds at its own tick interval.
 */
public enum SpraFlightRecorderMode {
    /**
     * At twenty ticks a second, baseline samples once a second, high four times a second, and
     * extreme every tick.
     */
    BASELINE(20),
    HIGH(5),
    EXTREME(1);

    private final int sampleIntervalTicks;

    SpraFlightRecorderMode(int sampleIntervalTicks) {
        this.sampleIntervalTicks = sampleIntervalTicks;
    }

    /**
     * Extreme detail wins over high detail.
     */
    public static SpraFlightRecorderMode effective(boolean highToggleActive, boolean extremeToggleActive) {
        // Extreme is checked first, so both keys active gives EXTREME.
        if (extremeToggleActive) {
            return EXTREME;
        }
        return highToggleActive ? HIGH : BASELINE;
    }

    int sampleIntervalTicks() {
        return sampleIntervalTicks;
    }
}
