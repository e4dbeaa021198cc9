/*
 * Estimates direct-path occlusion for propeller loop sounds by treating the emitter as a disk.
 * Points on an outer and an inner ring around the source, in the plane perpendicular to the rotor
 * axis, go to a caller-supplied sampler, and their transmissions are merged into one weighted,
 * optionally trimmed value that is turned back into an occlusion. Capture methods store emitter
 * metadata per audio source in SOURCES, checked against source generations and read back through
 * the loop-identity group key. Each result then passes through route, near-field,
 * heavy-obstruction and smoothing stages, and an authority record keys a per-state result cache.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder with no instances. All per-source state sits in the static maps below and is
 * dropped together by clearAudioState on level unload, audio library reset and config reload.
 */
public final class PropellerLargeEmitterOcclusion {
    /**
     * Fallback disk radius when no usable metadata exists. The large-propeller sound id gets
     * LARGE_FALLBACK_RADIUS and any other id gets this one. applyNearField also divides by this
     * value to scale its distances, so a radius of 6 doubles them.
     */
    private static final double SMALL_FALLBACK_RADIUS = 3.0D;
    private static final double LARGE_FALLBACK_RADIUS = 6.0D;
    /**
     * These three defaults apply when CONFIG is null and in the test helpers. A center weight of 0
     * means the pattern has no center sample, only the two rings.
     */
    private static final double DEFAULT_INNER_RADIUS_FACTOR = 0.25D;
    private static final double DEFAULT_OUTER_RADIUS_FACTOR = 0.90D;
    private static final double DEFAULT_CENTER_WEIGHT = 0.0D;
    /**
     * Floor applied to every transmission before taking a logarithm so -ln(T) stays finite. With
     * absorption 1 the largest effective occlusion is -ln(1e-6) ≈ 13.8, and with absorption 0.5 it
     * is about 27.6.
     */
    private static final double MIN_TRANSMISSION = 0.000001D;
    /**
     * Squared-length threshold, so an axis must be longer than 1e-4 to count as usable.
     */
    private static final double MIN_VECTOR_LENGTH_SQR = 0.00000001D;
    /**
     * Radius at or above which an emitter counts as large whatever its sound id. This affects
     * isLargeEmitter, the Result convenience constructors and the heavy-obstruction floor.
     */
    private static final double LARGE_RADIUS_THRESHOLD = 5.5D;
    /**
     * Upper bound on sample count that also caps the configured maximum, so no pattern exceeds 64
     * ring samples plus the optional center.
     */
    private static final int ABSOLUTE_SAMPLE_HARD_CAP = 64;
    /**
     * Upper bound on cached unit patterns. When it is reached, one entry is evicted before each
     * insert.
     */
    private static final int SAMPLE_PATTERN_CACHE_CAPACITY = 128;
    /**
     * Five seconds between capture-failure warnings. Failures are still counted in between.
     */
    private static final long CAPTURE_FAILURE_WARN_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * Per-source state keyed by raw source id or by a loop-identity group state key. It holds
     * metadata, the authority-keyed cached result and the last final result. Entries are created
     * by capture, by evaluation and by tests, and are removed on destroy, on failed capture and on
     * clear.
     */
    private static final ConcurrentMap<Integer, SourceState> SOURCES = new ConcurrentHashMap<>();
    /**
     * Last smoothed cutoff and gain per state key. smoothFinalDirect reads the previous entry to
     * rate-limit the next one, and diagnostics show it.
     */
    private static final ConcurrentMap<Integer, DirectState> DIRECT_STATES = new ConcurrentHashMap<>();
    /**
     * The third constructor argument true makes iteration follow access order, so the first key is
     * the least recently used. The map is not thread-safe, so every access synchronizes on the map
     * itself.
     */
    private static final Map<UnitPatternKey, UnitSamplePattern> SAMPLE_PATTERN_CACHE =
            new LinkedHashMap<>(SAMPLE_PATTERN_CACHE_CAPACITY, 0.75F, true);

    /**
     * Diagnostic counters reported by diagnosticsSummaryText and zeroed by resetDiagnostics. They
     * count events only and never influence occlusion results.
     */
    private static final AtomicLong captureAttempts = new AtomicLong();
    private static final AtomicLong captureNonPropSkipped = new AtomicLong();
    private static final AtomicLong captureUnsafeSkipped = new AtomicLong();
    private static final AtomicLong captureFailures = new AtomicLong();
    private static final AtomicLong metadataCaptured = new AtomicLong();
    private static final AtomicLong metadataMissingFallback = new AtomicLong();
    private static final AtomicLong basisFallbacks = new AtomicLong();
    private static final AtomicLong fullSolidBlockedResults = new AtomicLong();
    /**
     * Earliest System.nanoTime value at which another capture-failure warning may be logged. The
     * value 0 lets the first failure log at once.
     */
    private static final AtomicLong nextCaptureFailureWarningNanos = new AtomicLong();

    /**
     * Single-slot handoff from captureSoundInstance to associateSource. Only the most recent
     * capture is visible, so associateSource checks that it matches the context before using it.
     */
    @Nullable
    private static volatile Metadata lastCapturedMetadata;

    private PropellerLargeEmitterOcclusion() {
    }

    /**
     * Captures emitter metadata from a sound instance before it has an audio source id. Disabled
     * capture, a null context and any thrown error all leave the slot null, so a later
     * associateSource finds nothing stale. Every Throwable is caught and counted rather than
     * propagated. The class name is computed before the try block so a failure log can still
     * report it.
     */
    public static void captureSoundInstance(@Nullable SoundInstance sound, @Nullable SoundPhysicsSoundPolicy.SoundContext context) {
        ResourceLocation soundId = null;
        String soundClass = safeClassName(sound, context);
        try {
            soundId = context == null ? null : context.soundId();
            if (!captureEnabled()) {
                lastCapturedMetadata = null;
                return;
            }
            captureAttempts.incrementAndGet();
            if (context == null) {
                captureUnsafeSkipped.incrementAndGet();
                lastCapturedMetadata = null;
                return;
            }
            Metadata metadata = captureMetadata(sound, context);
            lastCapturedMetadata = metadata;
            if (metadata != null) {
                metadataCaptured.incrementAndGet();
            }
        } catch (Throwable throwable) {
            lastCapturedMetadata = null;
            recordCaptureFailure(soundId, soundClass, throwable);
        }
    }

