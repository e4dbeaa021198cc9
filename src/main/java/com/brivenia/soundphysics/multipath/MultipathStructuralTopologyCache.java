/*
 * Caches collision topologies of single blocks and the transitions across each face between a
 * block and its neighbour, keyed by scene identity, acoustic domain identity and topology version.
 * A WorkSession answers each request from its own per-evaluation maps first, then, under the
 * SHARED policy, from the two process-wide access-ordered maps, and only then builds the value,
 * through CollisionShapeTopology.lookup for blocks or by intersecting the face patches of a block
 * and its neighbour for faces. Building a face calls topology for both blocks, so their results
 * are known before the face is stored. A block reported as non-cacheable keeps every face touching
 * it out of the shared map. Scene and domain objects that are scenes or spaces are held only
 * weakly inside keys.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSpace;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

/// Version- and authority-scoped structural views built on immutable solid topology.
///
/// Cache mutation is synchronized only around raw map operations. Construction happens outside that lock
/// and races are resolved deterministically by returning the winning immutable instance.
final class MultipathStructuralTopologyCache {
    /**
     * Size limits of the two shared maps: after each put, removeEldestEntry drops the least
     * recently accessed entry once the size exceeds the limit, so neither map grows beyond it.
     */
    static final int MAX_BLOCK_TOPOLOGIES = 16_384;
    static final int MAX_LOCAL_FACES = 65_536;
    /**
     * Overlaps whose width or height is at most this are treated as empty, so patches that only
     * touch along an edge produce no transition.
     */
    private static final double MIN_FACE_EXTENT = 1e-8;
    /**
     * Each session takes a distinct id and stamps it on the entries it publishes, which lets
     * recordReuse tell its own entries from those of other sessions.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong();

    /**
     * Guarded by synchronizing on the map itself. Because the map is access-ordered, even get
     * reorders entries, so reads must hold the lock too.
     */
    private static final Map<BlockKey, Entry<CollisionShapeTopology.Topology>> BLOCK_TOPOLOGIES =
            accessOrderedMap(MAX_BLOCK_TOPOLOGIES);
    private static final Map<FaceKey, Entry<LocalFaceTopology>> LOCAL_FACES =
            accessOrderedMap(MAX_LOCAL_FACES);

    private MultipathStructuralTopologyCache() {
    }

    /**
     * A SHARED session reads from and publishes to the global maps, and tags what it publishes
     * with groupId so reuse across groups can be detected.
     */
    static WorkSession shared(AcousticScene scene, long topologyVersion, @Nullable String groupId) {
        return new WorkSession(structuralAuthority(scene, topologyVersion), groupId, StoragePolicy.SHARED);
    }

    /**
     * A BYPASS session never reads or writes the global maps and keeps results only in its own
     * per-evaluation maps.
     */
    static WorkSession fresh(AcousticScene scene, long topologyVersion) {
        return new WorkSession(structuralAuthority(scene, topologyVersion), null, StoragePolicy.BYPASS);
    }

    /**
     * Each map is cleared under its own lock, so the two clears are not one atomic step.
     */
    static void clear() {
        synchronized (BLOCK_TOPOLOGIES) { BLOCK_TOPOLOGIES.clear(); }
        synchronized (LOCAL_FACES) { LOCAL_FACES.clear(); }
    }

    static int blockTopologyCountForTests() {
        synchronized (BLOCK_TOPOLOGIES) { return BLOCK_TOPOLOGIES.size(); }
    }

    static int localFaceCountForTests() {
        synchronized (LOCAL_FACES) { return LOCAL_FACES.size(); }
    }

    /**
     * Each loop runs one past its limit: for block topologies, 16,385 puts leave 16,384 entries
     * because eviction removes the eldest on the last put.
     */
    static void populateToBoundsForTests() {
        clear();
        var authority = new StructuralAuthority(new SceneIdentity("synthetic-test-authority", false), new DomainIdentity(AcousticDomainKey.unknown()), 1);
        var blockEntry = new Entry<>(CollisionShapeTopology.Topology.blocked(), 0, null);
        var faceEntry = new Entry<>(new LocalFaceTopology(Map.of(), false), 0, null);
        synchronized (BLOCK_TOPOLOGIES) {
            for (long index = 0; index <= MAX_BLOCK_TOPOLOGIES; index++) {
                BLOCK_TOPOLOGIES.put(new BlockKey(authority, "synthetic", index), blockEntry);
            }
        }
        synchronized (LOCAL_FACES) {
            for (long index = 0; index <= MAX_LOCAL_FACES; index++) {
                // The direction cycles through all six directions by index modulo their count, so
                // keys differ in both position and direction.
                LOCAL_FACES.put(new FaceKey(authority, "synthetic", index, Direction.values()[(int) (index % Direction.values().length)]), faceEntry);
            }
        }
    }

    /**
     * Scans every key for a scene or space held through a strong field; the identity constructors
     * move such objects into weak references, so a true result means that rule was bypassed.
     */
    static boolean retainsSceneOrSpaceWrapperForTests() {
        synchronized (BLOCK_TOPOLOGIES) {
            for (var key : BLOCK_TOPOLOGIES.keySet()) {
                Object identity = key.authority().scene().strongIdentity;
                if (identity instanceof AcousticScene || identity instanceof AcousticSpace
                        || key.authority().domain().strongIdentity instanceof AcousticScene
                        || key.authority().domain().strongIdentity instanceof AcousticSpace) {
                    return true;
                }
            }
        }
        synchronized (LOCAL_FACES) {
            for (var key : LOCAL_FACES.keySet()) {
                Object identity = key.authority().scene().strongIdentity;
                if (identity instanceof AcousticScene || identity instanceof AcousticSpace
                        || key.authority().domain().strongIdentity instanceof AcousticScene
                        || key.authority().domain().strongIdentity instanceof AcousticSpace) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null scene yields a null identity and the unknown domain. The wrapper flag is true when
     * geometryCacheIdentity returns the scene object itself, which makes that identity weak.
     */
    static StructuralAuthority structuralAuthority(AcousticScene scene, long topologyVersion) {
        Object identity = scene == null ? null : scene.geometryCacheIdentity();
        var domain = scene == null ? AcousticDomainKey.unknown() : scene.acousticDomainKey();
        return new StructuralAuthority(new SceneIdentity(identity, identity == scene), new DomainIdentity(domain), topologyVersion);
    }

    enum StoragePolicy { SHARED, BYPASS }

    /**
     * Only the shared maps are locked; the session's own maps and counters are plain fields with
     * no synchronization.
     */
    static final class WorkSession {
        private final StructuralAuthority authority;
        @Nullable private final String groupId;
        private final StoragePolicy policy;
        private final long sessionId = NEXT_SESSION_ID.incrementAndGet();
        /**
         * Per-evaluation caches keyed by the block reference itself, while the shared maps use
         * authority, space id and packed position.
         */
        private final Map<AcousticBlockRef, CollisionShapeTopology.Topology> evaluationTopologies = new LinkedHashMap<>();
        private final Map<LocalDirectionRef, LocalFaceTopology> evaluationFaces = new LinkedHashMap<>();
        /**
         * Keys of blocks whose lookup reported them non-cacheable; they stay here for the
         * session's lifetime and keep faces touching those blocks out of the shared face map.
         */
        private final Set<BlockKey> nonCacheableBlocks = new HashSet<>();
        /**
         * Memo maps filled and read only through the accessors below; nothing in this class bounds
         * or clears them.
         */
        private final Map<DirectionRefKey, Integer> supportMasks = new LinkedHashMap<>();
        private final Map<DirectionRefKey, Boolean> parallelPassages = new LinkedHashMap<>();
        private long blockHits;
        private long blockBuilds;
        private long faceHits;
        private long faceBuilds;
        private long topologyLookupHits;
        private long topologyLookupMisses;
        private long avoidedTopologyLookups;
        private long structuralBuildNanos;
        private boolean reused;
        private boolean crossGroupReuse;

        private WorkSession(StructuralAuthority authority, @Nullable String groupId, StoragePolicy policy) {
            this.authority = authority;
            this.groupId = groupId;
            this.policy = policy;
        }

        /**
         * Order is local map, then shared map, then a fresh build; each hit from either cache
         * counts both as a block hit and as an avoided lookup.
         */
        CollisionShapeTopology.Topology topology(AcousticBlockRef ref) {
            var key = new BlockKey(authority, ref.space().acousticId(), ref.pos().asLong());
            var local = evaluationTopologies.get(ref);
            if (local != null) {
                blockHits++;
                avoidedTopologyLookups++;
                return local;
            }
            if (policy == StoragePolicy.SHARED) {
                Entry<CollisionShapeTopology.Topology> cached;
                synchronized (BLOCK_TOPOLOGIES) { cached = BLOCK_TOPOLOGIES.get(key); }
                if (cached != null) {
                    blockHits++;
                    avoidedTopologyLookups++;
                    recordReuse(cached);
                    evaluationTopologies.put(ref, cached.value());
                    return cached.value();
                }
            }

            // Build time is clamped to zero or more, so a backwards clock reading cannot lower the
            // total.
            long started = System.nanoTime();
            var lookup = CollisionShapeTopology.lookup(ref);
            structuralBuildNanos += Math.max(0, System.nanoTime() - started);
            blockBuilds++;
            if (lookup.cacheHit()) {
                topologyLookupHits++;
            } else {
                topologyLookupMisses++;
            }
            evaluationTopologies.put(ref, lookup.topology());
            if (!lookup.cacheable()) nonCacheableBlocks.add(key);
            if (policy == StoragePolicy.SHARED && lookup.cacheable() && !nonCacheableBlocks.contains(key)) {
                // The entry is created before taking the lock so the lock covers only the map
                // operations.
                var entry = new Entry<>(lookup.topology(), sessionId, groupId);
                synchronized (BLOCK_TOPOLOGIES) {
                    // Another session published the same key after our miss: its value wins and
                    // replaces ours locally, so this session agrees with the shared map from now
                    // on. The call is then counted both as a build and as a hit.
                    var raced = BLOCK_TOPOLOGIES.get(key);
                    if (raced != null) {
                        blockHits++;
                        avoidedTopologyLookups++;
                        recordReuse(raced);
                        evaluationTopologies.put(ref, raced.value());
                        return raced.value();
                    }
                    BLOCK_TOPOLOGIES.put(key, entry);
                }
                return lookup.topology();
            }
            return lookup.topology();
        }

        /**
         * Same three-level order as topology, but keyed by block and direction; a face build also
         * fills block topologies for both sides through buildLocalFace.
         */
        LocalFaceTopology localFace(AcousticBlockRef ref, Direction direction) {
            var key = new FaceKey(authority, ref.space().acousticId(), ref.pos().asLong(), direction);
            var localKey = new LocalDirectionRef(ref, direction);
            var local = evaluationFaces.get(localKey);
            if (local != null) {
                faceHits++;
                return local;
            }
            if (policy == StoragePolicy.SHARED) {
                Entry<LocalFaceTopology> cached;
                synchronized (LOCAL_FACES) { cached = LOCAL_FACES.get(key); }
                if (cached != null) {
                    faceHits++;
                    recordReuse(cached);
                    evaluationFaces.put(localKey, cached.value());
                    return cached.value();
                }
            }
            // Time spent in nested block topology builds is already counted, so only the remainder is added.
            long nestedBuildNanos = structuralBuildNanos;
            long started = System.nanoTime();
            var built = buildLocalFace(ref, direction);
            long elapsed = Math.max(0, System.nanoTime() - started);
            long nestedElapsed = Math.max(0, structuralBuildNanos - nestedBuildNanos);
            structuralBuildNanos += Math.max(0, elapsed - nestedElapsed);
            faceBuilds++;
            evaluationFaces.put(localKey, built);
            var sourceKey = new BlockKey(authority, ref.space().acousticId(), ref.pos().asLong());
            // The neighbour's key is derived from the packed position one step in the face
            // direction, matching what buildLocalFace looks up.
            var targetKey = new BlockKey(authority, ref.space().acousticId(), ref.pos().relative(direction).asLong());
            // A face is shared only when both blocks it depends on were cacheable, so it never
            // outlives a block result that could not be stored.
            if (policy == StoragePolicy.SHARED
                    && !nonCacheableBlocks.contains(sourceKey)
                    && !nonCacheableBlocks.contains(targetKey)) {
                var entry = new Entry<>(built, sessionId, groupId);
                synchronized (LOCAL_FACES) {
                    // Same race rule as for blocks: an entry already published for this key
                    // replaces the one just built.
                    var raced = LOCAL_FACES.get(key);
                    if (raced != null) {
                        faceHits++;
                        recordReuse(raced);
                        evaluationFaces.put(localKey, raced.value());
                        return raced.value();
                    }
                    LOCAL_FACES.put(key, entry);
                }
                return built;
            }
            return built;
        }

        /**
         * For each patch of each source component on this face, collects its overlaps with the
         * opposite-face patches of those target components that reach back toward the source.
         * Every source patch gets an entry, possibly an empty list, and passage is true once any
         * overlap exists.
         */
        private LocalFaceTopology buildLocalFace(AcousticBlockRef ref, Direction direction) {
            var source = topology(ref);
            var neighbor = new AcousticBlockRef(ref.space(), ref.pos().relative(direction));
            var target = topology(neighbor);
            var transitions = new LinkedHashMap<LocalFaceSource, List<LocalTransition>>();
            boolean passage = false;
            for (var sourceComponent : source.components()) {
                for (var sourcePatch : sourceComponent.faces().getOrDefault(direction, List.of())) {
                    // Keyed by target component and overlap, so duplicate transitions collapse
                    // while first-seen order is kept.
                    var ordered = new LinkedHashMap<LocalTransitionKey, LocalTransition>();
                    for (var targetComponent : target.components()) {
                        if (!targetComponent.reaches(direction.getOpposite())) continue;
                        for (var targetPatch : targetComponent.faces().getOrDefault(direction.getOpposite(), List.of())) {
                            var overlap = intersect(direction, sourcePatch, targetPatch);
                            if (overlap == null) continue;
                            var transition = new LocalTransition(targetComponent.id(), overlap);
                            ordered.put(new LocalTransitionKey(targetComponent.id(), overlap), transition);
                            passage = true;
                        }
                    }
                    transitions.put(new LocalFaceSource(sourceComponent.id(), sourcePatch), List.copyOf(ordered.values()));
                }
            }
            return new LocalFaceTopology(transitions, passage);
        }

        /**
         * Entries this session published itself do not count as reuse; cross-group reuse is
         * flagged only when both group ids are present and differ.
         */
        private void recordReuse(Entry<?> entry) {
            if (entry.sessionId() == sessionId) return;
            reused = true;
            if (groupId != null && entry.ownerGroupId() != null && !groupId.equals(entry.ownerGroupId())) {
                crossGroupReuse = true;
            }
        }

        Integer supportMask(DirectionRefKey key) { return supportMasks.get(key); }
        void supportMask(DirectionRefKey key, int value) { supportMasks.put(key, value); }
        Boolean parallelPassage(DirectionRefKey key) { return parallelPassages.get(key); }
        void parallelPassage(DirectionRefKey key, boolean value) { parallelPassages.put(key, value); }
        /**
         * Returns a snapshot of the counters at the time of the call; later activity does not
         * change it.
         */
        Stats stats() {
            return new Stats(blockHits, blockBuilds, faceHits, faceBuilds, topologyLookupHits,
                    topologyLookupMisses, avoidedTopologyLookups, structuralBuildNanos, reused, crossGroupReuse);
        }
        StructuralAuthority authority() { return authority; }
    }

    /**
     * Holds an unmodifiable copy of the transition map, so later changes to the builder's map do
     * not affect it.
     */
    static final class LocalFaceTopology {
        private final Map<LocalFaceSource, List<LocalTransition>> transitions;
        private final boolean passage;

        private LocalFaceTopology(Map<LocalFaceSource, List<LocalTransition>> transitions, boolean passage) {
            this.transitions = Collections.unmodifiableMap(new LinkedHashMap<>(transitions));
            this.passage = passage;
        }

        /**
         * A source that is unknown here and a source patch with no overlap both yield an empty
         * list.
         */
        List<LocalTransition> transitions(int sourceComponentId, CollisionShapeTopology.FacePatch sourcePatch) {
            return transitions.getOrDefault(new LocalFaceSource(sourceComponentId, sourcePatch), List.of());
        }
        boolean hasPassage() { return passage; }
        List<LocalFaceSource> sourcesForTests() { return List.copyOf(transitions.keySet()); }
    }

    record LocalTransition(int targetComponentId, CollisionShapeTopology.FacePatch overlap) {}
    record LocalFaceSource(int sourceComponentId, CollisionShapeTopology.FacePatch sourcePatch) {}
    record DirectionRefKey(AcousticBlockRef ref, Direction direction) { static DirectionRefKey of(AcousticBlockRef ref, Direction direction) { return new DirectionRefKey(ref, direction); } }
    record Stats(long blockHits, long blockBuilds, long faceHits, long faceBuilds,
                 long topologyLookupHits, long topologyLookupMisses, long avoidedTopologyLookups,
                 long structuralBuildNanos, boolean reused, boolean crossGroupReuse) {
        static Stats empty() { return new Stats(0, 0, 0, 0, 0, 0, 0, 0, false, false); }
    }
    record StructuralAuthority(SceneIdentity scene, DomainIdentity domain, long topologyVersion) {}
    /**
     * Scenes, spaces and scene wrappers are held through a weak reference so cache keys do not
     * keep them alive. The hash is computed once at construction, so a key stays in the same
     * bucket after its referent is collected.
     */
    static final class SceneIdentity {
        private final Object strongIdentity;
        private final WeakReference<Object> weakIdentity;
        private final int hash;

        private SceneIdentity(Object identity, boolean sceneWrapper) {
            boolean wrapper = sceneWrapper || identity instanceof AcousticScene || identity instanceof AcousticSpace;
            this.strongIdentity = wrapper ? null : identity;
            this.weakIdentity = wrapper && identity != null ? new WeakReference<>(identity) : null;
            this.hash = Objects.hashCode(identity);
        }

        private Object identity() {
            return weakIdentity == null ? strongIdentity : weakIdentity.get();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SceneIdentity value)) return false;
            Object a = identity();
            Object b = value.identity();
            // When either referent is missing, two identities are equal only if both were built
            // from null; a key whose weak referent has been collected matches no other key, and
            // its entries are left for eviction to remove.
            if (a == null || b == null) {
                return a == null && b == null && weakIdentity == null && value.weakIdentity == null;
            }
            return Objects.equals(a, b);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
    /**
     * Applies the same strong-or-weak rule to the domain's root identity; the weak form is chosen
     * only for scene or space objects.
     */
    static final class DomainIdentity {
        private final Object strongIdentity;
        private final WeakReference<Object> weakIdentity;
        private final int hash;

        private DomainIdentity(AcousticDomainKey domain) {
            Object identity = domain == null ? null : domain.rootIdentity();
            boolean wrapper = identity instanceof AcousticScene || identity instanceof AcousticSpace;
            this.strongIdentity = wrapper ? null : identity;
            this.weakIdentity = wrapper && identity != null ? new WeakReference<>(identity) : null;
            this.hash = Objects.hashCode(identity);
        }

        private Object identity() {
            return weakIdentity == null ? strongIdentity : weakIdentity.get();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DomainIdentity value)) return false;
            Object a = identity();
            Object b = value.identity();
            if (a == null || b == null) {
                return a == null && b == null && weakIdentity == null && value.weakIdentity == null;
            }
            return Objects.equals(a, b);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * The block position is the packed long form, so keys compare positions cheaply alongside the
     * space id and authority.
     */
    private record BlockKey(StructuralAuthority authority, String acousticSpaceId, long blockPosition) {}
    private record FaceKey(StructuralAuthority authority, String acousticSpaceId, long blockPosition, Direction direction) {}
    private record LocalTransitionKey(int targetComponentId, CollisionShapeTopology.FacePatch overlap) {}
    private record LocalDirectionRef(AcousticBlockRef ref, Direction direction) {}
    /**
     * Records the publishing session and its group, which recordReuse compares against the reading
     * session.
     */
    private record Entry<T>(T value, long sessionId, @Nullable String ownerGroupId) {}

    /**
     * Example: source U range [0, 0.5] and target U range [0.25, 1] overlap in [0.25, 0.5]. If one
     * range ends at 0.5 and the other starts there, the width 0 is within MIN_FACE_EXTENT and null
     * is returned. The result carries the source face direction.
     */
    private static CollisionShapeTopology.FacePatch intersect(Direction face, CollisionShapeTopology.FacePatch first, CollisionShapeTopology.FacePatch second) {
        double minU = Math.max(first.minU(), second.minU());
        double maxU = Math.min(first.maxU(), second.maxU());
        double minV = Math.max(first.minV(), second.minV());
        double maxV = Math.min(first.maxV(), second.maxV());
        if (maxU - minU <= MIN_FACE_EXTENT || maxV - minV <= MIN_FACE_EXTENT) return null;
        return new CollisionShapeTopology.FacePatch(face, minU, maxU, minV, maxV);
    }

    /**
     * Access order is what makes the eldest entry the least recently used one; removeEldestEntry
     * runs after each insertion and drops at most one entry.
     */
    private static <K, V> Map<K, V> accessOrderedMap(int limit) {
        return new LinkedHashMap<>(128, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        };
    }
}
