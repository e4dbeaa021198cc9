package com.brivenia.soundphysics.world;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A version per client level that moves on every block or chunk change, so geometry built from
 * the level can tell when it went stale.
 */
public final class ClientChunkMutationTracker {
    /**
     * Weak keys let a level that is no longer referenced leave the map; the map is not thread
     * safe, so every access is synchronized.
     */
    private static final Map<ClientLevel, Long> VERSIONS = new WeakHashMap<>();

    private ClientChunkMutationTracker() {
    }

    public static synchronized long version(ClientLevel level) {
        // A level never mutated reads 0; its first mutation makes it 1.
        return VERSIONS.getOrDefault(level, 0L);
    }

    /**
     * Called where a block of the level changes or a chunk is loaded or unloaded.
     */
    public static synchronized void onLevelMutated(ClientLevel level) {
        VERSIONS.merge(level, 1L, Long::sum);
    }
}
