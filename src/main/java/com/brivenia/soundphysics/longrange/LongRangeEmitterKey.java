package com.brivenia.soundphysics.longrange;

/**
 * One logical emitter of a family, such as one propeller of a craft.
 */
public record LongRangeEmitterKey(String family, String id) {
    public static LongRangeEmitterKey of(String family, String id) {
        // Same as the constructor. Equality compares both family and id.
        return new LongRangeEmitterKey(family, id);
    }

    @Override
    public String toString() {
        return family + "/" + id;
    }
}
