package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * Tuning shared by the propeller acoustics.
 */
public final class PropellerLongRangeTuning {
    private static final double DEFAULT_RPM_REFERENCE = 192.0D;

    private PropellerLongRangeTuning() {
    }

    /**
     * The rpm at which a propeller counts as running at full speed.
     */
    public static double rpmReference(SoundPhysicsConfig config) {
        double value = config.propellerLongRangeRpmReference.get();
        // A NaN, infinite, zero or negative setting falls back to 192, so rpm = reference * pitch
        // stays positive.
        return Double.isFinite(value) && value > 0.0D ? value : DEFAULT_RPM_REFERENCE;
    }
}
