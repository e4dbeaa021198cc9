package com.brivenia.soundphysics.flightrecorder;

import java.util.Locale;

/**
 * How a detail key drives its detail level: each press flips it, or it is active while held.
 */
public enum SpraFlightRecorderInputMode {
    TOGGLE,
    HOLD;

    /**
     * Unknown or blank config values fall back to TOGGLE.
     */
    public static SpraFlightRecorderInputMode valueOfSafe(String configValue) {
        if (configValue != null) {
            for (SpraFlightRecorderInputMode mode : values()) {
                // Trimming and uppercasing with Locale.ROOT lets " hold " match HOLD under any
                // default locale.
                if (mode.name().equals(configValue.trim().toUpperCase(Locale.ROOT))) {
                    return mode;
                }
            }
        }
        return TOGGLE;
    }

    /**
     * Returns the new active state: an odd number of presses flips a toggle, and a hold follows
     * the key.
     */
    public boolean apply(boolean currentToggleActive, boolean keyDown, int presses) {
        if (this == HOLD) {
            // A hold ignores presses and the previous state.
            return keyDown;
        }
        // Two presses in one poll leave a toggle as it was, and three presses flip it.
        return presses % 2 == 1 ? !currentToggleActive : currentToggleActive;
    }
}
