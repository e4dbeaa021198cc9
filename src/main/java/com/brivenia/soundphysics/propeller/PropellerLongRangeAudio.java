package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * How far the long-range propeller audio carries a propeller sound.
 */
public final class PropellerLongRangeAudio {
    private static final double DEFAULT_PROCESSING_DISTANCE = 512.0D;

    private PropellerLongRangeAudio() {
    }

    /**
     * The distance within which the source is still processed: the propeller long-range distance,
     * held under its absolute cap, while long range applies to propellers; otherwise the distance
     * every sound is processed within. The config's defaults apply before it loads.
     */
    public static double processingDistanceFor(int sourceId, SoundPhysicsSoundPolicy.SoundContext context) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null) {
            return DEFAULT_PROCESSING_DISTANCE;
        }
        // The global long-range switch and the propeller switch must both be on, and the context
        // must be an Aeronautics propeller; otherwise the general distance applies.
        if (!config.longRangeEmittersEnabled.get() || !config.propellerLongRangeEnabled.get()
                || !SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)) {
            return config.maxSoundProcessingDistance.get();
        }
        // The smaller value wins: a 2048-block distance under a 1024-block cap gives 1024.
        return Math.min(config.propellerLongRangeMaxProcessingDistance.get(),
                config.propellerLongRangeAbsoluteCapBlocks.get());
    }
}
