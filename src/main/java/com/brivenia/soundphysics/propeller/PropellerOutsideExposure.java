/*
 * Estimates how open the space around the listener is by casting a fixed spread of weighted rays
 * through the acoustic scene. It smooths that figure over time and uses it to raise the direct
 * gain and cutoff floors, or to cut occlusion, for aeronautics propeller sounds, and to add
 * occlusion when the listener is sheltered. sampleExposure resolves a geometry identity and a
 * continuity identity, then reuses the single shared cache entry when those, the settings and the
 * listener position are unchanged within the update interval; otherwise it runs sampleNow and
 * classifyEnclosure. All state is static, and clearState bumps a lifecycle epoch that breaks
 * continuity.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.AcousticSpace;
import com.brivenia.soundphysics.acoustic.OpenFieldRayProbe;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderRayEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static members; the private constructor further down keeps it from being instantiated,
 * so all callers share the one cache, the latest-result fields and the counters declared below.
 */
public final class PropellerOutsideExposure {
    /**
     * Fallback values for when SoundPhysicsMod.CONFIG is null; when a config exists, the matching
     * helpers near the end of the class read and clamp its values instead.
     */
    private static final int DEFAULT_SAMPLES = 32;
    private static final double DEFAULT_RAY_LENGTH = 256.0D;
    private static final int DEFAULT_UPDATE_TICKS = 5;
    private static final double DEFAULT_SMOOTHING_ALPHA = 0.25D;
    private static final double DEFAULT_UPWARD_BIAS = 1.0D;
    private static final double DEFAULT_HORIZONTAL_BIAS = 1.3D;
    private static final double DEFAULT_DOWNWARD_BIAS = 0.4D;
    /**
     * Compared against squared distance, so moving the listener more than one block from the
     * cached position forces a fresh sample even inside the update interval.
     */
    private static final double LISTENER_RESAMPLE_DISTANCE_SQR = 1.0D;
    /**
     * Ray i gets azimuth i times this angle in createDirections, so successive rays spiral around
     * the vertical axis instead of lining up in the same few directions.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653D;
    /**
     * Elevation bands for directionWeight: a ray with y at or above 0.15 takes the upward bias, at
     * or below -0.15 the downward bias, and anything between takes the horizontal bias.
     */
    private static final double UPWARD_RAY_Y = 0.15D;
    private static final double DOWNWARD_RAY_Y = -0.15D;
    /**
     * Only a dhStrength of 0.5 or more counts as strong; for example 0.49 keeps the full floors
     * and 0.5 halves them through the scale below.
     */
    private static final double DH_STRONG_THRESHOLD = 0.5D;
    private static final double DH_STRONG_FLOOR_SCALE = 0.5D;
    /**
     * Used as the tolerance for settings and improvement comparisons, and as the smallest allowed
     * weight denominator in sampleNow, so a zero total weight cannot divide by zero.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Each of the three log kinds (exposure, compensation, shelter) keeps its own last-logged time
     * and is written at most once per 20 game ticks.
     */
    private static final long LOG_INTERVAL_TICKS = 20L;
    /**
     * Handed to the probe in sampleNow together with the depth limit of 2; each entry is 0.7 times
     * the one before.
     */
    private static final double[] LISTENER_DEPTH_WEIGHTS = new double[] {1.0D, 0.7D, 0.49D};
    /**
     * Enclosure bands: rays with y of at least 0.55 count as overhead and rays with |y| up to 0.10
     * as horizontal. Rays in neither band are ignored by classifyEnclosure.
     */
    private static final double ENCLOSURE_OVERHEAD_MIN_Y = 0.55D;
    private static final double ENCLOSURE_HORIZONTAL_MAX_ABS_Y = 0.10D;
    /**
     * Two horizontal rays form an opposed pair only when their dot product is at most -0.94, which
     * is an angle between them of roughly 160 degrees or more.
     */
    private static final double ENCLOSURE_OPPOSED_MAX_DOT = -0.94D;
    /**
     * Floor and full pairs for normalizedConfidence: coverage at or below the floor scores 0 and
     * at or above the full value scores 1, with a smoothstep in between.
     */
    private static final double ENCLOSURE_OVERHEAD_FLOOR = 0.55D;
    private static final double ENCLOSURE_OVERHEAD_FULL = 0.85D;
    private static final double ENCLOSURE_HORIZONTAL_FLOOR = 0.50D;
    private static final double ENCLOSURE_HORIZONTAL_FULL = 0.80D;
    private static final double ENCLOSURE_OPPOSED_FLOOR = 0.50D;
    private static final double ENCLOSURE_OPPOSED_FULL = 0.75D;
    /**
     * Hysteresis for enclosure authorization. Entering needs a smoothed confidence of at least
     * 0.70 on two consecutive samples, and leaving needs at most 0.45 on two consecutive samples.
     * Values between these thresholds keep the current state.
     */
    private static final double ENCLOSURE_ENTER_THRESHOLD = 0.70D;
    private static final double ENCLOSURE_EXIT_THRESHOLD = 0.45D;
    private static final int ENCLOSURE_ENTER_CONFIRMATIONS = 2;
    private static final int ENCLOSURE_EXIT_CONFIRMATIONS = 2;
    /**
     * Policy labels written into ContinuityDiagnostics so a reader can tell which identity rule
     * each half of the record was built under.
     */
    private static final String LEGACY_IDENTITY_POLICY = "legacy_exact_scene_identity_v1";
    private static final String CONTINUITY_IDENTITY_POLICY =
            "acoustic_domain_listener_space_lifecycle_v1";

    /**
     * Direction sets keyed by sample count. The arrays are shared between calls and are not
     * written after creation; directionsForTests hands out clones.
     */
    private static final ConcurrentMap<Integer, Vec3[]> DIRECTIONS = new ConcurrentHashMap<>();
    /**
     * Diagnostic counters, read by snapshot and the summary text and zeroed by resetDiagnostics;
     * clearState leaves them untouched.
     */
    private static final AtomicLong sampled = new AtomicLong();
    private static final AtomicLong cacheHits = new AtomicLong();
    private static final AtomicLong failClosed = new AtomicLong();
    private static final AtomicLong sampleFailures = new AtomicLong();
    private static final AtomicLong compensationAttempts = new AtomicLong();
    private static final AtomicLong compensationApplied = new AtomicLong();
    private static final AtomicLong cachedCompensationApplied = new AtomicLong();
    private static final AtomicLong compensationSkipped = new AtomicLong();
    /**
     * Counts detailed continuity records actually built; it is exposed through
     * continuityDiagnosticsBuiltForTests and stays still while rich diagnostics are off.
     */
    private static final AtomicLong continuityDiagnosticsBuilt = new AtomicLong();
    /**
     * Incremented by every clearState call. It is part of the continuity identity, so a level
     * unload, audio reset or config reload makes the next sample's continuity differ from any
     * cached one.
     */
    private static final AtomicLong enclosureLifecycleEpoch = new AtomicLong();
    /**
     * One shared placeholder published whenever neither the flight recorder nor rich perf
     * diagnostics ask for detail.
     */
    private static final ContinuityDiagnostics CONTINUITY_DIAGNOSTICS_INACTIVE =
            ContinuityDiagnostics.inactive();

    /**
     * The single shared cache entry. It is replaced as a whole by sampleExposure and
     * failClosedResult and set to null by clearState; readers copy it into a local first so one
     * call sees a consistent entry.
     */
    private static volatile @Nullable ExposureState cache;
    /**
     * Most recent exposure seen by any path, used for diagnostics and as the fallback exposure in
     * early returns. It starts as a disabled result at game time 0.
     */
    private static volatile ExposureResult latestResult = disabledResult(0L);
    private static volatile ContinuityDiagnostics latestContinuityDiagnostics =
            CONTINUITY_DIAGNOSTICS_INACTIVE;
    /**
     * Set on every sampleExposure call, even when disabled, and used only to work out the age
     * shown in the summary text.
     */
    private static volatile long latestObservedGameTime;
    /**
     * Per-call diagnostic fields overwritten by recordLatest, recordOcclusionLatest and
     * recordShelterLatest. Each is volatile on its own, so a reader may see fields from different
     * calls mixed together.
     */
    private static volatile int latestSourceId = -1;
    private static volatile String latestSound = "none";
    private static volatile float latestOldGain;
    private static volatile float latestNewGain;
    private static volatile float latestOldCutoff;
    private static volatile float latestNewCutoff;
    private static volatile double latestCompensationExposure;
    private static volatile CompensationMode latestMode = CompensationMode.FLOOR_DIRECT;
    private static volatile SkipReason latestSkipReason = SkipReason.FAIL_CLOSED;
    private static volatile boolean latestPostFarField;
    private static volatile float latestFarFieldGainMultiplier = 1.0F;
    private static volatile float latestFarFieldCutoffMultiplier = 1.0F;
    private static volatile float latestDhGainMultiplier = 1.0F;
    private static volatile float latestDhCutoffMultiplier = 1.0F;
    private static volatile double latestDhStrength;
    private static volatile double latestOldOcclusion;
    private static volatile double latestNewOcclusion;
    private static volatile ShelterResult latestShelter = unevaluatedShelter();
    private static volatile double latestShelterOldOcclusion;
    private static volatile double latestShelterNewOcclusion;
    private static volatile double latestShelterExtraOcclusion;
    /**
     * Long.MIN_VALUE means nothing has been logged yet, so the first log call of each kind always
     * writes.
     */
    private static volatile long latestExposureLogGameTime = Long.MIN_VALUE;
    private static volatile long latestCompensationLogGameTime = Long.MIN_VALUE;
    private static volatile long latestShelterLogGameTime = Long.MIN_VALUE;

    private PropellerOutsideExposure() {}

