/*
 * Records the identities of a level, container, sub-level and plot, plus a mutation version, a
 * loaded chunk count and integer bounds. It then reports whether a later set of the same twelve
 * values is identical, so a caller can keep a cached result only while none of them has changed.
 * Object values are compared by reference and numbers by value.
 */
package com.brivenia.soundphysics.integration.sable;

import javax.annotation.Nullable;

final class SableAcousticStructuralAuthority {
    /**
     * Compared with == in matches, so a different instance that is equal in content still counts
     * as a change.
     */
    private final Object level;
    private final Object container;
    private final Object subLevel;
    private final Object plot;
    private final long levelMutationVersion;
    private final int loadedChunkCount;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    SableAcousticStructuralAuthority(Object level, Object container, Object subLevel, Object plot, long levelMutationVersion,
            int loadedChunkCount, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.level = level;
        this.container = container;
        this.subLevel = subLevel;
        this.plot = plot;
        this.levelMutationVersion = levelMutationVersion;
        this.loadedChunkCount = loadedChunkCount;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * Returns the given owner unchanged on a full match and null otherwise, so a caller can write
     * cached = key.reusable(cached, ...) and rebuild on null; a null owner also yields null.
     */
    @Nullable
    <T> T reusable(T owner, Object level, Object container, Object subLevel, Object plot, long levelMutationVersion,
            int loadedChunkCount, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return matches(level, container, subLevel, plot, levelMutationVersion, loadedChunkCount, minX, minY, minZ, maxX, maxY, maxZ)
                ? owner
                : null;
    }

    /**
     * Every one of the twelve values must agree; a stored maxY of 63 against a new 64 is enough to
     * fail.
     */
    boolean matches(Object level, Object container, Object subLevel, Object plot, long levelMutationVersion,
            int loadedChunkCount, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return this.level == level
                && this.container == container
                && this.subLevel == subLevel
                && this.plot == plot
                && this.levelMutationVersion == levelMutationVersion
                && this.loadedChunkCount == loadedChunkCount
                && this.minX == minX
                && this.minY == minY
                && this.minZ == minZ
                && this.maxX == maxX
                && this.maxY == maxY
                && this.maxZ == maxZ;
    }
}
