/*
 * Decides whether a propeller group can reach open air by probing up to eight upward-tilted rays
 * from its emitter origins, and stops at the first probe that succeeds. Results are cached per
 * group id in a shared concurrent map. A cached result is reused while the domain, topology
 * version, origin hash and transparent-geometry signature all match, fewer than 10 ticks have
 * passed, and the source center has moved at most one block. After a recent authorization, one
 * clean failed sample is debounced. Every returned result is also stored in a volatile field that
 * diagnosticsSummaryText reads. clear resets both the cache and that field.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerOpenFieldAuthorization {
    /**
     * Cap on cached groups. prune enforces it only after a fresh sample is stored, not on cache
     * hits or invalid input.
     */
    private static final int MAX_GROUPS = 256;
    /**
     * Equals the length of DIRECTIONS. selectOrigins never returns more origins than this, so
     * DIRECTIONS[index] in the probe loop stays in bounds.
     */
    private static final int MAX_LOGICAL_RAYS = 8;
    /**
     * A cache hit needs an age below this, so a sample at tick 100 serves ticks 100 to 109. The
     * debounce check accepts an age equal to it as well.
     */
    private static final long CACHE_TTL_TICKS = 10L;
    /**
     * Compared against squared distance, so the limit is one block of source movement.
     */
    private static final double MOVEMENT_INVALIDATION_SQR = 1.0;
    private static final double[] DEPTH_WEIGHTS = {1.0d, 0.70d};
    /**
     * Keyed by group id and shared by all callers. Entries are replaced whole with put and never
     * mutated.
     */
    private static final ConcurrentMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * The last result passed through publish. It is volatile so that a diagnostics read on another
     * thread sees a complete reference.
     */
    private static volatile OpenFieldAuthorization latest = new OpenFieldAuthorization(
            "none", false, AcousticDomainKey.unknown(), -1, 0d, 0d,
            0, 0, 0, 0, 0, false, "none", 0, 0L);
    /**
     * Origin i of the selection is probed along direction i. All eight are normalized with a
     * positive y, so every ray climbs: the first four are axis-aligned with a shallow rise and the
     * last four are diagonal and steeper.
     */
    private static final Vec3[] DIRECTIONS = {
            new Vec3(1.0, 0.22, 0.0).normalize(),
            new Vec3(-1.0, 0.22, 0.0).normalize(),
            new Vec3(0.0, 0.22, 1.0).normalize(),
            new Vec3(0.0, 0.22, -1.0).normalize(),
            new Vec3(1.0, 0.50, 1.0).normalize(),
            new Vec3(-1.0, 0.50, 1.0).normalize(),
            new Vec3(1.0, 0.50, -1.0).normalize(),
            new Vec3(-1.0, 0.50, -1.0).normalize()
    };

    private PropellerOpenFieldAuthorization() {
    }

    /**
     * Probes with no transparent-block predicate, a geometry signature of 0 and no allowed
     * transparent hits.
     */
    public static OpenFieldAuthorization evaluate(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                  List<Vec3> emitterOrigins, long gameTime) {
        return evaluate(groupId, scene, sourceCenter, emitterOrigins, gameTime, null, 0L, 0);
    }

    public static OpenFieldAuthorization evaluate(String groupId, AcousticScene scene, Vec3 sourceCenter,
                                                  List<Vec3> emitterOrigins, long gameTime,
                                                  @Nullable Predicate<AcousticBlockRef> transparentBlock,
                                                  long transparentGeometrySignature,
                                                  int maxTransparentHits) {
        // Start time used for elapsedNanos in every result, including cache hits.
        long started = System.nanoTime();
        // Any unusable input drops the group's cache entry and publishes an unauthorized result.
        // ConcurrentHashMap rejects null keys, so a null id removes the empty-string key instead.
        if (groupId == null || groupId.isBlank() || scene == null || !finite(sourceCenter)
                || emitterOrigins == null || emitterOrigins.isEmpty()
                || scene.sceneInfo().providerFallback() || !scene.acousticDomainKey().known()) {
            CACHE.remove(groupId == null ? "" : groupId);
            return publish(unauthorized(groupId, scene, "invalid_or_unavailable", started));
        }
        AcousticDomainKey domain = scene.acousticDomainKey();
        long topologyVersion = scene.acousticTopologyVersion();
        long emitterOriginHash = emitterOriginHash(emitterOrigins);
        CacheEntry cached = CACHE.get(groupId);
        // The gameTime >= check keeps a result from being reused when game time has gone
        // backwards.
        if (cached != null && cached.domain.equals(domain)
                && cached.topologyVersion == topologyVersion
                && cached.emitterOriginHash == emitterOriginHash
                && cached.transparentGeometrySignature == transparentGeometrySignature
                && gameTime >= cached.gameTime
                && gameTime - cached.gameTime < CACHE_TTL_TICKS
                && cached.sourceCenter.distanceToSqr(sourceCenter) <= MOVEMENT_INVALIDATION_SQR) {
            // The stored entry is left untouched, so the TTL keeps counting from the original
            // sample rather than from this hit.
            return publish(cached.result.withCacheHit(true, Math.max(0L, System.nanoTime() - started)));
        }
        int logicalRays = 0;
        int legsCast = 0;
        int authorityFailures = 0;
        OpenFieldRayProbe.Result success = null;
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Leg length comes from the config clamped to 32–512, and is 256 when no config is loaded.
        double maxLeg = config == null ? 256.0
                : Mth.clamp(config.propellerOutsideExposureRayLength.get().doubleValue(), 32.0, 512.0);
        double requiredClearDistance = OpenFieldRayProbe.boundedRequiredClearDistance(maxLeg);
        OpenFieldRayProbe.Settings settings = new OpenFieldRayProbe.Settings(
                maxLeg, requiredClearDistance, 1, DEPTH_WEIGHTS,
                0.02d, 0.30d);
        List<Vec3> selected = selectOrigins(emitterOrigins);
        // Each origin costs one logical ray. The loop breaks on the first success, so logicalRays
        // counts only the origins actually tried.
        for (int index = 0; index < selected.size(); index++) {
            logicalRays++;
            OpenFieldRayProbe.Result probe = OpenFieldRayProbe.probe(
                    scene, selected.get(index), DIRECTIONS[index], settings,
                    stableSeed(groupId, index), transparentBlock, maxTransparentHits);
            legsCast += probe.legsCast();
            authorityFailures += probe.authorityFailures();
            if (probe.successful()) {
                success = probe;
                break;
            }
        }
        SoundPhysicsPerfDiagnostics.recordOpenFieldWork(logicalRays, legsCast);
        // A clean failure is one with no success and no authority failures. A miss that involved
        // any authority failure never qualifies for debouncing. If every selected origin was
        // non-finite, no ray runs and the sample still counts as clean.
        boolean failedAuthoritativeSample = success == null && authorityFailures == 0;
        OpenFieldAuthorization sampled = success == null
                ? new OpenFieldAuthorization(groupId, false, domain, -1, 0d, 0d,
                emitterOrigins.size(), selected.size(), logicalRays, legsCast, authorityFailures,
                false, "no_long_clear_leg", 0, Math.max(0L, System.nanoTime() - started))
                : new OpenFieldAuthorization(groupId, true, domain, success.successfulDepth(),
                success.contribution(), success.clearDistance(), emitterOrigins.size(), selected.size(),
                logicalRays, legsCast, authorityFailures, false, "authorized", 0,
                Math.max(0L, System.nanoTime() - started));
        OpenFieldAuthorization stable = sampled;
        // A single clean failure after a recent authorization keeps the previous result for one more sample.
        if (failedAuthoritativeSample && cached != null && cached.result.authorized()
                && cached.domain.equals(domain)
                && cached.topologyVersion == topologyVersion
                && cached.emitterOriginHash == emitterOriginHash
                && cached.transparentGeometrySignature == transparentGeometrySignature
                && gameTime >= cached.gameTime
                && gameTime - cached.gameTime <= CACHE_TTL_TICKS) {
            // Only the first consecutive clean failure keeps authorization. For example:
            // authorized at tick 100 with a count of 0; a clean failure at tick 105 gives a count
            // of 1 and keeps the old result; another clean failure at tick 115 gives a count of 2
            // and returns the sampled loss. Source movement is not checked here.
            int failures = cached.consecutiveFailures + 1;
            if (failures < 2) {
                stable = cached.result.withDebounce(failures, "debounced_loss",
                        Math.max(0L, System.nanoTime() - started));
            }
        }
        // Stored count: 0 after a fresh authorization and 1 after a debounce. An unauthorized
        // result adds one to the previous entry's count, or starts at 1 when there is none.
        int failures = stable.authorized() ? stable.debounceFailures()
                : (cached == null ? 1 : cached.consecutiveFailures + 1);
        CACHE.put(groupId, new CacheEntry(sourceCenter, emitterOriginHash, transparentGeometrySignature,
                domain, topologyVersion, gameTime, failures, stable));
        // Runs after the put, so the new entry may itself be evicted if its gameTime is among the
        // oldest.
        prune();
        return publish(stable);
    }

    /**
     * With eight or fewer origins, all finite ones are kept in order. With more, eight are picked
     * evenly spread: for 20 origins the indices floor(i*20/8) give 0, 2, 5, 7, 10, 12, 15, 17.
     * Non-finite picks are dropped without replacement, so the list can be shorter than eight or
     * empty.
     */
    static List<Vec3> selectOrigins(List<Vec3> origins) {
        int count = Math.min(MAX_LOGICAL_RAYS, origins.size());
        ArrayList<Vec3> selected = new ArrayList<>(count);
        if (count == origins.size()) {
            for (Vec3 origin : origins) if (finite(origin)) selected.add(origin);
            return List.copyOf(selected.stream().limit(MAX_LOGICAL_RAYS).toList());
        }
        for (int index = 0; index < count; index++) {
            int sourceIndex = (int) Math.floor(((double) index * origins.size()) / count);
            Vec3 origin = origins.get(Math.min(origins.size() - 1, sourceIndex));
            if (finite(origin)) selected.add(origin);
        }
        return List.copyOf(selected);
    }

    /**
     * Resets the published value with reason "cleared", so diagnostics can tell a reset apart from
     * the initial "none" state.
     */
    public static void clear() {
        CACHE.clear();
        latest = new OpenFieldAuthorization("none", false, AcousticDomainKey.unknown(), -1,
                0d, 0d, 0, 0, 0, 0, 0, false, "cleared", 0, 0L);
    }

    /**
     * Null is ignored because the map does not accept null keys.
     */
    public static void removeGroup(String groupId) {
        if (groupId != null) CACHE.remove(groupId);
    }

    public static String diagnosticsSummaryText() {
        // Reads the volatile field once, so every field in the text comes from the same result.
        OpenFieldAuthorization value = latest;
        return "group=" + value.groupId() + ", authorized=" + value.authorized()
                + ", domain=" + value.domain().diagnosticName()
                + ", depth=" + value.successfulDepth()
                + ", clearDistance=" + value.successfulClearDistance()
                + ", origins=" + value.originsSelected() + "/" + value.originsAvailable()
                + ", logicalRays=" + value.logicalRaysTested() + ", legs=" + value.legsCast()
                + ", authorityFailures=" + value.authorityFailures()
                + ", cacheHit=" + value.cacheHit()
                + ", debounceFailures=" + value.debounceFailures()
                + ", reason=" + value.reason()
                + ", elapsedNanos=" + value.elapsedNanos();
    }

    /**
     * Removes the entries with the smallest gameTime until 256 remain. For example, 260 entries
     * lose their 4 oldest.
     */
    private static void prune() {
        if (CACHE.size() <= MAX_GROUPS) return;
        CACHE.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().gameTime))
                .limit(CACHE.size() - MAX_GROUPS)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(CACHE::remove);
    }

    /**
     * All counts are zero and depth is -1. A null group becomes "unknown", and a null scene maps
     * to the unknown domain.
     */
    private static OpenFieldAuthorization unauthorized(String groupId, AcousticScene scene,
                                                       String reason, long started) {
        return new OpenFieldAuthorization(groupId == null ? "unknown" : groupId, false,
                scene == null ? AcousticDomainKey.unknown() : scene.acousticDomainKey(),
                -1, 0d, 0d, 0, 0, 0, 0, 0, false, reason, 0,
                Math.max(0L, System.nanoTime() - started));
    }

    /**
     * Every return path in evaluate goes through here, so diagnostics always show the most recent
     * outcome.
     */
    private static OpenFieldAuthorization publish(OpenFieldAuthorization value) {
        latest = value;
        return value;
    }

    private static long stableSeed(String groupId, int index) {
        // Depends only on the group id and the ray index, so repeated probes of the same group and
        // origin slot get the same seed. The id's hash fills the upper 32 bits.
        return ((long) groupId.hashCode() << 32) ^ ((long) index * 0x9E3779B97F4A7C15L);
    }

    // FNV-1a over origin coordinates quantized to 1/8 block.
    private static long emitterOriginHash(List<Vec3> origins) {
        // Coordinates are rounded to eighths of a block, so small moves can keep the hash
        // unchanged: x = 10.04 and 10.06 both round to 80, while 10.07 rounds to 81. The hash
        // depends on list order. Non-finite origins fold in a fixed marker value in place of their
        // coordinates.
        long hash = 0xcbf29ce484222325L;
        for (Vec3 origin : origins) {
            if (!finite(origin)) {
                hash ^= 0x7ff8000000000000L;
                hash *= 0x100000001b3L;
                continue;
            }
            hash ^= Math.round(origin.x * 8.0d);
            hash *= 0x100000001b3L;
            hash ^= Math.round(origin.y * 8.0d);
            hash *= 0x100000001b3L;
            hash ^= Math.round(origin.z * 8.0d);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Inputs of the sample that produced the result, compared on the next call to decide whether
     * it can be reused or debounced. consecutiveFailures counts successive losses.
     */
    private record CacheEntry(Vec3 sourceCenter, long emitterOriginHash, long transparentGeometrySignature,
                              AcousticDomainKey domain, long topologyVersion, long gameTime,
                              int consecutiveFailures, OpenFieldAuthorization result) {
    }

    /**
     * confidence holds the probe's contribution. Depth is -1 and both distances are 0 whenever
     * authorized is false from a fresh or invalid sample.
     */
    public record OpenFieldAuthorization(String groupId, boolean authorized, AcousticDomainKey domain,
                                         int successfulDepth, double confidence, double successfulClearDistance,
                                         int originsAvailable, int originsSelected, int logicalRaysTested,
                                         int legsCast, int authorityFailures, boolean cacheHit,
                                         String reason, int debounceFailures, long elapsedNanos) {
        /**
         * Copy with only the domain replaced.
         */
        public OpenFieldAuthorization withDomain(AcousticDomainKey value) {
            return new OpenFieldAuthorization(groupId, authorized, value, successfulDepth,
                    confidence, successfulClearDistance, originsAvailable, originsSelected,
                    logicalRaysTested, legsCast, authorityFailures, cacheHit, reason,
                    debounceFailures, elapsedNanos);
        }

        /**
         * Copy that replaces only cacheHit and elapsedNanos, keeping the original probe counts.
         */
        OpenFieldAuthorization withCacheHit(boolean value, long elapsed) {
            return new OpenFieldAuthorization(groupId, authorized, domain, successfulDepth,
                    confidence, successfulClearDistance, originsAvailable, originsSelected,
                    logicalRaysTested, legsCast, authorityFailures, value, reason,
                    debounceFailures, elapsed);
        }

        /**
         * Copy that forces authorized true and clears cacheHit. It keeps the previous depth,
         * confidence and counts but swaps in the reason and failure count.
         */
        OpenFieldAuthorization withDebounce(int failures, String debounceReason, long elapsed) {
            return new OpenFieldAuthorization(groupId, true, domain, successfulDepth,
                    confidence, successfulClearDistance, originsAvailable, originsSelected,
                    logicalRaysTested, legsCast, authorityFailures, false, debounceReason,
                    failures, elapsed);
        }
    }
}
