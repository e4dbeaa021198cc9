package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.PropagationBranchTracker;
import com.brivenia.soundphysics.propagation.RetardedRoot;

import javax.annotation.Nullable;

/**
 * One resolve of the cursor: the presentation when propagated, else the status with what was
 * known, the newest frame and the root for diagnostics.
 */
public record CoherentDelayedPresentationResult(CoherentDelayedPresentationStatus status,
                                                @Nullable AcousticPresentation presentation,
                                                @Nullable AcousticEmissionFrame currentFrame,
                                                @Nullable RetardedRoot root,
                                                @Nullable PropagationBranchTracker.Selection selection,
                                                int segmentCount, int rootCount) {
    /**
     * True only for EXACT_PROPAGATED with a presentation present. Any other status, or a null
     * presentation under that status, reads as not propagated, so presentation() is only
     * meaningful when this holds.
     */
    public boolean propagated() {
        return status == CoherentDelayedPresentationStatus.EXACT_PROPAGATED && presentation != null;
    }
}
