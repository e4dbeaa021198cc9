/*
 * Counts pipeline work in named, process-wide counters that any thread may bump, and renders them
 * as one sorted summary line. Each record method maps an event, or a batch of amounts, onto fixed
 * counter names, some built from lower-cased enum constants, and adds to one shared map. A counter
 * appears on its first add and is never reset or removed here. Callers check
 * richDiagnosticsActive, which reads the current config, before building costlier diagnostics.
 */
package com.brivenia.soundphysics;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * Process-wide work counters of the acoustic pipeline, safe to bump from any thread. Rich
 * diagnostics (detailed fingerprints and snapshots) are built only while performance logging is on.
 */
public final class SoundPhysicsPerfDiagnostics {
    /**
     * Keyed by counter name; ConcurrentHashMap with LongAdder values lets threads add without a
     * lock, and a name appears only after its first add, even an add of zero.
     */
    private static final Map<String, LongAdder> COUNTERS = new ConcurrentHashMap<>();

    private SoundPhysicsPerfDiagnostics() {
    }

    /**
     * Reads the volatile field once, so the null check and the flag read use the same config;
     * before any config is loaded this returns false.
     */
    public static boolean richDiagnosticsActive() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && config.performanceLogging.get();
    }

    /**
     * Every counter as name=value, sorted by name.
     */
    public static String summaryText() {
        // A TreeMap orders entries by name; each sum is read on its own, so adds made while this
        // runs may show in some counters and not others.
        Map<String, Long> sorted = new TreeMap<>();
        COUNTERS.forEach((name, value) -> sorted.put(name, value.sum()));
        StringBuilder text = new StringBuilder("perf(");
        // The builder starts as "perf(", length 5, so a longer builder means an entry is already
        // written and needs a separator; counters a=1 and b=2 give "perf(a=1, b=2)", and no
        // counters give "perf()".
        sorted.forEach((name, value) -> text.append(text.length() > 5 ? ", " : "").append(name).append('=').append(value));
        return text.append(')').toString();
    }

    private static void add(String counter, long amount) {
        // computeIfAbsent creates the adder atomically, so two threads adding to a new name share
        // one adder; amounts are not checked, so a negative amount lowers the total.
        COUNTERS.computeIfAbsent(counter, name -> new LongAdder()).add(amount);
    }

    private static String name(Enum<?> value) {
        // Locale.ROOT keeps the name the same under any default locale; GAME_TIME_ROLLBACK becomes
        // game_time_rollback.
        return value.name().toLowerCase(Locale.ROOT);
    }

    public static void recordPortalDetailConstructed() {
        add("portal_detail_constructed", 1L);
    }

    public static void recordMultipathEvaluation(long listenerGeometryNanos, long dynamicQualificationNanos,
                                                 boolean geometryCacheHit, boolean crossGroupReuse,
                                                 long attachmentRayCalls, long blockHits, long blockBuilds,
                                                 long faceHits, long faceBuilds, long avoidedTopologyLookups,
                                                 long structuralBuildNanos, long anchorResolutions,
                                                 long endpointSolves, long qualificationCalls) {
        // Counts one evaluation and adds each duration and count to its running total; the two
        // flags add 1 or 0, so cache hits divided by evaluations gives the hit rate. Zero amounts
        // still create their counters.
        add("multipath_evaluations", 1L);
        add("multipath_listener_geometry_nanos", listenerGeometryNanos);
        add("multipath_dynamic_qualification_nanos", dynamicQualificationNanos);
        add("multipath_geometry_cache_hits", geometryCacheHit ? 1L : 0L);
        add("multipath_cross_group_reuse", crossGroupReuse ? 1L : 0L);
        add("multipath_attachment_ray_calls", attachmentRayCalls);
        add("multipath_block_hits", blockHits);
        add("multipath_block_builds", blockBuilds);
        add("multipath_face_hits", faceHits);
        add("multipath_face_builds", faceBuilds);
        add("multipath_avoided_topology_lookups", avoidedTopologyLookups);
        add("multipath_structural_build_nanos", structuralBuildNanos);
        add("multipath_anchor_resolutions", anchorResolutions);
        add("multipath_endpoint_solves", endpointSolves);
        add("multipath_qualification_calls", qualificationCalls);
    }

    public static void recordMultipathProbationStarted() {
        add("multipath_probation_started", 1L);
    }

    public static void recordMultipathProbationResolvedValid() {
        add("multipath_probation_resolved_valid", 1L);
    }

    public static void recordMultipathProbationReleasedTimeout() {
        add("multipath_probation_released_timeout", 1L);
    }

    public static void recordMultipathProbationReleasedSecondMiss() {
        add("multipath_probation_released_second_miss", 1L);
    }

    public static void recordMultipathProbationBypassedHardInvalid() {
        add("multipath_probation_bypassed_hard_invalid", 1L);
    }

    public static void recordMultipathProbationTransportReuse() {
        add("multipath_probation_transport_reuse", 1L);
    }

    public static void recordMultipathProbationTransportBaselineMissing() {
        add("multipath_probation_transport_baseline_missing", 1L);
    }

    public static void recordOpenAlWork(OpenAlPath path, long reads, long writes, long allocations, long exactNoOps) {
        // With RENDERER the four counters are openal_renderer_reads, openal_renderer_writes,
        // openal_renderer_allocations and openal_renderer_exact_no_ops.
        String prefix = "openal_" + name(path) + "_";
        add(prefix + "reads", reads);
        add(prefix + "writes", writes);
        add(prefix + "allocations", allocations);
        add(prefix + "exact_no_ops", exactNoOps);
    }

    public static void recordIdentityEntriesScanned(long entries) {
        add("identity_entries_scanned", entries);
    }

    public static void recordDirectCacheHit() {
        add("direct_cache_hits", 1L);
    }

    public static void recordDirectCacheMiss(DirectCacheInvalidationReason reason) {
        // Each reason has its own counter, such as direct_cache_miss_pose; total misses are the
        // sum over all reasons.
        add("direct_cache_miss_" + name(reason), 1L);
    }

    public static void recordLargeEmitterDiskSamples(int samples) {
        add("large_emitter_disk_samples", samples);
    }

    public static void recordPropellerSourceStateConstructed(PropellerSourceStateReason reason) {
        add("propeller_source_state_constructed_" + name(reason), 1L);
    }

    public static void recordPropellerSourceStateDestroyed() {
        add("propeller_source_state_destroyed", 1L);
    }

    public static void recordPropellerSourceStateRefreshed() {
        add("propeller_source_state_refreshed", 1L);
    }

    public static void recordGroupEpochTickExpired() {
        add("group_epoch_tick_expired", 1L);
    }

    public static void recordGroupEpochReused() {
        add("group_epoch_reused", 1L);
    }

    public static void recordGroupEpochPublished(boolean sameTickRepublish) {
        // The two cases go to separate counters, so a same-tick republish is not counted in
        // group_epoch_published.
        add(sameTickRepublish ? "group_epoch_republished_same_tick" : "group_epoch_published", 1L);
    }

    public static void recordDetailedFingerprintConstructed() {
        add("detailed_fingerprints_constructed", 1L);
    }

    public static void recordDetailedSnapshotConstructed() {
        add("detailed_snapshots_constructed", 1L);
    }

    /**
     * Kept as two totals, so legs cast divided by logical rays gives the average legs per ray.
     */
    public static void recordOpenFieldWork(int logicalRays, int legsCast) {
        add("open_field_logical_rays", logicalRays);
        add("open_field_legs_cast", legsCast);
    }

    public static void recordReflectionFieldReuse(boolean sameTickSibling) {
        add(sameTickSibling ? "reflection_field_reuse_same_tick" : "reflection_field_reuse_cross_tick", 1L);
    }

    public static void recordReflectionFieldFreshTrace() {
        add("reflection_field_fresh_traces", 1L);
    }

    public static void recordReflectionFieldUnavailableAuthority() {
        add("reflection_field_unavailable_authority", 1L);
    }

    public static void recordReflectionFieldRollbackInvalidation() {
        add("reflection_field_rollback_invalidations", 1L);
    }

    public static void recordReflectionFieldAuthorityMismatch() {
        add("reflection_field_authority_mismatches", 1L);
    }

    /**
     * Constant names become parts of counter names through name, so renaming a constant here or in
     * the enums below changes the names in the summary text.
     */
    public enum OpenAlPath {
        RENDERER
    }

    public enum DirectCacheInvalidationReason {
        AUTHORITY_UNAVAILABLE,
        COLD,
        GAME_TIME_ROLLBACK,
        SOURCE_GENERATION,
        GROUP_IDENTITY,
        GROUP_MEMBERSHIP,
        ACOUSTIC_DOMAIN,
        SCENE_IDENTITY,
        TOPOLOGY,
        POSE,
        RELATIVE_POSE,
        SOURCE_GEOMETRY,
        LISTENER_GEOMETRY,
        UNDERWATER_CONTEXT,
        EMITTER_GEOMETRY,
        SAMPLE_PATTERN,
        CENTER_OCCLUSION,
        ABSORPTION,
        CONFIGURATION,
        SOUND_CONTEXT,
        KEY_CHANGED
    }

    public enum PropellerSourceStateReason {
        INITIAL,
        MISSING_STATE,
        GENERATION_CHANGED
    }
}
