package com.brivenia.soundphysics.propagation.runtime;

import java.util.Locale;

/**
 * Why a delayed presentation was or was not resolved for one voice and receive time.
 */
public enum CoherentDelayedPresentationStatus {
    INVALID_INPUT,
    INSUFFICIENT_HISTORY,
    DIMENSION_EPOCH_MISMATCH,
    DIMENSION_MISMATCH,
    EPOCH_MISMATCH,
    /**
     * The source is near enough that the native sound is presented as it is.
     */
    CURRENT_NATIVE,
    NO_CAUSAL_ROOT,
    UNRELIABLE_MOTION,
    EXACT_PROPAGATED;

    /**
     * Locale.ROOT keeps the lower-case name the same under any default locale, so diagnostics
     * always read, for example, exact_propagated.
     */
    public String diagnosticName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
