package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.AcousticPresentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest delayed presentation of each managed proxy's OpenAL source, keyed by source id and
 * generation so a reused id never reads an older proxy's presentation.
 */
public final class ManagedAcousticPresentationRegistry {
    private static final Map<SourceKey, Entry> PRESENTATIONS = new ConcurrentHashMap<>();

    private ManagedAcousticPresentationRegistry() {
    }

    public static void observe(int sourceId, long generation, AcousticPresentation presentation, long gameTick) {
        // Ids and generations at or below 0 and a null presentation are dropped and never reach
        // the map.
        if (sourceId <= 0 || generation <= 0L || presentation == null) return;
        // A later observe for the same id and generation replaces the earlier entry.
        PRESENTATIONS.put(new SourceKey(sourceId, generation), new Entry(presentation, gameTick));
    }

    public static void remove(int sourceId, long generation) {
        // Entries are only ever dropped here, and only for the exact id and generation they were
        // stored under.
        PRESENTATIONS.remove(new SourceKey(sourceId, generation));
    }

    public static int size() {
        return PRESENTATIONS.size();
    }

    private record SourceKey(int sourceId, long generation) {}

    private record Entry(AcousticPresentation presentation, long gameTick) {}
}
