package com.brivenia.soundphysics.integration.sable;

/**
 * Numbers the propeller client's observation passes, one a tick. A generation is never 0, so a
 * stored 0 always means "not observed".
 */
final class SablePropellerObservationGeneration {
    private long current;

    /**
     * Starts the next pass. When the counter would overflow it starts again at 1, after the
     * callback has zeroed every stored generation so that none can match a new one.
     */
    long begin(Runnable onWrap) {
        // The callback runs before the counter restarts, so every stored generation is zeroed
        // before any new pass can equal it.
        if (current == Long.MAX_VALUE) {
            onWrap.run();
            current = 0L;
        }
        current += 1L;
        return current;
    }

    /**
     * The next pass after this is numbered 1 again. This does not zero any stored generation.
     */
    void clear() {
        current = 0L;
    }
}
