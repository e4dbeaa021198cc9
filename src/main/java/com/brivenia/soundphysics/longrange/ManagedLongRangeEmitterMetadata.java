package com.brivenia.soundphysics.longrange;

import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * What a managed sound presents: its logical emitter, extent, processing profile and propagation.
 * The body capsule and the attached owner are absent for emitters that have none.
 */
public record ManagedLongRangeEmitterMetadata(LongRangeEmitterKey key, LongRangeEmitterFamily family,
                                              LongRangeEmitterGeometry geometry, LongRangeEmitterProfile profile,
                                              @Nullable AcousticCapsule bodyCapsule, @Nullable UUID attachedOwnerId,
                                              float authoredAmplitude,
                                              AcousticPropagationDescriptor propagationDescriptor) {
}
