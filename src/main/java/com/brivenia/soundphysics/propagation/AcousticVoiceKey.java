package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;

/**
 * One voice of a physical owner: a logical emitter's layer.
 */
public record AcousticVoiceKey(PhysicalAcousticOwnerKey owner, LongRangeEmitterKey logicalEmitter, String layer) {
    @Override
    public String toString() {
        // The three parts are joined with a '|' separator, in owner, emitter, layer order.
        return owner + "|" + logicalEmitter + "|" + layer;
    }
}
