/*
 * Identifies one sonic-boom arrival by owner, motion epoch, supersonic run, crossing ordinal and
 * listener acoustic epoch; equal components give equal keys.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

/** Stable identity for one receiver arrival. */
public record SonicBoomEventKey(PhysicalAcousticOwnerKey owner, long motionEpoch,
                                long supersonicRunId, long crossingOrdinal,
                                long listenerAcousticEpoch) {
    public SonicBoomEventKey {
        owner = Objects.requireNonNull(owner, "owner");
        // Motion epoch may be zero, but the run id, crossing ordinal and listener epoch must be
        // positive.
        if (motionEpoch < 0L || supersonicRunId <= 0L || crossingOrdinal <= 0L
                || listenerAcousticEpoch <= 0L) {
            throw new IllegalArgumentException("Invalid sonic-boom event identity");
        }
    }
}
