package com.brivenia.soundphysics.longrange;

/**
 * The kind of managed long-range emitter a sound belongs to.
 */
public enum LongRangeEmitterFamily {
    AERONAUTICS_PROPELLER,
    /**
     * The train body projection gives its emitters this family.
     */
    GENERAL
}
