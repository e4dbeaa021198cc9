/*
 * Builds a new snapshot of the client level's sub-levels in publish and swaps it into the volatile
 * current reference, which readers take without the lock. Per sub-level UUID a block copy is
 * cached and reused while its authority check passes; otherwise it is copied again. The membership
 * version steps only when the hash of the sorted set of acoustic ids changes. publish and reset
 * share the class lock; the diagnostics counters are atomic and read by summaryText.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.world.ClientChunkMutationTracker;

import dev.ryanhcode.sable.api.SubLevel;
import dev.ryanhcode.sable.api.SubLevelContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Publishes, once a tick, the Sable spaces of the client level. A sub-level's block copy is kept
 * from one publication to the next while its structural authority still matches.
 */
final class SableAcousticSnapshotManager {
    private static final Diagnostics DIAGNOSTICS = new Diagnostics();
    /**
     * Keyed by sub-level UUID; publish never removes entries for sub-levels that disappear, only
     * reset clears them.
     */
    private static final Map<UUID, SableAcousticSpace.Structure> STRUCTURES = new HashMap<>();
    @Nullable
    private static volatile SableAcousticSnapshot current;
    /**
     * Both are read and written only inside publish, under the class lock.
     */
    private static long membershipVersion;
    private static long lastMembershipSignature;

    private SableAcousticSnapshotManager() {
    }

    /**
     * The latest publication, which may belong to a level that has since been replaced; callers
     * check that it is for their level.
     */
    @Nullable
    static SableAcousticSnapshot currentForLevel(@Nullable ClientLevel level) {
        // Gives the same snapshot whatever level is passed; null only for a null level or when
        // nothing is published.
        return level == null ? null : current;
    }

    static boolean isCurrentPublication(SableAcousticSnapshot snapshot) {
        // Identity comparison: any later publish makes an older snapshot non-current even with the
        // same spaces.
        return snapshot == current;
    }

    static Diagnostics diagnostics() {
        return DIAGNOSTICS;
    }

    /**
     * The spaces that contain the sound's source.
     */
    static List<SableAcousticSpace> sourceCandidates(SableAcousticSnapshot snapshot, AcousticSceneContext context) {
        return snapshot.candidatesForPoint(context.sourcePosition());
    }

    static synchronized void publish(ClientLevel level) {
        SubLevelContainer container = SubLevelContainer.get(level);
        List<SableAcousticSpace> spaces = new ArrayList<>();
        TreeSet<String> ids = new TreeSet<>();
        // A level without a container still publishes a snapshot, with no spaces.
        if (container != null) {
            long mutationVersion = ClientChunkMutationTracker.version(level);
            for (SubLevel subLevel : container.subLevels()) {
                SableAcousticSpace.Structure structure = STRUCTURES.get(subLevel.id());
                // A missing entry or a failed authority check leads to a full copy that replaces
                // the entry.
                if (structure == null || !structure.reusableFor(level, container, subLevel, mutationVersion)) {
                    structure = SableAcousticSpace.Structure.copy(level, container, subLevel, mutationVersion);
                    STRUCTURES.put(subLevel.id(), structure);
                    DIAGNOSTICS.structureCopies.incrementAndGet();
                } else {
                    DIAGNOSTICS.structureReuses.incrementAndGet();
                }
                // The pose is read at publication, so a craft's movement shows only in the next
                // publication.
                SableAcousticSpace space = new SableAcousticSpace(subLevel, structure, subLevel.pose());
                spaces.add(space);
                ids.add(space.acousticId());
            }
        }
        // The hash of the sorted id set; an empty set hashes to 0, equal to the starting
        // signature, so a first publication with no sub-levels leaves the version at 0.
        long signature = ids.hashCode();
        // Moving or reshaping a sub-level does not step the version; only a different id set does.
        if (signature != lastMembershipSignature) {
            lastMembershipSignature = signature;
            membershipVersion++;
        }
        current = new SableAcousticSnapshot(level, spaces, membershipVersion, signature);
        DIAGNOSTICS.publications.incrementAndGet();
    }

    /**
     * Drops the publication and every kept block copy.
     */
    static synchronized void reset() {
        // The membership version and last signature are kept, so the version keeps counting across
        // resets.
        current = null;
        STRUCTURES.clear();
    }

    static final class Diagnostics {
        private final AtomicLong providerRootFallbacks = new AtomicLong();
        private final AtomicLong publications = new AtomicLong();
        private final AtomicLong structureCopies = new AtomicLong();
        private final AtomicLong structureReuses = new AtomicLong();
        private final AtomicLong sableScenes = new AtomicLong();

        void recordProviderRootFallback() {
            providerRootFallbacks.incrementAndGet();
        }

        void recordSableScene() {
            sableScenes.incrementAndGet();
        }

        String summaryText() {
            return "sableAcoustics(publications=" + publications.get() + ", sableScenes=" + sableScenes.get()
                    + ", rootFallbacks=" + providerRootFallbacks.get() + ", structureCopies=" + structureCopies.get()
                    + ", structureReuses=" + structureReuses.get() + ")";
        }
    }
}
