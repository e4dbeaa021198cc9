package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the live voices of each owner, so an owner is kept exactly while one of its voices is.
 */
final class SablePropellerOwnerVoiceReferences {
    private final Map<PhysicalAcousticOwnerKey, Integer> liveVoices = new HashMap<>();

    void voiceInserted(AcousticVoiceKey voice) {
        // An owner's first voice starts its count at 1. Inserting the same voice again counts
        // again, so it needs as many removals.
        liveVoices.merge(voice.owner(), 1, Integer::sum);
    }

    /**
     * The owner's count is dropped at zero, so a removal without its insertion cannot go negative.
     */
    void voiceRemoved(AcousticVoiceKey voice) {
        liveVoices.computeIfPresent(voice.owner(), (owner, count) -> count > 1 ? count - 1 : null);
    }

    boolean hasLiveVoices(PhysicalAcousticOwnerKey owner) {
        // An owner is present only while its count is at least 1, because a count reaching zero
        // removes the key.
        return liveVoices.containsKey(owner);
    }

    void clear() {
        liveVoices.clear();
    }
}