    /**
     * Convenience overload that passes neutral far-field and DH values: multipliers of 1,
     * postFarField false, and dhStrength 0, which keeps the full floors. It also passes no shared
     * exposure, so exposure is sampled.
     */
    public static DirectSound applyDirectCompensation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId) {
        return applyDirectCompensation(
                sourceId,
                soundContext,
                scene,
                listenerPosition,
                gameTime,
                directCutoff,
                directGain,
                auxOnly,
                inWater,
                soundId,
                false,
                1.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0D);
    }

    /**
     * Forwards with a null shared exposure, so the full overload samples exposure itself through
     * the synchronized sampleExposure.
     */
    public static DirectSound applyDirectCompensation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId,
            boolean postFarField,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double dhStrength) {
        return applyDirectCompensation(
                sourceId,
                soundContext,
                scene,
                listenerPosition,
                gameTime,
                directCutoff,
                directGain,
                auxOnly,
                inWater,
                soundId,
                postFarField,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                dhGainMultiplier,
                dhCutoffMultiplier,
                dhStrength,
                null);
    }

    /**
     * Main direct-path entry. It runs the guards, steps aside in occlusion-reduction mode, takes
     * or samples an exposure and hands it to applyExposure. The returned DirectSound carries
     * either the raised values or the inputs unchanged with a skip reason.
     */
    public static DirectSound applyDirectCompensation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId,
            boolean postFarField,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double dhStrength,
            @Nullable ExposureResult sharedExposure) {
        // The config is read once per call; compensationMode maps a null config to FLOOR_DIRECT
        // and guardReason maps it to FAIL_CLOSED, so the guard path below handles a missing
        // config.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        CompensationMode runtimeMode = compensationMode(config);
        SkipReason guardSkip = guardReason(config, soundContext, directGain, auxOnly, inWater);
        if (guardSkip != null) {
            compensationSkipped.incrementAndGet();
            // Records old equal to new and a compensation exposure of 0. It passes latestResult
            // back in, so the stored exposure is left as it was.
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    latestResult,
                    0.0D,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    postFarField,
                    farFieldGainMultiplier,
                    farFieldCutoffMultiplier,
                    dhGainMultiplier,
                    dhCutoffMultiplier,
                    dhStrength,
                    guardSkip,
                    gameTime,
                    false);
            return new DirectSound(directCutoff, directGain, false, guardSkip.diagnosticName(), 0.0D, latestResult);
        }

        // In occlusion-reduction mode the direct values pass through untouched. The reported skip
        // reason and compensation exposure are whatever the occlusion path last recorded, and
        // nothing new is recorded here.
        if (runtimeMode == CompensationMode.OCCLUSION_REDUCTION) {
            compensationSkipped.incrementAndGet();
            return new DirectSound(
                    directCutoff,
                    directGain,
                    false,
                    latestSkipReason.diagnosticName(),
                    latestCompensationExposure,
                    latestResult);
        }

        // A caller that already sampled this tick can pass sharedExposure so several sources reuse
        // one sample; otherwise this samples, which may still be a cache hit.
        ExposureResult exposure = sharedExposure == null
                ? sampleExposure(scene, listenerPosition, gameTime)
                : sharedExposure;
        return applyExposure(
                sourceId,
                soundContext,
                exposure,
                gameTime,
                directCutoff,
                directGain,
                soundId,
                false,
                runtimeMode,
                postFarField,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                dhGainMultiplier,
                dhCutoffMultiplier,
                dhStrength);
    }

    /**
     * Direct compensation that never samples: it only applies the cached exposure, and only while
     * that entry is recent and not fail-closed. Far-field and DH inputs are fixed at neutral
     * values.
     */
    public static DirectSound applyCachedDirectCompensation(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            long gameTime,
            float directCutoff,
            float directGain,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        CompensationMode runtimeMode = compensationMode(config);
        SkipReason guardSkip = guardReason(config, soundContext, directGain, auxOnly, inWater);
        if (guardSkip != null) {
            compensationSkipped.incrementAndGet();
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    latestResult,
                    0.0D,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    false,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    0.0D,
                    guardSkip,
                    gameTime,
                    true);
            return new DirectSound(directCutoff, directGain, false, guardSkip.diagnosticName(), 0.0D, latestResult);
        }

        if (runtimeMode == CompensationMode.OCCLUSION_REDUCTION) {
            compensationSkipped.incrementAndGet();
            return new DirectSound(
                    directCutoff,
                    directGain,
                    false,
                    latestSkipReason.diagnosticName(),
                    latestCompensationExposure,
                    latestResult);
        }

        ExposureState cachedState = cache;
        // The cache is accepted for up to twice the update interval, with a minimum of 1. For
        // example, updateTicks 5 allows an entry up to 10 ticks old; a game time earlier than the
        // entry's time is treated as a rollback and refused.
        int fallbackTicks = Math.max(updateTicks(config) * 2, 1);
        if (cachedState == null || cachedState.result.failClosed()
                || gameTime < cachedState.lastGameTime || gameTime - cachedState.lastGameTime > fallbackTicks) {
            compensationSkipped.incrementAndGet();
            // A missing, stale, rolled-back or fail-closed cache gives the FAIL_CLOSED skip,
            // recorded with cachedApplication set to true.
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    latestResult,
                    0.0D,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    false,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    0.0D,
                    SkipReason.FAIL_CLOSED,
                    gameTime,
                    true);
            return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0D, latestResult);
        }

        // cachedApplication is true here, so the compensation log marks this row as cachedOnly.
        DirectSound direct = applyExposure(
                sourceId,
                soundContext,
                cachedState.result,
                gameTime,
                directCutoff,
                directGain,
                soundId,
                true,
                runtimeMode,
                false,
                1.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0D);
        // Counted on top of compensationApplied, which applyExposure has already incremented, so
        // cached applications appear in both counters.
        if (direct.applied()) {
            cachedCompensationApplied.incrementAndGet();
        }
        return direct;
    }

    /**
     * Forwards with a null shared exposure, so the full overload samples exposure itself.
     */
    public static OcclusionResult applyOcclusionReduction(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            double occlusion,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId) {
        return applyOcclusionReduction(
                sourceId,
                soundContext,
                scene,
                listenerPosition,
                gameTime,
                occlusion,
                auxOnly,
                inWater,
                soundId,
                null);
    }

    /**
     * Occlusion-path counterpart of applyDirectCompensation. It is active only in
     * OCCLUSION_REDUCTION mode and scales occlusion down toward a configured minimum fraction as
     * compensation exposure grows.
     */
    public static OcclusionResult applyOcclusionReduction(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            double occlusion,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId,
            @Nullable ExposureResult sharedExposure) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        CompensationMode runtimeMode = compensationMode(config);
        // Used only by the early returns, so those results still carry the caller's shared
        // exposure or the latest known one.
        ExposureResult observedExposure = sharedExposure == null ? latestResult : sharedExposure;
        // Outside occlusion mode the input is returned unchanged with no counters or latest fields
        // touched; the direct path does the work in the other modes.
        if (runtimeMode != CompensationMode.OCCLUSION_REDUCTION) {
            return new OcclusionResult(occlusion, false, 0.0D, SkipReason.NO_FLOOR_IMPROVEMENT.diagnosticName(), observedExposure);
        }

        // A gain of 1.0 is passed, so DIRECT_GAIN_ZERO cannot fire here; only the disabled,
        // non-propeller, aux-only and underwater guards apply.
        SkipReason guardSkip = guardReason(config, soundContext, 1.0F, auxOnly, inWater);
        if (guardSkip != null) {
            compensationSkipped.incrementAndGet();
            // Only the mode and skip reason are updated on this path; the source id, sound and
            // occlusion fields keep their previous values.
            latestMode = runtimeMode;
            latestSkipReason = guardSkip;
            return new OcclusionResult(occlusion, false, 0.0D, guardSkip.diagnosticName(), observedExposure);
        }

        ExposureResult exposure = sharedExposure == null
                ? sampleExposure(scene, listenerPosition, gameTime)
                : sharedExposure;
        // A smoothed exposure of 0 or less is reported as FAIL_CLOSED, like a real fail-closed
        // result, and nothing is recorded beyond mode and reason.
        if (exposure.failClosed() || exposure.smoothed() <= 0.0D) {
            compensationSkipped.incrementAndGet();
            latestMode = runtimeMode;
            latestSkipReason = SkipReason.FAIL_CLOSED;
            return new OcclusionResult(occlusion, false, 0.0D, SkipReason.FAIL_CLOSED.diagnosticName(), exposure);
        }

        double compensationExposure = compensationExposure(config, exposure.smoothed());
        if (compensationExposure <= 0.0D) {
            compensationSkipped.incrementAndGet();
            recordOcclusionLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    exposure,
                    compensationExposure,
                    occlusion,
                    occlusion,
                    gameTime,
                    SkipReason.EXPOSURE_BELOW_START);
            return new OcclusionResult(occlusion, false, compensationExposure, SkipReason.EXPOSURE_BELOW_START.diagnosticName(), exposure);
        }

        compensationAttempts.incrementAndGet();
        // The blend is compensation times strength, clamped to 0..1, and the target is occlusion
        // times the minimum scale. For example occlusion 2, compensation 1, strength 0.5 and scale
        // 0.4 give blend 0.5, target 0.8 and adjusted 1.4.
        double blend = Mth.clamp(
                compensationExposure * config.propellerOutsideOcclusionReductionStrength.get(),
                0.0D,
                1.0D);
        double minimumScale = Mth.clamp(config.propellerOutsideMinOcclusionScale.get(), 0.0D, 1.0D);
        double adjusted = Mth.lerp(blend, occlusion, occlusion * minimumScale);
        // Counts as improved only when occlusion drops by more than EPSILON, so an input occlusion
        // of 0, or a minimum scale of 1, always ends as NO_FLOOR_IMPROVEMENT.
        boolean improved = adjusted < occlusion - EPSILON;
        SkipReason reason = improved ? SkipReason.APPLIED : SkipReason.NO_FLOOR_IMPROVEMENT;
        if (improved) {
            compensationApplied.incrementAndGet();
        } else {
            compensationSkipped.incrementAndGet();
        }
        recordOcclusionLatest(sourceId, soundContext, soundId, exposure, compensationExposure, occlusion, adjusted, gameTime, reason);
        return new OcclusionResult(adjusted, improved, compensationExposure, reason.diagnosticName(), exposure);
    }

    /**
     * Turns exposure plus listener-to-propeller distance into a shelter factor. Every path stores
     * its result in latestShelter before returning it.
     */
    public static ShelterResult computeShelter(
            ExposureResult exposure,
            double listenerToPropellerDistance,
            double maxPropellerAxleRadius) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null || !config.propellerShelterSuppressionEnabled.get()) {
            // When shelter suppression is off, the clamped exposure is still reported but all
            // shelter factors are 0, so applyShelterOcclusion adds nothing.
            ShelterResult result = new ShelterResult(
                    0.0D,
                    exposure.failClosed() ? 0.0D : Mth.clamp(exposure.smoothed(), 0.0D, 1.0D),
                    0.0D,
                    0.0D,
                    0.0D,
                    "disabled");
            latestShelter = result;
            return result;
        }

        if (exposure.failClosed()) {
            ShelterResult result = new ShelterResult(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, "fail_closed");
            latestShelter = result;
            return result;
        }

        EnclosureEvidence enclosure = exposure.enclosure();
        // Without authoritative enclosure evidence the shelter is left at 0 under the reason
        // enclosure_unknown rather than guessed.
        if (!enclosure.authoritative()) {
            ShelterResult result = new ShelterResult(
                    0.0D,
                    Mth.clamp(exposure.smoothed(), 0.0D, 1.0D),
                    0.0D,
                    0.0D,
                    0.0D,
                    "enclosure_unknown");
            latestShelter = result;
            return result;
        }

        double outsideExposure = Mth.clamp(exposure.smoothed(), 0.0D, 1.0D);
        // The configured full value is passed as smoothstep's start and the start value as its
        // end, so shelter falls as exposure rises. For example, with full at 0.1 and start at 0.4,
        // an exposure of 0.25 gives t 0.5 and a shelter of 0.5.
        double shelter = 1.0D - smoothstep(
                config.propellerShelterExposureFull.get(),
                config.propellerShelterExposureStart.get(),
                outsideExposure);
        double distanceStart = config.propellerShelterDistanceStart.get();
        double distanceFull = config.propellerShelterDistanceFull.get();
        // The axle radius is subtracted from the distance, with negative radii and results floored
        // at 0. For example, distance 10 and radius 2 give 8; with distance start 4 and full 12
        // that is t 0.5, giving a factor of 0.5.
        double effectiveDistance = Math.max(0.0D, listenerToPropellerDistance - Math.max(0.0D, maxPropellerAxleRadius));
        double distanceFactor = smoothstep(distanceStart, distanceFull, effectiveDistance);
        double enclosureFactor = enclosure.shelterFactor();
        // The three factors are multiplied, so any one of them at 0 cancels shelter. The reason
        // names the first zero factor in the order shelter, distance, enclosure.
        double effectiveShelter = Mth.clamp(
                shelter * distanceFactor * enclosureFactor,
                0.0D,
                1.0D);
        String reason;
        if (shelter <= EPSILON) {
            reason = "outside";
        } else if (distanceFactor <= EPSILON) {
            reason = "close_range";
        } else if (enclosureFactor <= EPSILON) {
            reason = "locally_open";
        } else {
            reason = "sheltered";
        }
        ShelterResult result =
                new ShelterResult(shelter, outsideExposure, distanceFactor, enclosureFactor, effectiveShelter, reason);
        latestShelter = result;
        return result;
    }

    /**
     * Adds occlusion in proportion to effective shelter for propeller sounds. Skipped cases,
     * including a fail_closed shelter, return the input and record an extra of 0.
     */
    public static double applyShelterOcclusion(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            ShelterResult shelter,
            double occlusion,
            boolean auxOnly,
            boolean inWater,
            @Nullable ResourceLocation soundId,
            long gameTime) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null
                || !config.propellerShelterSuppressionEnabled.get()
                || !SoundPhysicsSoundPolicy.isAeronauticsPropeller(soundContext)
                || auxOnly
                || inWater
                || "fail_closed".equals(shelter.reason())) {
            recordShelterLatest(sourceId, soundId, shelter, occlusion, occlusion, 0.0D, gameTime);
            return occlusion;
        }

        // The extra occlusion is max extra (capped at 8) times strength (0..1) times effective
        // shelter, and the sum is capped at the configured maxOcclusion. For example 3 times 0.5
        // times 0.6 adds 0.9. When occlusion already exceeds the cap, the cap is returned and the
        // recorded extra is clamped to 0.
        double maxExtra = Mth.clamp(config.propellerShelterMaxExtraOcclusion.get(), 0.0D, 8.0D);
        double strength = Mth.clamp(config.propellerShelterOcclusionStrength.get(), 0.0D, 1.0D);
        double extra = maxExtra * strength * shelter.effectiveShelter();
        double adjusted = Math.min(SoundPhysicsMod.CONFIG.maxOcclusion.get().floatValue(), occlusion + extra);
        recordShelterLatest(sourceId, soundId, shelter, occlusion, adjusted, Math.max(0.0D, adjusted - occlusion), gameTime);
        return adjusted;
    }

    /**
     * Synchronized on the class, like the shared-consumer variant, so only one sample at a time
     * reads and replaces the cache. This variant returns a disabled result while the propeller
     * exposure toggle is off.
     */
    public static synchronized ExposureResult sampleExposure(
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime) {
        return sampleExposure(scene, listenerPosition, gameTime, true);
    }

    /**
     * Same sampling and cache as sampleExposure, but it skips the propeller enabled toggle; it
     * still returns a disabled result when no config is loaded.
     */
    public static synchronized ExposureResult sampleExposureForSharedConsumer(
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime) {
        return sampleExposure(scene, listenerPosition, gameTime, false);
    }

    /**
     * Reached only through the two synchronized wrappers above. The order is: fail fast on
     * provider fallback or an unknown domain, resolve identities, try the cache, then sample and
     * store the new entry.
     */
    private static ExposureResult sampleExposure(
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            boolean propellerEnabledRequired) {
        latestObservedGameTime = gameTime;
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // The disabled result goes into latestResult but not the cache, and it does not increment
        // the fail-closed counter, unlike failClosedResult.
        if (config == null || (propellerEnabledRequired && !config.propellerOutsideExposureEnabled.get())) {
            ExposureResult result = disabledResult(gameTime);
            latestResult = result;
            return result;
        }

        AcousticSceneInfo sceneInfo = scene.sceneInfo();
        // These early fail-closed returns happen before identity resolution; failClosedResult also
        // overwrites the cache with a placeholder entry.
        if (sceneInfo.providerFallback()) {
            return failClosedResult(gameTime, sceneInfo.type(), "provider_fallback:" + sceneInfo.fallbackReason());
        }
        AcousticDomainKey acousticDomain = scene.acousticDomainKey();
        if (!acousticDomain.known()) {
            return failClosedResult(gameTime, sceneInfo.type(), "unknown_domain");
        }

        // Settings are read and clamped once here, and the same values drive the cache check, the
        // sample and the stored cache entry.
        int samples = samples(config);
        double rayLength = rayLength(config);
        double upwardBias = upwardBias(config);
        double horizontalBias = horizontalBias(config);
        double downwardBias = downwardBias(config);

        ResolvedExposureIdentity resolvedIdentity;
        // Identity resolution queries the scene and may throw; any Throwable becomes a fail-closed
        // result instead of escaping to the audio caller.
        try {
            resolvedIdentity = resolveExposureIdentity(
                    scene,
                    listenerPosition,
                    sceneInfo,
                    acousticDomain,
                    enclosureLifecycleEpoch.get());
        } catch (Throwable t) {
            sampleFailures.incrementAndGet();
            return failClosedResult(gameTime, sceneInfo.type(), "scene_identity_failed:" + t.getMessage());
        }
        // Exposure is only sampled when a continuity key exists; a listener without a usable
        // block, space or space id fails closed with that specific reason.
        if (!resolvedIdentity.continuityIdentity().available()) {
            return failClosedResult(
                    gameTime,
                    sceneInfo.type(),
                    resolvedIdentity.continuityIdentity().unavailableReason());
        }

        // The decision about carrying history is made before the cache check, so cache hits can
        // report it in diagnostics as well.
        ExposureState previous = cache;
        PreviousEvidenceDecision previousEvidence =
                previousEvidenceDecision(previous, resolvedIdentity, gameTime);
        // On a hit the stored result is returned flagged as a cache hit, with a revalidated phase
        // promoted to stable. The entry itself is not replaced, so its time stays at the last real
        // sample and resampling happens one interval after that sample.
        if (previous != null && canUseCache(
                previous,
                listenerPosition,
                gameTime,
                samples,
                rayLength,
                upwardBias,
                horizontalBias,
                downwardBias,
                resolvedIdentity.geometryIdentity())) {
            cacheHits.incrementAndGet();
            latestResult = previous.result.withCacheHit();
            publishContinuityDiagnostics(
                    previous,
                    resolvedIdentity,
                    latestResult,
                    previousEvidence,
                    true,
                    "cache_hit");
            return latestResult;
        }

        ExposureResult result;
        try {
            // Previous exposure is passed only when geometry identity matched, for smoothing.
            // Previous enclosure is passed only when continuity matched and was authoritative, so
            // enclosure hysteresis can survive a geometry change within the same domain, space and
            // epoch.
            result = sampleNow(
                    scene,
                    listenerPosition,
                    gameTime,
                    samples,
                    rayLength,
                    upwardBias,
                    horizontalBias,
                    downwardBias,
                    sceneInfo.type(),
                    acousticDomain,
                    previousEvidence.exposureForGeneralSmoothing(),
                    previousEvidence.enclosureForContinuity());
            // The route status is attached after sampling because it depends on whether this new
            // result failed closed.
            result = result.withRouteContinuityStatus(routeContinuityStatus(
                    previous,
                    resolvedIdentity,
                    previousEvidence,
                    result));
            sampled.incrementAndGet();
            logExposure(result, gameTime);
            String historyAction = previous == null
                    ? "no_previous"
                    : previousEvidence.geometryEqual() ? "retained" : "discarded";
            publishContinuityDiagnostics(
                    previous,
                    resolvedIdentity,
                    result,
                    previousEvidence,
                    false,
                    historyAction);
        } catch (Throwable t) {
            sampleFailures.incrementAndGet();
            result = failClosedResult(gameTime, sceneInfo.type(), "sample_failed:" + t.getMessage());
        }
        // Written for both successful and failed samples, recording the settings and identities
        // used so canUseCache can compare the next call against them.
        cache = new ExposureState(
                gameTime,
                listenerPosition,
                samples,
                rayLength,
                upwardBias,
                horizontalBias,
                downwardBias,
                resolvedIdentity.geometryIdentity(),
                resolvedIdentity.continuityIdentity(),
                result);
        latestResult = result;
        return result;
    }

    public static String diagnosticsSummaryText() {
        ExposureResult result = latestResult;
        // The age is -1, shown as unknown, when the result has no positive update time; cleared
        // and initial results use time 0.
        long ageTicks = result.lastUpdateGameTime() <= 0L ? -1L : Math.max(0L, latestObservedGameTime - result.lastUpdateGameTime());
        // preBleed and latestOld keys print the same gain and cutoff fields under two names.
        return "enabled=" + enabledText()
                + ", raw=" + format(result.raw())
                + ", smoothed=" + format(result.smoothed())
                + ", comp=" + format(latestCompensationExposure)
                + ", mode=" + latestMode.id()
                + ", samples=" + result.samples()
                + ", openRays=" + result.openRays()
                + ", directSuccesses=" + result.directSuccesses()
                + ", oneReflectionSuccesses=" + result.oneReflectionSuccesses()
                + ", twoReflectionSuccesses=" + result.twoReflectionSuccesses()
                + ", authorityFailures=" + result.authorityFailures()
                + ", totalLegsCast=" + result.totalLegsCast()
                + ", requiredClearDistance=" + format(result.requiredClearDistance())
                + ", maximumLegDistance=" + format(result.maximumLegDistance())
                + ", domain=" + result.domain().diagnosticName()
                + ", exposureElapsedNanos=" + result.elapsedNanos()
                + ", exposureCacheHit=" + result.cacheHit()
                + ", exposureReason=" + result.reason()
                + ", avgEffectiveDistance=" + format(result.averageEffectiveDistance())
                + ", avgHitDistance=" + format(result.averageHitDistance())
                + ", shelter=" + format(latestShelter.shelter())
                + ", shelterEffective=" + format(latestShelter.effectiveShelter())
                + ", shelterDistanceFactor=" + format(latestShelter.distanceFactor())
                + ", shelterEnclosureFactor=" + format(latestShelter.enclosureFactor())
                + ", shelterReason=" + latestShelter.reason()
                + ", enclosureAuthoritative=" + result.enclosure().authoritative()
                + ", enclosureReason=" + result.enclosure().reason()
                + ", overheadRays=" + result.enclosure().overheadRays()
                + ", authoritativeOverheadRays=" + result.enclosure().authoritativeOverheadRays()
                + ", nearOverheadHits=" + result.enclosure().nearOverheadHits()
                + ", overheadCoverage=" + format(result.enclosure().overheadCoverage())
                + ", horizontalRays=" + result.enclosure().horizontalRays()
                + ", authoritativeHorizontalRays=" + result.enclosure().authoritativeHorizontalRays()
                + ", nearHorizontalHits=" + result.enclosure().nearHorizontalHits()
                + ", horizontalCoverage=" + format(result.enclosure().horizontalCoverage())
                + ", opposedPairs=" + result.enclosure().opposedPairs()
                + ", authoritativeOpposedPairs=" + result.enclosure().authoritativeOpposedPairs()
                + ", blockedOpposedPairs=" + result.enclosure().blockedOpposedPairs()
                + ", opposedCoverage=" + format(result.enclosure().opposedCoverage())
                + ", localEnclosureRadius=" + format(result.enclosure().localRadius())
                + ", rawEnclosureConfidence=" + format(result.enclosure().rawConfidence())
                + ", smoothedEnclosureConfidence=" + format(result.enclosure().smoothedConfidence())
                + ", enclosureAuthorized=" + result.enclosure().authorized()
                + ", enclosureEnterConfirmations=" + result.enclosure().enterConfirmations()
                + ", enclosureExitConfirmations=" + result.enclosure().exitConfirmations()
                + ", scene=" + result.sceneType()
                + ", lastUpdateAgeTicks=" + (ageTicks < 0L ? "unknown" : Long.toString(ageTicks))
                + ", failClosed=" + result.failClosed()
                + ", sampled=" + sampled.get()
                + ", cacheHits=" + cacheHits.get()
                + ", sampleFailures=" + sampleFailures.get()
                + ", compensationAttempts=" + compensationAttempts.get()
                + ", compensationApplied=" + compensationApplied.get()
                + ", cachedCompensationApplied=" + cachedCompensationApplied.get()
                + ", compensationSkipped=" + compensationSkipped.get()
                + ", latestSource=" + latestSourceId
                + ", latestSound=" + latestSound
                + ", preBleedGain=" + format(latestOldGain)
                + ", postBleedGain=" + format(latestNewGain)
                + ", preBleedCutoff=" + format(latestOldCutoff)
                + ", postBleedCutoff=" + format(latestNewCutoff)
                + ", latestOldGain=" + format(latestOldGain)
                + ", latestNewGain=" + format(latestNewGain)
                + ", latestOldCutoff=" + format(latestOldCutoff)
                + ", latestNewCutoff=" + format(latestNewCutoff)
                + ", oldOcclusion=" + format(latestOldOcclusion)
                + ", newOcclusion=" + format(latestNewOcclusion)
                + ", postFarField=" + latestPostFarField
                + ", farFieldGainMultiplier=" + format(latestFarFieldGainMultiplier)
                + ", farFieldCutoffMultiplier=" + format(latestFarFieldCutoffMultiplier)
                + ", dhGainMultiplier=" + format(latestDhGainMultiplier)
                + ", dhCutoffMultiplier=" + format(latestDhCutoffMultiplier)
                + ", dhStrength=" + format(latestDhStrength)
                + ", skipReason=" + latestSkipReason.diagnosticName();
    }

    /**
     * latestResult and latestShelter are each read once, so their fields come from single objects.
     * The other volatile fields are read one by one and may mix calls.
     */
    public static Snapshot snapshot() {
        ExposureResult result = latestResult;
        ShelterResult shelter = latestShelter;
        return new Snapshot(
                sampled.get(),
                cacheHits.get(),
                failClosed.get(),
                sampleFailures.get(),
                compensationAttempts.get(),
                compensationApplied.get(),
                cachedCompensationApplied.get(),
                compensationSkipped.get(),
                latestSourceId,
                latestSound,
                latestObservedGameTime,
                result.raw(),
                result.smoothed(),
                result.samples(),
                result.openRays(),
                result.sceneType(),
                result.failClosed(),
                latestMode.id(),
                latestSkipReason.diagnosticName(),
                latestOldGain,
                latestNewGain,
                latestOldCutoff,
                latestNewCutoff,
                latestOldOcclusion,
                latestNewOcclusion,
                shelter.shelter(),
                shelter.outsideExposure(),
                shelter.enclosureFactor(),
                shelter.effectiveShelter(),
                latestDhStrength,
                result.enclosure().authoritative(),
                result.enclosure().reason(),
                result.enclosure().overheadRays(),
                result.enclosure().authoritativeOverheadRays(),
                result.enclosure().nearOverheadHits(),
                result.enclosure().overheadCoverage(),
                result.enclosure().horizontalRays(),
                result.enclosure().authoritativeHorizontalRays(),
                result.enclosure().nearHorizontalHits(),
                result.enclosure().horizontalCoverage(),
                result.enclosure().opposedPairs(),
                result.enclosure().authoritativeOpposedPairs(),
                result.enclosure().blockedOpposedPairs(),
                result.enclosure().opposedCoverage(),
                result.enclosure().localRadius(),
                result.enclosure().rawConfidence(),
                result.enclosure().smoothedConfidence(),
                result.enclosure().authorized(),
                result.enclosure().enterConfirmations(),
                result.enclosure().exitConfirmations());
    }

    /**
     * Returns 0 or 1, since there is only one shared cache entry.
     */
    public static int sharedCacheSize() {
        return cache == null ? 0 : 1;
    }

    /**
     * Flat, immutable copy of counters and latest fields built by snapshot, in the same order as
     * the constructor call there.
     */
    public record Snapshot(
            long sampled,
            long cacheHits,
            long failClosed,
            long sampleFailures,
            long compensationAttempts,
            long compensationApplied,
            long cachedCompensationApplied,
            long compensationSkipped,
            int latestSourceId,
            String latestSound,
            long latestObservedGameTime,
            double rawExposure,
            double smoothedExposure,
            int exposureSamples,
            int openRays,
            String sceneType,
            boolean exposureFailClosed,
            String compensationMode,
            String latestSkipReason,
            float oldGain,
            float newGain,
            float oldCutoff,
            float newCutoff,
            double oldOcclusion,
            double newOcclusion,
            double shelter,
            double outsideExposure,
            double shelterEnclosureFactor,
            double effectiveShelter,
            double dhStrength,
            boolean enclosureAuthoritative,
            String enclosureReason,
            int overheadRays,
            int authoritativeOverheadRays,
            int nearOverheadHits,
            double overheadCoverage,
            int horizontalRays,
            int authoritativeHorizontalRays,
            int nearHorizontalHits,
            double horizontalCoverage,
            int opposedPairs,
            int authoritativeOpposedPairs,
            int blockedOpposedPairs,
            double opposedCoverage,
            double localEnclosureRadius,
            double rawEnclosureConfidence,
            double smoothedEnclosureConfidence,
            boolean enclosureAuthorized,
            int enclosureEnterConfirmations,
            int enclosureExitConfirmations) {}

    /**
     * Zeroes counters and per-call fields but leaves the cache, latestResult, the lifecycle epoch,
     * latestObservedGameTime and published continuity diagnostics in place.
     */
    public static void resetDiagnostics() {
        sampled.set(0L);
        cacheHits.set(0L);
        failClosed.set(0L);
        sampleFailures.set(0L);
        compensationAttempts.set(0L);
        compensationApplied.set(0L);
        cachedCompensationApplied.set(0L);
        compensationSkipped.set(0L);
        continuityDiagnosticsBuilt.set(0L);
        latestSourceId = -1;
        latestSound = "none";
        latestOldGain = 0.0F;
        latestNewGain = 0.0F;
        latestOldCutoff = 0.0F;
        latestNewCutoff = 0.0F;
        latestCompensationExposure = 0.0D;
        latestMode = CompensationMode.FLOOR_DIRECT;
        latestSkipReason = SkipReason.FAIL_CLOSED;
        latestPostFarField = false;
        latestFarFieldGainMultiplier = 1.0F;
        latestFarFieldCutoffMultiplier = 1.0F;
        latestDhGainMultiplier = 1.0F;
        latestDhCutoffMultiplier = 1.0F;
        latestDhStrength = 0.0D;
        latestOldOcclusion = 0.0D;
        latestNewOcclusion = 0.0D;
        latestShelter = unevaluatedShelter();
        latestShelterOldOcclusion = 0.0D;
        latestShelterNewOcclusion = 0.0D;
        latestShelterExtraOcclusion = 0.0D;
        latestExposureLogGameTime = Long.MIN_VALUE;
        latestCompensationLogGameTime = Long.MIN_VALUE;
        latestShelterLogGameTime = Long.MIN_VALUE;
    }

    /**
     * Each lifecycle hook clears through clearState, which also bumps the lifecycle epoch so
     * continuity from before the event is not carried over.
     */
    public static void onLevelUnload() {
        clearState("level unload");
    }

    public static void onAudioLibraryReset() {
        clearState("audio library reset");
    }

    public static void onConfigReload() {
        clearState("config reload");
    }

    /**
     * Beyond clearState, this also drops the cached direction sets, zeroes diagnostics and resets
     * the published continuity record.
     */
    public static void clearForTests() {
        DIRECTIONS.clear();
        clearState("tests");
        resetDiagnostics();
        latestContinuityDiagnostics = CONTINUITY_DIAGNOSTICS_INACTIVE;
    }

    static long lifecycleEpochForTests() {
        return enclosureLifecycleEpoch.get();
    }

    /**
     * Null config, a null mode string or an unrecognised one all resolve to FLOOR_DIRECT.
     */
    public static CompensationMode compensationMode(@Nullable SoundPhysicsConfig config) {
        if (config == null) {
            return CompensationMode.FLOOR_DIRECT;
        }
        return CompensationMode.fromConfig(config.propellerOutsideCompensationMode.get());
    }

    public static double compensationExposureForTests(double smoothed) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return compensationExposure(config, smoothed);
    }

    public static double defaultUpwardBiasForTests() {
        return DEFAULT_UPWARD_BIAS;
    }

    public static double defaultHorizontalBiasForTests() {
        return DEFAULT_HORIZONTAL_BIAS;
    }

    public static double defaultDownwardBiasForTests() {
        return DEFAULT_DOWNWARD_BIAS;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a disabled feature reports
     * FAIL_CLOSED even for a non-propeller sound. A null return means compensation may proceed.
     */
    private static @Nullable SkipReason guardReason(
            @Nullable SoundPhysicsConfig config,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            float directGain,
            boolean auxOnly,
            boolean inWater) {
        if (config == null || !config.propellerOutsideExposureEnabled.get()) {
            return SkipReason.FAIL_CLOSED;
        }

        if (!SoundPhysicsSoundPolicy.isAeronauticsPropeller(soundContext)) {
            return SkipReason.NON_PROP;
        }
        if (auxOnly) {
            return SkipReason.AUX_ONLY;
        }
        if (inWater) {
            return SkipReason.UNDERWATER;
        }
        if (directGain <= 0.0F) {
            return SkipReason.DIRECT_GAIN_ZERO;
        }
        return null;
    }

    /**
     * Shared core of both direct paths. It skips when config or exposure is unusable, otherwise
     * builds gain and cutoff floors from compensation exposure and raises the inputs toward them.
     * It never lowers a value, and every path records its outcome.
     */
    private static DirectSound applyExposure(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            ExposureResult exposure,
            long gameTime,
            float directCutoff,
            float directGain,
            @Nullable ResourceLocation soundId,
            boolean cachedApplication,
            CompensationMode runtimeMode,
            boolean postFarField,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double dhStrength) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null) {
            compensationSkipped.incrementAndGet();
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    exposure,
                    0.0D,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    postFarField,
                    farFieldGainMultiplier,
                    farFieldCutoffMultiplier,
                    dhGainMultiplier,
                    dhCutoffMultiplier,
                    dhStrength,
                    SkipReason.FAIL_CLOSED,
                    gameTime,
                    cachedApplication);
            return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0D, exposure);
        }

        // A result that is not fail-closed but has a smoothed exposure of 0 or less still reports
        // FAIL_CLOSED, and neither case counts as an attempt.
        if (exposure.failClosed() || exposure.smoothed() <= 0.0D) {
            compensationSkipped.incrementAndGet();
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    exposure,
                    0.0D,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    postFarField,
                    farFieldGainMultiplier,
                    farFieldCutoffMultiplier,
                    dhGainMultiplier,
                    dhCutoffMultiplier,
                    dhStrength,
                    SkipReason.FAIL_CLOSED,
                    gameTime,
                    cachedApplication);
            return new DirectSound(directCutoff, directGain, false, SkipReason.FAIL_CLOSED.diagnosticName(), 0.0D, exposure);
        }

        // Attempts are counted before the start-threshold check, so exposure below start counts as
        // both an attempt and a skip.
        compensationAttempts.incrementAndGet();
        double compensationExposure = compensationExposure(config, exposure.smoothed());
        if (compensationExposure <= 0.0D) {
            compensationSkipped.incrementAndGet();
            recordLatest(
                    sourceId,
                    soundContext,
                    soundId,
                    exposure,
                    compensationExposure,
                    runtimeMode,
                    directCutoff,
                    directGain,
                    directCutoff,
                    directGain,
                    postFarField,
                    farFieldGainMultiplier,
                    farFieldCutoffMultiplier,
                    dhGainMultiplier,
                    dhCutoffMultiplier,
                    dhStrength,
                    SkipReason.EXPOSURE_BELOW_START,
                    gameTime,
                    cachedApplication);
            return new DirectSound(directCutoff, directGain, false, SkipReason.EXPOSURE_BELOW_START.diagnosticName(), compensationExposure, exposure);
        }

        float oldCutoff = directCutoff;
        float oldGain = directGain;
        // Strong DH halves the gain and cutoff floors.
        double strongFloorScale = dhStrength >= DH_STRONG_THRESHOLD ? DH_STRONG_FLOOR_SCALE : 1.0D;
        // The floor is compensation times the configured minimum at full exposure times the DH
        // scale, clamped to 0..1. For example, compensation 0.5, a minimum gain of 0.6 and
        // dhStrength 0.7 (scale 0.5) give a gain floor of 0.15.
        float cutoffTarget = compensationExposure <= 0.0D ? 0.0F : (float) Mth.clamp(
                compensationExposure * config.propellerOutsideMinCutoffAtFullExposure.get() * strongFloorScale,
                0.0D,
                1.0D);
        float gainTarget = compensationExposure <= 0.0D ? 0.0F : (float) Mth.clamp(
                compensationExposure * config.propellerOutsideMinGainAtFullExposure.get() * strongFloorScale,
                0.0D,
                1.0D);
        // Legacy mode moves only part way from the input to the raised value, by the configured
        // strength; the other modes jump straight to the floor. For example, gain 0.1, floor 0.3
        // and strength 0.5 give 0.2 in legacy mode and 0.3 otherwise.
        if (compensationExposure > 0.0D && runtimeMode == CompensationMode.LEGACY_BLENDED_FLOOR) {
            double cutoffStrength = Mth.clamp(config.propellerOutsideCutoffCompensationStrength.get(), 0.0D, 1.0D);
            double gainStrength = Mth.clamp(config.propellerOutsideGainCompensationStrength.get(), 0.0D, 1.0D);
            float compensatedCutoff = Math.max(directCutoff, cutoffTarget);
            float compensatedGain = Math.max(directGain, gainTarget);
            directCutoff = (float) Mth.clamp(lerp(cutoffStrength, directCutoff, compensatedCutoff), 0.0D, 1.0D);
            directGain = (float) Mth.clamp(lerp(gainStrength, directGain, compensatedGain), 0.0D, 1.0D);
        } else if (compensationExposure > 0.0D) {
            directCutoff = (float) Mth.clamp(Math.max(directCutoff, cutoffTarget), 0.0D, 1.0D);
            directGain = (float) Mth.clamp(Math.max(directGain, gainTarget), 0.0D, 1.0D);
        }

        // Counts as applied when either gain or cutoff rose by more than 1e-6; an input already
        // above both floors is recorded as NO_FLOOR_IMPROVEMENT.
        boolean applied = directGain > oldGain + 1.0E-6F || directCutoff > oldCutoff + 1.0E-6F;
        SkipReason reason = applied ? SkipReason.APPLIED : SkipReason.NO_FLOOR_IMPROVEMENT;
        if (applied) {
            compensationApplied.incrementAndGet();
        } else {
            compensationSkipped.incrementAndGet();
        }
        recordLatest(
                sourceId,
                soundContext,
                soundId,
                exposure,
                compensationExposure,
                runtimeMode,
                oldCutoff,
                oldGain,
                directCutoff,
                directGain,
                postFarField,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                dhGainMultiplier,
                dhCutoffMultiplier,
                dhStrength,
                reason,
                gameTime,
                cachedApplication);
        return new DirectSound(directCutoff, directGain, applied, reason.diagnosticName(), compensationExposure, exposure);
    }

    /**
     * Probes every direction once and takes a weighted fraction of open rays as raw exposure,
     * smoothed against the previous result when one is supplied. It also tallies success depths
     * and authority failures and passes each ray's first leg to classifyEnclosure.
     */
    private static ExposureResult sampleNow(
            AcousticScene scene,
            Vec3 listenerPosition,
            long gameTime,
            int samples,
            double rayLength,
            double upwardBias,
            double horizontalBias,
            double downwardBias,
            String sceneType,
            AcousticDomainKey acousticDomain,
            @Nullable ExposureResult previous,
            @Nullable EnclosureEvidence previousEnclosure) {
        long sampleStart = System.nanoTime();
        // The same cached array is used for a given sample count, so ray index i always means the
        // same direction, which the per-ray seed and the pairing tie-break rely on.
        Vec3[] directions = directions(samples);
        int openRays = 0;
        int directSuccesses = 0;
        int oneReflectionSuccesses = 0;
        int twoReflectionSuccesses = 0;
        int authorityFailures = 0;
        int totalLegsCast = 0;
        int authoritativeContinuityRays = 0;
        double weightedOpen = 0.0D;
        double totalWeight = 0.0D;
        double successfulEffectiveDistance = 0.0D;
        double requiredClearDistance = OpenFieldRayProbe.boundedRequiredClearDistance(rayLength);
        OpenFieldRayProbe.Settings probeSettings =
                new OpenFieldRayProbe.Settings(
                        rayLength,
                        requiredClearDistance,
                        2,
                        LISTENER_DEPTH_WEIGHTS,
                        0.02D,
                        0.3D);
        // Sized to the ray count because every ray adds one observation, whether it succeeds or
        // not.
        ArrayList<LocalRayObservation> localRays = new ArrayList<>(directions.length);

        for (int rayIndex = 0; rayIndex < directions.length; rayIndex++) {
            Vec3 direction = directions[rayIndex];
            // Every ray's weight joins the total whether or not it succeeds, so blocked rays pull
            // raw exposure down. With 32 samples and default biases, 16 upward rays at 1.0, 8
            // horizontal at 1.3 and 8 downward at 0.4 give a total of 29.6.
            double weight = directionWeight(direction, upwardBias, horizontalBias, downwardBias);
            totalWeight += weight;

            // The recorder's ray context is set for exactly one probe and cleared in finally, so a
            // throwing probe does not leave it attached to later rays.
            SpraFlightRecorderHooks.setRayContext(
                    SpraFlightRecorderRayEvidence.RayKind.PROPELLER_EXPOSURE,
                    rayIndex);
            OpenFieldRayProbe.Result probe;
            try {
                // The seed is a fixed constant XORed with the ray index, so each ray gets its own
                // seed and repeats it on every sample.
                probe = OpenFieldRayProbe.probe(
                        scene,
                        listenerPosition,
                        direction,
                        probeSettings,
                        0x4c495354454e4552L ^ rayIndex);
            } finally {
                SpraFlightRecorderHooks.clearRayContext();
            }
            totalLegsCast += probe.legsCast();
            authorityFailures += probe.authorityFailures();
            // A ray counts toward continuity authority only when its probe reported no authority
            // failures at all.
            if (probe.authorityFailures() == 0) {
                authoritativeContinuityRays++;
            }
            localRays.add(new LocalRayObservation(rayIndex, direction, probe.initialLeg()));
            // Successes at depths 0, 1 and 2 get their own tallies; any other depth is counted
            // only in openRays.
            if (probe.successful()) {
                openRays++;
                if (probe.successfulDepth() == 0) {
                    directSuccesses++;
                } else if (probe.successfulDepth() == 1) {
                    oneReflectionSuccesses++;
                } else if (probe.successfulDepth() == 2) {
                    twoReflectionSuccesses++;
                }
                // Only successful rays add to the open total, scaled by the probe's contribution.
                // For example, weights 1.0 and 1.3 succeeding with contributions 1 and 0.5, out of
                // a total of 2.7, give (1 + 0.65) / 2.7, about 0.611.
                weightedOpen += weight * probe.contribution();
                successfulEffectiveDistance += probe.clearDistance();
            }
        }

        double denominator = Math.max(totalWeight, EPSILON);
        double raw = Mth.clamp(weightedOpen / denominator, 0.0D, 1.0D);
        // If no ray was free of authority failures, raw and smoothed are forced to 0 and the
        // result is marked fail-closed with reason no_authoritative_rays.
        boolean fullyFailClosed = authoritativeContinuityRays == 0;
        if (fullyFailClosed) {
            raw = 0.0D;
        }
        EnclosureEvidence enclosure =
                classifyEnclosure(localRays, localEnclosureRadius(), previousEnclosure);
        double smoothingAlpha = smoothingAlpha(SoundPhysicsMod.CONFIG);
        // Smoothing applies only against a previous result that did not fail closed. For example,
        // alpha 0.25, previous 0.8 and raw 0.4 give 0.7; without such a previous result, raw is
        // used as is.
        double smoothed = fullyFailClosed
                ? 0.0D
                : previous != null && !previous.failClosed()
                ? Mth.clamp(lerp(smoothingAlpha, previous.smoothed(), raw), 0.0D, 1.0D)
                : raw;
        // The average clear distance is taken over successful rays only, and is 0 when none
        // succeeded; the ray length doubles as the maximum leg distance.
        return new ExposureResult(
                raw,
                smoothed,
                samples,
                openRays,
                directSuccesses,
                oneReflectionSuccesses,
                twoReflectionSuccesses,
                authorityFailures,
                totalLegsCast,
                openRays == 0 ? 0.0D : successfulEffectiveDistance / openRays,
                requiredClearDistance,
                rayLength,
                gameTime,
                sceneType,
                fullyFailClosed,
                acousticDomain,
                Math.max(0L, System.nanoTime() - sampleStart),
                false,
                fullyFailClosed ? "no_authoritative_rays" : "sampled",
                enclosure);
    }

    /**
     * A hit needs a non-rolled-back time strictly inside the interval, identical settings within
     * EPSILON, the listener within one block and an equal geometry identity. For example, with
     * interval 5 a sample at tick 100 serves ticks 100 through 104.
     */
    private static boolean canUseCache(
            ExposureState cached,
            Vec3 listenerPosition,
            long gameTime,
            int samples,
            double rayLength,
            double upwardBias,
            double horizontalBias,
            double downwardBias,
            LegacySceneIdentity sceneIdentity) {
        int interval = updateTicks(SoundPhysicsMod.CONFIG);
        return gameTime >= cached.lastGameTime
                && gameTime - cached.lastGameTime < interval
                && cached.samples == samples
                && Math.abs(cached.rayLength - rayLength) <= EPSILON
                && Math.abs(cached.upwardBias - upwardBias) <= EPSILON
                && Math.abs(cached.horizontalBias - horizontalBias) <= EPSILON
                && Math.abs(cached.downwardBias - downwardBias) <= EPSILON
                && cached.listenerPos.distanceToSqr(listenerPosition) <= LISTENER_RESAMPLE_DISTANCE_SQR
                && cached.sceneIdentity.legacyEquals(sceneIdentity);
    }

    private static ExposureResult failClosedResult(long gameTime, String sceneType, String reason) {
        // Each call counts one fail-closed result and also overwrites latestResult and the cache,
        // so the fail-closed state is what diagnostics and the cached path see next.
        failClosed.incrementAndGet();
        // Samples and ray length come from the current config, so diagnostics show the settings in
        // force. The scene type is suffixed with the reason.
        ExposureResult result = new ExposureResult(
                0.0D,
                0.0D,
                samples(SoundPhysicsMod.CONFIG),
                0,
                0,
                0,
                0,
                0,
                0,
                0.0D,
                OpenFieldRayProbe.boundedRequiredClearDistance(rayLength(SoundPhysicsMod.CONFIG)),
                rayLength(SoundPhysicsMod.CONFIG),
                gameTime,
                sceneType + ":" + reason,
                true,
                AcousticDomainKey.unknown(),
                0L,
                false,
                reason,
                EnclosureEvidence.unavailable(reason)).withRouteContinuityStatus(
                RouteContinuityStatus.unavailable(
                        reason,
                        enclosureLifecycleEpoch.get()));
        latestResult = result;
        // Stored at the origin with placeholder identities. A fresh identity names a real scene
        // class, so it does not match this entry and the next call resamples without history; the
        // cached path also refuses it as fail-closed.
        cache = new ExposureState(
                gameTime,
                Vec3.ZERO,
                result.samples(),
                rayLength(SoundPhysicsMod.CONFIG),
                upwardBias(SoundPhysicsMod.CONFIG),
                horizontalBias(SoundPhysicsMod.CONFIG),
                downwardBias(SoundPhysicsMod.CONFIG),
                LegacySceneIdentity.unavailable(sceneType),
                EnclosureContinuityIdentity.unavailable(
                        reason,
                        enclosureLifecycleEpoch.get()),
                result);
        logExposure(result, gameTime);
        return result;
    }

    /**
     * Marked fail-closed with zeroed figures but, unlike failClosedResult, it neither counts as a
     * failure nor touches the cache.
     */
    private static ExposureResult disabledResult(long gameTime) {
        return new ExposureResult(
                0.0D,
                0.0D,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0.0D,
                0.0D,
                0.0D,
                gameTime,
                "disabled",
                true,
                AcousticDomainKey.unknown(),
                0L,
                false,
                "disabled",
                EnclosureEvidence.unavailable("disabled")).withRouteContinuityStatus(
                RouteContinuityStatus.unavailable(
                        "disabled",
                        enclosureLifecycleEpoch.get()));
    }

    /**
     * Builds two keys for the listener's current place. The geometry key captures scene info,
     * scene and domain-root classes, the root's identity hash, topology version and listener
     * space, and decides cache reuse and smoothing. The continuity key is domain, space id and
     * epoch, and decides enclosure history carry-over.
     */
    private static ResolvedExposureIdentity resolveExposureIdentity(
            AcousticScene scene,
            Vec3 listenerPosition,
            AcousticSceneInfo sceneInfo,
            AcousticDomainKey acousticDomain,
            long lifecycleEpoch) {
        AcousticBlockRef listenerBlock = scene.blockAt(listenerPosition);
        AcousticSpace listenerSpace = listenerBlock == null ? null : listenerBlock.space();
        String listenerSpaceClass = listenerSpace == null ? "unknown_space" : listenerSpace.getClass().getName();
        String listenerAcousticSpaceId = listenerSpace == null ? null : listenerSpace.acousticId();
        // When a space exists but its id is null, the geometry key holds the text null, while the
        // continuity check below sees the real null and rejects it.
        String listenerSpaceId = listenerSpace == null ? "unknown_space" : String.valueOf(listenerAcousticSpaceId);
        Object rootIdentity = acousticDomain.rootIdentity();
        LegacySceneIdentity geometry = new LegacySceneIdentity(
                sceneInfo.type(),
                sceneInfo.sublevelAware(),
                sceneInfo.providerFallback(),
                sceneInfo.fallbackReason(),
                scene.getClass().getName(),
                rootIdentity == null ? "unknown" : rootIdentity.getClass().getName(),
                System.identityHashCode(rootIdentity),
                scene.acousticTopologyVersion(),
                listenerSpaceClass,
                listenerSpaceId);
        // Unavailable reasons are tested in a fixed order, so the first missing piece (domain,
        // block, space, then id) names the failure.
        EnclosureContinuityIdentity continuity;
        if (!acousticDomain.known()) {
            continuity = EnclosureContinuityIdentity.unavailable("unknown_domain", lifecycleEpoch);
        } else if (listenerBlock == null) {
            continuity =
                    EnclosureContinuityIdentity.unavailable(
                            "listener_block_unavailable",
                            acousticDomain,
                            lifecycleEpoch);
        } else if (listenerSpace == null) {
            continuity =
                    EnclosureContinuityIdentity.unavailable(
                            "listener_acoustic_space_unavailable",
                            acousticDomain,
                            lifecycleEpoch);
        } else if (!validContinuityAcousticSpaceId(listenerAcousticSpaceId)) {
            continuity =
                    EnclosureContinuityIdentity.unavailable(
                            "listener_acoustic_space_id_unavailable",
                            acousticDomain,
                            lifecycleEpoch);
        } else {
            continuity =
                    EnclosureContinuityIdentity.available(
                            acousticDomain,
                            listenerAcousticSpaceId,
                            lifecycleEpoch);
        }
        return new ResolvedExposureIdentity(geometry, continuity);
    }

    /**
     * Rejects null, blank and the placeholder words unknown, unknown_space and null, after
     * trimming and lowercasing; for example, " Unknown " is rejected.
     */
    private static boolean validContinuityAcousticSpaceId(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return !normalized.equals("unknown")
                && !normalized.equals("unknown_space")
                && !normalized.equals("null");
    }

    /**
     * Decides what past evidence the new sample may use. Exposure history needs an equal geometry
     * key; enclosure history needs an equal continuity key and authoritative previous enclosure.
     * Both require game time not to have moved backwards.
     */
    private static PreviousEvidenceDecision previousEvidenceDecision(
            @Nullable ExposureState previous,
            ResolvedExposureIdentity current,
            long gameTime) {
        if (previous == null) {
            // With no previous entry, nothing is carried and no break reason is given.
            return new PreviousEvidenceDecision(false, false, false, false, null, null, null);
        }
        boolean nonRollback = gameTime >= previous.lastGameTime;
        boolean geometryEqual = nonRollback
                && previous.sceneIdentity.legacyEquals(current.geometryIdentity());
        boolean continuityEqual = nonRollback
                && previous.continuityIdentity.available()
                && current.continuityIdentity().available()
                && previous.continuityIdentity.equals(current.continuityIdentity());
        // Revalidation means geometry changed while continuity stayed the same; enclosure history
        // is then carried while exposure smoothing restarts.
        boolean revalidationRequested = nonRollback && !geometryEqual && continuityEqual;
        ExposureResult exposure = geometryEqual ? previous.result : null;
        EnclosureEvidence enclosure = continuityEqual && previous.result.enclosure().authoritative()
                ? previous.result.enclosure()
                : null;
        return new PreviousEvidenceDecision(
                nonRollback,
                geometryEqual,
                continuityEqual,
                revalidationRequested,
                continuityBreakReason(previous.continuityIdentity, current.continuityIdentity(), nonRollback),
                exposure,
                enclosure);
    }

    /**
     * Classifies the step from the cached entry to the new result, checked in this order:
     * unavailable (failed or no key), initial (no previous), hard discontinuity (rollback or
     * continuity changed), geometry revalidated, then stable.
     */
    private static RouteContinuityStatus routeContinuityStatus(
            @Nullable ExposureState previous,
            ResolvedExposureIdentity current,
            PreviousEvidenceDecision decision,
            ExposureResult result) {
        long lifecycleEpoch = current.continuityIdentity().lifecycleEpoch();
        if (result.failClosed() || !current.continuityIdentity().available()) {
            String reason = !current.continuityIdentity().available()
                    ? current.continuityIdentity().unavailableReason()
                    : result.reason();
            return RouteContinuityStatus.unavailable(reason, lifecycleEpoch);
        }
        if (previous == null) {
            return RouteContinuityStatus.initial(lifecycleEpoch);
        }
        if (!decision.nonRollback() || !decision.continuityEqual()) {
            return RouteContinuityStatus.hardDiscontinuity(
                    decision.continuityBreakReason(),
                    lifecycleEpoch);
        }
        if (decision.revalidationRequested()) {
            // Both carried flags only say whether prior enclosure evidence was passed on; the
            // diagnostics record separately checks whether that evidence was authorized.
            return new RouteContinuityStatus(
                    RouteContinuityPhase.GEOMETRY_REVALIDATED,
                    "geometry_identity_changed",
                    decision.enclosureForContinuity() != null,
                    decision.enclosureForContinuity() != null,
                    lifecycleEpoch);
        }
        return new RouteContinuityStatus(
                RouteContinuityPhase.STABLE,
                "geometry_stable",
                decision.enclosureForContinuity() != null,
                decision.enclosureForContinuity() != null,
                lifecycleEpoch);
    }

    /**
     * Names the first reason continuity broke, in this order: rollback, epoch change, unavailable
     * current or previous key, domain change, then space change. It returns null when both keys
     * are available and match.
     */
    private static @Nullable String continuityBreakReason(
            EnclosureContinuityIdentity previous,
            EnclosureContinuityIdentity current,
            boolean nonRollback) {
        if (!nonRollback) {
            return "game_time_rollback";
        }
        if (!previous.available() || !current.available()) {
            if (previous.lifecycleEpoch() != current.lifecycleEpoch()) {
                return "lifecycle_epoch_changed";
            }
            if (!current.available()) {
                return current.unavailableReason() == null
                        ? "continuity_key_unavailable"
                        : current.unavailableReason();
            }
            if (!previous.available()) {
                return previous.unavailableReason() == null
                        ? "continuity_key_unavailable"
                        : previous.unavailableReason();
            }
            return "continuity_key_changed";
        }
        if (previous.lifecycleEpoch() != current.lifecycleEpoch()) {
            return "lifecycle_epoch_changed";
        }
        if (!previous.acousticDomain().equals(current.acousticDomain())) {
            return "acoustic_domain_changed";
        }
        if (!Objects.equals(
                previous.listenerAcousticSpaceId(),
                current.listenerAcousticSpaceId())) {
            return "listener_acoustic_space_changed";
        }
        return null;
    }

    public static ContinuityDiagnostics continuityDiagnostics() {
        return latestContinuityDiagnostics;
    }

    static long continuityDiagnosticsBuiltForTests() {
        return continuityDiagnosticsBuilt.get();
    }

    /**
     * The detailed record is built only while the flight recorder or rich perf diagnostics ask for
     * it; otherwise the shared inactive instance is published.
     */
    private static void publishContinuityDiagnostics(
            @Nullable ExposureState previous,
            ResolvedExposureIdentity current,
            ExposureResult result,
            PreviousEvidenceDecision decision,
            boolean cacheHit,
            String historyAction) {
        if (!richContinuityDiagnosticsRequested()) {
            latestContinuityDiagnostics = CONTINUITY_DIAGNOSTICS_INACTIVE;
            return;
        }
        latestContinuityDiagnostics = continuityDiagnostics(
                previous,
                current,
                result,
                decision,
                cacheHit,
                historyAction);
    }

    private static boolean richContinuityDiagnosticsRequested() {
        return SpraFlightRecorderHooks.detailedMetricsRequested()
                || SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
    }

    /**
     * Assembles the detailed continuity record for one sample or cache hit. It compares previous
     * and current geometry field by field and reports which history was carried and why.
     */
    private static ContinuityDiagnostics continuityDiagnostics(
            @Nullable ExposureState previous,
            ResolvedExposureIdentity current,
            ExposureResult result,
            PreviousEvidenceDecision decision,
            boolean cacheHit,
            String historyAction) {
        continuityDiagnosticsBuilt.incrementAndGet();
        LegacySceneIdentity currentIdentity = current.geometryIdentity();
        String geometryCacheAction = cacheHit ? "reused" : "resampled";
        String historyReason;
        if (previous == null) {
            historyReason = "no_previous";
        } else if (!decision.nonRollback()) {
            historyReason = "game_time_rollback";
        } else if (decision.geometryEqual()) {
            historyReason = "legacy_scene_identity_equal";
        } else {
            historyReason = "legacy_scene_identity_changed";
        }
        if (previous == null) {
            return new ContinuityDiagnostics(
                    LEGACY_IDENTITY_POLICY,
                    false,
                    null,
                    null,
                    List.of(),
                    historyAction,
                    historyReason,
                    null,
                    currentIdentity,
                    null,
                    result,
                    CONTINUITY_IDENTITY_POLICY,
                    current.continuityIdentity().available(),
                    current.continuityIdentity().unavailableReason(),
                    false,
                    null,
                    null,
                    ContinuityIdentitySnapshot.from(current.continuityIdentity()),
                    geometryCacheAction,
                    "none",
                    true,
                    false,
                    null,
                    false,
                    false);
        }

        LegacySceneIdentity previousIdentity = previous.sceneIdentity;
        List<String> differingFields = currentIdentity.differingFields(previousIdentity);
        // differingFields lists fields in a fixed order, so the first entry is the earliest
        // differing one in that order; its previous value comes from valueFor.
        String firstDifferingField = differingFields.isEmpty() ? null : differingFields.getFirst();
        boolean historyCarried = decision.enclosureForContinuity() != null;
        // Authorization counts as carried only if enclosure history was carried and the previous
        // enclosure was itself authorized.
        boolean authorizationCarried =
                historyCarried && previous.result.enclosure().authorized();
        return new ContinuityDiagnostics(
                LEGACY_IDENTITY_POLICY,
                true,
                firstDifferingField,
                firstDifferingField == null ? null : previousIdentity.valueFor(firstDifferingField),
                differingFields,
                historyAction,
                historyReason,
                previousIdentity,
                currentIdentity,
                previous.result,
                result,
                CONTINUITY_IDENTITY_POLICY,
                current.continuityIdentity().available(),
                current.continuityIdentity().unavailableReason(),
                decision.continuityEqual(),
                decision.continuityBreakReason(),
                ContinuityIdentitySnapshot.from(previous.continuityIdentity),
                ContinuityIdentitySnapshot.from(current.continuityIdentity()),
                geometryCacheAction,
                enclosureHistoryAction(previous, decision, cacheHit),
                true,
                decision.revalidationRequested(),
                decision.revalidationRequested() ? "geometry_identity_changed" : null,
                historyCarried,
                authorizationCarried);
    }

    /**
     * The label is decided in this order: reused on a hit, retained when carried, discarded on
     * rollback, unavailable when continuity matched but the old enclosure was not authoritative,
     * and discarded otherwise.
     */
    private static String enclosureHistoryAction(
            ExposureState previous,
            PreviousEvidenceDecision decision,
            boolean cacheHit) {
        if (cacheHit) {
            return "reused";
        }
        if (decision.enclosureForContinuity() != null) {
            return decision.revalidationRequested()
                    ? "retained_for_revalidation"
                    : "retained";
        }
        if (!decision.nonRollback()) {
            return "discarded";
        }
        if (decision.continuityEqual() && !previous.result.enclosure().authoritative()) {
            return "unavailable";
        }
        return "discarded";
    }

    /**
     * Geometry key for cache reuse and smoothing. legacyEquals, not the record's generated equals,
     * is what the code uses for comparison, and it leaves out the domain root class name.
     */
    public record LegacySceneIdentity(
            String sceneInfoType,
            boolean sublevelAware,
            boolean providerFallback,
            @Nullable String fallbackReason,
            String sceneClass,
            String acousticDomainRootClass,
            int acousticDomainRootIdentity,
            long acousticTopologyVersion,
            String listenerSpaceClass,
            String listenerAcousticSpaceId) {
        /**
         * Placeholder key for fail-closed cache entries; its scene class "unavailable" is the
         * marker legacyEquals and legacyString test for.
         */
        static LegacySceneIdentity unavailable(String sceneType) {
            return new LegacySceneIdentity(
                    sceneType,
                    false,
                    true,
                    "unavailable",
                    "unavailable",
                    "unknown",
                    0,
                    0L,
                    "unknown_space",
                    "unknown_space");
        }

        /**
         * A placeholder key prints only its scene type; a real key prints every compared field
         * joined by bars.
         */
        String legacyString() {
            if ("unavailable".equals(sceneClass)) {
                return sceneInfoType;
            }
            return sceneInfoType + "|sublevelAware=" + sublevelAware
                    + "|fallback=" + providerFallback
                    + "|reason=" + fallbackReason
                    + "|scene=" + sceneClass
                    + "|domain=" + acousticDomainRootIdentity
                    + "|topology=" + acousticTopologyVersion
                    + "|listenerSpace=" + listenerSpaceClass
                    + "|listenerSpaceId=" + listenerAcousticSpaceId;
        }

        /**
         * A placeholder equals only another placeholder with the same scene type, and never equals
         * a real key; real keys compare all fields except the root class name.
         */
        boolean legacyEquals(LegacySceneIdentity other) {
            boolean unavailable = "unavailable".equals(sceneClass);
            boolean otherUnavailable = "unavailable".equals(other.sceneClass);
            if (unavailable || otherUnavailable) {
                return unavailable
                        && otherUnavailable
                        && Objects.equals(sceneInfoType, other.sceneInfoType);
            }
            return Objects.equals(sceneInfoType, other.sceneInfoType)
                    && sublevelAware == other.sublevelAware
                    && providerFallback == other.providerFallback
                    && Objects.equals(fallbackReason, other.fallbackReason)
                    && Objects.equals(sceneClass, other.sceneClass)
                    && acousticDomainRootIdentity == other.acousticDomainRootIdentity
                    && acousticTopologyVersion == other.acousticTopologyVersion
                    && Objects.equals(listenerSpaceClass, other.listenerSpaceClass)
                    && Objects.equals(listenerAcousticSpaceId, other.listenerAcousticSpaceId);
        }

        /**
         * Checks the same nine fields as legacyEquals, in a fixed order, and returns an
         * unmodifiable list that is empty when nothing differs.
         */
        List<String> differingFields(LegacySceneIdentity previous) {
            ArrayList<String> differences = new ArrayList<>();
            if (!Objects.equals(sceneInfoType, previous.sceneInfoType)) {
                differences.add("scene_info_type");
            }
            if (sublevelAware != previous.sublevelAware) {
                differences.add("sublevel_aware");
            }
            if (providerFallback != previous.providerFallback) {
                differences.add("provider_fallback");
            }
            if (!Objects.equals(fallbackReason, previous.fallbackReason)) {
                differences.add("fallback_reason");
            }
            if (!Objects.equals(sceneClass, previous.sceneClass)) {
                differences.add("scene_class");
            }
            if (acousticDomainRootIdentity != previous.acousticDomainRootIdentity) {
                differences.add("acoustic_domain_root_identity");
            }
            if (acousticTopologyVersion != previous.acousticTopologyVersion) {
                differences.add("acoustic_topology_version");
            }
            if (!Objects.equals(listenerSpaceClass, previous.listenerSpaceClass)) {
                differences.add("listener_space_class");
            }
            if (!Objects.equals(listenerAcousticSpaceId, previous.listenerAcousticSpaceId)) {
                differences.add("listener_acoustic_space_id");
            }
            return List.copyOf(differences);
        }

        /**
         * Maps a name from differingFields back to this key's value; the root identity is shown as
         * class@hash, and unknown names give null.
         */
        public @Nullable String valueFor(String field) {
            return switch (field) {
                case "scene_info_type" -> sceneInfoType;
                case "sublevel_aware" -> Boolean.toString(sublevelAware);
                case "provider_fallback" -> Boolean.toString(providerFallback);
                case "fallback_reason" -> fallbackReason;
                case "scene_class" -> sceneClass;
                case "acoustic_domain_root_identity" ->
                        acousticDomainRootClass + "@" + acousticDomainRootIdentity;
                case "acoustic_topology_version" -> Long.toString(acousticTopologyVersion);
                case "listener_space_class" -> listenerSpaceClass;
                case "listener_acoustic_space_id" -> listenerAcousticSpaceId;
                default -> null;
            };
        }
    }

    /**
     * Continuity key: acoustic domain, listener space id and lifecycle epoch. The compact
     * constructor replaces a null domain with the unknown key and trims the space id, so ids
     * differing only in surrounding spaces compare equal.
     */
    public record EnclosureContinuityIdentity(
            boolean available,
            @Nullable String unavailableReason,
            AcousticDomainKey acousticDomain,
            @Nullable String listenerAcousticSpaceId,
            long lifecycleEpoch) {
        public EnclosureContinuityIdentity {
            acousticDomain = acousticDomain == null
                    ? AcousticDomainKey.unknown()
                    : acousticDomain;
            listenerAcousticSpaceId =
                    listenerAcousticSpaceId == null ? null : listenerAcousticSpaceId.trim();
        }

        public static EnclosureContinuityIdentity available(
                AcousticDomainKey acousticDomain,
                String listenerAcousticSpaceId,
                long lifecycleEpoch) {
            return new EnclosureContinuityIdentity(
                    true,
                    null,
                    acousticDomain,
                    listenerAcousticSpaceId,
                    lifecycleEpoch);
        }

        public static EnclosureContinuityIdentity unavailable(
                String reason,
                long lifecycleEpoch) {
            return unavailable(reason, AcousticDomainKey.unknown(), lifecycleEpoch);
        }

        static EnclosureContinuityIdentity unavailable(
                String reason,
                AcousticDomainKey acousticDomain,
                long lifecycleEpoch) {
            return new EnclosureContinuityIdentity(
                    false,
                    reason,
                    acousticDomain,
                    null,
                    lifecycleEpoch);
        }

        /**
         * An unavailable key equals nothing except the same instance, so two failures with the
         * same reason still count as a continuity break. The unavailable reason is not compared.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof EnclosureContinuityIdentity other)) {
                return false;
            }
            if (!available || !other.available) {
                return false;
            }
            return lifecycleEpoch == other.lifecycleEpoch
                    && acousticDomain.equals(other.acousticDomain)
                    && Objects.equals(listenerAcousticSpaceId, other.listenerAcousticSpaceId);
        }

        /**
         * All unavailable keys hash to 0, which agrees with equals since they are never equal to
         * other instances.
         */
        @Override
        public int hashCode() {
            if (!available) {
                return 0;
            }
            int result = acousticDomain.hashCode();
            result = 31 * result + Objects.hashCode(listenerAcousticSpaceId);
            return 31 * result + Long.hashCode(lifecycleEpoch);
        }
    }

    /**
     * Phases set by routeContinuityStatus, by the hard-discontinuity and unavailable factories,
     * and by cacheStable.
     */
    public enum RouteContinuityPhase {
        INITIAL,
        STABLE,
        GEOMETRY_REVALIDATED,
        HARD_DISCONTINUITY,
        UNAVAILABLE
    }

    public record RouteContinuityStatus(
            RouteContinuityPhase phase,
            String reason,
            boolean previousEnclosureHistoryCarried,
            boolean previousAuthorizationCarried,
            long lifecycleEpoch) {
        /**
         * A null phase becomes UNAVAILABLE and a null or blank reason becomes unknown, so
         * diagnostics always have something to print.
         */
        public RouteContinuityStatus {
            phase = phase == null ? RouteContinuityPhase.UNAVAILABLE : phase;
            reason = reason == null || reason.isBlank() ? "unknown" : reason;
        }

        public static RouteContinuityStatus initial(long lifecycleEpoch) {
            return new RouteContinuityStatus(
                    RouteContinuityPhase.INITIAL,
                    "no_previous",
                    false,
                    false,
                    lifecycleEpoch);
        }

        public static RouteContinuityStatus unavailable(String reason, long lifecycleEpoch) {
            return new RouteContinuityStatus(
                    RouteContinuityPhase.UNAVAILABLE,
                    reason == null ? "unavailable" : reason,
                    false,
                    false,
                    lifecycleEpoch);
        }

        static RouteContinuityStatus hardDiscontinuity(
                @Nullable String reason,
                long lifecycleEpoch) {
            return new RouteContinuityStatus(
                    RouteContinuityPhase.HARD_DISCONTINUITY,
                    reason == null ? "continuity_unavailable" : reason,
                    false,
                    false,
                    lifecycleEpoch);
        }

        /**
         * Used on cache hits: a revalidated phase turns stable with reason geometry_stable,
         * keeping the carried flags, and any other phase is returned unchanged.
         */
        RouteContinuityStatus cacheStable() {
            if (phase != RouteContinuityPhase.GEOMETRY_REVALIDATED) {
                return this;
            }
            return new RouteContinuityStatus(
                    RouteContinuityPhase.STABLE,
                    "geometry_stable",
                    previousEnclosureHistoryCarried,
                    previousAuthorizationCarried,
                    lifecycleEpoch);
        }
    }

    public record ContinuityIdentitySnapshot(
            boolean available,
            @Nullable String unavailableReason,
            String acousticDomainDiagnosticName,
            @Nullable String acousticDomainRootClass,
            int acousticDomainRootIdentityHash,
            @Nullable String listenerAcousticSpaceId,
            long lifecycleEpoch) {
        /**
         * Copies the key into printable form; a null domain root gives a null class name and a
         * hash of 0.
         */
        static ContinuityIdentitySnapshot from(EnclosureContinuityIdentity identity) {
            AcousticDomainKey domain = identity.acousticDomain();
            Object rootIdentity = domain.rootIdentity();
            return new ContinuityIdentitySnapshot(
                    identity.available(),
                    identity.unavailableReason(),
                    domain.diagnosticName(),
                    rootIdentity == null ? null : rootIdentity.getClass().getName(),
                    rootIdentity == null ? 0 : System.identityHashCode(rootIdentity),
                    identity.listenerAcousticSpaceId(),
                    identity.lifecycleEpoch());
        }
    }

    public record ContinuityDiagnostics(
            String policy,
            boolean previousStatePresent,
            @Nullable String firstDifferingField,
            @Nullable String previousValue,
            List<String> allDifferingFields,
            String historyAction,
            String historyActionReason,
            @Nullable LegacySceneIdentity previousIdentity,
            @Nullable LegacySceneIdentity currentIdentity,
            @Nullable ExposureResult previousResult,
            @Nullable ExposureResult currentResult,
            String continuityPolicy,
            boolean continuityKeyAvailable,
            @Nullable String continuityKeyUnavailableReason,
            boolean continuityIdentityEqual,
            @Nullable String continuityBreakReason,
            @Nullable ContinuityIdentitySnapshot previousContinuity,
            @Nullable ContinuityIdentitySnapshot currentContinuity,
            String geometryCacheAction,
            String enclosureHistoryAction,
            boolean revalidationSupported,
            boolean revalidationRequested,
            @Nullable String revalidationReason,
            boolean previousEnclosureHistoryCarried,
            boolean previousAuthorizationCarried) {
        /**
         * Null inputs become an empty list, the continuity policy or unknown, and the list is
         * copied so later changes to the caller's list do not show here.
         */
        public ContinuityDiagnostics {
            allDifferingFields = allDifferingFields == null
                    ? List.of()
                    : List.copyOf(allDifferingFields);
            continuityPolicy = continuityPolicy == null
                    ? CONTINUITY_IDENTITY_POLICY
                    : continuityPolicy;
            geometryCacheAction = geometryCacheAction == null
                    ? "unknown"
                    : geometryCacheAction;
            enclosureHistoryAction = enclosureHistoryAction == null
                    ? "unknown"
                    : enclosureHistoryAction;
        }

        /** Short form; the continuity fields get placeholder values. */
        public ContinuityDiagnostics(
                String policy,
                boolean previousStatePresent,
                @Nullable String firstDifferingField,
                @Nullable String previousValue,
                List<String> allDifferingFields,
                String historyAction,
                String historyActionReason,
                @Nullable LegacySceneIdentity previousIdentity,
                @Nullable LegacySceneIdentity currentIdentity,
                @Nullable ExposureResult previousResult,
                @Nullable ExposureResult currentResult) {
            // The continuity key is marked unavailable with the reason legacy_shape, and both
            // cache and history actions read unknown.
            this(
                    policy,
                    previousStatePresent,
                    firstDifferingField,
                    previousValue,
                    allDifferingFields,
                    historyAction,
                    historyActionReason,
                    previousIdentity,
                    currentIdentity,
                    previousResult,
                    currentResult,
                    CONTINUITY_IDENTITY_POLICY,
                    false,
                    "legacy_shape",
                    false,
                    null,
                    null,
                    null,
                    "unknown",
                    "unknown",
                    true,
                    false,
                    null,
                    false,
                    false);
        }

        /**
         * Placeholder record; the not_captured and recorder_detail_inactive labels tell a reader
         * that no detail was gathered for this sample.
         */
        static ContinuityDiagnostics inactive() {
            return new ContinuityDiagnostics(
                    LEGACY_IDENTITY_POLICY,
                    false,
                    null,
                    null,
                    List.of(),
                    "not_captured",
                    "recorder_detail_inactive",
                    null,
                    null,
                    null,
                    null,
                    CONTINUITY_IDENTITY_POLICY,
                    false,
                    "recorder_detail_inactive",
                    false,
                    null,
                    null,
                    null,
                    "not_captured",
                    "not_captured",
                    true,
                    false,
                    null,
                    false,
                    false);
        }
    }

    /**
     * Each sample count gets its direction set built once and then shared.
     */
    private static Vec3[] directions(int samples) {
        return DIRECTIONS.computeIfAbsent(samples, PropellerOutsideExposure::createDirections);
    }

    static Vec3[] directionsForTests(int samples) {
        // A clone is returned so tests cannot alter the shared cached array.
        return directions(samples).clone();
    }

    static EnclosureEvidence classifyEnclosureForTests(
            List<Vec3> directions,
            List<OpenFieldRayProbe.InitialLegEvidence> initialLegs,
            double localRadius,
            @Nullable EnclosureEvidence previous) {
        // Missing initial legs are filled with unavailable evidence, so a shorter leg list just
        // counts those rays as non-authoritative.
        ArrayList<LocalRayObservation> observations = new ArrayList<>(directions.size());
        for (int index = 0; index < directions.size(); index++) {
            observations.add(new LocalRayObservation(
                    index,
                    directions.get(index),
                    index < initialLegs.size()
                            ? initialLegs.get(index)
                            : OpenFieldRayProbe.InitialLegEvidence.unavailable()));
        }
        return classifyEnclosure(observations, localRadius, previous);
    }

    /**
     * Judges whether the listener sits in a local enclosure from each ray's first leg: near hits
     * overhead, near hits around the horizon, and blocked opposite horizontal pairs. It then
     * smooths confidence and applies enter and exit hysteresis against the previous evidence.
     */
    private static EnclosureEvidence classifyEnclosure(
            List<LocalRayObservation> observations,
            double localRadius,
            @Nullable EnclosureEvidence previous) {
        int overheadRays = 0;
        int authoritativeOverheadRays = 0;
        int nearOverheadHits = 0;
        int horizontalRays = 0;
        int authoritativeHorizontalRays = 0;
        int nearHorizontalHits = 0;
        ArrayList<LocalRayObservation> horizontal = new ArrayList<>();
        double radius = Math.max(0.0D, localRadius);
        for (LocalRayObservation observation : observations) {
            Vec3 direction = observation.direction();
            OpenFieldRayProbe.InitialLegEvidence initialLeg = observation.initialLeg();
            // Observations without a direction or leg are skipped outright and count in no band.
            if (direction == null || initialLeg == null) {
                continue;
            }
            // Rays between the bands (y from 0.10 to 0.55) and below -0.10 are ignored. With 32
            // samples, 9 rays land overhead and 8 horizontal.
            if (direction.y >= ENCLOSURE_OVERHEAD_MIN_Y) {
                overheadRays++;
                if (initialLeg.available() && initialLeg.authoritative()) {
                    authoritativeOverheadRays++;
                }
                if (authoritativeNearHit(initialLeg, radius)) {
                    nearOverheadHits++;
                }
            } else if (Math.abs(direction.y) <= ENCLOSURE_HORIZONTAL_MAX_ABS_Y) {
                horizontalRays++;
                horizontal.add(observation);
                if (initialLeg.available() && initialLeg.authoritative()) {
                    authoritativeHorizontalRays++;
                }
                if (authoritativeNearHit(initialLeg, radius)) {
                    nearHorizontalHits++;
                }
            }
        }

        int opposedPairs = 0;
        int authoritativeOpposedPairs = 0;
        int blockedOpposedPairs = 0;
        // Greedy pairing in list order: each unused ray takes the unused later ray with the
        // smallest dot product, with ties going to the lower ray index. The pair counts only if
        // the dot is at most -0.94; otherwise the first ray is used up unpaired.
        boolean[] used = new boolean[horizontal.size()];
        for (int first = 0; first < horizontal.size(); first++) {
            if (used[first]) {
                continue;
            }
            used[first] = true;
            LocalRayObservation firstRay = horizontal.get(first);
            int bestIndex = -1;
            double bestDot = Double.POSITIVE_INFINITY;
            for (int second = first + 1; second < horizontal.size(); second++) {
                if (used[second]) {
                    continue;
                }
                double dot = firstRay.direction().dot(horizontal.get(second).direction());
                // While no candidate is chosen, bestDot is infinity, so the first finite dot
                // always wins; the index tie-break only matters between equal dots.
                if (dot < bestDot - 1.0E-12D
                        || (Math.abs(dot - bestDot) <= 1.0E-12D
                        && horizontal.get(second).index()
                        < horizontal.get(bestIndex < 0 ? second : bestIndex).index())) {
                    bestIndex = second;
                    bestDot = dot;
                }
            }
            if (bestIndex < 0 || bestDot > ENCLOSURE_OPPOSED_MAX_DOT) {
                continue;
            }
            used[bestIndex] = true;
            opposedPairs++;
            OpenFieldRayProbe.InitialLegEvidence firstLeg = firstRay.initialLeg();
            OpenFieldRayProbe.InitialLegEvidence secondLeg =
                    horizontal.get(bestIndex).initialLeg();
            if (firstLeg.available()
                    && firstLeg.authoritative()
                    && secondLeg.available()
                    && secondLeg.authoritative()) {
                authoritativeOpposedPairs++;
            }
            // A pair is blocked only when both of its rays have an authoritative hit within the
            // local radius.
            if (authoritativeNearHit(firstLeg, radius)
                    && authoritativeNearHit(secondLeg, radius)) {
                blockedOpposedPairs++;
            }
        }

        // Authority minimums: overhead needs max(4, 65%), horizontal max(4, 75%) and pairs max(2,
        // 75%), rounded up. With 9 overhead and 8 horizontal rays that is 6 and 6. Fewer than 4
        // rays in a band can never qualify.
        int requiredOverhead = Math.max(4, (int) Math.ceil(overheadRays * 0.65D));
        int requiredHorizontal = Math.max(4, (int) Math.ceil(horizontalRays * 0.75D));
        int requiredOpposedPairs = Math.max(2, (int) Math.ceil(opposedPairs * 0.75D));
        if (authoritativeOverheadRays < requiredOverhead
                || authoritativeHorizontalRays < requiredHorizontal
                || authoritativeOpposedPairs < requiredOpposedPairs) {
            return EnclosureEvidence.unavailable("insufficient_authoritative_local_evidence");
        }

        // Coverage is the share of authoritative rays or pairs that were near hits; the zero
        // guards cannot fire once the minimums above have passed.
        double overheadCoverage = authoritativeOverheadRays <= 0
                ? 0.0D
                : (double) nearOverheadHits / authoritativeOverheadRays;
        double horizontalCoverage = authoritativeHorizontalRays <= 0
                ? 0.0D
                : (double) nearHorizontalHits / authoritativeHorizontalRays;
        double opposedCoverage = authoritativeOpposedPairs <= 0
                ? 0.0D
                : (double) blockedOpposedPairs / authoritativeOpposedPairs;
        // All three coverages must reach their floors and at least two pairs must be blocked;
        // otherwise raw confidence stays 0, even though the evidence is still authoritative.
        boolean witnessed = overheadCoverage >= ENCLOSURE_OVERHEAD_FLOOR
                && horizontalCoverage >= ENCLOSURE_HORIZONTAL_FLOOR
                && blockedOpposedPairs >= 2
                && opposedCoverage >= ENCLOSURE_OPPOSED_FLOOR;
        double rawConfidence = 0.0D;
        if (witnessed) {
            // Each score rises smoothly from its floor to its full value; for example, overhead
            // coverage 0.7 is halfway from 0.55 to 0.85 and scores 0.5.
            double overheadScore = normalizedConfidence(
                    overheadCoverage,
                    ENCLOSURE_OVERHEAD_FLOOR,
                    ENCLOSURE_OVERHEAD_FULL);
            double horizontalScore = normalizedConfidence(
                    horizontalCoverage,
                    ENCLOSURE_HORIZONTAL_FLOOR,
                    ENCLOSURE_HORIZONTAL_FULL);
            double opposedScore = normalizedConfidence(
                    opposedCoverage,
                    ENCLOSURE_OPPOSED_FLOOR,
                    ENCLOSURE_OPPOSED_FULL);
            // The weakest score governs, so one strong direction cannot mask missing evidence.
            rawConfidence = Math.min(
                    overheadScore,
                    Math.min(horizontalScore, opposedScore));
        }
        // Confidence is smoothed only against authoritative previous evidence; for example, alpha
        // 0.25, previous 0.8 and raw 0 give 0.6.
        double smoothingAlpha = smoothingAlpha(SoundPhysicsMod.CONFIG);
        double smoothedConfidence = previous != null && previous.authoritative()
                ? Mth.clamp(
                        lerp(smoothingAlpha, previous.smoothedConfidence(), rawConfidence),
                        0.0D,
                        1.0D)
                : rawConfidence;
        // Counters and authorization carry over only from authoritative previous evidence;
        // anything else starts from zero and unauthorized.
        int previousEnter = previous != null && previous.authoritative()
                ? previous.enterConfirmations()
                : 0;
        int previousExit = previous != null && previous.authoritative()
                ? previous.exitConfirmations()
                : 0;
        boolean previousAuthorized = previous != null
                && previous.authoritative()
                && previous.authorized();
        int enterConfirmations;
        int exitConfirmations;
        boolean authorized;
        String reason;
        // When not authorized, two consecutive samples at or above 0.70 authorize, and a dip below
        // resets the count. When authorized, two consecutive samples at or below 0.45 revoke it.
        // On the sample after a revocation, the exit count starts again from 0.
        if (!previousAuthorized) {
            enterConfirmations = smoothedConfidence >= ENCLOSURE_ENTER_THRESHOLD
                    ? previousEnter + 1
                    : 0;
            exitConfirmations = 0;
            authorized = enterConfirmations >= ENCLOSURE_ENTER_CONFIRMATIONS;
            reason = authorized
                    ? "enclosed"
                    : smoothedConfidence >= ENCLOSURE_ENTER_THRESHOLD
                    ? "entering_enclosure"
                    : "locally_open";
        } else {
            exitConfirmations = smoothedConfidence <= ENCLOSURE_EXIT_THRESHOLD
                    ? previousExit + 1
                    : 0;
            enterConfirmations = 0;
            authorized = exitConfirmations < ENCLOSURE_EXIT_CONFIRMATIONS;
            reason = authorized ? "enclosed" : "leaving_enclosure";
        }
        return new EnclosureEvidence(
                true,
                overheadRays,
                authoritativeOverheadRays,
                nearOverheadHits,
                overheadCoverage,
                horizontalRays,
                authoritativeHorizontalRays,
                nearHorizontalHits,
                horizontalCoverage,
                opposedPairs,
                authoritativeOpposedPairs,
                blockedOpposedPairs,
                opposedCoverage,
                radius,
                rawConfidence,
                smoothedConfidence,
                authorized,
                enterConfirmations,
                exitConfirmations,
                reason);
    }

    /**
     * A near hit must be available, authoritative, an actual hit and within the radius; a null leg
     * counts as no hit.
     */
    private static boolean authoritativeNearHit(
            OpenFieldRayProbe.InitialLegEvidence evidence,
            double radius) {
        return evidence != null
                && evidence.available()
                && evidence.authoritative()
                && evidence.hit()
                && evidence.clearDistance() <= radius;
    }

    /**
     * Values outside the floor-to-full range are pinned to 0 or 1 before the smoothstep, so a full
     * value at or below the floor still gives a clean step.
     */
    private static double normalizedConfidence(double value, double floor, double full) {
        if (value <= floor) {
            return 0.0D;
        }
        if (value >= full) {
            return 1.0D;
        }
        return smoothstep(floor, full, value);
    }

    /**
     * The first half of the rays get y from 0.20 up to 0.95, the next quarter -0.10 to 0.10, and
     * the last quarter -0.65 to -0.15, each at t = (i + 0.5) / samples. The horizontal radius is
     * sqrt(1 - y squared), so normalizing keeps y as set.
     */
    private static Vec3[] createDirections(int samples) {
        Vec3[] directions = new Vec3[samples];
        for (int i = 0; i < samples; i++) {
            double t = (i + 0.5D) / samples;
            double y;
            if (t < 0.50D) {
                y = lerp(t / 0.50D, 0.20D, 0.95D);
            } else if (t < 0.75D) {
                y = lerp((t - 0.50D) / 0.25D, -0.10D, 0.10D);
            } else {
                y = lerp((t - 0.75D) / 0.25D, -0.65D, -0.15D);
            }
            double theta = i * GOLDEN_ANGLE;
            double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            directions[i] = new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius).normalize();
        }
        return directions;
    }

    /**
     * Negative biases are floored at 0, so a band can be switched off but never subtract from the
     * open total.
     */
    private static double directionWeight(
            Vec3 direction,
            double upwardBias,
            double horizontalBias,
            double downwardBias) {
        if (direction.y >= UPWARD_RAY_Y) {
            return Math.max(0.0D, upwardBias);
        }
        if (direction.y <= DOWNWARD_RAY_Y) {
            return Math.max(0.0D, downwardBias);
        }
        return Math.max(0.0D, horizontalBias);
    }

    /**
     * Maps smoothed exposure onto 0..1 between the configured start and full values; without
     * config it is 0, which makes both paths skip as below start.
     */
    private static double compensationExposure(@Nullable SoundPhysicsConfig config, double smoothed) {
        if (config == null) {
            return 0.0D;
        }
        return smoothstep(
                config.propellerOutsideCompensationStart.get(),
                config.propellerOutsideCompensationFull.get(),
                smoothed);
    }

    /**
     * Classic smoothstep 3t² - 2t³ on the clamped fraction; for example t 0.25 gives about 0.156
     * and t 0.5 gives 0.5. When full is not above start it becomes a hard step at full.
     */
    private static double smoothstep(double start, double full, double value) {
        if (full <= start) {
            return value >= full ? 1.0D : 0.0D;
        }
        double t = Mth.clamp((value - start) / (full - start), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Unclamped; callers clamp the result where a 0..1 range matters.
     */
    private static double lerp(double alpha, double from, double to) {
        return from + alpha * (to - from);
    }

    /**
     * Sample count clamped to 4..96 when a config exists.
     */
    private static int samples(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_SAMPLES : Mth.clamp(config.propellerOutsideExposureSamples.get(), 4, 96);
    }

    /**
     * Ray length clamped to 4..128 blocks when a config exists; the default applies only without
     * config.
     */
    private static double rayLength(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_RAY_LENGTH : Mth.clamp(config.propellerOutsideExposureRayLength.get(), 4.0D, 128.0D);
    }

    /**
     * Update interval clamped to 1..200 ticks, used by canUseCache and, doubled, by the cached
     * direct path.
     */
    private static int updateTicks(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_UPDATE_TICKS : Mth.clamp(config.propellerOutsideExposureUpdateTicks.get(), 1, 200);
    }

    /**
     * Smoothing alpha clamped to 0..1; 0 keeps the previous value and 1 takes the new raw value
     * outright.
     */
    private static double smoothingAlpha(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_SMOOTHING_ALPHA : Mth.clamp(config.propellerOutsideExposureSmoothingAlpha.get(), 0.0D, 1.0D);
    }

    /**
     * The local enclosure radius follows the multipath search distance clamped to 8..16 blocks, or
     * 12 without config.
     */
    private static double localEnclosureRadius() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        double searchDistance = config == null
                ? 12.0D
                : config.multipathMaxSearchDistance.get().doubleValue();
        return Mth.clamp(searchDistance, 8.0D, 16.0D);
    }

    /**
     * Each bias is clamped to 0..4 and becomes a direction weight in sampleNow.
     */
    private static double upwardBias(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_UPWARD_BIAS : Mth.clamp(config.propellerOutsideExposureUpwardBias.get(), 0.0D, 4.0D);
    }

    private static double horizontalBias(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_HORIZONTAL_BIAS : Mth.clamp(config.propellerOutsideExposureHorizontalBias.get(), 0.0D, 4.0D);
    }

    private static double downwardBias(@Nullable SoundPhysicsConfig config) {
        return config == null ? DEFAULT_DOWNWARD_BIAS : Mth.clamp(config.propellerOutsideExposureDownwardBias.get(), 0.0D, 4.0D);
    }

    private static String enabledText() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        return Boolean.toString(config != null && config.propellerOutsideExposureEnabled.get());
    }

    /**
     * The epoch is bumped before the cache is dropped, so any identity resolved afterwards carries
     * the new epoch. latestResult becomes a cleared fail-closed result at time 0, which the
     * summary shows as an unknown age; counters and direction sets are kept.
     */
    private static void clearState(String reason) {
        enclosureLifecycleEpoch.incrementAndGet();
        cache = null;
        latestResult = new ExposureResult(
                0.0D,
                0.0D,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0.0D,
                0.0D,
                0.0D,
                0L,
                "cleared:" + reason,
                true,
                AcousticDomainKey.unknown(),
                0L,
                false,
                "cleared:" + reason,
                EnclosureEvidence.unavailable("cleared:" + reason));
    }

    /**
     * Stores one direct-path outcome into the latest fields and passes it to the rate-limited
     * compensation log.
     */
    private static void recordLatest(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            @Nullable ResourceLocation soundId,
            ExposureResult exposure,
            double compensationExposure,
            CompensationMode mode,
            float oldCutoff,
            float oldGain,
            float newCutoff,
            float newGain,
            boolean postFarField,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double dhStrength,
            SkipReason skipReason,
            long gameTime,
            boolean cachedApplication) {
        // Guard-skip callers pass latestResult itself, so on those paths this assignment leaves
        // the stored exposure unchanged.
        latestResult = exposure;
        latestSourceId = sourceId;
        latestSound = soundId == null ? String.valueOf(soundContext.soundId()) : soundId.toString();
        latestOldGain = oldGain;
        latestNewGain = newGain;
        latestOldCutoff = oldCutoff;
        latestNewCutoff = newCutoff;
        latestCompensationExposure = compensationExposure;
        latestMode = mode;
        latestSkipReason = skipReason;
        latestPostFarField = postFarField;
        latestFarFieldGainMultiplier = farFieldGainMultiplier;
        latestFarFieldCutoffMultiplier = farFieldCutoffMultiplier;
        latestDhGainMultiplier = dhGainMultiplier;
        latestDhCutoffMultiplier = dhCutoffMultiplier;
        latestDhStrength = dhStrength;
        logCompensation(
                sourceId,
                soundId,
                exposure,
                compensationExposure,
                mode,
                oldGain,
                newGain,
                oldCutoff,
                newCutoff,
                postFarField,
                farFieldGainMultiplier,
                farFieldCutoffMultiplier,
                dhGainMultiplier,
                dhCutoffMultiplier,
                dhStrength,
                skipReason,
                gameTime,
                cachedApplication);
    }

    /**
     * Occlusion-path counterpart: it logs the last gain and cutoff values from the direct path
     * unchanged, with neutral far-field and DH values.
     */
    private static void recordOcclusionLatest(
            int sourceId,
            SoundPhysicsSoundPolicy.SoundContext soundContext,
            @Nullable ResourceLocation soundId,
            ExposureResult exposure,
            double compensationExposure,
            double oldOcclusion,
            double newOcclusion,
            long gameTime,
            SkipReason skipReason) {
        latestResult = exposure;
        latestSourceId = sourceId;
        latestSound = soundId == null ? String.valueOf(soundContext.soundId()) : soundId.toString();
        latestOldOcclusion = oldOcclusion;
        latestNewOcclusion = newOcclusion;
        latestCompensationExposure = compensationExposure;
        latestMode = CompensationMode.OCCLUSION_REDUCTION;
        latestSkipReason = skipReason;
        logCompensation(
                sourceId,
                soundId,
                exposure,
                compensationExposure,
                CompensationMode.OCCLUSION_REDUCTION,
                latestOldGain,
                latestNewGain,
                latestOldCutoff,
                latestNewCutoff,
                false,
                1.0F,
                1.0F,
                1.0F,
                1.0F,
                0.0D,
                skipReason,
                gameTime,
                false);
    }

    /**
     * Also overwrites the old and new occlusion fields shared with the occlusion-reduction path,
     * so the summary shows whichever of the two ran last.
     */
    private static void recordShelterLatest(
            int sourceId,
            @Nullable ResourceLocation soundId,
            ShelterResult shelter,
            double oldOcclusion,
            double newOcclusion,
            double extraOcclusion,
            long gameTime) {
        latestShelter = shelter;
        latestShelterOldOcclusion = oldOcclusion;
        latestShelterNewOcclusion = newOcclusion;
        latestShelterExtraOcclusion = extraOcclusion;
        latestOldOcclusion = oldOcclusion;
        latestNewOcclusion = newOcclusion;
        logShelter(sourceId, soundId, shelter, oldOcclusion, newOcclusion, extraOcclusion, gameTime);
    }

    private static void logExposure(ExposureResult result, long gameTime) {
        // After a game-time rollback the difference is negative, so logging stays silent until
        // game time is 20 ticks past the last logged tick again.
        if (latestExposureLogGameTime != Long.MIN_VALUE && gameTime - latestExposureLogGameTime < LOG_INTERVAL_TICKS) {
            return;
        }
        latestExposureLogGameTime = gameTime;
        Loggers.logEnvironment(
                "SPRA PROPELLER_OUTSIDE_EXPOSURE raw={} smoothed={} openRays={} samples={} avgEffectiveDistance={} avgHitDistance={} scene={} failClosed={}",
                format(result.raw()),
                format(result.smoothed()),
                result.openRays(),
                result.samples(),
                format(result.averageEffectiveDistance()),
                format(result.averageHitDistance()),
                result.sceneType(),
                result.failClosed());
    }

    private static void logCompensation(
            int sourceId,
            @Nullable ResourceLocation soundId,
            ExposureResult exposure,
            double compensationExposure,
            CompensationMode mode,
            float oldGain,
            float newGain,
            float oldCutoff,
            float newCutoff,
            boolean postFarField,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double dhStrength,
            SkipReason skipReason,
            long gameTime,
            boolean cachedApplication) {
        if (latestCompensationLogGameTime != Long.MIN_VALUE && gameTime - latestCompensationLogGameTime < LOG_INTERVAL_TICKS) {
            return;
        }
        latestCompensationLogGameTime = gameTime;
        // Far-field counts as applied when either multiplier differs from 1 by more than 1e-6; DH
        // also counts when its strength exceeds EPSILON.
        boolean farFieldApplied =
                Math.abs(farFieldGainMultiplier - 1.0F) > 1.0E-6F
                        || Math.abs(farFieldCutoffMultiplier - 1.0F) > 1.0E-6F;
        boolean dhApplied =
                dhStrength > EPSILON
                        || Math.abs(dhGainMultiplier - 1.0F) > 1.0E-6F
                        || Math.abs(dhCutoffMultiplier - 1.0F) > 1.0E-6F;
        Loggers.logEnvironment(
                "SPRA PROPELLER_OUTSIDE_COMPENSATION source={} sound={} raw={} smoothed={} comp={} mode={} oldGain={} newGain={} oldCutoff={} newCutoff={} farFieldApplied={} dhApplied={} farFieldGainMultiplier={} farFieldCutoffMultiplier={} dhGainMultiplier={} dhCutoffMultiplier={} dhStrength={} postFarField={} cachedOnly={} skipReason={}",
                sourceId,
                soundId,
                format(exposure.raw()),
                format(exposure.smoothed()),
                format(compensationExposure),
                mode.id(),
                format(oldGain),
                format(newGain),
                format(oldCutoff),
                format(newCutoff),
                farFieldApplied,
                dhApplied,
                format(farFieldGainMultiplier),
                format(farFieldCutoffMultiplier),
                format(dhGainMultiplier),
                format(dhCutoffMultiplier),
                format(dhStrength),
                postFarField,
                cachedApplication,
                skipReason.diagnosticName());
    }

    private static void logShelter(
            int sourceId,
            @Nullable ResourceLocation soundId,
            ShelterResult shelter,
            double oldOcclusion,
            double newOcclusion,
            double extraOcclusion,
            long gameTime) {
        // Rate-limited separately from the other two logs, using its own last-logged tick.
        if (latestShelterLogGameTime != Long.MIN_VALUE && gameTime - latestShelterLogGameTime < LOG_INTERVAL_TICKS) {
            return;
        }
        latestShelterLogGameTime = gameTime;
        Loggers.logEnvironment(
                "SPRA PROPELLER_SHELTER source={} sound={} exposure={} shelter={} effectiveShelter={} distanceFactor={} oldOcclusion={} newOcclusion={} extraOcclusion={} reason={}",
                sourceId,
                soundId,
                format(shelter.outsideExposure()),
                format(shelter.shelter()),
                format(shelter.effectiveShelter()),
                format(shelter.distanceFactor()),
                format(oldOcclusion),
                format(newOcclusion),
                format(extraOcclusion),
                shelter.reason());
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in logs and diagnostics whatever the
        // system locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static ShelterResult unevaluatedShelter() {
        // The short constructor fills in an enclosure factor of 1.0, while every other factor here
        // is 0.
        return new ShelterResult(0.0D, 0.0D, 0.0D, 0.0D, "not_evaluated");
    }

    /**
     * The id strings are what the config value is matched against in fromConfig.
     */
    public enum CompensationMode {
        LEGACY_BLENDED_FLOOR("legacy_blended_floor"),
        FLOOR_DIRECT("floor_direct"),
        OCCLUSION_REDUCTION("occlusion_reduction");

        private final String id;

        CompensationMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching ignores case and surrounding spaces; for example, " Occlusion_Reduction "
         * selects OCCLUSION_REDUCTION, and any unrecognised text falls back to FLOOR_DIRECT.
         */
        static CompensationMode fromConfig(@Nullable String raw) {
            if (raw == null) {
                return FLOOR_DIRECT;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            for (CompensationMode mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
            return FLOOR_DIRECT;
        }
    }

    /**
     * Outcome labels for both compensation paths; APPLIED marks success, and its name still
     * travels in the skipReason field.
     */
    private enum SkipReason {
        NON_PROP("non_prop"),
        AUX_ONLY("aux_only"),
        UNDERWATER("underwater"),
        DIRECT_GAIN_ZERO("direct_gain_zero"),
        FAIL_CLOSED("fail_closed"),
        EXPOSURE_BELOW_START("exposure_below_start"),
        NO_FLOOR_IMPROVEMENT("no_floor_improvement"),
        APPLIED("applied");

        private final String diagnosticName;

        SkipReason(String diagnosticName) {
            this.diagnosticName = diagnosticName;
        }

        String diagnosticName() {
            return diagnosticName;
        }
    }

    /**
     * Direct-path output: possibly raised cutoff and gain, whether anything changed, the reason,
     * the compensation exposure used and the exposure it came from.
     */
    public record DirectSound(
            float directCutoff,
            float directGain,
            boolean applied,
            String skipReason,
            double compensationExposure,
            ExposureResult exposure) {
    }

    /**
     * Occlusion-path output: the possibly reduced occlusion plus the same outcome fields as
     * DirectSound.
     */
    public record OcclusionResult(
            double directOcclusion,
            boolean applied,
            double compensationExposure,
            String skipReason,
            ExposureResult exposure) {
    }

    /**
     * Shelter figures from computeShelter; effectiveShelter is the product of shelter,
     * distanceFactor and enclosureFactor, clamped to 0..1.
     */
    public record ShelterResult(
            double shelter,
            double outsideExposure,
            double distanceFactor,
            double enclosureFactor,
            double effectiveShelter,
            String reason) {

        /** Short form with a full enclosure factor. */
        public ShelterResult(
                double shelter,
                double outsideExposure,
                double distanceFactor,
                double effectiveShelter,
                String reason) {
            this(shelter, outsideExposure, distanceFactor, 1.0D, effectiveShelter, reason);
        }
    }

    /**
     * Per-sample enclosure evidence. Coverages and confidences are clamped to 0..1, the radius is
     * floored at 0 and a null reason becomes unknown.
     */
    public record EnclosureEvidence(
            boolean authoritative,
            int overheadRays,
            int authoritativeOverheadRays,
            int nearOverheadHits,
            double overheadCoverage,
            int horizontalRays,
            int authoritativeHorizontalRays,
            int nearHorizontalHits,
            double horizontalCoverage,
            int opposedPairs,
            int authoritativeOpposedPairs,
            int blockedOpposedPairs,
            double opposedCoverage,
            double localRadius,
            double rawConfidence,
            double smoothedConfidence,
            boolean authorized,
            int enterConfirmations,
            int exitConfirmations,
            String reason) {
        public EnclosureEvidence {
            overheadCoverage = Mth.clamp(overheadCoverage, 0.0D, 1.0D);
            horizontalCoverage = Mth.clamp(horizontalCoverage, 0.0D, 1.0D);
            opposedCoverage = Mth.clamp(opposedCoverage, 0.0D, 1.0D);
            rawConfidence = Mth.clamp(rawConfidence, 0.0D, 1.0D);
            smoothedConfidence = Mth.clamp(smoothedConfidence, 0.0D, 1.0D);
            localRadius = Math.max(0.0D, localRadius);
            reason = reason == null ? "unknown" : reason;
        }

        /**
         * Non-authoritative evidence with every count and score at zero, used whenever there is
         * too little local evidence or no sample at all.
         */
        public static EnclosureEvidence unavailable(String reason) {
            return new EnclosureEvidence(
                    false,
                    0,
                    0,
                    0,
                    0.0D,
                    0,
                    0,
                    0,
                    0.0D,
                    0,
                    0,
                    0,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    false,
                    0,
                    0,
                    reason);
        }

        /**
         * Only authoritative evidence contributes, and it contributes its smoothed confidence
         * rather than its authorized flag.
         */
        public double shelterFactor() {
            return authoritative ? smoothedConfidence : 0.0D;
        }
    }

    /**
     * One exposure sample with its ray tallies, identity, timing and enclosure and route status.
     * The compact constructor replaces a null domain, enclosure or route status with unknown or
     * unavailable values.
     */
    public record ExposureResult(
            double raw,
            double smoothed,
            int samples,
            int successfulRays,
            int directSuccesses,
            int oneReflectionSuccesses,
            int twoReflectionSuccesses,
            int authorityFailures,
            int totalLegsCast,
            double averageSuccessfulClearDistance,
            double requiredClearDistance,
            double maximumLegDistance,
            long lastUpdateGameTime,
            String sceneType,
            boolean failClosed,
            AcousticDomainKey domain,
            long elapsedNanos,
            boolean cacheHit,
            String reason,
            EnclosureEvidence enclosure,
            RouteContinuityStatus routeContinuity) {
        public ExposureResult {
            domain = domain == null ? AcousticDomainKey.unknown() : domain;
            enclosure = enclosure == null
                    ? EnclosureEvidence.unavailable("missing")
                    : enclosure;
            routeContinuity = routeContinuity == null
                    ? RouteContinuityStatus.unavailable("missing_route_continuity", 0L)
                    : routeContinuity;
        }

        /** Without route continuity; it defaults to an unavailable legacy status. */
        public ExposureResult(
                double raw,
                double smoothed,
                int samples,
                int successfulRays,
                int directSuccesses,
                int oneReflectionSuccesses,
                int twoReflectionSuccesses,
                int authorityFailures,
                int totalLegsCast,
                double averageSuccessfulClearDistance,
                double requiredClearDistance,
                double maximumLegDistance,
                long lastUpdateGameTime,
                String sceneType,
                boolean failClosed,
                AcousticDomainKey domain,
                long elapsedNanos,
                boolean cacheHit,
                String reason,
                EnclosureEvidence enclosure) {
            // The route status defaults to unavailable with reason legacy at epoch 0.
            this(
                    raw,
                    smoothed,
                    samples,
                    successfulRays,
                    directSuccesses,
                    oneReflectionSuccesses,
                    twoReflectionSuccesses,
                    authorityFailures,
                    totalLegsCast,
                    averageSuccessfulClearDistance,
                    requiredClearDistance,
                    maximumLegDistance,
                    lastUpdateGameTime,
                    sceneType,
                    failClosed,
                    domain,
                    elapsedNanos,
                    cacheHit,
                    reason,
                    enclosure,
                    RouteContinuityStatus.unavailable("legacy", 0L));
        }

        public ExposureResult(
                double raw,
                double smoothed,
                int samples,
                int successfulRays,
                int directSuccesses,
                int oneReflectionSuccesses,
                int twoReflectionSuccesses,
                int authorityFailures,
                int totalLegsCast,
                double averageSuccessfulClearDistance,
                double requiredClearDistance,
                double maximumLegDistance,
                long lastUpdateGameTime,
                String sceneType,
                boolean failClosed,
                AcousticDomainKey domain,
                long elapsedNanos,
                boolean cacheHit,
                String reason) {
            // Both enclosure and route status default to unavailable with reason legacy.
            this(
                    raw,
                    smoothed,
                    samples,
                    successfulRays,
                    directSuccesses,
                    oneReflectionSuccesses,
                    twoReflectionSuccesses,
                    authorityFailures,
                    totalLegsCast,
                    averageSuccessfulClearDistance,
                    requiredClearDistance,
                    maximumLegDistance,
                    lastUpdateGameTime,
                    sceneType,
                    failClosed,
                    domain,
                    elapsedNanos,
                    cacheHit,
                    reason,
                    EnclosureEvidence.unavailable("legacy"),
                    RouteContinuityStatus.unavailable("legacy", 0L));
        }

        /** Short form; assumes fully enclosed, authorized evidence. */
        public ExposureResult(
                double raw,
                double smoothed,
                int samples,
                int openRays,
                double averageEffectiveDistance,
                double averageHitDistance,
                long lastUpdateGameTime,
                String sceneType,
                boolean failClosed) {
            // Every open ray is counted as a direct success and one leg, and the required clear
            // distance is three quarters of the average distance; for example, an average of 10
            // gives 7.5.
            this(
                    raw,
                    smoothed,
                    samples,
                    openRays,
                    openRays,
                    0,
                    0,
                    0,
                    openRays,
                    averageEffectiveDistance,
                    averageEffectiveDistance * 0.75D,
                    averageEffectiveDistance,
                    lastUpdateGameTime,
                    sceneType,
                    failClosed,
                    AcousticDomainKey.unknown(),
                    0L,
                    false,
                    "legacy",
                    new EnclosureEvidence(
                            true,
                            0,
                            0,
                            0,
                            1.0D,
                            0,
                            0,
                            0,
                            1.0D,
                            0,
                            0,
                            0,
                            1.0D,
                            12.0D,
                            1.0D,
                            1.0D,
                            true,
                            ENCLOSURE_ENTER_CONFIRMATIONS,
                            0,
                            "legacy"),
                    RouteContinuityStatus.initial(0L));
        }

        /**
         * Alias kept alongside successfulRays; summary text and logs read this name.
         */
        public int openRays() {
            return successfulRays;
        }

        public double averageEffectiveDistance() {
            return averageSuccessfulClearDistance;
        }

        /**
         * Returns the same field as averageEffectiveDistance, so both columns in logs always
         * match.
         */
        public double averageHitDistance() {
            return averageSuccessfulClearDistance;
        }

        /**
         * Copy flagged as a cache hit, with a revalidated route phase promoted to stable through
         * cacheStable.
         */
        ExposureResult withCacheHit() {
            return new ExposureResult(
                    raw,
                    smoothed,
                    samples,
                    successfulRays,
                    directSuccesses,
                    oneReflectionSuccesses,
                    twoReflectionSuccesses,
                    authorityFailures,
                    totalLegsCast,
                    averageSuccessfulClearDistance,
                    requiredClearDistance,
                    maximumLegDistance,
                    lastUpdateGameTime,
                    sceneType,
                    failClosed,
                    domain,
                    elapsedNanos,
                    true,
                    reason,
                    enclosure,
                    routeContinuity.cacheStable());
        }

        /**
         * Copy with a different route status; the other fields are unchanged.
         */
        ExposureResult withRouteContinuityStatus(RouteContinuityStatus status) {
            return new ExposureResult(
                    raw,
                    smoothed,
                    samples,
                    successfulRays,
                    directSuccesses,
                    oneReflectionSuccesses,
                    twoReflectionSuccesses,
                    authorityFailures,
                    totalLegsCast,
                    averageSuccessfulClearDistance,
                    requiredClearDistance,
                    maximumLegDistance,
                    lastUpdateGameTime,
                    sceneType,
                    failClosed,
                    domain,
                    elapsedNanos,
                    cacheHit,
                    reason,
                    enclosure,
                    status);
        }
    }

    /**
     * One ray's first-leg evidence; the index serves as the tie-break when pairing opposite rays.
     */
    private record LocalRayObservation(
            int index,
            Vec3 direction,
            OpenFieldRayProbe.InitialLegEvidence initialLeg) {
    }

    private record ResolvedExposureIdentity(
            LegacySceneIdentity geometryIdentity,
            EnclosureContinuityIdentity continuityIdentity) {
    }

    /**
     * Output of previousEvidenceDecision. A null exposure or enclosure means that part of history
     * must not be used.
     */
    private record PreviousEvidenceDecision(
            boolean nonRollback,
            boolean geometryEqual,
            boolean continuityEqual,
            boolean revalidationRequested,
            @Nullable String continuityBreakReason,
            @Nullable ExposureResult exposureForGeneralSmoothing,
            @Nullable EnclosureEvidence enclosureForContinuity) {
    }

    /**
     * Gives other callers the same start-to-full mapping that both compensation paths use, read
     * against the current config.
     */
    public static double compensationExposureForRecovery(double smoothed) {
        return compensationExposure(SoundPhysicsMod.CONFIG, smoothed);
    }

    /**
     * The single cache entry. It is immutable and replaced whole, so publishing it through the
     * volatile field gives readers all its fields together.
     */
    private record ExposureState(
            long lastGameTime,
            Vec3 listenerPos,
            int samples,
            double rayLength,
            double upwardBias,
            double horizontalBias,
            double downwardBias,
            LegacySceneIdentity sceneIdentity,
            EnclosureContinuityIdentity continuityIdentity,
            ExposureResult result) {
    }
}
