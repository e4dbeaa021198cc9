package com.brivenia.soundphysics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Issues a generation each time an OpenAL source id is bound to a channel, so that state keyed by
 * a source id can tell a reused id from the source it was recorded for.
 */
public final class AudioSourceLifecycle {
    /**
     * An id holds only its latest generation, so a reused id overwrites the old one.
     */
    private static final ConcurrentHashMap<Integer, Long> GENERATIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_GENERATION = new AtomicLong();

    private AudioSourceLifecycle() {
    }

    /**
     * Called when a channel creates its source; returns the source's new generation.
     */
    public static long onSourceCreated(int sourceId) {
        // The counter starts at 0 and increments before use, so 0 is never issued and can mean
        // none.
        long generation = NEXT_GENERATION.incrementAndGet();
        GENERATIONS.put(sourceId, generation);
        return generation;
    }

    /**
     * Called when a channel destroys its source. The generation retires only after the destroy
     * hooks have run, so they can still read it.
     */
    public static void onSourceDestroyed(int sourceId) {
        SoundPhysics.onSourceDestroyed(sourceId, generationFor(sourceId));
        GENERATIONS.remove(sourceId);
    }

    /**
     * Returns 0 when the id has no generation.
     */
    public static long generationFor(int sourceId) {
        return GENERATIONS.getOrDefault(sourceId, 0L);
    }

    /**
     * A generation of 0 or less never matches, so the 0 that generationFor returns for an unknown
     * id is never current.
     */
    public static boolean isCurrentGeneration(int sourceId, long generation) {
        return generation > 0L && generation == generationFor(sourceId);
    }
}
