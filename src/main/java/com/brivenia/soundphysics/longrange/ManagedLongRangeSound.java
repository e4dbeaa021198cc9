package com.brivenia.soundphysics.longrange;

/**
 * A sound whose long-range presentation is set by this mod rather than by its own position.
 */
public interface ManagedLongRangeSound {
    ManagedDopplerMotion spra$managedDopplerMotion();

    /**
     * The emitter's key, extent, profile and propagation, as presented for this sound.
     */
    ManagedLongRangeEmitterMetadata spra$managedEmitterMetadata();
}