    /**
     * Builds one line of configuration and counter values. Configuration values go through the
     * same clamping helpers the evaluation uses, so the printed numbers are the effective ones,
     * and a null config prints the defaults.
     */
    public static String diagnosticsSummaryText() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return "propellerLargeEmitterOcclusionMode=annular_two_ring"
                + ", " + PropellerLoopIdentity.diagnosticsSummaryText()
                + ", propellerLargeEmitterInnerRadiusFactor=" + innerRadiusFactor(config)
                + ", propellerLargeEmitterOuterRadiusFactor=" + outerRadiusFactor(config)
                + ", propellerLargeEmitterCenterWeight=" + centerWeight(config)
                + ", propellerLargeEmitterSmallSamples=" + configuredSamples(config, false)
                + ", propellerLargeEmitterLargeSamples=" + configuredSamples(config, true)
                + ", propellerLargeEmitterMaxSamples=" + maxSamples(config)
                + ", propellerLargeEmitterTrimWorstFraction=" + trimWorstFraction(config)
                + ", propellerCaptureAttempts=" + captureAttempts.get()
                + ", propellerCaptureNonPropSkipped=" + captureNonPropSkipped.get()
                + ", propellerCaptureUnsafeSkipped=" + captureUnsafeSkipped.get()
                + ", propellerCaptureFailures=" + captureFailures.get()
                + ", propellerMetadataCaptured=" + metadataCaptured.get()
                + ", propellerMetadataMissingFallback=" + metadataMissingFallback.get()
                + ", propellerBasisFallbacks=" + basisFallbacks.get()
                + ", propellerFullSolidBlockedResults=" + fullSolidBlockedResults.get()
                + ", " + PropellerGroupControlEpoch.diagnosticsSummaryText()
                + ", trackedSources=" + SOURCES.size();
    }

    /**
     * Describes at most limit tracked sources, in whatever order SOURCES iterates, without
     * sorting. For limit 2 the counter passes at 2 and 1 and the third entry stops the loop, and a
     * limit of 0 or less yields an empty list.
     */
    public static List<String> diagnosticsLines(int limit) {
        List<String> lines = new ArrayList<>();
        int remaining = Math.max(0, limit);
        for (Map.Entry<Integer, SourceState> entry : SOURCES.entrySet()) {
            if (remaining-- <= 0) {
                break;
            }
            int sourceId = entry.getKey();
            SourceState state = entry.getValue();
            Metadata metadata = state.metadata();
            Result result = resultForDiagnostics(sourceId, state);
            PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
            // Prefers the largeEmitter value stored in the last result over a fresh computation,
            // so the line reports what the result actually used.
            boolean largeEmitter = result != null ? result.largeEmitter() : isLargeEmitter(identity, metadata);
            lines.add("source=" + entry.getKey()
                    + PropellerLoopIdentity.diagnosticsFields(entry.getKey())
                    + " sound=" + metadata.context().soundId()
                    + " radius=" + format(metadata.radius())
                    + " largeEmitter=" + largeEmitter
                    + " axis=" + formatVec(metadata.axis())
                    + " basisFallback=" + metadata.basisFallback()
                    + " rpm=" + format(metadata.rpm())
                    + " lastDecision=" + (result == null ? "none" : result.decisionKind())
                    + " lastEffectiveOcclusion=" + (result == null ? "n/a" : format(result.effectiveOcclusion()))
                    + " lastSolidBlockedSamples=" + (result == null ? "n/a" : result.solidBlockedSampleCount())
                    + " lastSamples=" + (result == null ? "n/a" : result.samples()));
        }
        return lines;
    }

    /**
     * Builds a snapshot for every tracked source, sorts the snapshots by distance to the listener
     * and only then applies the limit. Unlike diagnosticsLines, this keeps the nearest sources.
     */
    public static List<DiagnosticSnapshot> diagnosticSnapshots(Vec3 listenerPos, int limit) {
        List<DiagnosticSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<Integer, SourceState> entry : SOURCES.entrySet()) {
            int sourceId = entry.getKey();
            SourceState state = entry.getValue();
            Metadata metadata = state.metadata();
            CachedResult cached = state.cachedResult();
            PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
            // Smoothing state is stored under the group state key, so that key is tried first and
            // the raw source id second.
            DirectState directState = DIRECT_STATES.get(identity.stateKey());
            if (directState == null) {
                directState = DIRECT_STATES.get(sourceId);
            }
            Result result = resultForDiagnostics(sourceId, state);
            Vec3 center = metadata.center();
            // A non-finite listener or center gives infinite distance, which sorts the snapshot
            // last.
            double distance = isFinite(listenerPos) && isFinite(center)
                    ? center.distanceTo(listenerPos)
                    : Double.POSITIVE_INFINITY;
            snapshots.add(new DiagnosticSnapshot(
                    sourceId,
                    metadata.context().soundId(),
                    metadata.context().category(),
                    metadata.context().soundInstanceClassName(),
                    center,
                    metadata.axis(),
                    metadata.radius(),
                    isLargeEmitter(identity, metadata),
                    metadata.basisFallback(),
                    metadata.rpm(),
                    PropellerLoopIdentity.diagnosticsFields(sourceId).trim(),
                    cached != null,
                    cached == null ? Long.MIN_VALUE : cached.gameTime(),
                    result,
                    directState != null,
                    directState == null ? Long.MIN_VALUE : directState.gameTime(),
                    directState == null ? null : directState.sourcePos(),
                    directState == null ? null : directState.listenerPos(),
                    directState == null ? Float.NaN : directState.directCutoffBefore(),
                    directState == null ? Float.NaN : directState.directGainBefore(),
                    directState == null ? Float.NaN : directState.directCutoffAfter(),
                    directState == null ? Float.NaN : directState.directGainAfter(),
                    directState == null ? Double.NaN : directState.effectiveOcclusion(),
                    distance
            ));
        }
        snapshots.sort(Comparator.comparingDouble(DiagnosticSnapshot::distanceToListener));
        return List.copyOf(snapshots.stream().limit(Math.max(0, limit)).toList());
    }

    /**
     * Chooses which result to show for a source. If the source belongs to a group whose canonical
     * state key differs and that state holds any result, the canonical state is used. The newer of
     * the final and cached results then wins, with ties going to the final one. For example, a
     * final result at tick 100 beats a cached one at 100 but loses to a cached one at 101.
     */
    @Nullable
    private static Result resultForDiagnostics(int sourceId, SourceState state) {
        SourceState resultState = state;
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        if (identity.stateKey() != sourceId) {
            SourceState canonicalState = SOURCES.get(identity.stateKey());
            if (canonicalState != null && (canonicalState.finalResult() != null || canonicalState.cachedResult() != null)) {
                resultState = canonicalState;
            }
        }
        FinalResult finalResult = resultState.finalResult();
        CachedResult cached = resultState.cachedResult();
        if (finalResult != null && (cached == null || finalResult.gameTime() >= cached.gameTime())) {
            return finalResult.result();
        }
        return cached == null ? null : cached.result();
    }

    /**
     * Zeroes counters only. Tracked sources, smoothing state and the pattern cache are left in
     * place.
     */
    public static void resetDiagnostics() {
        captureAttempts.set(0L);
        captureNonPropSkipped.set(0L);
        captureUnsafeSkipped.set(0L);
        captureFailures.set(0L);
        metadataCaptured.set(0L);
        metadataMissingFallback.set(0L);
        basisFallbacks.set(0L);
        fullSolidBlockedResults.set(0L);
        nextCaptureFailureWarningNanos.set(0L);
    }

    /**
     * Uses the source's current generation, which acceptsSourceGeneration accepts in every case: a
     * positive current value equals itself, and a zero current value is accepted as zero.
     */
    public static void associateSource(
            int sourceId,
            @Nullable Vec3 sourcePosition,
            SoundPhysicsSoundPolicy.SoundContext context
    ) {
        associateSource(sourceId, AudioSourceLifecycle.generationFor(sourceId), sourcePosition, context);
    }

    /**
     * Binds the metadata captured by captureSoundInstance to a newly known source id. It is
     * ignored when the generation is stale, the id is not a known propeller loop, or the last
     * capture is missing or belongs to another context. A finite source position replaces the
     * captured center. The source is registered with PropellerLoopIdentity before its state is
     * refreshed.
     */
    public static void associateSource(
            int sourceId,
            long sourceGeneration,
            @Nullable Vec3 sourcePosition,
            SoundPhysicsSoundPolicy.SoundContext context
    ) {
        if (!acceptsSourceGeneration(sourceId, sourceGeneration)) {
            return;
        }
        // Uses the context's own sound id rather than a group's canonical one.
        if (!isKnownAeronauticsPropellerLoop(context.soundId())) {
            return;
        }
        Metadata metadata = lastCapturedMetadata;
        if (metadata == null || !metadata.matches(context)) {
            return;
        }
        if (sourcePosition != null && isFinite(sourcePosition)) {
            metadata = metadata.withCenter(sourcePosition);
        }
        PropellerLoopIdentity.observeSource(
                sourceId,
                context,
                sourcePosition,
                metadata.acousticSpaceId(),
                metadata.physicalOwnerToken()
        );
        refreshSourceState(sourceId, sourceGeneration, metadata);
    }

    /**
     * Uses the source's current generation, so the generation check always passes here.
     */
    public static void updateSource(
            int sourceId,
            @Nullable SoundInstance soundInstance,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context
    ) {
        updateSource(sourceId, AudioSourceLifecycle.generationFor(sourceId), soundInstance, context);
    }

    /**
     * Re-captures metadata from the live sound instance each time it is called. A stale generation
     * returns before anything changes. Every other failure path removes both the SOURCES entry and
     * the identity registration so no outdated metadata remains. A thrown error removes the same
     * state and is counted and rate-limit logged rather than propagated.
     */
    public static void updateSource(
            int sourceId,
            long sourceGeneration,
            @Nullable SoundInstance soundInstance,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context
    ) {
        ResourceLocation soundId = null;
        String soundClass = safeClassName(soundInstance, context);
        try {
            if (!acceptsSourceGeneration(sourceId, sourceGeneration)) {
                return;
            }
            soundId = context == null ? null : context.soundId();
            if (!captureEnabled()) {
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }
            captureAttempts.incrementAndGet();
            if (context == null) {
                captureUnsafeSkipped.incrementAndGet();
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }
            Metadata metadata = captureMetadata(soundInstance, context);
            if (metadata == null) {
                SOURCES.remove(sourceId);
                PropellerLoopIdentity.removeSource(sourceId);
                return;
            }
            PropellerLoopIdentity.observeSource(
                    sourceId,
                    context,
                    metadata.center(),
                    metadata.acousticSpaceId(),
                    metadata.physicalOwnerToken()
            );
            // The captured counter is incremented only after the state has been stored.
            refreshSourceState(sourceId, sourceGeneration, metadata);
            metadataCaptured.incrementAndGet();
        } catch (Throwable throwable) {
            SOURCES.remove(sourceId);
            PropellerLoopIdentity.removeSource(sourceId);
            recordCaptureFailure(soundId, soundClass, throwable);
        }
    }

    /**
     * Adapts a plain occlusion sampler by wrapping each value with SampleResult.raw. No cache
     * authority is passed, so this path never reads or writes the result cache.
     */
    public static Result effectiveDirectOcclusion(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            double centerOcclusion,
            double absorptionCoeff,
            long gameTime,
            @Nullable ResourceLocation sound,
            Sampler sampler
    ) {
        return effectiveDirectOcclusionDetailed(
                sourceId,
                context,
                sourceCenter,
                listenerPos,
                centerOcclusion,
                absorptionCoeff,
                gameTime,
                sound,
                null,
                point -> SampleResult.raw(sampler.sample(point))
        );
    }

    /**
     * Same as the full overload but without a cache authority, so every call samples afresh.
     */
    public static Result effectiveDirectOcclusionDetailed(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            double centerOcclusion,
            double absorptionCoeff,
            long gameTime,
            @Nullable ResourceLocation sound,
            DetailedSampler sampler
    ) {
        return effectiveDirectOcclusionDetailed(
                sourceId,
                context,
                sourceCenter,
                listenerPos,
                centerOcclusion,
                absorptionCoeff,
                gameTime,
                sound,
                null,
                sampler
        );
    }

    /**
     * Main evaluation. After the guards it resolves the group identity and metadata, creates or
     * renews the state, and returns a cached result when the authority matches. Otherwise it
     * samples each ring point, turns occlusions into transmissions, aggregates them with optional
     * trimming and converts the aggregate back into an effective occlusion. It stores the result
     * only when the authority is complete.
     */
    public static Result effectiveDirectOcclusionDetailed(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            double centerOcclusion,
            double absorptionCoeff,
            long gameTime,
            @Nullable ResourceLocation sound,
            @Nullable DirectCacheAuthority cacheAuthority,
            DetailedSampler sampler
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // These guards return Result.identity with applied false: no config, the feature switched
        // off, an unknown sound id, absorption at or below 1e-8 (which is later divided by), or
        // non-finite positions. Later stages check applied and leave such results alone.
        if (config == null
                || !config.propellerLargeEmitterOcclusionEnabled.get()
                || !isKnownAeronauticsPropellerLoop(context.soundId())
                || absorptionCoeff <= 0.00000001D
                || !isFinite(sourceCenter)
                || !isFinite(listenerPos)) {
            return Result.identity(centerOcclusion);
        }

        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        // For grouped loops the context takes the group's canonical sound. Every member then
        // matches the same metadata and gets the same ring phase.
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int requestedSamples = sampleCount(largeEmitter, config);
        double centerWeight = centerWeight(config);
        double innerRadiusFactor = innerRadiusFactor(config);
        double outerRadiusFactor = outerRadiusFactor(config);
        // The phase comes from the state key rather than the raw source id, so all members of a
        // group sample identically rotated rings.
        double phase = angularPhase(stateKey, evaluationContext.soundId());
        // Creates or replaces the state atomically. A missing state, or one whose generation no
        // longer matches the key's current generation, is rebuilt from this evaluation's metadata.
        // listenerFacing is set from basisFallback, so a fallback basis stored here is rebuilt on
        // the next call instead of reused.
        SourceState state = SOURCES.compute(stateKey, (ignored, existing) -> {
            if (existing == null) {
                return new SourceState(
                        AudioSourceLifecycle.generationFor(stateKey),
                        metadata,
                        metadata.basisFallback(),
                        SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.MISSING_STATE
                );
            }
            if (!existing.matchesCurrentGeneration(stateKey)) {
                return new SourceState(
                        AudioSourceLifecycle.generationFor(stateKey),
                        metadata,
                        metadata.basisFallback(),
                        SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.GENERATION_CHANGED
                );
            }
            return existing;
        });
        CachedResult cached = state.cachedResult();
        // A cached result is reused only if the authority is complete for this state key, a cached
        // entry exists, game time has not gone backwards and the whole authority record equals the
        // stored one. The reused copy is marked cached.
        boolean cacheAuthorized = cacheAuthority != null && cacheAuthority.completeFor(stateKey);
        if (cacheAuthorized
                && cached != null
                && gameTime >= cached.gameTime()
                && cached.authority().equals(cacheAuthority)) {
            SoundPhysicsPerfDiagnostics.recordDirectCacheHit();
            Result cachedResult = cached.result().withCached(true);
            logIfEnabled(sourceId, sound, cachedResult);
            return cachedResult;
        }
        // Miss reasons are chosen in order: no complete authority, then an empty cache, then game
        // time going backwards, then the first field that differs. In the last branch
        // cacheAuthority is known to be non-null because cacheAuthorized is true.
        SoundPhysicsPerfDiagnostics.recordDirectCacheMiss(
                !cacheAuthorized
                        ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.AUTHORITY_UNAVAILABLE
                        : cached == null
                        ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.COLD
                        : gameTime < cached.gameTime()
                        ? SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GAME_TIME_ROLLBACK
                        : cacheAuthority.firstDifference(cached.authority())
        );

        SamplePattern pattern = samplePattern(
                sourceCenter,
                metadata.axis(),
                metadata.radius(),
                requestedSamples,
                innerRadiusFactor,
                outerRadiusFactor,
                centerWeight,
                phase
        );
        List<Vec3> points = pattern.points();
        double[] weights = pattern.weights();
        // These three arrays run parallel to points. Index 0 is the center sample when the pattern
        // includes one, and the ring samples follow.
        SampleResult[] sampleResults = new SampleResult[points.size()];
        double[] occlusions = new double[points.size()];
        double[] transmissions = new double[points.size()];
        int openSamples = 0;
        int minorHits = 0;
        int solidHits = 0;
        int solidBlockedSamples = 0;
        int boundaryDiagnosticSamples = 0;
        int blockVoxelsCrossed = 0;
        int materialRegionsCrossed = 0;
        int boundaryEntries = 0;
        int boundaryExits = 0;
        double effectiveThickness = 0.0D;
        double attenuationBeforeThinShellCorrection = 0.0D;
        double attenuationAfterThinShellCorrection = 0.0D;
        LinkedHashSet<String> thinShellMaterials = new LinkedHashSet<>();
        int ringStart = 0;
        // Samples at or below this occlusion count as open even if the sampler does not flag them
        // open.
        double openOcclusion = openSampleOcclusion(config);

        // The center is not traced again. It takes the caller's centerOcclusion clamped to at
        // least 0, so the sampler is called only for ring points.
        if (pattern.centerIncluded()) {
            SampleResult center = SampleResult.raw(Math.max(0.0D, centerOcclusion));
            sampleResults[0] = center;
            ringStart = 1;
        }
        for (int i = ringStart; i < points.size(); i++) {
            sampleResults[i] = sampler.sample(points.get(i));
        }
        if (largeEmitter) {
            // Counts ring samples only, excluding the center.
            SoundPhysicsPerfDiagnostics.recordLargeEmitterDiskSamples(points.size() - ringStart);
        }
        for (int i = 0; i < sampleResults.length; i++) {
            // A missing sample result is treated as fully open, with occlusion 0.
            SampleResult sample = sampleResults[i] == null
                    ? SampleResult.raw(0.0D)
                    : sampleResults[i];
            double occlusion = Mth.clamp(sample.occlusion(), 0.0D, Double.MAX_VALUE);
            occlusions[i] = occlusion;
            // Transmission is exp(-occlusion × absorption). For example, occlusion 2 with
            // absorption 0.5 gives e^-1 ≈ 0.368.
            transmissions[i] = transmission(occlusion, absorptionCoeff);
            if (occlusion <= openOcclusion || sample.open()) {
                openSamples++;
            }
            minorHits += Math.max(0, sample.minorOccluderHits());
            solidHits += Math.max(0, sample.solidOccluderHits());
            // solidBlocked comes from the sampler and is independent of the occlusion value.
            if (sample.solidBlocked()) {
                solidBlockedSamples++;
            }
            // Only samples that report boundary or thin-shell data add to the thin-shell totals.
            // boundaryExits is summed but does not by itself qualify a sample.
            if (sample.blockVoxelsCrossed() > 0
                    || sample.materialRegionsCrossed() > 0
                    || sample.boundaryEntries() > 0
                    || !sample.thinShellMaterials().isEmpty()) {
                boundaryDiagnosticSamples++;
                blockVoxelsCrossed += Math.max(0, sample.blockVoxelsCrossed());
                materialRegionsCrossed += Math.max(0, sample.materialRegionsCrossed());
                boundaryEntries += Math.max(0, sample.boundaryEntries());
                boundaryExits += Math.max(0, sample.boundaryExits());
                effectiveThickness += Math.max(0.0D, sample.effectiveThickness());
                attenuationBeforeThinShellCorrection += Math.max(0.0D, sample.attenuationBeforeThinShellCorrection());
                attenuationAfterThinShellCorrection += Math.max(0.0D, sample.attenuationAfterThinShellCorrection());
                for (String material : sample.thinShellMaterials()) {
                    // The material list keeps at most 8 distinct names, in the order they were
                    // first seen.
                    if (thinShellMaterials.size() >= 8) {
                        break;
                    }
                    thinShellMaterials.add(material);
                }
            }
        }
        ThinShellDiagnostics thinShellDiagnostics = new ThinShellDiagnostics(
                boundaryDiagnosticSamples,
                blockVoxelsCrossed,
                materialRegionsCrossed,
                boundaryEntries,
                boundaryExits,
                effectiveThickness,
                attenuationBeforeThinShellCorrection,
                attenuationAfterThinShellCorrection,
                List.copyOf(thinShellMaterials)
        );

        // The share is taken over all points, including the center. With 24 points and fraction
        // 0.7, 16 blocked samples (0.667) do not qualify and 17 (0.708) do. An empty pattern is
        // never fully blocked.
        boolean fullSolidBlocked = points.size() > 0
                && (double) solidBlockedSamples / points.size() >= solidSampleFraction(config);
        if (fullSolidBlocked) {
            fullSolidBlockedResults.incrementAndGet();
        }

        // Trimming applies only when the pattern has at least 12 points.
        Aggregation aggregation = aggregateTransmission(transmissions, weights, trimWorstFraction(config), points.size());
        double baseTransmission = aggregation.transmission();
        // Blockers are weighted by the retained weights, so samples dropped by trimming contribute
        // nothing.
        List<MultipathRouteSearch.DirectBlocker> directBlockers =
                directBlockers(sampleResults, transmissions, aggregation.retainedWeights());
        // This inverts the transmission formula, -ln(T)/absorption. T = 0.368 with absorption 0.5
        // gives back 2.0.
        double diskOcclusion = -Math.log(Mth.clamp(baseTransmission, MIN_TRANSMISSION, 1.0D)) / absorptionCoeff;
        double finalTransmission = baseTransmission;
        // Here the full-solid flag only labels the decision. It does not change the transmission,
        // though applyNearField later reads the flag to skip its cutoff floor.
        String decisionKind = fullSolidBlocked ? "full_solid_blocked" : "weighted_transmission";
        finalTransmission = Mth.clamp(finalTransmission, MIN_TRANSMISSION, 1.0D);
        // finalTransmission is the aggregate clamped the same way, so this equals diskOcclusion.
        double effectiveOcclusion = -Math.log(finalTransmission) / absorptionCoeff;
        // The new result starts with no near-field floors, a gain boost of 1, no smoothing and a
        // route marked not evaluated. trimmed records only that trimming was enabled and the
        // pattern had at least 12 points.
        Result result = new Result(
                effectiveOcclusion,
                Math.max(0.0D, centerOcclusion),
                diskOcclusion,
                finalTransmission,
                occlusions,
                transmissions,
                metadata.radius(),
                largeEmitter,
                pattern.centerWeight(),
                pattern.innerRadiusFactor(),
                pattern.outerRadiusFactor(),
                pattern.outerSamples(),
                pattern.innerSamples(),
                points.size(),
                openSamples,
                minorHits,
                solidHits,
                solidBlockedSamples,
                thinShellDiagnostics,
                0.0D,
                0.0D,
                1.0D,
                0.0D,
                false,
                false,
                decisionKind,
                true,
                false,
                metadata.basisFallback(),
                fullSolidBlocked,
                points.size() >= 12 && trimWorstFraction(config) > 0.0D,
                false,
                false,
                false,
                directBlockers,
                PropellerObstructedPath.RouteResult.notEvaluated(finalTransmission, openSamples)
        );
        // Stored on the state resolved above, which for grouped loops is the canonical key's
        // state, together with the authority the next call must match.
        if (cacheAuthorized) {
            state.cache(new CachedResult(cacheAuthority, gameTime, result));
        }
        logIfEnabled(sourceId, sound, result);
        return result;
    }

    /**
     * Replaces the direct transmission with the route's effective transmission when the route was
     * evaluated and absorption is usable. For example, a route transmission of 0.05 with
     * absorption 1 gives an occlusion of about 3.0. Otherwise the direct occlusion is kept and
     * only the route is attached, with a null route replaced by a not-evaluated one built from the
     * direct values.
     */
    public static Result applyObstructedPath(
            Result direct,
            PropellerObstructedPath.RouteResult route,
            double absorptionCoeff
    ) {
        if (route == null || !route.evaluated() || absorptionCoeff <= 0.00000001D) {
            return direct.withRoute(route == null
                    ? PropellerObstructedPath.RouteResult.notEvaluated(
                            direct.transmission(),
                            direct.openSampleCount()
                    )
                    : route);
        }
        double transmission = Mth.clamp(route.effectiveTransmission(), MIN_TRANSMISSION, 1.0D);
        double effectiveOcclusion = -Math.log(transmission) / absorptionCoeff;
        return direct.withRoute(effectiveOcclusion, transmission, route);
    }

    /**
     * Attaches the route without changing occlusion or transmission, and passes a null result
     * through. An evaluated route renames the decision kind after its route class.
     */
    public static Result attachMultipathRoute(
            Result direct,
            PropellerObstructedPath.RouteResult route
    ) {
        return direct == null ? null : direct.withRoute(route);
    }

    /**
     * Overload without shelter data, so no shelter suppression is applied.
     */
    public static DirectSound applyNearField(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean underwater,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound
    ) {
        return applyNearField(
                sourceId,
                context,
                result,
                sourceCenter,
                listenerPos,
                gameTime,
                directCutoff,
                directGain,
                auxOnly,
                underwater,
                category,
                sound,
                null
        );
    }

    /**
     * Raises cutoff and gain to floors that grow as the listener nears the rotor disk and as the
     * rotor approaches reference speed, optionally weakened by shelter. Results with applied
     * false, underwater sounds and sounds that are not known propellers pass through unchanged
     * with nearFieldApplied false.
     */
    public static DirectSound applyNearField(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean underwater,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound,
            @Nullable PropellerOutsideExposure.ShelterResult shelter
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null
                || underwater
                || !result.applied()
                || !SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            return new DirectSound(directCutoff, directGain, 0.0D, 0.0D, 1.0D, false, false, result);
        }

        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        // Only the axis comes from metadata. Radius and ring factors come from the result, so the
        // distance matches the disk that was sampled.
        Metadata metadata = metadataForEvaluation(
                sourceId,
                canonicalContext(context, identity),
                sourceCenter,
                listenerPos
        );
        double diskDistance = distanceToDisk(
                sourceCenter,
                listenerPos,
                metadata.axis(),
                result.radius(),
                result.innerRadiusFactor(),
                result.outerRadiusFactor()
        );
        // radius/3 clamped to [0.75, 3]. A radius of 6 gives 2, so a start of 2 and a full
        // distance of 8 become 4 and 16, and a radius of 1.5 gives 0.75.
        double radiusScale = config.propellerNearFieldScaleDistanceByRadius.get()
                ? Mth.clamp(result.radius() / SMALL_FALLBACK_RADIUS, 0.75D, 3.0D)
                : 1.0D;
        double start = Math.max(0.0D, config.propellerNearFieldDistanceStart.get()) * radiusScale;
        // The full distance is kept just above start so smoothstep has a positive span.
        double full = Math.max(start + MIN_TRANSMISSION, config.propellerNearFieldDistanceFull.get() * radiusScale);
        // Presence is 1 within start of the disk and 0 beyond full. With start 2 and full 8, a
        // distance of 3.5 gives t = 0.25, smoothstep 0.156 and presence 0.844.
        double nearPresence = 1.0D - smoothstep(start, full, diskDistance);
        // Zero at or below 30 rpm and 1 at or above the reference rpm (at least 31). With
        // reference 192, an rpm of 111 gives t = 0.5 and a factor of 0.5. An rpm of 0 or less
        // counts as full speed.
        double rpmFactor = metadata.rpm() > 0.0D
                ? smoothstep(30.0D, Math.max(31.0D, PropellerLongRangeTuning.rpmReference(config)), metadata.rpm())
                : 1.0D;
        double presence = Mth.clamp(nearPresence * rpmFactor, 0.0D, 1.0D);
        // Without presence the inputs are returned unchanged and the result is not marked
        // near-field.
        if (presence <= 0.0D) {
            return new DirectSound(directCutoff, directGain, 0.0D, 0.0D, 1.0D, false, false, result);
        }

        double shelterSuppression = 0.0D;
        double shelterScale = 1.0D;
        // Shelter moves the floor scale from 1 toward minScale. For example, shelter 0.8 ×
        // strength 0.5 gives suppression 0.4, and with minScale 0.25 the scale is 1 - 0.75 × 0.4 =
        // 0.7.
        if (shelter != null && config.propellerShelterSuppressionEnabled.get()) {
            double strength = Mth.clamp(config.propellerShelterNearFieldStrength.get(), 0.0D, 1.0D);
            double minScale = Mth.clamp(config.propellerShelterNearFieldMinScale.get(), 0.0D, 1.0D);
            shelterSuppression = Mth.clamp(shelter.effectiveShelter() * strength, 0.0D, 1.0D);
            shelterScale = lerp(1.0D, minScale, shelterSuppression);
        }

        double gainFloor = config.propellerNearFieldGainFloor.get() * presence * shelterScale;
        double cutoffFloor = config.propellerNearFieldCutoffFloor.get() * presence * shelterScale;
        // A fully solid-blocked result keeps its cutoff, although the gain floor still applies.
        boolean allowCutoffFloor = !result.fullSolidBlocked();
        float adjustedCutoff = allowCutoffFloor ? (float) Math.max(directCutoff, cutoffFloor) : directCutoff;
        // Aux-only sounds get a direct gain of 0 regardless of the floor.
        float adjustedGain = auxOnly ? 0.0F : (float) Math.max(directGain, gainFloor);
        // The source gain boost stays at 1 and is recorded as not applied. Only the floors and
        // presence go into the result.
        double boost = 1.0D;
        boolean boostApplied = false;
        Result adjustedResult = result.withNearField(gainFloor, cutoffFloor, boost, presence, true, boostApplied);
        return new DirectSound(adjustedCutoff, adjustedGain, gainFloor, cutoffFloor, boost, true, boostApplied, adjustedResult);
    }

    /**
     * Lifts cutoff and gain to configured floors for large aeronautics propeller loops, chosen by
     * whether the evaluated route has both ends outside. It applies only when the route was
     * evaluated, the emitter is large by flag or by radius, and the sound is neither aux-only nor
     * underwater. Near-field fields from the result are carried through unchanged in every case.
     */
    public static DirectSound applyHeavyObstructionFloor(
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean underwater
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        PropellerObstructedPath.RouteResult route = result.route();
        if (config == null || auxOnly || underwater || route == null || !route.evaluated()
                || !(result.largeEmitter() || result.radius() >= LARGE_RADIUS_THRESHOLD)
                || !SoundPhysicsSoundPolicy.isExactAeronauticsPropellerLoop(context)) {
            return new DirectSound(
                    directCutoff,
                    directGain,
                    result.nearFieldGainFloor(),
                    result.nearFieldCutoffFloor(),
                    result.sourceGainBoost(),
                    result.nearFieldApplied(),
                    result.sourceGainBoostApplied(),
                    result
            );
        }
        boolean outdoor = route.bothOutside();
        float cutoffFloor = (outdoor
                ? config.propellerHeavyObstructionOutdoorCutoffFloor.get()
                : config.propellerHeavyObstructionEnclosedCutoffFloor.get()).floatValue();
        float gainFloor = (outdoor
                ? config.propellerHeavyObstructionOutdoorGainFloor.get()
                : config.propellerHeavyObstructionEnclosedGainFloor.get()).floatValue();
        return new DirectSound(
                Math.max(directCutoff, cutoffFloor),
                Math.max(directGain, gainFloor),
                result.nearFieldGainFloor(),
                result.nearFieldCutoffFloor(),
                result.sourceGainBoost(),
                result.nearFieldApplied(),
                result.sourceGainBoostApplied(),
                result
        );
    }

    /**
     * Last stage. It blends the new cutoff and gain toward the previous smoothed values per state
     * key and records the final result for diagnostics. Cutoff blends in log space and gain
     * linearly, each with a step limit that grows with elapsed ticks.
     */
    public static DirectSound smoothFinalDirect(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        // When smoothing does not apply, the stored state is dropped so the next applicable
        // evaluation starts fresh rather than blending from an old value.
        if (config == null || !result.applied() || !SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            DIRECT_STATES.remove(stateKey);
            recordFinalResult(sourceId, identity, gameTime, result);
            return new DirectSound(directCutoff, directGain, result.nearFieldGainFloor(), result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(), result.sourceGainBoostApplied(), result);
        }

        DirectState previous = DIRECT_STATES.get(stateKey);
        int ttl = cacheTtlTicks(config);
        // Smoothing restarts when there is no previous state, game time went backwards or the gap
        // exceeds the TTL. With TTL 10 and a previous tick of 100, tick 111 restarts and tick 110
        // smooths.
        if (previous == null || gameTime < previous.gameTime() || gameTime - previous.gameTime() > ttl) {
            // The state is seeded with the unsmoothed values as both before and after, so the next
            // call blends from what was actually output.
            DIRECT_STATES.put(stateKey, new DirectState(
                    gameTime,
                    sourceCenter,
                    listenerPos,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    result.effectiveOcclusion()
            ));
            recordFinalResult(sourceId, identity, gameTime, result);
            return new DirectSound(directCutoff, directGain, result.nearFieldGainFloor(), result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(), result.sourceGainBoostApplied(), result);
        }

        // The attack alpha is used when the value falls (the sound gets more muffled or quieter),
        // and the release alpha when it rises.
        double cutoffAlpha = directCutoff <= previous.directCutoffAfter()
                ? config.propellerOcclusionSmoothingAttackAlpha.get()
                : config.propellerOcclusionSmoothingReleaseAlpha.get();
        double gainAlpha = directGain <= previous.directGainAfter()
                ? config.propellerOcclusionSmoothingAttackAlpha.get()
                : config.propellerOcclusionSmoothingReleaseAlpha.get();
        cutoffAlpha = Mth.clamp(cutoffAlpha, 0.0D, 1.0D);
        gainAlpha = Mth.clamp(gainAlpha, 0.0D, 1.0D);
        // At least one step, so two calls in the same tick still move by one step's limit.
        long elapsedEvaluations = Math.max(1L, gameTime - previous.gameTime());
        // The cutoff ratio limit compounds per tick. A ratio of 1.5 over 3 ticks allows 3.375.
        double cutoffRatio = Math.pow(Math.max(1.0D, config.propellerOcclusionCutoffMaxRatioPerUpdate.get()), elapsedEvaluations);
        // The gain limit grows linearly per tick. A limit of 0.1 over 3 ticks allows 0.3.
        double gainMaxChange = Math.max(0.0D, config.propellerOcclusionGainMaxChangePerUpdate.get()) * elapsedEvaluations;
        float smoothedCutoff = smoothCutoffLog(previous.directCutoffAfter(), directCutoff, cutoffAlpha, cutoffRatio);
        float smoothedGain = smoothFloat(previous.directGainAfter(), directGain, gainAlpha, gainMaxChange);
        // Raw inputs are stored as before and smoothed outputs as after. The next call blends from
        // after.
        DIRECT_STATES.put(stateKey, new DirectState(
                gameTime,
                sourceCenter,
                listenerPos,
                directCutoff,
                directGain,
                smoothedCutoff,
                smoothedGain,
                result.effectiveOcclusion()
        ));
        // Records the mean of the two alphas and the larger limit. Because cutoffRatio is at least
        // 1, smoothingRateLimited ends up true on this path.
        Result smoothedResult = result.withSmoothing((cutoffAlpha + gainAlpha) * 0.5D, Math.max(cutoffRatio, gainMaxChange), true);
        recordFinalResult(sourceId, identity, gameTime, smoothedResult);
        return new DirectSound(smoothedCutoff, smoothedGain, result.nearFieldGainFloor(), result.nearFieldCutoffFloor(), result.sourceGainBoost(), result.nearFieldApplied(), result.sourceGainBoostApplied(), smoothedResult);
    }

    // Interpolates in log space, limited to a factor of maxRatio away from the previous cutoff.
    private static float smoothCutoffLog(float previous, float target, double alpha, double maxRatio) {
        // Both values are clamped into [1e-6, 1] so the logarithms are finite. For example,
        // previous 0.8, target 0.2 and alpha 0.5 blend to 0.4, and a max ratio of 1.5 then holds
        // the result to [0.533, 1.2], giving 0.533.
        double safePrevious = Mth.clamp(previous, 0.000001F, 1.0F);
        double safeTarget = Mth.clamp(target, 0.000001F, 1.0F);
        double blended = Math.exp(Math.log(safePrevious)
                + (Math.log(safeTarget) - Math.log(safePrevious)) * Mth.clamp(alpha, 0.0D, 1.0D));
        double ratio = Math.max(1.0D, maxRatio);
        return (float) Mth.clamp(blended, safePrevious / ratio, safePrevious * ratio);
    }

    /**
     * Stores the final result on the group state, or on the source's own state if the group has
     * none. If neither exists the result is dropped.
     */
    private static void recordFinalResult(
            int sourceId,
            PropellerLoopIdentity.Snapshot identity,
            long gameTime,
            Result result
    ) {
        SourceState state = SOURCES.get(identity.stateKey());
        if (state == null && identity.stateKey() != sourceId) {
            state = SOURCES.get(sourceId);
        }
        if (state != null) {
            state.recordFinal(new FinalResult(gameTime, result));
        }
    }

    /**
     * Drops all per-source audio state but keeps the pattern cache and counters.
     */
    public static void onLevelUnload() {
        clearAudioState();
    }

    public static void onAudioLibraryReset() {
        clearAudioState();
    }

    public static void onSourceDestroyed(int sourceId) {
        onSourceDestroyed(sourceId, AudioSourceLifecycle.generationFor(sourceId));
    }

    /**
     * Removes the state only if the given generation is 0 or less or equals the stored one, so a
     * late destroy for an older generation leaves a newer state alone. Smoothing state under the
     * raw id is removed in every case.
     */
    public static void onSourceDestroyed(int sourceId, long sourceGeneration) {
        PropellerObstructedPath.onSourceDestroyed(sourceId);
        SOURCES.computeIfPresent(sourceId, (ignored, state) -> {
            if (sourceGeneration > 0L && state.sourceGeneration() != sourceGeneration) {
                return state;
            }
            SoundPhysicsPerfDiagnostics.recordPropellerSourceStateDestroyed();
            return null;
        });
        DIRECT_STATES.remove(sourceId);
    }

    /**
     * Clears cached unit patterns as well as all audio state.
     */
    public static void onConfigReload() {
        clearSamplePatternCache();
        clearAudioState();
    }

    /**
     * Resets everything the tests depend on, including counters and the resolver cache.
     */
    public static void clearForTests() {
        clearSamplePatternCache();
        clearAudioState();
        resetDiagnostics();
        PropellerEmitterObservationResolver.clearCacheForTests();
    }

    /**
     * Stores a test source centered at the origin in space "root" with owner token 0. A zero
     * center is replaced with the real source center during evaluation.
     */
    public static void storeSourceForTests(
            int sourceId,
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String className,
            Vec3 axis,
            double radius
    ) {
        storeSourceForTests(sourceId, sound, category, className, Vec3.ZERO, axis, radius, "root", 0L);
    }

    public static void storeSourceForTests(
            int sourceId,
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String className,
            Vec3 center,
            Vec3 axis,
            double radius,
            @Nullable String acousticSpaceId,
            long physicalOwnerToken
    ) {
        SoundPhysicsSoundPolicy.SoundContext context = new SoundPhysicsSoundPolicy.SoundContext(
                sound,
                category,
                className,
                false,
                false,
                false,
                true,
                false
        );
        // An unusable axis or a non-positive radius removes the source instead of storing it.
        if (!isUsableAxis(axis) || radius <= 0.0D) {
            SOURCES.remove(sourceId);
            PropellerLoopIdentity.removeSource(sourceId);
            return;
        }
        // Large by sound id or by radius of at least 5.5.
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(sound)
                || radius >= LARGE_RADIUS_THRESHOLD;
        // Stored as captured metadata with a normalized axis and the reference rpm. listenerFacing
        // is false, so evaluations reuse it.
        SOURCES.put(sourceId, new SourceState(
                AudioSourceLifecycle.generationFor(sourceId),
                new Metadata(
                        context,
                        center,
                        axis.normalize(),
                        radius,
                        large,
                        false,
                        referenceRpm(),
                        acousticSpaceId == null || acousticSpaceId.isBlank() ? "root" : acousticSpaceId,
                        physicalOwnerToken
                ),
                false,
                SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.INITIAL
        ));
    }

    public static int trackedSourceCountForTests() {
        return SOURCES.size();
    }

    static int trackedDirectStateCountForTests() {
        return DIRECT_STATES.size();
    }

    /**
     * Returns the state object itself so tests can compare identity across calls.
     */
    @Nullable
    static Object sourceStateIdentityForTests(int sourceId) {
        return SOURCES.get(sourceId);
    }

    // A non-positive generation is only accepted while the source has no generation yet.
    private static boolean acceptsSourceGeneration(int sourceId, long sourceGeneration) {
        // A positive generation must equal the current one exactly, so calls carrying an older
        // generation are ignored.
        long currentGeneration = AudioSourceLifecycle.generationFor(sourceId);
        return sourceGeneration > 0L
                ? sourceGeneration == currentGeneration
                : currentGeneration == 0L;
    }

    /**
     * With the same generation, the existing state is refreshed in place, which clears
     * listenerFacing and the final result but keeps the cached result (still guarded by its
     * authority). Any other case builds a new state and records whether it was missing or its
     * generation changed.
     */
    private static void refreshSourceState(int sourceId, long sourceGeneration, Metadata metadata) {
        SOURCES.compute(sourceId, (ignored, existing) -> {
            if (existing != null && existing.sourceGeneration() == sourceGeneration) {
                existing.refresh(metadata);
                return existing;
            }
            SoundPhysicsPerfDiagnostics.PropellerSourceStateReason reason = existing == null
                    ? SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.MISSING_STATE
                    : SoundPhysicsPerfDiagnostics.PropellerSourceStateReason.GENERATION_CHANGED;
            return new SourceState(sourceGeneration, metadata, false, reason);
        });
    }

    /**
     * Uses default ring factors, no center and phase 0.
     */
    public static List<Vec3> samplePointsForTests(Vec3 center, Vec3 axis, double radius, int samples) {
        return samplePoints(center, axis, radius, samples, DEFAULT_INNER_RADIUS_FACTOR, DEFAULT_OUTER_RADIUS_FACTOR, DEFAULT_CENTER_WEIGHT);
    }

    public static List<Vec3> samplePointsForTests(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double outerRadiusFactor,
            double centerWeight
    ) {
        return samplePoints(center, axis, radius, samples, DEFAULT_INNER_RADIUS_FACTOR, outerRadiusFactor, centerWeight);
    }

    public static List<Vec3> samplePointsForTests(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight
    ) {
        return samplePoints(center, axis, radius, samples, innerRadiusFactor, outerRadiusFactor, centerWeight);
    }

    static List<Vec3> samplePointsForTests(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight,
            double phase
    ) {
        return samplePattern(center, axis, radius, samples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase).points();
    }

    static double[] sampleWeightsForTests(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight,
            double phase
    ) {
        // Cloned because the weights array belongs to a shared cached pattern.
        return samplePattern(center, axis, radius, samples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase)
                .weights()
                .clone();
    }

    static int samplePatternCacheSizeForTests() {
        synchronized (SAMPLE_PATTERN_CACHE) {
            return SAMPLE_PATTERN_CACHE.size();
        }
    }

    static int samplePatternCacheCapacityForTests() {
        return SAMPLE_PATTERN_CACHE_CAPACITY;
    }

    /**
     * Returns the cached pattern object so tests can check that equal inputs reuse it.
     */
    static Object samplePatternIdentityForTests(
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight,
            double phase
    ) {
        return unitSamplePattern(samples, innerRadiusFactor, outerRadiusFactor, centerWeight, phase);
    }

    static List<Vec3> diffractionSamplePoints(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            int requestedLimit
    ) {
        return diffractionSamples(sourceId, context, sourceCenter, listenerPos, requestedLimit).points();
    }

    /**
     * Builds the same pattern the direct evaluation would use for this source, then picks route
     * sample points from it. A null config yields empty lists.
     */
    static DiffractionSamples diffractionSamples(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            int requestedLimit
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null) {
            return new DiffractionSamples(List.of(), List.of());
        }
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int requestedSamples = sampleCount(largeEmitter, config);
        SamplePattern pattern = samplePattern(
                sourceCenter,
                metadata.axis(),
                metadata.radius(),
                requestedSamples,
                innerRadiusFactor(config),
                outerRadiusFactor(config),
                centerWeight(config),
                angularPhase(stateKey, evaluationContext.soundId())
        );
        return selectDiffractionSamples(pattern, requestedLimit);
    }

    // Picks up to 16 evenly spaced points from the pattern and renormalizes their weights.
    private static DiffractionSamples selectDiffractionSamples(SamplePattern pattern, int requestedLimit) {
        List<Vec3> points = pattern.points();
        // The limit is at least 1 even if requestedLimit is 0 or negative, and at most 16 and the
        // point count.
        int limit = Math.max(1, Math.min(Math.min(16, requestedLimit), points.size()));
        // When every point is kept, the weights are only normalized.
        if (limit == points.size()) {
            return new DiffractionSamples(points, boxedNormalized(pattern.weights()));
        }

        List<Vec3> selected = new ArrayList<>(limit);
        double[] selectedWeights = new double[limit];
        for (int i = 0; i < limit; i++) {
            // Indices are evenly spread. With 24 points and limit 8 they are 0, 3, ..., 21.
            int index = Math.min(points.size() - 1, (int) Math.floor((double) i * points.size() / limit));
            selected.add(points.get(index));
            selectedWeights[i] = pattern.weights()[index];
        }
        return new DiffractionSamples(List.copyOf(selected), boxedNormalized(selectedWeights));
    }

    /**
     * Captures every input the pattern depends on in one record so geometryForEvaluation can
     * rebuild it without touching per-source state. Route samples are clamped to [2, 16], with 16
     * when config is null. center is the metadata center while sampleCenter is the live source
     * position.
     */
    public static PropellerGroupControlEpoch.EmitterAuthority emitterAuthorityForEvaluation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos
    ) {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPos);
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int directSamples = configuredSamples(config, largeEmitter);
        int requestedRouteSamples = Math.max(2, Math.min(16,
                config == null ? 16 : config.propellerDiffractionSourceSamples.get()));
        return new PropellerGroupControlEpoch.EmitterAuthority(
                metadata.center(),
                sourceCenter,
                metadata.axis(),
                metadata.radius(),
                largeEmitter,
                metadata.basisFallback(),
                metadata.rpm(),
                metadata.acousticSpaceId(),
                metadata.physicalOwnerToken(),
                directSamples,
                requestedRouteSamples,
                centerWeight(config),
                innerRadiusFactor(config),
                outerRadiusFactor(config),
                angularPhase(stateKey, evaluationContext.soundId())
        );
    }

    /**
     * Rebuilds the pattern from the authority alone, so equal authorities give equal points and
     * weights.
     */
    public static PropellerGroupControlEpoch.EmitterGeometry geometryForEvaluation(
            PropellerGroupControlEpoch.EmitterAuthority authority) {
        SamplePattern pattern = samplePattern(
                authority.sampleCenter(),
                authority.axis(),
                authority.radius(),
                authority.directSamples(),
                authority.innerRadiusFactor(),
                authority.outerRadiusFactor(),
                authority.centerWeight(),
                authority.angularPhase());
        DiffractionSamples samples = selectDiffractionSamples(pattern, authority.routeSampleLimit());
        return new PropellerGroupControlEpoch.EmitterGeometry(
                authority.center(), authority.axis(), authority.radius(), authority.largeEmitter(),
                authority.rpm(), authority.acousticSpaceId(), authority.physicalOwnerToken(),
                samples.points(), samples.weights());
    }

    /**
     * Builds the cache key for a direct evaluation. Every double is stored as raw bits, so
     * equality is exact and 0.0 differs from -0.0. The record covers owner and generation, group
     * identity and members, scene versions and geometry buckets, emitter shape, pattern, numeric
     * inputs, sound context and config generation.
     */
    public static DirectCacheAuthority directCacheAuthority(
            int sourceId,
            PropellerLoopIdentity.Snapshot identity,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff,
            @Nullable AcousticDomainKey acousticDomain,
            @Nullable Object sceneGeometryIdentity,
            AcousticSceneInfo sceneInfo,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            DirectGeometryBucket sourceGeometry,
            DirectGeometryBucket listenerGeometry,
            boolean sourceUnderwater,
            boolean listenerUnderwater
    ) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        Metadata metadata = metadataForEvaluation(sourceId, evaluationContext, sourceCenter, listenerPosition);
        boolean largeEmitter = isLargeEmitter(identity, metadata);
        int samples = sampleCount(largeEmitter, config);
        double normalizedCenterWeight = centerWeight(config);
        double normalizedInnerRadiusFactor = innerRadiusFactor(config);
        double normalizedOuterRadiusFactor = outerRadiusFactor(config);
        // Normalized before its bits are taken, so the emitter key holds the unit direction rather
        // than the stored vector's length.
        Vec3 normalizedAxis = metadata.axis().normalize();
        // Members are sorted by id and then generation so list equality does not depend on the
        // identity's order.
        List<DirectMemberAuthority> members = identity.memberSourceIds().stream()
                .map(memberSourceId -> new DirectMemberAuthority(
                        memberSourceId,
                        AudioSourceLifecycle.generationFor(memberSourceId),
                        PropellerLoopIdentity.loopKind(PropellerLoopIdentity.soundFor(memberSourceId)),
                        PropellerLoopIdentity.soundFor(memberSourceId)
                ))
                .sorted(Comparator.comparingInt(DirectMemberAuthority::sourceId)
                        .thenComparingLong(DirectMemberAuthority::sourceGeneration))
                .toList();
        // Without a group key the id is 0, which completeFor rejects, so ungrouped sources do not
        // use the cache.
        long stableGroupId = identity.groupKey() == null ? 0L : identity.groupKey().stableId();
        DirectPhysicalGroupAuthority group = new DirectPhysicalGroupAuthority(
                stableGroupId,
                identity.membershipRevision(),
                identity.canonicalSourceId(),
                identity.canonicalLoopKind(),
                identity.canonicalSound(),
                identity.physicalOwnerToken(),
                identity.acousticSpaceId(),
                members
        );
        DirectEmitterAuthority emitter = new DirectEmitterAuthority(
                Double.doubleToRawLongBits(normalizedAxis.x),
                Double.doubleToRawLongBits(normalizedAxis.y),
                Double.doubleToRawLongBits(normalizedAxis.z),
                Double.doubleToRawLongBits(metadata.radius()),
                largeEmitter,
                metadata.basisFallback()
        );
        DirectSamplePatternAuthority pattern = new DirectSamplePatternAuthority(
                samples,
                Double.doubleToRawLongBits(normalizedCenterWeight),
                Double.doubleToRawLongBits(normalizedInnerRadiusFactor),
                Double.doubleToRawLongBits(normalizedOuterRadiusFactor),
                Double.doubleToRawLongBits(angularPhase(stateKey, evaluationContext.soundId()))
        );
        DirectInputAuthority input = new DirectInputAuthority(
                Double.doubleToRawLongBits(centerOcclusion),
                Double.doubleToRawLongBits(absorptionCoeff),
                Double.doubleToRawLongBits(trimWorstFraction(config)),
                Double.doubleToRawLongBits(openSampleOcclusion(config)),
                Double.doubleToRawLongBits(solidSampleFraction(config))
        );
        DirectSoundContextAuthority soundContext = new DirectSoundContextAuthority(
                evaluationContext.soundId(),
                evaluationContext.category(),
                evaluationContext.soundInstanceClassName(),
                evaluationContext.relative(),
                evaluationContext.noAttenuation(),
                evaluationContext.streaming(),
                evaluationContext.startEvent(),
                evaluationContext.tickable(),
                evaluationContext.acousticEfxOwnership()
        );
        AcousticSceneInfo normalizedSceneInfo =
                sceneInfo == null ? AcousticSceneInfo.unknown() : sceneInfo;
        // The generation is taken now, and completeFor checks later that it is still current.
        return new DirectCacheAuthority(
                stateKey,
                AudioSourceLifecycle.generationFor(stateKey),
                group,
                acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain,
                new DirectSceneAuthority(
                        sceneGeometryIdentity,
                        normalizedSceneInfo.type(),
                        normalizedSceneInfo.sublevelAware(),
                        normalizedSceneInfo.providerFallback(),
                        normalizedSceneInfo.fallbackReason()
                ),
                scenePoseVersion,
                sceneTopologyVersion,
                relativePoseSignature,
                relativePoseRequired,
                sourceGeometry,
                listenerGeometry,
                sourceUnderwater,
                listenerUnderwater,
                emitter,
                pattern,
                input,
                soundContext,
                SoundPhysicsConfig.clientReloadGeneration()
        );
    }

    /**
     * Fills the scene inputs with private sentinel objects, version 1 and root buckets, so the key
     * can be complete without a real scene.
     */
    public static DirectCacheAuthority directCacheAuthorityForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPosition,
            double centerOcclusion,
            double absorptionCoeff
    ) {
        return directCacheAuthority(
                sourceId,
                PropellerLoopIdentity.snapshotFor(sourceId),
                context,
                sourceCenter,
                listenerPosition,
                centerOcclusion,
                absorptionCoeff,
                AcousticDomainKey.of(DirectCacheAuthority.TEST_DOMAIN, "test"),
                DirectCacheAuthority.TEST_SCENE,
                AcousticSceneInfo.root(),
                1L,
                1L,
                0L,
                false,
                DirectGeometryBucket.root(sourceCenter),
                DirectGeometryBucket.root(listenerPosition),
                false,
                false
        );
    }

    /**
     * Negative weights count as 0. An all-zero input becomes uniform, so [0, 0] gives [0.5, 0.5],
     * while [1, 1, 2] gives [0.25, 0.25, 0.5].
     */
    private static List<Double> boxedNormalized(double[] weights) {
        double total = Arrays.stream(weights).map(value -> Math.max(0.0D, value)).sum();
        if (weights.length == 0) {
            return List.of();
        }
        if (total <= 0.000000000001D) {
            return Collections.nCopies(weights.length, 1.0D / weights.length);
        }
        ArrayList<Double> result = new ArrayList<>(weights.length);
        for (double weight : weights) {
            result.add(Math.max(0.0D, weight) / total);
        }
        return List.copyOf(result);
    }

    public static double[] weightsForTests(int samples, double centerWeight) {
        return weights(samples, centerWeight);
    }

    public static int clampSampleCountForTests(int samples) {
        return clampSampleCount(samples, maxSamples(SoundPhysicsMod.CONFIG));
    }

    public static double fallbackRadiusForTests(@Nullable ResourceLocation sound) {
        return fallbackRadius(sound);
    }

    public static DirectSound applyNearFieldForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain
    ) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, false, context.category(), context.soundId());
    }

    public static DirectSound applyNearFieldForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean underwater
    ) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, underwater, context.category(), context.soundId());
    }

    public static DirectSound applyNearFieldForTests(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Result result,
            Vec3 sourceCenter,
            Vec3 listenerPos,
            long gameTime,
            float directCutoff,
            float directGain,
            @Nullable PropellerOutsideExposure.ShelterResult shelter
    ) {
        return applyNearField(sourceId, context, result, sourceCenter, listenerPos, gameTime,
                directCutoff, directGain, false, false, context.category(), context.soundId(), shelter);
    }

    // Uses stored metadata when it is current and usable, otherwise a listener-facing fallback basis.
    private static Metadata metadataForEvaluation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 sourceCenter,
            Vec3 listenerPos
    ) {
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        int stateKey = identity.stateKey();
        SoundPhysicsSoundPolicy.SoundContext evaluationContext = canonicalContext(context, identity);
        // The group state key is tried first and then the raw id, and the generation check uses
        // whichever key found the state.
        SourceState state = SOURCES.get(stateKey);
        int stateSourceId = stateKey;
        if (state == null && stateKey != sourceId) {
            state = SOURCES.get(sourceId);
            stateSourceId = sourceId;
        }
        // A listener-facing fallback stored by an earlier evaluation faced the listener where it
        // stood then, so it is built again instead.
        if (state != null
                && state.matchesCurrentGeneration(stateSourceId)
                && !state.listenerFacing()
                && state.metadata().matches(evaluationContext)) {
            Metadata metadata = state.metadata();
            Vec3 center = metadata.center();
            // A missing or zero center (as test entries store) takes the live source position.
            if (!isFinite(center) || center.equals(Vec3.ZERO)) {
                metadata = metadata.withCenter(sourceCenter);
            }
            // Stored metadata without a usable axis or a positive radius falls through to the
            // fallback below.
            if (isUsableAxis(metadata.axis()) && metadata.radius() > 0.0D) {
                return metadata;
            }
        }

        // The fallback disk faces the listener, with a radius chosen by sound id and basisFallback
        // set. Space and owner come from the identity snapshot. It is counted on each call, since
        // it is not reused.
        Vec3 axis = fallbackAxis(sourceCenter, listenerPos);
        boolean large = SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(evaluationContext.soundId());
        Metadata fallback = new Metadata(
                evaluationContext,
                sourceCenter,
                axis,
                fallbackRadius(evaluationContext.soundId()),
                large,
                true,
                referenceRpm(),
                identity.acousticSpaceId(),
                identity.physicalOwnerToken()
        );
        basisFallbacks.incrementAndGet();
        return fallback;
    }

    /**
     * Resets every map and the capture slot, and also clears the obstructed-path and loop-identity
     * state.
     */
    private static void clearAudioState() {
        SOURCES.clear();
        DIRECT_STATES.clear();
        PropellerObstructedPath.clear();
        PropellerLoopIdentity.clear();
        lastCapturedMetadata = null;
    }

    /**
     * Managed emitter sounds provide their observation directly and update no counters, and a
     * non-matching observation yields null. Other sounds go through the resolver, whose
     * unsafe-read count is added even when resolution succeeds.
     */
    @Nullable
    private static Metadata captureMetadata(
            @Nullable SoundInstance sound,
            SoundPhysicsSoundPolicy.SoundContext context
    ) {
        if (sound instanceof ManagedPropellerEmitterSound managed) {
            PropellerEmitterObservation observation = managed.spra$managedPropellerObservation();
            if (observation == null || !observation.matches(context)) {
                return null;
            }
            return new Metadata(
                    observation.context(),
                    observation.center(),
                    observation.axis(),
                    observation.radius(),
                    observation.large(),
                    observation.basisFallback(),
                    observation.rpm(),
                    observation.acousticSpaceId(),
                    observation.bearingOwnerToken()
            );
        }
        PropellerEmitterObservationResolver.Resolution resolution =
                PropellerEmitterObservationResolver.resolve(sound, context);
        if (resolution.unsafeReadCount() > 0) {
            captureUnsafeSkipped.addAndGet(resolution.unsafeReadCount());
        }
        if (!resolution.resolved()) {
            // Non-propeller and managed-proxy statuses count as skipped. FAILURE throws so the
            // caller's catch counts it and logs the reason, and any other unresolved status
            // returns null without counting.
            if (resolution.status() == PropellerEmitterObservationResolver.Status.NOT_PROPELLER
                    || resolution.status() == PropellerEmitterObservationResolver.Status.MANAGED_PROXY) {
                captureNonPropSkipped.incrementAndGet();
            } else if (resolution.status() == PropellerEmitterObservationResolver.Status.FAILURE) {
                throw new IllegalStateException(resolution.reason());
            }
            return null;
        }
        if (resolution.usedFallback()) {
            metadataMissingFallback.incrementAndGet();
        }
        PropellerEmitterObservation observation = resolution.observation();
        if (observation.basisFallback()) {
            basisFallbacks.incrementAndGet();
        }
        return new Metadata(
                observation.context(),
                observation.center(),
                observation.axis(),
                observation.radius(),
                observation.large(),
                observation.basisFallback(),
                observation.rpm(),
                observation.acousticSpaceId(),
                observation.bearingOwnerToken()
        );
    }

    private static double fallbackRadius(@Nullable ResourceLocation sound) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(sound)
                ? LARGE_FALLBACK_RADIUS
                : SMALL_FALLBACK_RADIUS;
    }

    /**
     * Requires a non-null config, unlike configuredSamples.
     */
    private static int sampleCount(boolean largeEmitter, SoundPhysicsConfig config) {
        int requested = largeEmitter ? config.propellerLargeEmitterLargeSamples.get() : config.propellerLargeEmitterSmallSamples.get();
        return clampSampleCount(requested, maxSamples(config));
    }

    /**
     * With no config the values are 24 for large and 12 for small.
     */
    private static int configuredSamples(@Nullable SoundPhysicsConfig config, boolean large) {
        if (config == null) {
            return large ? 24 : 12;
        }
        return clampSampleCount(
                large ? config.propellerLargeEmitterLargeSamples.get() : config.propellerLargeEmitterSmallSamples.get(),
                maxSamples(config)
        );
    }

    private static int maxSamples(@Nullable SoundPhysicsConfig config) {
        if (config == null) {
            return ABSOLUTE_SAMPLE_HARD_CAP;
        }
        return Mth.clamp(config.propellerLargeEmitterMaxSamples.get(), 1, ABSOLUTE_SAMPLE_HARD_CAP);
    }

    /**
     * Clamped to [1, min(64, max)]. A request of 100 with max 40 gives 40, and a request of 0
     * gives 1.
     */
    private static int clampSampleCount(int requested, int maxSamples) {
        return Mth.clamp(requested, 1, Math.min(ABSOLUTE_SAMPLE_HARD_CAP, Math.max(1, maxSamples)));
    }

    /**
     * These helpers clamp config values to the ranges the math relies on: center weight up to
     * 0.25, ring factors in [0, 1], trim up to 0.75 and solid fraction in [0, 1].
     */
    private static double centerWeight(@Nullable SoundPhysicsConfig config) {
        return config == null
                ? DEFAULT_CENTER_WEIGHT
                : Mth.clamp(config.propellerLargeEmitterCenterWeight.get(), 0.0D, 0.25D);
    }

    private static double innerRadiusFactor(@Nullable SoundPhysicsConfig config) {
        return config == null
                ? DEFAULT_INNER_RADIUS_FACTOR
                : Mth.clamp(config.propellerLargeEmitterInnerRadiusFactor.get(), 0.0D, 1.0D);
    }

    private static double outerRadiusFactor(@Nullable SoundPhysicsConfig config) {
        return config == null
                ? DEFAULT_OUTER_RADIUS_FACTOR
                : Mth.clamp(config.propellerLargeEmitterOuterRadiusFactor.get(), 0.0D, 1.0D);
    }

    private static double trimWorstFraction(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.15D : Mth.clamp(config.propellerLargeEmitterTrimWorstFraction.get(), 0.0D, 0.75D);
    }

    private static double openSampleOcclusion(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.15D : Math.max(0.0D, config.propellerLargeEmitterOpenSampleOcclusion.get());
    }

    private static double solidSampleFraction(@Nullable SoundPhysicsConfig config) {
        return config == null ? 0.70D : Mth.clamp(config.propellerLargeEmitterSolidSampleFraction.get(), 0.0D, 1.0D);
    }

    private static int cacheTtlTicks(@Nullable SoundPhysicsConfig config) {
        return config == null ? 10 : Math.max(1, config.propellerOcclusionCacheTtlTicks.get());
    }

    /**
     * 192 rpm when no config is loaded.
     */
    private static double referenceRpm() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config == null ? 192.0D : PropellerLongRangeTuning.rpmReference(config);
    }

    /**
     * Clamps every input again so callers that bypass the config helpers get the same ranges.
     * Reversed ring factors are swapped, so inner 0.9 with outer 0.25 becomes 0.25 and 0.9. The
     * point list is new each call, but the weights array is the shared cached one.
     */
    private static SamplePattern samplePattern(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight,
            double phase
    ) {
        int totalSamples = clampSampleCount(samples, maxSamples(SoundPhysicsMod.CONFIG));
        double clampedCenterWeight = Mth.clamp(centerWeight, 0.0D, 0.25D);
        double clampedInnerRadiusFactor = Mth.clamp(innerRadiusFactor, 0.0D, 1.0D);
        double clampedOuterRadiusFactor = Mth.clamp(outerRadiusFactor, 0.0D, 1.0D);
        if (clampedInnerRadiusFactor > clampedOuterRadiusFactor) {
            double swap = clampedInnerRadiusFactor;
            clampedInnerRadiusFactor = clampedOuterRadiusFactor;
            clampedOuterRadiusFactor = swap;
        }
        UnitSamplePattern unitPattern = unitSamplePattern(
                totalSamples,
                clampedInnerRadiusFactor,
                clampedOuterRadiusFactor,
                clampedCenterWeight,
                phase
        );
        // A fresh list is needed because the cached unit pattern holds only unit-circle
        // coefficients, not world points.
        List<Vec3> points = new ArrayList<>(unitPattern.coefficients.length);
        Basis basis = basis(axis);
        return new SamplePattern(
                materializeUnitPattern(points, center, basis, radius, unitPattern),
                unitPattern.weights,
                unitPattern.centerIncluded,
                unitPattern.outerSamples,
                unitPattern.innerSamples,
                unitPattern.centerWeight,
                unitPattern.innerRadiusFactor,
                unitPattern.outerRadiusFactor
        );
    }

    // About a third of the samples go to the inner ring; patterns are kept in a bounded LRU cache.
    private static UnitSamplePattern unitSamplePattern(
            int totalSamples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight,
            double phase
    ) {
        // 24 samples split into 8 inner and 16 outer, 12 into 4 and 8, and 2 into 1 and 1. A
        // single sample goes to the outer ring alone.
        int innerSamples = totalSamples <= 1 ? 0 : Math.max(1, totalSamples / 3);
        int outerSamples = totalSamples - innerSamples;
        // Reached only for totals of 0 or less, which leave one outer sample and no inner samples.
        if (outerSamples <= 0) {
            outerSamples = 1;
            innerSamples = Math.max(0, totalSamples - outerSamples);
        }
        boolean centerIncluded = centerWeight > 0.0D;
        // Doubles enter the key as raw bits so only bit-identical inputs share a pattern.
        UnitPatternKey key = new UnitPatternKey(
                totalSamples,
                outerSamples,
                innerSamples,
                centerIncluded,
                Double.doubleToRawLongBits(centerWeight),
                Double.doubleToRawLongBits(innerRadiusFactor),
                Double.doubleToRawLongBits(outerRadiusFactor),
                Double.doubleToRawLongBits(phase)
        );
        synchronized (SAMPLE_PATTERN_CACHE) {
            UnitSamplePattern existing = SAMPLE_PATTERN_CACHE.get(key);
            if (existing != null) {
                return existing;
            }
            // With access order, the first key is the least recently used, and it is evicted
            // before the insert.
            if (SAMPLE_PATTERN_CACHE.size() >= SAMPLE_PATTERN_CACHE_CAPACITY) {
                UnitPatternKey eldest = SAMPLE_PATTERN_CACHE.keySet().iterator().next();
                SAMPLE_PATTERN_CACHE.remove(eldest);
            }
            UnitSamplePattern created = createUnitSamplePattern(key);
            SAMPLE_PATTERN_CACHE.put(key, created);
            return created;
        }
    }

    /**
     * The center, when included, gets its weight, and every ring sample gets (1 - centerWeight) /
     * total. With 12 samples and a center weight of 0.1 each ring weight is 0.075, and the weights
     * sum to 1.
     */
    private static UnitSamplePattern createUnitSamplePattern(UnitPatternKey key) {
        double centerWeight = Double.longBitsToDouble(key.centerWeightBits());
        double innerRadiusFactor = Double.longBitsToDouble(key.innerRadiusFactorBits());
        double outerRadiusFactor = Double.longBitsToDouble(key.outerRadiusFactorBits());
        double phase = Double.longBitsToDouble(key.phaseBits());
        UnitCoefficient[] coefficients = new UnitCoefficient[key.totalSamples() + (key.centerIncluded() ? 1 : 0)];
        double[] weights = new double[coefficients.length];
        int index = 0;
        if (key.centerIncluded()) {
            coefficients[index] = UnitCoefficient.centerCoefficient();
            weights[index++] = centerWeight;
        }

        double ringWeightTotal = 1.0D;
        if (key.centerIncluded()) {
            ringWeightTotal -= centerWeight;
        }
        double ringWeight = ringWeightTotal / key.totalSamples();
        // The outer ring starts at the phase. For 16 outer and 8 inner samples, the outer points
        // are 22.5° apart and the inner ones 45° apart, starting π/8 later.
        index = addUnitRing(coefficients, weights, index, outerRadiusFactor, ringWeight, key.outerSamples(), phase);
        // The inner ring is rotated by half a step so its samples sit between the outer ones.
        addUnitRing(coefficients, weights, index, innerRadiusFactor, ringWeight, key.innerSamples(), phase + Math.PI / Math.max(1, key.innerSamples()));
        return new UnitSamplePattern(
                coefficients,
                weights,
                key.centerIncluded(),
                key.outerSamples(),
                key.innerSamples(),
                centerWeight,
                innerRadiusFactor,
                outerRadiusFactor
        );
    }

    /**
     * Writes evenly spaced unit-circle directions starting at the phase and returns the next free
     * index. A count of 0 writes nothing.
     */
    private static int addUnitRing(
            UnitCoefficient[] coefficients,
            double[] weights,
            int index,
            double radiusFactor,
            double weight,
            int samples,
            double phase
    ) {
        for (int i = 0; i < samples; i++) {
            double angle = phase + Math.PI * 2.0D * i / samples;
            coefficients[index] = new UnitCoefficient(Math.cos(angle), Math.sin(angle), radiusFactor, false);
            weights[index++] = weight;
        }
        return index;
    }

    /**
     * Each ring point is center + radius × factor × (cos·u + sin·v), so a radius of 6 with factor
     * 0.9 lies 5.4 from the center.
     */
    private static List<Vec3> materializeUnitPattern(
            List<Vec3> points,
            Vec3 center,
            Basis basis,
            double radius,
            UnitSamplePattern pattern
    ) {
        for (UnitCoefficient coefficient : pattern.coefficients) {
            if (coefficient.center()) {
                points.add(center);
                continue;
            }
            double offset = radius * coefficient.radiusFactor();
            double cosOffset = coefficient.cos() * offset;
            double sinOffset = coefficient.sin() * offset;
            Vec3 ringOffset = basis.u().scale(cosOffset).add(basis.v().scale(sinOffset));
            points.add(center.add(ringOffset));
        }
        return points;
    }

    private static void clearSamplePatternCache() {
        synchronized (SAMPLE_PATTERN_CACHE) {
            SAMPLE_PATTERN_CACHE.clear();
        }
    }

    private static List<Vec3> samplePoints(
            Vec3 center,
            Vec3 axis,
            double radius,
            int samples,
            double innerRadiusFactor,
            double outerRadiusFactor,
            double centerWeight
    ) {
        return samplePattern(
                center,
                axis,
                radius,
                samples,
                innerRadiusFactor,
                outerRadiusFactor,
                centerWeight,
                0.0D
        ).points();
    }

    // Two orthonormal vectors spanning the disk plane perpendicular to the axis.
    private static Basis basis(Vec3 axis) {
        // An unusable axis is replaced by straight up.
        Vec3 normal = isUsableAxis(axis) ? axis.normalize() : new Vec3(0.0D, 1.0D, 0.0D);
        // The reference is chosen away from the normal so their cross product is not near zero,
        // and a second fallback to +z covers the degenerate case.
        Vec3 reference = Math.abs(normal.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = normal.cross(reference);
        if (!isUsableAxis(u)) {
            reference = new Vec3(0.0D, 0.0D, 1.0D);
            u = normal.cross(reference);
        }
        u = u.normalize();
        Vec3 v = normal.cross(u).normalize();
        return new Basis(u, v);
    }

    /**
     * Points the disk normal at the listener. When the listener sits on the center, it points up.
     */
    private static Vec3 fallbackAxis(Vec3 sourceCenter, Vec3 listenerPos) {
        Vec3 toListener = listenerPos.subtract(sourceCenter);
        if (isUsableAxis(toListener)) {
            return toListener.normalize();
        }
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    /**
     * Test helper giving equal ring weights with an optional center weight, matching what
     * createUnitSamplePattern assigns.
     */
    private static double[] weights(int samples, double centerWeight) {
        int ringSamples = clampSampleCount(samples, maxSamples(SoundPhysicsMod.CONFIG));
        double clampedCenterWeight = Mth.clamp(centerWeight, 0.0D, 0.25D);
        boolean centerIncluded = clampedCenterWeight > 0.0D;
        double[] weights = new double[ringSamples + (centerIncluded ? 1 : 0)];
        int ringStart = 0;
        double ringWeightTotal = 1.0D;
        if (centerIncluded) {
            weights[0] = clampedCenterWeight;
            ringStart = 1;
            ringWeightTotal -= clampedCenterWeight;
        }
        double ringWeight = ringWeightTotal / ringSamples;
        for (int i = 0; i < ringSamples; i++) {
            weights[ringStart + i] = ringWeight;
        }
        return weights;
    }

    // Weighted mean transmission; with 12+ samples the worst-transmitting share of the weight is dropped first.
    private static Aggregation aggregateTransmission(
            double[] transmissions,
            double[] weights,
            double trimWorstFraction,
            int sampleCount
    ) {
        if (transmissions.length == 0) {
            return new Aggregation(1.0D, new double[0]);
        }
        WeightedTransmission[] weighted = new WeightedTransmission[transmissions.length];
        double[] retained = new double[transmissions.length];
        double totalWeight = 0.0D;
        for (int i = 0; i < transmissions.length; i++) {
            // Missing weights default to 1/n and negative weights count as 0.
            double weight = i < weights.length ? Math.max(0.0D, weights[i]) : 1.0D / transmissions.length;
            weighted[i] = new WeightedTransmission(i, Mth.clamp(transmissions[i], MIN_TRANSMISSION, 1.0D), weight);
            totalWeight += weight;
        }
        // When no weight remains, the result is fully open with nothing retained.
        if (totalWeight <= 0.000000000001D) {
            return new Aggregation(1.0D, retained);
        }

        Arrays.sort(weighted, Comparator.comparingDouble(WeightedTransmission::transmission));
        // Entries are sorted worst first. For 12 samples of weight 1/12 with trim 0.15, the worst
        // is dropped entirely (0.083), the next is cut to 0.017, and the rest are kept, leaving a
        // denominator of 0.85.
        double trimWeight = sampleCount >= 12
                ? totalWeight * Mth.clamp(trimWorstFraction, 0.0D, 0.75D)
                : 0.0D;
        double numerator = 0.0D;
        double denominator = 0.0D;
        for (WeightedTransmission entry : weighted) {
            double weight = entry.weight();
            if (trimWeight > 0.0D) {
                double skipped = Math.min(weight, trimWeight);
                trimWeight -= skipped;
                weight -= skipped;
            }
            if (weight <= 0.0D) {
                continue;
            }
            // Stored by original index, so trimmed samples keep a retained weight of 0.
            retained[entry.index()] = weight;
            numerator += entry.transmission() * weight;
            denominator += weight;
        }
        // Falls back to the best transmission if trimming left nothing.
        if (denominator <= 0.000000000001D) {
            return new Aggregation(weighted[weighted.length - 1].transmission(), retained);
        }
        return new Aggregation(numerator / denominator, retained);
    }

    /**
     * Splits each retained sample's loss, retained × (1 - T), among its blocker hits by
     * contribution, and evenly when all contributions are 0. For example, weight 0.1 and T 0.4
     * give a loss of 0.06, and hits of 3 and 1 receive 0.045 and 0.015. Totals are normalized by
     * the retained weight and sorted by loss, with the top 8 kept.
     */
    private static List<MultipathRouteSearch.DirectBlocker> directBlockers(
            SampleResult[] samples,
            double[] transmissions,
            double[] retainedWeights
    ) {
        double retainedTotal = Arrays.stream(retainedWeights).sum();
        if (retainedTotal <= 0.000000000001D) {
            return List.of();
        }
        Map<String, BlockerAccumulator> blockers = new LinkedHashMap<>();
        for (int i = 0; i < samples.length && i < retainedWeights.length; i++) {
            double retained = retainedWeights[i];
            if (retained <= 0.000000000001D || samples[i] == null) {
                continue;
            }
            double loss = retained * (1.0D - Mth.clamp(transmissions[i], 0.0D, 1.0D));
            List<BlockerHit> hits = samples[i].blockerHits();
            double contributionTotal = hits.stream()
                    .mapToDouble(BlockerHit::occlusionContribution)
                    .sum();
            for (BlockerHit hit : hits) {
                double share = contributionTotal <= 0.000000000001D
                        ? hits.isEmpty() ? 0.0D : 1.0D / hits.size()
                        : hit.occlusionContribution() / contributionTotal;
                // Keyed by acoustic space and packed block position, so several samples hitting
                // one block accumulate into one entry.
                String id = hit.ref().space().acousticId() + ":" + hit.ref().pos().asLong();
                blockers.computeIfAbsent(id, ignored -> new BlockerAccumulator(hit.ref(), hit.materialId()))
                        .add(retained * share, loss * share);
            }
        }
        return blockers.values().stream()
                .map(value -> new MultipathRouteSearch.DirectBlocker(
                        value.ref,
                        value.materialId,
                        value.retainedWeight / retainedTotal,
                        value.weightedLoss / retainedTotal
                ))
                .filter(value -> value.retainedWeight() > 0.0D && value.weightedLoss() > 0.0D)
                .sorted(Comparator.comparingDouble(MultipathRouteSearch.DirectBlocker::weightedLoss).reversed()
                        .thenComparing(MultipathRouteSearch.DirectBlocker::stableId))
                .limit(8L)
                .toList();
    }

    private static double transmission(double occlusion, double absorptionCoeff) {
        return Math.exp(-Math.max(0.0D, occlusion) * absorptionCoeff);
    }

    // Stable ring rotation derived from the source id and sound.
    private static double angularPhase(int sourceId, @Nullable ResourceLocation sound) {
        // The low 16 bits of the hash map onto [0, 2π), so 16384 gives π/2.
        int hash = 31 * sourceId + (sound == null ? 0 : sound.hashCode());
        long unsigned = Integer.toUnsignedLong(hash);
        return 2.0D * Math.PI * (unsigned & 0xFFFFL) / 65536.0D;
    }

    /**
     * Measures distance to the annulus between inner and outer radius. Inside the annulus it is
     * the axial distance alone, and otherwise it is the straight-line distance to the nearer ring
     * edge. With radius 6 and factors 0.25 and 0.9 the annulus spans 1.5 to 5.4, so axial 2 and
     * radial 8 give √(4 + 6.76) ≈ 3.28.
     */
    private static double distanceToDisk(
            Vec3 center,
            Vec3 point,
            Vec3 axis,
            double radius,
            double innerRadiusFactor,
            double outerRadiusFactor
    ) {
        Vec3 normal = isUsableAxis(axis) ? axis.normalize() : fallbackAxis(center, point);
        Vec3 delta = point.subtract(center);
        double axial = Math.abs(delta.dot(normal));
        Vec3 radialVec = delta.subtract(normal.scale(delta.dot(normal)));
        double radial = radialVec.length();
        double inner = Math.max(0.0D, radius * innerRadiusFactor);
        double outer = Math.max(inner, radius * outerRadiusFactor);
        if (radial >= inner && radial <= outer) {
            return axial;
        }
        double radialDistance = radial < inner ? inner - radial : radial - outer;
        return Math.sqrt(axial * axial + radialDistance * radialDistance);
    }

    /**
     * Blends linearly and then limits the step. Previous 1.0, target 0.2 and alpha 0.5 give 0.6,
     * and a max change of 0.1 turns that into 0.9. A limit of 0 or less disables the cap.
     */
    private static float smoothFloat(float previous, float target, double alpha, double maxChange) {
        float smoothed = (float) (previous + (target - previous) * alpha);
        if (maxChange <= 0.0D) {
            return smoothed;
        }
        float delta = smoothed - previous;
        float clampedDelta = (float) Mth.clamp(delta, -maxChange, maxChange);
        return previous + clampedDelta;
    }

    /**
     * Rejects null, non-finite and vectors no longer than 1e-4.
     */
    private static boolean isUsableAxis(@Nullable Vec3 axis) {
        return axis != null && isFinite(axis) && axis.lengthSqr() > MIN_VECTOR_LENGTH_SQR;
    }

    private static boolean isFinite(Vec3 vec3) {
        return Double.isFinite(vec3.x) && Double.isFinite(vec3.y) && Double.isFinite(vec3.z);
    }

    private static boolean captureEnabled() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return config != null && config.propellerLargeEmitterOcclusionEnabled.get();
    }

    /**
     * Only the small and large aeronautics propeller loop ids qualify.
     */
    private static boolean isKnownAeronauticsPropellerLoop(@Nullable ResourceLocation soundId) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)
                || SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId);
    }

    /**
     * Any one condition is enough: the group's canonical loop is large, the metadata says large,
     * or the radius is at least 5.5.
     */
    private static boolean isLargeEmitter(PropellerLoopIdentity.Snapshot identity, Metadata metadata) {
        return identity.canonicalLoopKind() == PropellerLoopIdentity.LoopKind.LARGE
                || metadata.large()
                || metadata.radius() >= LARGE_RADIUS_THRESHOLD;
    }

    /**
     * Swaps in the canonical sound only for groupable identities whose canonical sound differs,
     * copying every other field. Otherwise the same context object is returned.
     */
    private static SoundPhysicsSoundPolicy.SoundContext canonicalContext(
            SoundPhysicsSoundPolicy.SoundContext context,
            PropellerLoopIdentity.Snapshot identity
    ) {
        if (identity.groupable()
                && identity.canonicalSound() != null
                && !Objects.equals(identity.canonicalSound(), context.soundId())) {
            return new SoundPhysicsSoundPolicy.SoundContext(
                    identity.canonicalSound(),
                    context.category(),
                    context.soundInstanceClassName(),
                    context.relative(),
                    context.noAttenuation(),
                    context.streaming(),
                    context.startEvent(),
                    context.tickable(),
                    context.acousticEfxOwnership(),
                    context.managedEmitterFamily(),
                    context.underlyingTickable(),
                    context.underlyingLooping(),
                    context.semanticState(),
                    context.underlyingSoundInstanceClassName(),
                    context.delegatedWrapperClassName()
            );
        }
        return context;
    }

    /**
     * Prefers the class name recorded in the context, then the runtime class, then the text
     * "null".
     */
    private static String safeClassName(
            @Nullable SoundInstance sound,
            @Nullable SoundPhysicsSoundPolicy.SoundContext context
    ) {
        String contextClass = context == null ? null : context.soundInstanceClassName();
        if (contextClass != null && !contextClass.isBlank()) {
            return contextClass;
        }
        return sound == null ? "null" : sound.getClass().getName();
    }

    // Counts every failure but warns at most once per interval.
    private static void recordCaptureFailure(
            @Nullable ResourceLocation soundId,
            @Nullable String soundClass,
            Throwable throwable
    ) {
        captureFailures.incrementAndGet();
        long now = System.nanoTime();
        long nextWarning = nextCaptureFailureWarningNanos.get();
        // The compare-and-set lets only one of several concurrent failures advance the deadline
        // and log.
        if (now >= nextWarning && nextCaptureFailureWarningNanos.compareAndSet(nextWarning, now + CAPTURE_FAILURE_WARN_INTERVAL_NANOS)) {
            Loggers.warn(
                    "SPRA PROPELLER_LARGE_CAPTURE_FAILED sound={} class={} reason={}",
                    soundId,
                    shortClassName(soundClass),
                    failureReason(throwable)
            );
        }
    }

    private static String failureReason(Throwable throwable) {
        String message = throwable.getMessage();
        String type = throwable.getClass().getSimpleName();
        return message == null || message.isBlank() ? type : type + ": " + message;
    }

    /**
     * Reduces a class name to its simple name, with one named delegate class mapped to a fixed
     * label.
     */
    private static String shortClassName(@Nullable String className) {
        if (className == null || className.isBlank()) {
            return "unknown";
        }
        if (SoundInstanceResolver.isMovingSoundInstanceDelegate(className)) {
            return "MovingSoundInstanceDelegate";
        }
        int index = className.lastIndexOf('.');
        return index < 0 ? className : className.substring(index + 1);
    }

    /**
     * Identity results have applied false and are never logged.
     */
    private static void logIfEnabled(int sourceId, @Nullable ResourceLocation sound, Result result) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        boolean enabled = DiagnosticRuntimeOverrides.propellerDebugMode()
                || (config != null && (config.debugLogging.get() || config.occlusionLogging.get()));
        if (!enabled || !result.applied()) {
            return;
        }
        Loggers.log(
                "SPRA PROPELLER_LARGE_OCCLUSION source={} sound={} decision={} samples={} openSamples={} minorHits={} solidHits={} solidBlockedSamples={} basisFallback={} fullSolidBlocked={} centerWeight={} innerRadiusFactor={} outerRadiusFactor={} radius={} largeEmitter={} occlusions={} transmissions={} diskOcclusion={} effectiveOcclusion={} rawOcclusion={} cached={}",
                sourceId,
                sound,
                result.decisionKind(),
                result.samples(),
                result.openSampleCount(),
                result.minorOccluderHitCount(),
                result.solidOccluderHitCount(),
                result.solidBlockedSampleCount(),
                result.basisFallback(),
                result.fullSolidBlocked(),
                result.centerWeight(),
                result.innerRadiusFactor(),
                result.outerRadiusFactor(),
                result.radius(),
                result.largeEmitter(),
                Arrays.toString(result.occlusions()),
                Arrays.toString(result.transmissions()),
                result.diskOcclusion(),
                result.effectiveOcclusion(),
                result.rawOcclusion(),
                result.cached()
        );
    }

    /**
     * A zero or negative span acts as a step at end. Otherwise this is 3t² - 2t³, so t = 0.25
     * gives 0.156 and t = 0.5 gives 0.5.
     */
    private static double smoothstep(double start, double end, double value) {
        if (end <= start) {
            return value >= end ? 1.0D : 0.0D;
        }
        double t = Mth.clamp((value - start) / (end - start), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double start, double end, double alpha) {
        return start + (end - start) * Mth.clamp(alpha, 0.0D, 1.0D);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot in every locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String formatVec(Vec3 vec3) {
        return "(" + format(vec3.x) + "," + format(vec3.y) + "," + format(vec3.z) + ")";
    }

    /**
     * Returns the occlusion seen along the line to one sample point.
     */
    @FunctionalInterface
    public interface Sampler {
        double sample(Vec3 point);
    }

    /**
     * Returns a full per-point sample with hit counts, thin-shell data and blockers.
     */
    @FunctionalInterface
    public interface DetailedSampler {
        SampleResult sample(Vec3 point);
    }

    /**
     * Per-point sampler output. occlusion drives transmission, while open and solidBlocked feed
     * the open-sample count and the full-block test.
     */
    public record SampleResult(
            double occlusion,
            double rawOcclusion,
            int minorOccluderHits,
            int solidOccluderHits,
            double minorDiscount,
            boolean open,
            boolean solidBlocked,
            List<String> obstructionBlocks,
            int blockVoxelsCrossed,
            int materialRegionsCrossed,
            int boundaryEntries,
            int boundaryExits,
            double effectiveThickness,
            double attenuationBeforeThinShellCorrection,
            double attenuationAfterThinShellCorrection,
            List<String> thinShellMaterials,
            List<BlockerHit> blockerHits
    ) {
        /**
         * Shorter constructors fill zero thin-shell counts, use rawOcclusion as the attenuation
         * before correction and occlusion after it, and leave the lists empty.
         */
        public SampleResult(
                double occlusion,
                double rawOcclusion,
                int minorOccluderHits,
                int solidOccluderHits,
                double minorDiscount,
                boolean open,
                boolean solidBlocked
        ) {
            this(
                    occlusion,
                    rawOcclusion,
                    minorOccluderHits,
                    solidOccluderHits,
                    minorDiscount,
                    open,
                    solidBlocked,
                    List.of(),
                    0,
                    0,
                    0,
                    0,
                    0.0D,
                    rawOcclusion,
                    occlusion,
                    List.of(),
                    List.of()
            );
        }

        public SampleResult(
                double occlusion,
                double rawOcclusion,
                int minorOccluderHits,
                int solidOccluderHits,
                double minorDiscount,
                boolean open,
                boolean solidBlocked,
                List<String> obstructionBlocks
        ) {
            this(
                    occlusion,
                    rawOcclusion,
                    minorOccluderHits,
                    solidOccluderHits,
                    minorDiscount,
                    open,
                    solidBlocked,
                    obstructionBlocks,
                    0,
                    0,
                    0,
                    0,
                    0.0D,
                    rawOcclusion,
                    occlusion,
                    List.of(),
                    List.of()
            );
        }

        public SampleResult(
                double occlusion,
                double rawOcclusion,
                int minorOccluderHits,
                int solidOccluderHits,
                double minorDiscount,
                boolean open,
                boolean solidBlocked,
                List<String> obstructionBlocks,
                int blockVoxelsCrossed,
                int materialRegionsCrossed,
                int boundaryEntries,
                int boundaryExits,
                double effectiveThickness,
                double attenuationBeforeThinShellCorrection,
                double attenuationAfterThinShellCorrection,
                List<String> thinShellMaterials
        ) {
            this(
                    occlusion,
                    rawOcclusion,
                    minorOccluderHits,
                    solidOccluderHits,
                    minorDiscount,
                    open,
                    solidBlocked,
                    obstructionBlocks,
                    blockVoxelsCrossed,
                    materialRegionsCrossed,
                    boundaryEntries,
                    boundaryExits,
                    effectiveThickness,
                    attenuationBeforeThinShellCorrection,
                    attenuationAfterThinShellCorrection,
                    thinShellMaterials,
                    List.of()
            );
        }

        /**
         * Copies the lists. obstructionBlocks and thinShellMaterials must not be null, while a
         * null blockerHits becomes empty.
         */
        public SampleResult {
            obstructionBlocks = List.copyOf(obstructionBlocks);
            thinShellMaterials = List.copyOf(thinShellMaterials);
            blockerHits = blockerHits == null ? List.of() : List.copyOf(blockerHits);
        }

        /**
         * Negative occlusion becomes 0, and the sample counts as open at or below 1e-4.
         */
        public static SampleResult raw(double occlusion) {
            double normalized = Math.max(0.0D, occlusion);
            return new SampleResult(
                    normalized,
                    normalized,
                    0,
                    0,
                    0.0D,
                    normalized <= 0.0001D,
                    false,
                    List.of(),
                    0,
                    0,
                    0,
                    0,
                    0.0D,
                    normalized,
                    normalized,
                    List.of(),
                    List.of()
            );
        }
    }

    public record BlockerHit(
            AcousticBlockRef ref,
            String materialId,
            double occlusionContribution,
            @Nullable Vec3 worldHitPosition
    ) {
        /**
         * A null material becomes "unknown" and a negative contribution becomes 0.
         */
        public BlockerHit {
            materialId = materialId == null ? "unknown" : materialId;
            occlusionContribution = Math.max(0.0D, occlusionContribution);
        }

        public BlockerHit(AcousticBlockRef ref, String materialId, double occlusionContribution) {
            this(ref, materialId, occlusionContribution, null);
        }
    }

    /**
     * sampledRays counts samples that reported boundary data, not all samples.
     */
    public record ThinShellDiagnostics(
            int sampledRays,
            int blockVoxelsCrossed,
            int materialRegionsCrossed,
            int boundaryEntries,
            int boundaryExits,
            double effectiveThickness,
            double attenuationBeforeCorrection,
            double attenuationAfterCorrection,
            List<String> materials
    ) {
        public ThinShellDiagnostics {
            materials = List.copyOf(materials);
        }

        public static ThinShellDiagnostics none() {
            return new ThinShellDiagnostics(0, 0, 0, 0, 0, 0.0D, 0.0D, 0.0D, List.of());
        }
    }

    /**
     * Cutoff and gain to apply, plus the near-field values and the result they came from.
     */
    public record DirectSound(
            float directCutoff,
            float directGain,
            double nearFieldGainFloor,
            double nearFieldCutoffFloor,
            double sourceGainBoost,
            boolean nearFieldApplied,
            boolean sourceGainBoostApplied,
            Result result
    ) {
    }

    /**
     * Immutable outcome passed between stages. Each with- method copies the record and changes
     * only its own fields.
     */
    public record Result(
            double effectiveOcclusion,
            double rawOcclusion,
            double diskOcclusion,
            double transmission,
            double[] occlusions,
            double[] transmissions,
            double radius,
            boolean largeEmitter,
            double centerWeight,
            double innerRadiusFactor,
            double outerRadiusFactor,
            int outerSamples,
            int innerSamples,
            int samples,
            int openSampleCount,
            int minorOccluderHitCount,
            int solidOccluderHitCount,
            int solidBlockedSampleCount,
            ThinShellDiagnostics thinShellDiagnostics,
            double nearFieldGainFloor,
            double nearFieldCutoffFloor,
            double sourceGainBoost,
            double smoothingAlpha,
            boolean nearFieldApplied,
            boolean sourceGainBoostApplied,
            String decisionKind,
            boolean applied,
            boolean cached,
            boolean basisFallback,
            boolean fullSolidBlocked,
            boolean trimmed,
            boolean smoothingApplied,
            boolean nearFieldPresent,
            boolean smoothingRateLimited,
            List<MultipathRouteSearch.DirectBlocker> directBlockers,
            PropellerObstructedPath.RouteResult route
    ) {
        /**
         * Arrays are cloned on the way in, and the accessors below clone on the way out, so
         * callers cannot change a stored result. A null route becomes not evaluated.
         */
        public Result {
            occlusions = occlusions == null ? new double[0] : occlusions.clone();
            transmissions = transmissions == null ? new double[0] : transmissions.clone();
            thinShellDiagnostics = thinShellDiagnostics == null ? ThinShellDiagnostics.none() : thinShellDiagnostics;
            directBlockers = directBlockers == null ? List.of() : List.copyOf(directBlockers);
            route = route == null
                    ? PropellerObstructedPath.RouteResult.notEvaluated(transmission, openSampleCount)
                    : route;
        }

        /**
         * Convenience form that derives largeEmitter from the radius and has no blockers.
         */
        public Result(
                double effectiveOcclusion,
                double rawOcclusion,
                double diskOcclusion,
                double transmission,
                double[] occlusions,
                double[] transmissions,
                double radius,
                double centerWeight,
                double innerRadiusFactor,
                double outerRadiusFactor,
                int outerSamples,
                int innerSamples,
                int samples,
                int openSampleCount,
                int minorOccluderHitCount,
                int solidOccluderHitCount,
                int solidBlockedSampleCount,
                ThinShellDiagnostics thinShellDiagnostics,
                double nearFieldGainFloor,
                double nearFieldCutoffFloor,
                double sourceGainBoost,
                double smoothingAlpha,
                boolean nearFieldApplied,
                boolean sourceGainBoostApplied,
                String decisionKind,
                boolean applied,
                boolean cached,
                boolean basisFallback,
                boolean fullSolidBlocked,
                boolean trimmed,
                boolean smoothingApplied,
                boolean nearFieldPresent,
                boolean smoothingRateLimited,
                PropellerObstructedPath.RouteResult route
        ) {
            this(
                    effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, radius >= LARGE_RADIUS_THRESHOLD, centerWeight, innerRadiusFactor, outerRadiusFactor,
                    outerSamples, innerSamples, samples, openSampleCount, minorOccluderHitCount,
                    solidOccluderHitCount, solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback, fullSolidBlocked,
                    trimmed, smoothingApplied, nearFieldPresent, smoothingRateLimited, List.of(), route
            );
        }

        /**
         * Same as above but keeps the given blockers.
         */
        public Result(
                double effectiveOcclusion,
                double rawOcclusion,
                double diskOcclusion,
                double transmission,
                double[] occlusions,
                double[] transmissions,
                double radius,
                double centerWeight,
                double innerRadiusFactor,
                double outerRadiusFactor,
                int outerSamples,
                int innerSamples,
                int samples,
                int openSampleCount,
                int minorOccluderHitCount,
                int solidOccluderHitCount,
                int solidBlockedSampleCount,
                ThinShellDiagnostics thinShellDiagnostics,
                double nearFieldGainFloor,
                double nearFieldCutoffFloor,
                double sourceGainBoost,
                double smoothingAlpha,
                boolean nearFieldApplied,
                boolean sourceGainBoostApplied,
                String decisionKind,
                boolean applied,
                boolean cached,
                boolean basisFallback,
                boolean fullSolidBlocked,
                boolean trimmed,
                boolean smoothingApplied,
                boolean nearFieldPresent,
                boolean smoothingRateLimited,
                List<MultipathRouteSearch.DirectBlocker> directBlockers,
                PropellerObstructedPath.RouteResult route
        ) {
            this(
                    effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, radius >= LARGE_RADIUS_THRESHOLD, centerWeight, innerRadiusFactor, outerRadiusFactor,
                    outerSamples, innerSamples, samples, openSampleCount, minorOccluderHitCount,
                    solidOccluderHitCount, solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor,
                    nearFieldCutoffFloor, sourceGainBoost, smoothingAlpha, nearFieldApplied,
                    sourceGainBoostApplied, decisionKind, applied, cached, basisFallback, fullSolidBlocked,
                    trimmed, smoothingApplied, nearFieldPresent, smoothingRateLimited, directBlockers, route
            );
        }

        /**
         * Pass-through result with applied false. Its transmission is exp(-occlusion), i.e. an
         * absorption of 1, and it is open at or below 1e-4.
         */
        static Result identity(double centerOcclusion) {
            double normalized = Math.max(0.0D, centerOcclusion);
            double tx = Math.exp(-normalized);
            return new Result(
                    normalized,
                    normalized,
                    normalized,
                    tx,
                    new double[]{normalized},
                    new double[]{tx},
                    0.0D,
                    false,
                    0.0D,
                    DEFAULT_INNER_RADIUS_FACTOR,
                    DEFAULT_OUTER_RADIUS_FACTOR,
                    0,
                    0,
                    1,
                    normalized <= 0.0001D ? 1 : 0,
                    0,
                    0,
                    0,
                    ThinShellDiagnostics.none(),
                    0.0D,
                    0.0D,
                    1.0D,
                    0.0D,
                    false,
                    false,
                    "identity",
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    List.of(),
                    PropellerObstructedPath.RouteResult.notEvaluated(tx, normalized <= 0.0001D ? 1 : 0)
            );
        }

        /**
         * The unclamped center sample is stored as rawOcclusion.
         */
        public double centerOcclusion() {
            return rawOcclusion;
        }

        public double[] occlusions() {
            return occlusions.clone();
        }

        public double[] transmissions() {
            return transmissions.clone();
        }

        public int ringSamples() {
            return outerSamples + innerSamples;
        }

        Result withCached(boolean cached) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, largeEmitter, centerWeight, innerRadiusFactor, outerRadiusFactor, outerSamples,
                    innerSamples, samples, openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor, nearFieldCutoffFloor,
                    sourceGainBoost, smoothingAlpha, nearFieldApplied, sourceGainBoostApplied, decisionKind, applied,
                    cached, basisFallback, fullSolidBlocked, trimmed, smoothingApplied, nearFieldPresent, smoothingRateLimited,
                    directBlockers, route);
        }

        /**
         * Drops the blockers and swaps in the given route.
         */
        Result detachedForGroupSnapshot(PropellerObstructedPath.RouteResult detachedRoute) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, largeEmitter, centerWeight, innerRadiusFactor, outerRadiusFactor, outerSamples,
                    innerSamples, samples, openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor, nearFieldCutoffFloor,
                    sourceGainBoost, smoothingAlpha, nearFieldApplied, sourceGainBoostApplied, decisionKind, applied,
                    cached, basisFallback, fullSolidBlocked, trimmed, smoothingApplied, nearFieldPresent, smoothingRateLimited, List.of(),
                    detachedRoute);
        }

        /**
         * nearFieldApplied takes the parameter, while the result's own applied flag is kept.
         * nearFieldPresent is set when presence is above 0.
         */
        Result withNearField(
                double gainFloor,
                double cutoffFloor,
                double sourceGainBoost,
                double presence,
                boolean applied,
                boolean boostApplied
        ) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, largeEmitter, centerWeight, innerRadiusFactor, outerRadiusFactor, outerSamples,
                    innerSamples, samples, openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, gainFloor, cutoffFloor, sourceGainBoost,
                    smoothingAlpha, applied, boostApplied, decisionKind, this.applied, cached, basisFallback,
                    fullSolidBlocked, trimmed, smoothingApplied, presence > 0.0D, smoothingRateLimited, directBlockers, route);
        }

        /**
         * smoothingRateLimited is set when maxChange is above 0.
         */
        Result withSmoothing(double alpha, double maxChange, boolean smoothingApplied) {
            return new Result(effectiveOcclusion, rawOcclusion, diskOcclusion, transmission, occlusions, transmissions,
                    radius, largeEmitter, centerWeight, innerRadiusFactor, outerRadiusFactor, outerSamples,
                    innerSamples, samples, openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor, nearFieldCutoffFloor,
                    sourceGainBoost, alpha, nearFieldApplied, sourceGainBoostApplied, decisionKind, applied, cached,
                    basisFallback, fullSolidBlocked, trimmed, smoothingApplied, nearFieldPresent, maxChange > 0.0D,
                    directBlockers, route);
        }

        Result withRoute(PropellerObstructedPath.RouteResult value) {
            return withRoute(effectiveOcclusion, transmission, value);
        }

        /**
         * An evaluated route renames the decision kind to its lowercase route class. Otherwise the
         * earlier kind stays.
         */
        Result withRoute(
                double newEffectiveOcclusion,
                double newTransmission,
                PropellerObstructedPath.RouteResult value
        ) {
            String routeDecision = value == null || !value.evaluated()
                    ? decisionKind
                    : value.routeClass().name().toLowerCase(Locale.ROOT);
            return new Result(newEffectiveOcclusion, rawOcclusion, diskOcclusion, newTransmission, occlusions,
                    transmissions, radius, largeEmitter, centerWeight, innerRadiusFactor, outerRadiusFactor,
                    outerSamples, innerSamples, samples, openSampleCount, minorOccluderHitCount, solidOccluderHitCount,
                    solidBlockedSampleCount, thinShellDiagnostics, nearFieldGainFloor, nearFieldCutoffFloor,
                    sourceGainBoost, smoothingAlpha, nearFieldApplied, sourceGainBoostApplied, routeDecision, applied,
                    cached, basisFallback, fullSolidBlocked, trimmed, smoothingApplied, nearFieldPresent, smoothingRateLimited,
                    directBlockers, value);
        }
    }

    /**
     * Long.MIN_VALUE, NaN and null mark data that is absent.
     */
    public record DiagnosticSnapshot(
            int sourceId,
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String soundInstanceClassName,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            String identityFields,
            boolean hasCachedResult,
            long cachedGameTime,
            @Nullable Result result,
            boolean hasDirectState,
            long directGameTime,
            @Nullable Vec3 directSourcePos,
            @Nullable Vec3 directListenerPos,
            float directCutoffBefore,
            float directGainBefore,
            float directCutoffAfter,
            float directGainAfter,
            double directEffectiveOcclusion,
            double distanceToListener
    ) {
        /**
         * Reports the smoothed (after) values.
         */
        public float directCutoff() {
            return directCutoffAfter;
        }

        public float directGain() {
            return directGainAfter;
        }
    }

    /**
     * Emitter geometry and ownership for one source, bound to the context it was captured for.
     */
    private record Metadata(
            SoundPhysicsSoundPolicy.SoundContext context,
            Vec3 center,
            Vec3 axis,
            double radius,
            boolean large,
            boolean basisFallback,
            double rpm,
            String acousticSpaceId,
            long physicalOwnerToken
    ) {
        /**
         * Both ids must be known propeller loops, so small and large match each other. Categories
         * must agree when both are set. Class names must agree when both are set, unless both
         * contexts are aeronautics propellers.
         */
        boolean matches(SoundPhysicsSoundPolicy.SoundContext other) {
            if (!isKnownAeronauticsPropellerLoop(other.soundId())) {
                return false;
            }
            if (context.soundId() != null
                    && other.soundId() != null
                    && !context.soundId().equals(other.soundId())
                    && (!isKnownAeronauticsPropellerLoop(context.soundId())
                    || !isKnownAeronauticsPropellerLoop(other.soundId()))) {
                return false;
            }
            if (context.category() != null
                    && other.category() != null
                    && context.category() != other.category()) {
                return false;
            }
            return context.soundInstanceClassName() == null
                    || other.soundInstanceClassName() == null
                    || context.soundInstanceClassName().equals(other.soundInstanceClassName())
                    || SoundPhysicsSoundPolicy.isAeronauticsPropeller(context)
                    && SoundPhysicsSoundPolicy.isAeronauticsPropeller(other);
        }

        Metadata withCenter(Vec3 center) {
            return new Metadata(context, center, axis, radius, large, basisFallback, rpm, acousticSpaceId, physicalOwnerToken);
        }
    }

    /**
     * Generation is fixed at construction. Mutable fields are volatile and replaced wholesale,
     * never changed in place.
     */
    private static final class SourceState {
        private final long sourceGeneration;
        private volatile Metadata metadata;
        /**
         * Set while the metadata is an evaluation's listener-facing fallback rather than captured.
         */
        private volatile boolean listenerFacing;
        @Nullable
        private volatile CachedResult cachedResult;
        @Nullable
        private volatile FinalResult finalResult;

        private SourceState(
                long sourceGeneration,
                Metadata metadata,
                boolean listenerFacing,
                SoundPhysicsPerfDiagnostics.PropellerSourceStateReason reason
        ) {
            this.sourceGeneration = sourceGeneration;
            this.metadata = metadata;
            this.listenerFacing = listenerFacing;
            SoundPhysicsPerfDiagnostics.recordPropellerSourceStateConstructed(reason);
        }

        long sourceGeneration() {
            return sourceGeneration;
        }

        boolean matchesCurrentGeneration(int sourceId) {
            return sourceGeneration == AudioSourceLifecycle.generationFor(sourceId);
        }

        Metadata metadata() {
            return metadata;
        }

        boolean listenerFacing() {
            return listenerFacing;
        }

        /**
         * Keeps cachedResult, since its authority still decides whether it is reused.
         */
        void refresh(Metadata value) {
            this.metadata = value;
            this.listenerFacing = false;
            this.finalResult = null;
            SoundPhysicsPerfDiagnostics.recordPropellerSourceStateRefreshed();
        }

        @Nullable
        CachedResult cachedResult() {
            return cachedResult;
        }

        void cache(CachedResult result) {
            this.cachedResult = result;
        }

        @Nullable
        FinalResult finalResult() {
            return finalResult;
        }

        void recordFinal(FinalResult result) {
            this.finalResult = result;
        }
    }

    /**
     * The authority is kept so the next call can compare it in full.
     */
    private record CachedResult(DirectCacheAuthority authority, long gameTime, Result result) {
    }

    private record FinalResult(long gameTime, Result result) {
    }

    /**
     * Raw (before) and smoothed (after) values from the last smoothing call.
     */
    private record DirectState(
            long gameTime,
            Vec3 sourcePos,
            Vec3 listenerPos,
            float directCutoffBefore,
            float directGainBefore,
            float directCutoffAfter,
            float directGainAfter,
            double effectiveOcclusion
    ) {
    }

    /**
     * Outer and inner counts follow from the total but are kept in the key as they were computed.
     */
    private record UnitPatternKey(
            int totalSamples,
            int outerSamples,
            int innerSamples,
            boolean centerIncluded,
            long centerWeightBits,
            long innerRadiusFactorBits,
            long outerRadiusFactorBits,
            long phaseBits
    ) {
    }

    /**
     * Shared by every caller that gets it from the cache, so its arrays must not be modified.
     */
    private static final class UnitSamplePattern {
        private final UnitCoefficient[] coefficients;
        private final double[] weights;
        private final boolean centerIncluded;
        private final int outerSamples;
        private final int innerSamples;
        private final double centerWeight;
        private final double innerRadiusFactor;
        private final double outerRadiusFactor;

        private UnitSamplePattern(
                UnitCoefficient[] coefficients,
                double[] weights,
                boolean centerIncluded,
                int outerSamples,
                int innerSamples,
                double centerWeight,
                double innerRadiusFactor,
                double outerRadiusFactor
        ) {
            this.coefficients = coefficients;
            this.weights = weights;
            this.centerIncluded = centerIncluded;
            this.outerSamples = outerSamples;
            this.innerSamples = innerSamples;
            this.centerWeight = centerWeight;
            this.innerRadiusFactor = innerRadiusFactor;
            this.outerRadiusFactor = outerRadiusFactor;
        }
    }

    /**
     * Direction on the unit circle with a radius factor. The center entry has no direction.
     */
    private record UnitCoefficient(
            double cos,
            double sin,
            double radiusFactor,
            boolean center
    ) {
        private static UnitCoefficient centerCoefficient() {
            return new UnitCoefficient(0.0D, 0.0D, 0.0D, true);
        }
    }

    /**
     * The weights array is the cached pattern's array.
     */
    private record SamplePattern(
            List<Vec3> points,
            double[] weights,
            boolean centerIncluded,
            int outerSamples,
            int innerSamples,
            double centerWeight,
            double innerRadiusFactor,
            double outerRadiusFactor
    ) {
    }

    record DiffractionSamples(List<Vec3> points, List<Double> weights) {
        DiffractionSamples {
            points = List.copyOf(points);
            weights = List.copyOf(weights);
        }
    }

    /**
     * Retained weights by original sample index, with 0 for trimmed samples.
     */
    private record Aggregation(double transmission, double[] retainedWeights) {
    }

    /**
     * Running totals for one block within a single directBlockers call.
     */
    private static final class BlockerAccumulator {
        private final AcousticBlockRef ref;
        private final String materialId;
        private double retainedWeight;
        private double weightedLoss;

        private BlockerAccumulator(AcousticBlockRef ref, String materialId) {
            this.ref = ref;
            this.materialId = materialId;
        }

        private void add(double weight, double loss) {
            retainedWeight += Math.max(0.0D, weight);
            weightedLoss += Math.max(0.0D, loss);
        }
    }

    /**
     * Carries the original index through sorting.
     */
    private record WeightedTransmission(int index, double transmission, double weight) {
    }

    /**
     * Cache key for direct results. Record equality decides reuse, and completeFor decides whether
     * a key may be used at all.
     */
    public record DirectCacheAuthority(
            int cacheOwnerSourceId,
            long cacheOwnerGeneration,
            DirectPhysicalGroupAuthority physicalGroup,
            AcousticDomainKey acousticDomain,
            DirectSceneAuthority scene,
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseRequired,
            DirectGeometryBucket sourceGeometry,
            DirectGeometryBucket listenerGeometry,
            boolean sourceUnderwater,
            boolean listenerUnderwater,
            DirectEmitterAuthority emitter,
            DirectSamplePatternAuthority samplePattern,
            DirectInputAuthority input,
            DirectSoundContextAuthority soundContext,
            long configurationGeneration
    ) {
        /**
         * Private sentinels whose identity makes test keys complete and unequal to real scenes.
         */
        private static final Object TEST_DOMAIN = new Object();
        private static final Object TEST_SCENE = new Object();

        public DirectCacheAuthority {
            acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
        }

        /**
         * Requires, in short: the owner is the expected key with a live positive generation; the
         * group has a positive id and revision, the owner as canonical and a member, and only
         * positive member generations; a known domain and scene identity; a relative pose
         * signature when one is required; complete geometry buckets; all parts present; and a
         * positive config generation.
         */
        boolean completeFor(int expectedOwnerSourceId) {
            return cacheOwnerSourceId == expectedOwnerSourceId
                    && cacheOwnerGeneration > 0L
                    && AudioSourceLifecycle.isCurrentGeneration(cacheOwnerSourceId, cacheOwnerGeneration)
                    && physicalGroup != null
                    && physicalGroup.stableGroupId() > 0L
                    && physicalGroup.membershipRevision() > 0L
                    && physicalGroup.canonicalSourceId() == cacheOwnerSourceId
                    && physicalGroup.members().stream().allMatch(member -> member.sourceGeneration() > 0L)
                    && physicalGroup.members().stream().anyMatch(member ->
                            member.sourceId() == cacheOwnerSourceId
                                    && member.sourceGeneration() == cacheOwnerGeneration)
                    && acousticDomain.known()
                    && scene != null
                    && scene.geometryIdentity() != null
                    && (!relativePoseRequired || relativePoseSignature != Long.MIN_VALUE)
                    && sourceGeometry != null && sourceGeometry.complete()
                    && listenerGeometry != null && listenerGeometry.complete()
                    && emitter != null
                    && samplePattern != null
                    && input != null
                    && soundContext != null
                    && configurationGeneration > 0L;
        }

        /**
         * Compares in a fixed order and reports the first mismatch. A difference in tuning fields
         * and one in config generation both report CONFIGURATION, and KEY_CHANGED is the fallback.
         */
        SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason firstDifference(DirectCacheAuthority previous) {
            if (previous == null) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.COLD;
            }
            if (cacheOwnerSourceId != previous.cacheOwnerSourceId
                    || cacheOwnerGeneration != previous.cacheOwnerGeneration) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOURCE_GENERATION;
            }
            if (!physicalGroup.sameIdentity(previous.physicalGroup)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GROUP_IDENTITY;
            }
            if (!physicalGroup.sameMembership(previous.physicalGroup)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.GROUP_MEMBERSHIP;
            }
            if (!Objects.equals(acousticDomain, previous.acousticDomain)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.ACOUSTIC_DOMAIN;
            }
            if (!Objects.equals(scene, previous.scene)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SCENE_IDENTITY;
            }
            if (sceneTopologyVersion != previous.sceneTopologyVersion) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.TOPOLOGY;
            }
            if (scenePoseVersion != previous.scenePoseVersion) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.POSE;
            }
            if (relativePoseSignature != previous.relativePoseSignature
                    || relativePoseRequired != previous.relativePoseRequired) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.RELATIVE_POSE;
            }
            if (!Objects.equals(sourceGeometry, previous.sourceGeometry)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOURCE_GEOMETRY;
            }
            if (!Objects.equals(listenerGeometry, previous.listenerGeometry)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.LISTENER_GEOMETRY;
            }
            if (sourceUnderwater != previous.sourceUnderwater
                    || listenerUnderwater != previous.listenerUnderwater) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.UNDERWATER_CONTEXT;
            }
            if (!Objects.equals(emitter, previous.emitter)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.EMITTER_GEOMETRY;
            }
            if (!Objects.equals(samplePattern, previous.samplePattern)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SAMPLE_PATTERN;
            }
            if (input.centerOcclusionBits() != previous.input.centerOcclusionBits()) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CENTER_OCCLUSION;
            }
            if (input.absorptionBits() != previous.input.absorptionBits()) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.ABSORPTION;
            }
            if (!input.sameTuning(previous.input)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CONFIGURATION;
            }
            if (!Objects.equals(soundContext, previous.soundContext)) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.SOUND_CONTEXT;
            }
            if (configurationGeneration != previous.configurationGeneration) {
                return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.CONFIGURATION;
            }
            return SoundPhysicsPerfDiagnostics.DirectCacheInvalidationReason.KEY_CHANGED;
        }
    }

    public record DirectPhysicalGroupAuthority(
            long stableGroupId,
            long membershipRevision,
            int canonicalSourceId,
            PropellerLoopIdentity.LoopKind canonicalLoopKind,
            @Nullable ResourceLocation canonicalSound,
            long physicalOwnerToken,
            String acousticSpaceId,
            List<DirectMemberAuthority> members
    ) {
        public DirectPhysicalGroupAuthority {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
            members = members == null ? List.of() : List.copyOf(members);
        }

        /**
         * Identity ignores the revision and members, which sameMembership compares.
         */
        boolean sameIdentity(@Nullable DirectPhysicalGroupAuthority other) {
            return other != null
                    && stableGroupId == other.stableGroupId
                    && canonicalSourceId == other.canonicalSourceId
                    && canonicalLoopKind == other.canonicalLoopKind
                    && Objects.equals(canonicalSound, other.canonicalSound)
                    && physicalOwnerToken == other.physicalOwnerToken
                    && Objects.equals(acousticSpaceId, other.acousticSpaceId);
        }

        boolean sameMembership(@Nullable DirectPhysicalGroupAuthority other) {
            return other != null
                    && membershipRevision == other.membershipRevision
                    && Objects.equals(members, other.members);
        }
    }

    public record DirectMemberAuthority(
            int sourceId,
            long sourceGeneration,
            PropellerLoopIdentity.LoopKind loopKind,
            @Nullable ResourceLocation sound
    ) {
    }

    public record DirectSceneAuthority(
            @Nullable Object geometryIdentity,
            String sceneType,
            boolean sublevelAware,
            boolean providerFallback,
            String fallbackReason
    ) {
        public DirectSceneAuthority {
            sceneType = sceneType == null ? "unknown" : sceneType;
            fallbackReason = fallbackReason == null ? "unknown" : fallbackReason;
        }
    }

    /**
     * Positions are reduced to blocks, so movement within one block keeps the key equal.
     */
    public record DirectGeometryBucket(
            BlockPos worldBlock,
            BlockPos localBlock,
            String acousticSpaceId
    ) {
        public DirectGeometryBucket {
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
        }

        public static DirectGeometryBucket of(Vec3 worldPosition, AcousticBlockRef blockRef) {
            return new DirectGeometryBucket(
                    BlockPos.containing(worldPosition),
                    blockRef.pos(),
                    blockRef.space().acousticId()
            );
        }

        /**
         * World and local blocks are the same in the root space.
         */
        static DirectGeometryBucket root(Vec3 worldPosition) {
            BlockPos block = BlockPos.containing(worldPosition);
            return new DirectGeometryBucket(block, block, "root");
        }

        /**
         * Complete only with both blocks and a real space id, not blank and not "unknown".
         */
        boolean complete() {
            return worldBlock != null && localBlock != null
                    && acousticSpaceId != null && !acousticSpaceId.isBlank()
                    && !"unknown".equals(acousticSpaceId);
        }
    }

    public record DirectEmitterAuthority(
            long axisXBits,
            long axisYBits,
            long axisZBits,
            long radiusBits,
            boolean largeEmitter,
            boolean basisFallback
    ) {
    }

    public record DirectSamplePatternAuthority(
            int samples,
            long centerWeightBits,
            long innerRadiusFactorBits,
            long outerRadiusFactorBits,
            long angularPhaseBits
    ) {
    }

    /**
     * Raw bits of the numeric inputs. The first two are compared one by one and the other three
     * together by sameTuning.
     */
    public record DirectInputAuthority(
            long centerOcclusionBits,
            long absorptionBits,
            long trimWorstFractionBits,
            long openSampleOcclusionBits,
            long solidSampleFractionBits
    ) {
        boolean sameTuning(DirectInputAuthority other) {
            return other != null
                    && trimWorstFractionBits == other.trimWorstFractionBits
                    && openSampleOcclusionBits == other.openSampleOcclusionBits
                    && solidSampleFractionBits == other.solidSampleFractionBits;
        }
    }

    public record DirectSoundContextAuthority(
            @Nullable ResourceLocation sound,
            @Nullable SoundSource category,
            @Nullable String className,
            boolean relative,
            boolean noAttenuation,
            boolean streaming,
            boolean startEvent,
            boolean tickable,
            SoundPhysicsSoundPolicy.AcousticEfxOwnership acousticEfxOwnership
    ) {
    }

    /**
     * Two unit vectors spanning the disk plane.
     */
    private record Basis(Vec3 u, Vec3 v) {
    }
}
