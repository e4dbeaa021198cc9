/*
 * Keeps one ClientLevelProxy for the client's current level and hands the same proxy back until a
 * different level is asked for.
 */
package com.brivenia.soundphysics.utils;

import com.brivenia.soundphysics.world.ClientLevelProxy;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class LevelAccessUtils {
    private static volatile ClientLevelProxy current;

    private LevelAccessUtils() {
    }

    /**
     * The read view of the given level while it is the client's current level, otherwise null.
     */
    @Nullable
    public static ClientLevelProxy getClientLevelProxy(Minecraft client, @Nullable ClientLevel level) {
        // A level that is not the client's current one gets no proxy, and the cached proxy is left
        // untouched.
        if (level == null || client.level != level) {
            return null;
        }
        ClientLevelProxy proxy = current;
        // If two callers race here, both may build a proxy and the last write wins; each caller
        // still returns a proxy for the level it asked about.
        if (proxy == null || proxy.level() != level) {
            proxy = new ClientLevelProxy(level);
            current = proxy;
        }
        return proxy;
    }
}
