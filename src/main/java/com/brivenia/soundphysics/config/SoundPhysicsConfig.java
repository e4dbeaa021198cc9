/*
 * Declares each sound physics setting as a public final ConfigEntry and registers it with the
 * given ConfigBuilder in one constructor, group by group, in the same order as the fields.
 * Booleans and strings are registered with a key and a default only; integers and doubles also get
 * a lower and an upper bound. The constructor's last step advances a static generation counter
 * that clientReloadGeneration reads. Long-lived caches can compare the number they stored with the
 * current one to see that a newer config has been built.
 */
package com.brivenia.soundphysics.config;

import configbuilder.ConfigBuilder;
import configbuilder.ConfigEntry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Every setting of soundphysics.properties, loaded once per (re)load. The keys are the ones
 * ConfigDiagnostics prints, so its exported example mirrors this file; entries it does not print
 * use the field name in snake_case. A key that is absent or does not parse takes the default shown
 * here, and numbers are clamped to the range given with it.
 */
public class SoundPhysicsConfig {
    /**
     * Static, so one counter spans every instance and every reload. AtomicLong keeps the increment
     * and the read consistent even when a reload and a cache check happen on different threads.
     */
    private static final AtomicLong RELOAD_GENERATION = new AtomicLong();

    // General switches and logging
    public final ConfigEntry<Boolean> enabled;
    /**
     * This toggle and the ones down to dopplerDebugLogging all default to false in the
     * constructor, as do the policy, sable, trace and OpenAL switches after
     * acousticPropagationEnabled. A fresh file therefore renders and logs nothing extra until one
     * of them is set.
     */
    public final ConfigEntry<Boolean> renderOcclusion;
    public final ConfigEntry<Boolean> renderSoundBounces;
    public final ConfigEntry<Boolean> debugLogging;
    public final ConfigEntry<Boolean> occlusionLogging;
    public final ConfigEntry<Boolean> environmentLogging;
    public final ConfigEntry<Boolean> performanceLogging;
    public final ConfigEntry<Boolean> dopplerDebugLogging;
    public final ConfigEntry<Boolean> acousticPropagationEnabled;
    /**
     * Its key is sound_policy_debug_logging, which is not this field's name in snake_case. Search
     * for that key, not the field name, when following the setting from the file.
     */
    public final ConfigEntry<Boolean> soundPhysicsPolicyDebugLogging;
    public final ConfigEntry<Boolean> sableAcousticDebugLogging;
    public final ConfigEntry<Boolean> soundPhysicsTraceLogging;
    public final ConfigEntry<Boolean> openAlErrorChecks;
    public final ConfigEntry<Boolean> adaptiveReflectionBudgetEnabled;
    public final ConfigEntry<Integer> directFilterSmoothingTimeMs;
    public final ConfigEntry<Boolean> sableAcousticsEnabled;
    public final ConfigEntry<Boolean> createContraptionAcousticsEnabled;
    public final ConfigEntry<Boolean> forceRootAcousticProvider;

    // Which sounds sound physics applies to
    public final ConfigEntry<Boolean> soundPhysicsApplyToWeatherSounds;
    public final ConfigEntry<Boolean> soundPhysicsApplyToPositionalAmbientSounds;
    public final ConfigEntry<Boolean> soundPhysicsApplyToPositionalAmbientMachinery;
    public final ConfigEntry<Boolean> soundPhysicsApplyToRecords;
    public final ConfigEntry<Integer> recordAcousticUpdateIntervalTicks;
    /**
     * Music is the only sound physics target here that defaults to false. Weather, positional
     * ambient, machinery, records and crosswind wind all default to true.
     */
    public final ConfigEntry<Boolean> soundPhysicsApplyToMusic;
    public final ConfigEntry<Boolean> soundPhysicsApplyToCrosswindWind;
    /**
     * The allowlist and denylist are plain strings that default to empty. String entries get no
     * range here, so any splitting or checking of their contents happens wherever they are read.
     */
    public final ConfigEntry<String> soundPhysicsSoundAllowlist;
    public final ConfigEntry<String> soundPhysicsSoundDenylist;

    // Doppler
    public final ConfigEntry<Boolean> dopplerEnabled;
    public final ConfigEntry<Double> dopplerStrength;
    public final ConfigEntry<Double> trainDopplerStrength;
    public final ConfigEntry<Double> propellerDopplerStrength;
    /**
     * Registered under acoustic_speed_of_sound_blocks_per_second, so the key carries the unit that
     * the field name leaves out.
     */
    public final ConfigEntry<Double> acousticSpeedOfSound;
    public final ConfigEntry<Double> dopplerMinPitchMultiplier;
    public final ConfigEntry<Double> dopplerMaxPitchMultiplier;
    public final ConfigEntry<Integer> dopplerUpdateIntervalTicks;
    public final ConfigEntry<Integer> dopplerSmoothingTimeMs;
    public final ConfigEntry<Boolean> dopplerApplyToBlockSounds;
    public final ConfigEntry<Boolean> dopplerApplyToEntitySounds;
    public final ConfigEntry<Boolean> dopplerApplyToWeatherSounds;
    public final ConfigEntry<Boolean> dopplerApplyToAmbientSounds;
    public final ConfigEntry<Boolean> dopplerApplyToPositionalAmbientSounds;
    public final ConfigEntry<Boolean> dopplerApplyToSableDelegatedSounds;
    /**
     * Music and records are the only Doppler targets that default to false; every other
     * dopplerApplyTo switch defaults to true. Note that records still default to true for sound
     * physics itself, so the two groups are set independently.
     */
    public final ConfigEntry<Boolean> dopplerApplyToMusic;
    public final ConfigEntry<Boolean> dopplerApplyToRecords;
    public final ConfigEntry<Boolean> dopplerApplyToAeronauticsPropellers;
    public final ConfigEntry<Boolean> dopplerApplyToPositionalAmbientMachinery;
    public final ConfigEntry<Boolean> dopplerApplyToCrosswindWind;
    public final ConfigEntry<String> dopplerSoundAllowlist;
    public final ConfigEntry<String> dopplerSoundDenylist;

    // Create trains and long-range emitters
    public final ConfigEntry<Double> trainBodyLevel;
    public final ConfigEntry<Double> trainBodyTone;
    public final ConfigEntry<Boolean> trainLargeEmitterPropagationEnabled;
    public final ConfigEntry<Double> trainWhistleLevel;
    public final ConfigEntry<Double> stationaryWhistleLevel;
    public final ConfigEntry<Double> trainStopLevel;
    public final ConfigEntry<Double> trainChuffLevel;
    public final ConfigEntry<Boolean> trainStopLongRangeEnabled;
    public final ConfigEntry<Boolean> stationaryWhistleLongRangeEnabled;
    public final ConfigEntry<Boolean> longRangeEmittersEnabled;

    // Create Propulsion thrusters
    public final ConfigEntry<Boolean> createPropulsionThrusterLongRangeEnabled;
    /**
     * Min distance (0..4096), max distance (1..4096) and absolute cap (1..4096) are each clamped
     * on their own, and nothing here orders them. A file with min 300 and max 200 loads those
     * values unchanged, so any code that reads them can see min above max.
     */
    public final ConfigEntry<Double> createPropulsionThrusterMinDistance;
    public final ConfigEntry<Double> createPropulsionThrusterMaxDistance;
    public final ConfigEntry<Double> createPropulsionThrusterAbsoluteCapBlocks;
    public final ConfigEntry<Double> createPropulsionThrusterThrustFloorKn;
    /**
     * The reference thrust's lower bound of 0.001 keeps it above zero, so it can never be read as
     * 0. The thrust floor just above it, in contrast, may be set to exactly 0.
     */
    public final ConfigEntry<Double> createPropulsionThrusterReferenceThrustKn;
    public final ConfigEntry<Double> createPropulsionThrusterPowerExponent;
    public final ConfigEntry<Double> createPropulsionThrusterReferenceDistanceFraction;
    public final ConfigEntry<Double> createPropulsionThrusterRolloffFactor;

    // Propeller long range
    public final ConfigEntry<Boolean> propellerLongRangeEnabled;
    /**
     * A free string that defaults to "default". Like every string entry, it is not checked against
     * a set of allowed values here.
     */
    public final ConfigEntry<String> propellerLongRangeProfile;
    public final ConfigEntry<Double> propellerLongRangeMaxDistance;
    public final ConfigEntry<Double> propellerLongRangeMinDistance;
    public final ConfigEntry<Double> propellerLongRangeAbsoluteCapBlocks;
    public final ConfigEntry<Double> propellerLongRangeMaxProcessingDistance;
    public final ConfigEntry<Integer> propellerLongRangeSmallFallbackSails;
    public final ConfigEntry<Integer> propellerLongRangeLargeFallbackSails;
    public final ConfigEntry<Integer> propellerLongRangeSizeReferenceSails;
    public final ConfigEntry<Double> propellerLongRangeRpmReference;
    public final ConfigEntry<Double> propellerLongRangeSizeExponent;
    public final ConfigEntry<Double> propellerLongRangeRpmExponent;
    public final ConfigEntry<Double> propellerLongRangePitchAtReferenceRpm;
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceFraction;
    /**
     * The reference distance min (0..1024, default 8) and max (0..4096, default 64) are clamped
     * separately. As with the other pairs in this class, a file can therefore set min above max,
     * and it loads that way.
     */
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceMin;
    public final ConfigEntry<Double> propellerLongRangeReferenceDistanceMax;
    public final ConfigEntry<Double> propellerLongRangeRolloffFactor;
    public final ConfigEntry<Boolean> propellerLongRangeApplyInSafeMode;
    public final ConfigEntry<Boolean> propellerLongRangeApplyToCrosswindVehiclePropellers;
    public final ConfigEntry<Double> propellerLongRangeCloseEndBlocks;
    public final ConfigEntry<Double> propellerLongRangeMidEndBlocks;
    public final ConfigEntry<Double> propellerLongRangeMidGain;
    public final ConfigEntry<Double> propellerLongRangeFarMinGain;

    // Propeller far field
    public final ConfigEntry<Boolean> propellerFarFieldEnabled;
    public final ConfigEntry<Double> propellerFarFieldStartFraction;
    public final ConfigEntry<Double> propellerFarFieldStartBlocks;
    public final ConfigEntry<Double> propellerFarFieldFullBlocks;
    public final ConfigEntry<Double> propellerFarFieldStartRatio;
    public final ConfigEntry<Double> propellerFarFieldFullRatio;
    public final ConfigEntry<Double> propellerFarFieldDirectCutoffAtMax;
    public final ConfigEntry<Double> propellerFarFieldDirectGainAtMax;
    public final ConfigEntry<Double> propellerFarCutoffMin;
    public final ConfigEntry<Double> propellerFarFieldAirAbsorptionBonus;
    public final ConfigEntry<Boolean> propellerFarCompensateHighSourceVolume;
    public final ConfigEntry<Double> propellerFarSourceVolumeCompensationStrength;
    public final ConfigEntry<Double> propellerFarFieldSkipReverbAfterDistance;

    // Propeller outside exposure
    public final ConfigEntry<Boolean> propellerOutsideExposureEnabled;
    /**
     * The outside-exposure sample count and update interval are integers with floors above zero (4
     * and 1), so neither can be configured to 0.
     */
    public final ConfigEntry<Integer> propellerOutsideExposureSamples;
    public final ConfigEntry<Double> propellerOutsideExposureRayLength;
    public final ConfigEntry<Integer> propellerOutsideExposureUpdateTicks;
    public final ConfigEntry<Double> propellerOutsideExposureSmoothingAlpha;
    public final ConfigEntry<String> propellerOutsideCompensationMode;
    public final ConfigEntry<Double> propellerOutsideExposureUpwardBias;
    public final ConfigEntry<Double> propellerOutsideExposureHorizontalBias;
    public final ConfigEntry<Double> propellerOutsideExposureDownwardBias;
    public final ConfigEntry<Double> propellerOutsideCompensationStart;
    public final ConfigEntry<Double> propellerOutsideCompensationFull;
    public final ConfigEntry<Double> propellerOutsideGainCompensationStrength;
    public final ConfigEntry<Double> propellerOutsideCutoffCompensationStrength;
    public final ConfigEntry<Double> propellerOutsideMinGainAtFullExposure;
    public final ConfigEntry<Double> propellerOutsideMinCutoffAtFullExposure;
    public final ConfigEntry<Double> propellerOutsideOcclusionReductionStrength;
    public final ConfigEntry<Double> propellerOutsideMinOcclusionScale;

    // Propeller shelter suppression
    public final ConfigEntry<Boolean> propellerShelterSuppressionEnabled;
    /**
     * By default the full threshold (0.15) sits below the start threshold (0.45). Both are clamped
     * only to 0..1, so which of the two is larger is whatever the file says.
     */
    public final ConfigEntry<Double> propellerShelterExposureFull;
    public final ConfigEntry<Double> propellerShelterExposureStart;
    public final ConfigEntry<Double> propellerShelterMaxExtraOcclusion;
    public final ConfigEntry<Double> propellerShelterOcclusionStrength;
    public final ConfigEntry<Double> propellerShelterGainStrength;
    public final ConfigEntry<Double> propellerShelterCutoffStrength;
    public final ConfigEntry<Double> propellerShelterNearFieldStrength;
    public final ConfigEntry<Double> propellerShelterNearFieldMinScale;
    public final ConfigEntry<Double> propellerShelterDistanceStart;
    public final ConfigEntry<Double> propellerShelterDistanceFull;

    // Propeller large-emitter occlusion
    public final ConfigEntry<Boolean> propellerLargeEmitterOcclusionEnabled;
    /**
     * The small, large and max sample counts all share the range 1..64. Max defaults to 64, the
     * top of its range, so it can only be lowered; a file value of 100 reads back as 64.
     */
    public final ConfigEntry<Integer> propellerLargeEmitterSmallSamples;
    public final ConfigEntry<Integer> propellerLargeEmitterLargeSamples;
    public final ConfigEntry<Integer> propellerLargeEmitterMaxSamples;
    public final ConfigEntry<Double> propellerLargeEmitterInnerRadiusFactor;
    public final ConfigEntry<Double> propellerLargeEmitterOuterRadiusFactor;
    public final ConfigEntry<Double> propellerLargeEmitterCenterWeight;
    public final ConfigEntry<Double> propellerLargeEmitterTrimWorstFraction;
    public final ConfigEntry<Double> propellerLargeEmitterOpenSampleOcclusion;

    // Multipath routes
    public final ConfigEntry<Boolean> multipathEnabled;
    public final ConfigEntry<Integer> multipathMaxRoutesPerGroup;
    public final ConfigEntry<Boolean> multipathApertureEnabled;
    public final ConfigEntry<Boolean> multipathEdgeDiffractionEnabled;
    public final ConfigEntry<Integer> multipathRouteAttackMs;
    public final ConfigEntry<Integer> multipathRouteReleaseMs;
    public final ConfigEntry<Integer> multipathRouteSwitchMs;
    public final ConfigEntry<Double> multipathMaxSearchDistance;
    public final ConfigEntry<Integer> multipathMaxSearchNodes;
    public final ConfigEntry<Integer> multipathMaxCandidates;
    public final ConfigEntry<Double> multipathMinDirectionalSeparation;
    public final ConfigEntry<Double> multipathEnergyCap;
    public final ConfigEntry<Double> multipathDirectMinEnergyShare;
    public final ConfigEntry<Double> multipathApertureGainScale;
    public final ConfigEntry<Double> multipathApertureAreaExponent;
    public final ConfigEntry<Double> multipathApertureDistancePenalty;
    public final ConfigEntry<Double> multipathEdgeGainScale;
    public final ConfigEntry<Double> multipathEdgeBendPenalty;
    public final ConfigEntry<Double> multipathEdgeCutoffScale;
    /**
     * Both multipath diagnostic switches default to false, while every other boolean in the
     * multipath group defaults to true.
     */
    public final ConfigEntry<Boolean> multipathDebugLogging;
    public final ConfigEntry<Boolean> multipathRecorderDetail;

    // Propeller minor occluders
    public final ConfigEntry<Boolean> propellerMinorOccludersEnabled;
    public final ConfigEntry<Double> propellerMinorOccluderFactor;
    public final ConfigEntry<Double> propellerMinorOccluderFarFactor;
    public final ConfigEntry<Double> propellerMinorOccluderCloseFactor;
    public final ConfigEntry<Double> propellerMinorOccluderVolumeThreshold;
    public final ConfigEntry<Double> propellerMinorOccluderMaxContribution;
    public final ConfigEntry<Double> propellerMinorOccluderDistanceStart;
    public final ConfigEntry<Double> propellerMinorOccluderDistanceFull;

    // Propeller near field and occlusion smoothing
    public final ConfigEntry<Double> propellerNearFieldGainFloor;
    public final ConfigEntry<Double> propellerNearFieldCutoffFloor;
    public final ConfigEntry<Double> propellerNearFieldDistanceStart;
    public final ConfigEntry<Double> propellerNearFieldDistanceFull;
    public final ConfigEntry<Boolean> propellerNearFieldScaleDistanceByRadius;
    public final ConfigEntry<Double> propellerOcclusionSmoothingAttackAlpha;
    public final ConfigEntry<Double> propellerOcclusionSmoothingReleaseAlpha;
    public final ConfigEntry<Double> propellerOcclusionSmoothingDeadbandBlocks;
    public final ConfigEntry<Double> propellerOcclusionSmoothingMaxChangePerTick;
    public final ConfigEntry<Integer> propellerOcclusionCacheTtlTicks;
    /**
     * Declared and registered in the near-field and smoothing group, although its name starts like
     * the large-emitter entries. Its key is propeller_large_emitter_solid_sample_fraction, with
     * default 0.7 in 0..1.
     */
    public final ConfigEntry<Double> propellerLargeEmitterSolidSampleFraction;

    // Distant Horizons far-terrain occlusion of propellers
    public final ConfigEntry<Boolean> distantHorizonsFarPropellerOcclusionEnabled;
    public final ConfigEntry<Double> distantHorizonsFarPropellerMinDistance;
    public final ConfigEntry<Integer> distantHorizonsFarPropellerProbeIntervalTicks;
    public final ConfigEntry<Double> distantHorizonsFarPropellerMaxStrength;
    public final ConfigEntry<Double> distantHorizonsFarPropellerGainAtFullOcclusion;
    public final ConfigEntry<Double> distantHorizonsFarPropellerCutoffAtFullOcclusion;
    public final ConfigEntry<Integer> distantHorizonsFarPropellerMaxRayLength;
    public final ConfigEntry<Boolean> distantHorizonsFarPropellerDebugLogging;

    // Sound start limits and impact-burst dedupe
    public final ConfigEntry<Integer> soundPhysicsMaxSoundStartsPerTick;
    /**
     * Unlike the sound-start limit above, whose floor is 1, the debug ray budget may be set to 0.
     * Its ceiling of 65536 is also far above the 1024 cap on sound starts.
     */
    public final ConfigEntry<Integer> soundPhysicsMaxDebugRaysPerTick;
    public final ConfigEntry<Boolean> soundPhysicsImpactBurstDedupeEnabled;
    public final ConfigEntry<Boolean> soundPhysicsImpactBurstDedupeApplyToTickableSounds;
    public final ConfigEntry<Double> soundPhysicsImpactBurstDedupeRadius;
    public final ConfigEntry<Integer> soundPhysicsImpactBurstDedupeTicks;
    public final ConfigEntry<Boolean> soundPhysicsPreplayFallbackEnabled;

    // Reflection field (not in the diagnostics dump)
    public final ConfigEntry<Double> attenuationFactor;

    // Flight recorder (not in the diagnostics dump)
    public final ConfigEntry<Boolean> flightRecorderAutoSessionPerWorldJoin;
    public final ConfigEntry<Boolean> flightRecorderEmitChatMarkers;
    public final ConfigEntry<Boolean> flightRecorderEmitLogMarkers;
    public final ConfigEntry<Boolean> flightRecorderEnabled;
    public final ConfigEntry<String> flightRecorderExtremeDetailInputMode;
    public final ConfigEntry<String> flightRecorderHighDetailInputMode;

    // Occlusion and reflection limits (not in the diagnostics dump)
    public final ConfigEntry<Double> maxOcclusion;
    public final ConfigEntry<Double> maxSoundProcessingDistance;
    public final ConfigEntry<Integer> propellerDiffractionSourceSamples;
    public final ConfigEntry<Double> propellerHeavyObstructionEnclosedCutoffFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionEnclosedGainFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionOutdoorCutoffFloor;
    public final ConfigEntry<Double> propellerHeavyObstructionOutdoorGainFloor;
    public final ConfigEntry<Double> propellerOcclusionCutoffMaxRatioPerUpdate;
    public final ConfigEntry<Double> propellerOcclusionGainMaxChangePerUpdate;
    public final ConfigEntry<Boolean> redirectNonOccludedSounds;
    public final ConfigEntry<Double> reverbAttenuationDistance;
    public final ConfigEntry<Boolean> soundDirectionEvaluation;

    /**
     * Each call asks the builder for every entry and fills every final field before advancing the
     * shared generation. An older instance therefore keeps its own entries, while
     * clientReloadGeneration moves past the number it was built under.
     */
    public SoundPhysicsConfig(ConfigBuilder builder) {
        // General switches and logging
        enabled = builder.booleanEntry("enabled", true);
        renderOcclusion = builder.booleanEntry("render_occlusion", false);
        renderSoundBounces = builder.booleanEntry("render_sound_bounces", false);
        debugLogging = builder.booleanEntry("debug_logging", false);
        occlusionLogging = builder.booleanEntry("occlusion_logging", false);
        environmentLogging = builder.booleanEntry("environment_logging", false);
        performanceLogging = builder.booleanEntry("performance_logging", false);
        dopplerDebugLogging = builder.booleanEntry("doppler_debug_logging", false);
        acousticPropagationEnabled = builder.booleanEntry("acoustic_propagation_enabled", true);
        soundPhysicsPolicyDebugLogging = builder.booleanEntry("sound_policy_debug_logging", false);
        sableAcousticDebugLogging = builder.booleanEntry("sable_acoustic_debug_logging", false);
        soundPhysicsTraceLogging = builder.booleanEntry("sound_physics_trace_logging", false);
        openAlErrorChecks = builder.booleanEntry("openal_error_checks", false);
        adaptiveReflectionBudgetEnabled = builder.booleanEntry("adaptive_reflection_budget_enabled", true);
        // Milliseconds, default 50, clamped to 0..2000. A file value of 5000 becomes 2000 and -10
        // becomes 0, while 0 itself is allowed.
        directFilterSmoothingTimeMs = builder.integerEntry("direct_filter_smoothing_time_ms", 50, 0, 2000);
        sableAcousticsEnabled = builder.booleanEntry("sable_acoustics_enabled", true);
        createContraptionAcousticsEnabled = builder.booleanEntry("create_contraption_acoustics_enabled", true);
        forceRootAcousticProvider = builder.booleanEntry("force_root_acoustic_provider", false);

        // Which sounds sound physics applies to
        soundPhysicsApplyToWeatherSounds = builder.booleanEntry("sound_physics_apply_to_weather_sounds", true);
        soundPhysicsApplyToPositionalAmbientSounds = builder.booleanEntry("sound_physics_apply_to_positional_ambient_sounds", true);
        soundPhysicsApplyToPositionalAmbientMachinery = builder.booleanEntry("sound_physics_apply_to_positional_ambient_machinery", true);
        soundPhysicsApplyToRecords = builder.booleanEntry("sound_physics_apply_to_records", true);
        // Floor of 1 tick: a file value of 0 is read as 1, so this interval is never zero. A value
        // of 500 would be cut to 200.
        recordAcousticUpdateIntervalTicks = builder.integerEntry("record_acoustic_update_interval_ticks", 10, 1, 200);
        soundPhysicsApplyToMusic = builder.booleanEntry("sound_physics_apply_to_music", false);
        soundPhysicsApplyToCrosswindWind = builder.booleanEntry("sound_physics_apply_to_crosswind_wind", true);
        soundPhysicsSoundAllowlist = builder.stringEntry("sound_physics_sound_allowlist", "");
        soundPhysicsSoundDenylist = builder.stringEntry("sound_physics_sound_denylist", "");

        // Doppler
        dopplerEnabled = builder.booleanEntry("doppler_enabled", true);
        // The general, train and propeller Doppler strengths share default 1 and range 0..4. A
        // strength of 0 is allowed, and anything above 4 reads as 4; for example, 6.5 becomes 4.
        dopplerStrength = builder.doubleEntry("doppler_strength", 1.0D, 0.0D, 4.0D);
        trainDopplerStrength = builder.doubleEntry("train_doppler_strength", 1.0D, 0.0D, 4.0D);
        propellerDopplerStrength = builder.doubleEntry("propeller_doppler_strength", 1.0D, 0.0D, 4.0D);
        // Default 343 with a floor of 1, so the value read is always at least 1 and never zero. A
        // file that says 0 or a negative number still yields 1, and 250000 yields 100000.
        acousticSpeedOfSound = builder.doubleEntry("acoustic_speed_of_sound_blocks_per_second", 343.0D, 1.0D, 100000.0D);
        // The min pitch range 0.01..1 and the max pitch range 1..10 meet only at 1, so after
        // clamping the min can never exceed the max. The defaults allow pitch from 0.5 to 2; a
        // file min of 1.5 would read as 1.
        dopplerMinPitchMultiplier = builder.doubleEntry("doppler_min_pitch_multiplier", 0.5D, 0.01D, 1.0D);
        dopplerMaxPitchMultiplier = builder.doubleEntry("doppler_max_pitch_multiplier", 2.0D, 1.0D, 10.0D);
        // Interval 1..100 ticks, default 1, so by default it is every tick. A file value of 0
        // reads as 1, and 250 reads as 100.
        dopplerUpdateIntervalTicks = builder.integerEntry("doppler_update_interval_ticks", 1, 1, 100);
        dopplerSmoothingTimeMs = builder.integerEntry("doppler_smoothing_time_ms", 100, 0, 2000);
        dopplerApplyToBlockSounds = builder.booleanEntry("doppler_apply_to_block_sounds", true);
        dopplerApplyToEntitySounds = builder.booleanEntry("doppler_apply_to_entity_sounds", true);
        dopplerApplyToWeatherSounds = builder.booleanEntry("doppler_apply_to_weather_sounds", true);
        dopplerApplyToAmbientSounds = builder.booleanEntry("doppler_apply_to_ambient_sounds", true);
        dopplerApplyToPositionalAmbientSounds = builder.booleanEntry("doppler_apply_to_positional_ambient_sounds", true);
        dopplerApplyToSableDelegatedSounds = builder.booleanEntry("doppler_apply_to_sable_delegated_sounds", true);
        dopplerApplyToMusic = builder.booleanEntry("doppler_apply_to_music", false);
        dopplerApplyToRecords = builder.booleanEntry("doppler_apply_to_records", false);
        dopplerApplyToAeronauticsPropellers = builder.booleanEntry("doppler_apply_to_aeronautics_propellers", true);
        dopplerApplyToPositionalAmbientMachinery = builder.booleanEntry("doppler_apply_to_positional_ambient_machinery", true);
        dopplerApplyToCrosswindWind = builder.booleanEntry("doppler_apply_to_crosswind_wind", true);
        dopplerSoundAllowlist = builder.stringEntry("doppler_sound_allowlist", "");
        dopplerSoundDenylist = builder.stringEntry("doppler_sound_denylist", "");

        // Create trains and long-range emitters
        trainBodyLevel = builder.doubleEntry("train_body_level", 1.0D, 0.0D, 4.0D);
        // Body tone is bounded at 2, while the neighbouring level entries reach 4; all of them
        // default to 1. A tone of 3 in the file reads as 2.
        trainBodyTone = builder.doubleEntry("train_body_tone", 1.0D, 0.0D, 2.0D);
        trainLargeEmitterPropagationEnabled = builder.booleanEntry("train_large_emitter_propagation_enabled", true);
        trainWhistleLevel = builder.doubleEntry("train_whistle_level", 1.0D, 0.0D, 4.0D);
        stationaryWhistleLevel = builder.doubleEntry("stationary_whistle_level", 1.0D, 0.0D, 4.0D);
        trainStopLevel = builder.doubleEntry("train_stop_level", 1.0D, 0.0D, 4.0D);
        trainChuffLevel = builder.doubleEntry("train_chuff_level", 1.0D, 0.0D, 4.0D);
        trainStopLongRangeEnabled = builder.booleanEntry("train_stop_long_range_enabled", true);
        stationaryWhistleLongRangeEnabled = builder.booleanEntry("stationary_whistle_long_range_enabled", true);
        longRangeEmittersEnabled = builder.booleanEntry("long_range_emitters_enabled", true);

        // Create Propulsion thrusters
        createPropulsionThrusterLongRangeEnabled = builder.booleanEntry("create_propulsion_thruster_long_range_enabled", true);
        createPropulsionThrusterMinDistance = builder.doubleEntry("create_propulsion_thruster_min_distance", 16.0D, 0.0D, 4096.0D);
        createPropulsionThrusterMaxDistance = builder.doubleEntry("create_propulsion_thruster_max_distance", 256.0D, 1.0D, 4096.0D);
        createPropulsionThrusterAbsoluteCapBlocks = builder.doubleEntry("create_propulsion_thruster_absolute_cap_blocks", 512.0D, 1.0D, 4096.0D);
        createPropulsionThrusterThrustFloorKn = builder.doubleEntry("create_propulsion_thruster_thrust_floor_kn", 1.0D, 0.0D, 100000.0D);
        createPropulsionThrusterReferenceThrustKn = builder.doubleEntry("create_propulsion_thruster_reference_thrust_kn", 100.0D, 0.001D, 100000.0D);
        createPropulsionThrusterPowerExponent = builder.doubleEntry("create_propulsion_thruster_power_exponent", 0.5D, 0.0D, 4.0D);
        createPropulsionThrusterReferenceDistanceFraction = builder.doubleEntry("create_propulsion_thruster_reference_distance_fraction", 0.25D, 0.0D, 1.0D);
        createPropulsionThrusterRolloffFactor = builder.doubleEntry("create_propulsion_thruster_rolloff_factor", 1.0D, 0.0D, 10.0D);

        // Propeller long range
        propellerLongRangeEnabled = builder.booleanEntry("propeller_long_range_enabled", true);
        propellerLongRangeProfile = builder.stringEntry("propeller_long_range_profile", "default");
        // Max distance is 1..4096 with default 256, and min distance is 0..4096 with default 32.
        // Only max has a floor above zero, and nothing stops a file from putting min above max.
        propellerLongRangeMaxDistance = builder.doubleEntry("propeller_long_range_max_distance", 256.0D, 1.0D, 4096.0D);
        propellerLongRangeMinDistance = builder.doubleEntry("propeller_long_range_min_distance", 32.0D, 0.0D, 4096.0D);
        propellerLongRangeAbsoluteCapBlocks = builder.doubleEntry("propeller_long_range_absolute_cap_blocks", 512.0D, 1.0D, 4096.0D);
        // The max processing distance defaults to 512, the same as the absolute cap on the line
        // above. Each is still clamped separately to 1..4096, so the two can drift apart in a
        // file.
        propellerLongRangeMaxProcessingDistance = builder.doubleEntry("propeller_long_range_max_processing_distance", 512.0D, 1.0D, 4096.0D);
        propellerLongRangeSmallFallbackSails = builder.integerEntry("propeller_long_range_small_fallback_sails", 4, 1, 256);
        propellerLongRangeLargeFallbackSails = builder.integerEntry("propeller_long_range_large_fallback_sails", 8, 1, 256);
        propellerLongRangeSizeReferenceSails = builder.integerEntry("propeller_long_range_size_reference_sails", 8, 1, 256);
        // A floor of 1 keeps the RPM reference positive; a file value of 0 reads as 1, and the
        // default is 192.
        propellerLongRangeRpmReference = builder.doubleEntry("propeller_long_range_rpm_reference", 192.0D, 1.0D, 4096.0D);
        propellerLongRangeSizeExponent = builder.doubleEntry("propeller_long_range_size_exponent", 0.5D, 0.0D, 4.0D);
        propellerLongRangeRpmExponent = builder.doubleEntry("propeller_long_range_rpm_exponent", 1.0D, 0.0D, 4.0D);
        // Only 0.5..2 is accepted, with 1 by default. A file value of 3 reads as 2 and 0.1 reads
        // as 0.5.
        propellerLongRangePitchAtReferenceRpm = builder.doubleEntry("propeller_long_range_pitch_at_reference_rpm", 1.0D, 0.5D, 2.0D);
        propellerLongRangeReferenceDistanceFraction = builder.doubleEntry("propeller_long_range_reference_distance_fraction", 0.1D, 0.0D, 1.0D);
        propellerLongRangeReferenceDistanceMin = builder.doubleEntry("propeller_long_range_reference_distance_min", 8.0D, 0.0D, 1024.0D);
        propellerLongRangeReferenceDistanceMax = builder.doubleEntry("propeller_long_range_reference_distance_max", 64.0D, 0.0D, 4096.0D);
        propellerLongRangeRolloffFactor = builder.doubleEntry("propeller_long_range_rolloff_factor", 1.0D, 0.0D, 10.0D);
        propellerLongRangeApplyInSafeMode = builder.booleanEntry("propeller_long_range_apply_in_safe_mode", true);
        propellerLongRangeApplyToCrosswindVehiclePropellers = builder.booleanEntry("propeller_long_range_apply_to_crosswind_vehicle_propellers", true);
        // Close end defaults to 32 and mid end to 128 blocks, both within 0..4096. The mid gain of
        // 0.6 and far min gain of 0.15 below are both within 0..1.
        propellerLongRangeCloseEndBlocks = builder.doubleEntry("propeller_long_range_close_end_blocks", 32.0D, 0.0D, 4096.0D);
        propellerLongRangeMidEndBlocks = builder.doubleEntry("propeller_long_range_mid_end_blocks", 128.0D, 0.0D, 4096.0D);
        propellerLongRangeMidGain = builder.doubleEntry("propeller_long_range_mid_gain", 0.6D, 0.0D, 1.0D);
        propellerLongRangeFarMinGain = builder.doubleEntry("propeller_long_range_far_min_gain", 0.15D, 0.0D, 1.0D);

        // Propeller far field
        propellerFarFieldEnabled = builder.booleanEntry("propeller_far_field_enabled", true);
        propellerFarFieldStartFraction = builder.doubleEntry("propeller_far_field_start_fraction", 0.5D, 0.0D, 1.0D);
        // Start defaults to 64 and full to 256 blocks, both within 0..4096. Full matches the
        // long-range group's default max distance of 256, but nothing here links the two values.
        propellerFarFieldStartBlocks = builder.doubleEntry("propeller_far_field_start_blocks", 64.0D, 0.0D, 4096.0D);
        propellerFarFieldFullBlocks = builder.doubleEntry("propeller_far_field_full_blocks", 256.0D, 0.0D, 4096.0D);
        propellerFarFieldStartRatio = builder.doubleEntry("propeller_far_field_start_ratio", 0.5D, 0.0D, 1.0D);
        propellerFarFieldFullRatio = builder.doubleEntry("propeller_far_field_full_ratio", 1.0D, 0.0D, 1.0D);
        propellerFarFieldDirectCutoffAtMax = builder.doubleEntry("propeller_far_field_direct_cutoff_at_max", 0.35D, 0.0D, 1.0D);
        propellerFarFieldDirectGainAtMax = builder.doubleEntry("propeller_far_field_direct_gain_at_max", 0.6D, 0.0D, 1.0D);
        propellerFarCutoffMin = builder.doubleEntry("propeller_far_cutoff_min", 0.1D, 0.0D, 1.0D);
        propellerFarFieldAirAbsorptionBonus = builder.doubleEntry("propeller_far_field_air_absorption_bonus", 0.25D, 0.0D, 4.0D);
        propellerFarCompensateHighSourceVolume = builder.booleanEntry("propeller_far_compensate_high_source_volume", true);
        propellerFarSourceVolumeCompensationStrength = builder.doubleEntry("propeller_far_source_volume_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerFarFieldSkipReverbAfterDistance = builder.doubleEntry("propeller_far_field_skip_reverb_after_distance", 192.0D, 0.0D, 4096.0D);

        // Propeller outside exposure
        propellerOutsideExposureEnabled = builder.booleanEntry("propeller_outside_exposure_enabled", true);
        // Sample count 4..96, default 32. A file value of 2 reads as 4, and 200 reads as 96.
        propellerOutsideExposureSamples = builder.integerEntry("propeller_outside_exposure_samples", 32, 4, 96);
        propellerOutsideExposureRayLength = builder.doubleEntry("propeller_outside_exposure_ray_length", 256.0D, 4.0D, 512.0D);
        // Interval 1..200 ticks, default 5; a file value of 0 reads as 1. The smoothing alpha on
        // the next line is clamped to 0..1 with default 0.25.
        propellerOutsideExposureUpdateTicks = builder.integerEntry("propeller_outside_exposure_update_ticks", 5, 1, 200);
        propellerOutsideExposureSmoothingAlpha = builder.doubleEntry("propeller_outside_exposure_smoothing_alpha", 0.25D, 0.0D, 1.0D);
        // One of legacy_blended_floor, floor_direct, occlusion_reduction; anything else reads as floor_direct.
        propellerOutsideCompensationMode = builder.stringEntry("propeller_outside_compensation_mode", "floor_direct");
        propellerOutsideExposureUpwardBias = builder.doubleEntry("propeller_outside_exposure_upward_bias", 1.0D, 0.0D, 4.0D);
        propellerOutsideExposureHorizontalBias = builder.doubleEntry("propeller_outside_exposure_horizontal_bias", 1.3D, 0.0D, 4.0D);
        propellerOutsideExposureDownwardBias = builder.doubleEntry("propeller_outside_exposure_downward_bias", 0.4D, 0.0D, 4.0D);
        // Start defaults to 0.2 and full to 0.6. Both are clamped to 0..1, with no order kept
        // between them.
        propellerOutsideCompensationStart = builder.doubleEntry("propeller_outside_compensation_start", 0.2D, 0.0D, 1.0D);
        propellerOutsideCompensationFull = builder.doubleEntry("propeller_outside_compensation_full", 0.6D, 0.0D, 1.0D);
        propellerOutsideGainCompensationStrength = builder.doubleEntry("propeller_outside_gain_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerOutsideCutoffCompensationStrength = builder.doubleEntry("propeller_outside_cutoff_compensation_strength", 0.5D, 0.0D, 1.0D);
        propellerOutsideMinGainAtFullExposure = builder.doubleEntry("propeller_outside_min_gain_at_full_exposure", 0.5D, 0.0D, 1.0D);
        propellerOutsideMinCutoffAtFullExposure = builder.doubleEntry("propeller_outside_min_cutoff_at_full_exposure", 0.6D, 0.0D, 1.0D);
        propellerOutsideOcclusionReductionStrength = builder.doubleEntry("propeller_outside_occlusion_reduction_strength", 0.75D, 0.0D, 1.0D);
        propellerOutsideMinOcclusionScale = builder.doubleEntry("propeller_outside_min_occlusion_scale", 0.4D, 0.0D, 1.0D);

        // Propeller shelter suppression
        propellerShelterSuppressionEnabled = builder.booleanEntry("propeller_shelter_suppression_enabled", true);
        propellerShelterExposureFull = builder.doubleEntry("propeller_shelter_exposure_full", 0.15D, 0.0D, 1.0D);
        propellerShelterExposureStart = builder.doubleEntry("propeller_shelter_exposure_start", 0.45D, 0.0D, 1.0D);
        // Max extra occlusion reaches 8, unlike the 0..1 strengths below it, and defaults to 4.
        propellerShelterMaxExtraOcclusion = builder.doubleEntry("propeller_shelter_max_extra_occlusion", 4.0D, 0.0D, 8.0D);
        propellerShelterOcclusionStrength = builder.doubleEntry("propeller_shelter_occlusion_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterGainStrength = builder.doubleEntry("propeller_shelter_gain_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterCutoffStrength = builder.doubleEntry("propeller_shelter_cutoff_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterNearFieldStrength = builder.doubleEntry("propeller_shelter_near_field_strength", 0.5D, 0.0D, 1.0D);
        propellerShelterNearFieldMinScale = builder.doubleEntry("propeller_shelter_near_field_min_scale", 0.2D, 0.0D, 1.0D);
        propellerShelterDistanceStart = builder.doubleEntry("propeller_shelter_distance_start", 4.0D, 0.0D, 1024.0D);
        propellerShelterDistanceFull = builder.doubleEntry("propeller_shelter_distance_full", 16.0D, 0.0D, 1024.0D);

        // Propeller large-emitter occlusion
        propellerLargeEmitterOcclusionEnabled = builder.booleanEntry("propeller_large_emitter_occlusion_enabled", true);
        propellerLargeEmitterSmallSamples = builder.integerEntry("propeller_large_emitter_small_samples", 12, 1, 64);
        propellerLargeEmitterLargeSamples = builder.integerEntry("propeller_large_emitter_large_samples", 24, 1, 64);
        propellerLargeEmitterMaxSamples = builder.integerEntry("propeller_large_emitter_max_samples", 64, 1, 64);
        propellerLargeEmitterInnerRadiusFactor = builder.doubleEntry("propeller_large_emitter_inner_radius_factor", 0.25D, 0.0D, 1.0D);
        propellerLargeEmitterOuterRadiusFactor = builder.doubleEntry("propeller_large_emitter_outer_radius_factor", 0.9D, 0.0D, 1.0D);
        // Center weight has the narrowest range in the group, 0..0.25, and defaults to 0, its
        // bottom. A file value of 0.5 reads as 0.25.
        propellerLargeEmitterCenterWeight = builder.doubleEntry("propeller_large_emitter_center_weight", 0.0D, 0.0D, 0.25D);
        // Trim fraction 0..0.75, default 0.15. A file value of 1.0 reads as 0.75, so the fraction
        // never reaches the whole set.
        propellerLargeEmitterTrimWorstFraction = builder.doubleEntry("propeller_large_emitter_trim_worst_fraction", 0.15D, 0.0D, 0.75D);
        // Open sample occlusion ranges from 0 to 16 with default 0.15, a far wider ceiling than
        // the fractions above it.
        propellerLargeEmitterOpenSampleOcclusion = builder.doubleEntry("propeller_large_emitter_open_sample_occlusion", 0.15D, 0.0D, 16.0D);

        // Multipath routes
        multipathEnabled = builder.booleanEntry("multipath_enabled", true);
        // Zero routes per group is allowed: the range is 0..16 with default 3, and 20 in the file
        // reads as 16.
        multipathMaxRoutesPerGroup = builder.integerEntry("multipath_max_routes_per_group", 3, 0, 16);
        multipathApertureEnabled = builder.booleanEntry("multipath_aperture_enabled", true);
        multipathEdgeDiffractionEnabled = builder.booleanEntry("multipath_edge_diffraction_enabled", true);
        // Attack defaults to 75 ms, release to 150 ms and switch to 250 ms. Each is clamped alone
        // to 0..5000, so release can be set shorter than attack.
        multipathRouteAttackMs = builder.integerEntry("multipath_route_attack_ms", 75, 0, 5000);
        multipathRouteReleaseMs = builder.integerEntry("multipath_route_release_ms", 150, 0, 5000);
        multipathRouteSwitchMs = builder.integerEntry("multipath_route_switch_ms", 250, 0, 5000);
        multipathMaxSearchDistance = builder.doubleEntry("multipath_max_search_distance", 12.0D, 1.0D, 64.0D);
        // Node budget 16..65536, default 2048. A file value of 4 reads as 16, so the search is
        // never configured below 16 nodes.
        multipathMaxSearchNodes = builder.integerEntry("multipath_max_search_nodes", 2048, 16, 65536);
        multipathMaxCandidates = builder.integerEntry("multipath_max_candidates", 16, 1, 256);
        multipathMinDirectionalSeparation = builder.doubleEntry("multipath_min_directional_separation", 0.25D, 0.0D, 2.0D);
        multipathEnergyCap = builder.doubleEntry("multipath_energy_cap", 1.0D, 0.0D, 4.0D);
        // Share 0..1, default 0.25. The energy cap on the line above runs 0..4 with default 1.
        multipathDirectMinEnergyShare = builder.doubleEntry("multipath_direct_min_energy_share", 0.25D, 0.0D, 1.0D);
        multipathApertureGainScale = builder.doubleEntry("multipath_aperture_gain_scale", 1.0D, 0.0D, 4.0D);
        multipathApertureAreaExponent = builder.doubleEntry("multipath_aperture_area_exponent", 0.5D, 0.0D, 4.0D);
        multipathApertureDistancePenalty = builder.doubleEntry("multipath_aperture_distance_penalty", 0.05D, 0.0D, 1.0D);
        multipathEdgeGainScale = builder.doubleEntry("multipath_edge_gain_scale", 0.5D, 0.0D, 4.0D);
        multipathEdgeBendPenalty = builder.doubleEntry("multipath_edge_bend_penalty", 0.5D, 0.0D, 4.0D);
        multipathEdgeCutoffScale = builder.doubleEntry("multipath_edge_cutoff_scale", 0.5D, 0.0D, 1.0D);
        multipathDebugLogging = builder.booleanEntry("multipath_debug_logging", false);
        multipathRecorderDetail = builder.booleanEntry("multipath_recorder_detail", false);

        // Propeller minor occluders
        propellerMinorOccludersEnabled = builder.booleanEntry("propeller_minor_occluders_enabled", true);
        // The base, far and close factors default to 0.5, 0.25 and 0.75. Each is clamped to 0..1,
        // and no order is enforced among them.
        propellerMinorOccluderFactor = builder.doubleEntry("propeller_minor_occluder_factor", 0.5D, 0.0D, 1.0D);
        propellerMinorOccluderFarFactor = builder.doubleEntry("propeller_minor_occluder_far_factor", 0.25D, 0.0D, 1.0D);
        propellerMinorOccluderCloseFactor = builder.doubleEntry("propeller_minor_occluder_close_factor", 0.75D, 0.0D, 1.0D);
        propellerMinorOccluderVolumeThreshold = builder.doubleEntry("propeller_minor_occluder_volume_threshold", 0.25D, 0.0D, 1.0D);
        propellerMinorOccluderMaxContribution = builder.doubleEntry("propeller_minor_occluder_max_contribution", 1.0D, 0.0D, 8.0D);
        // Same defaults (4 and 16) and range (0..1024) as the shelter distances, though held in
        // separate entries that can be set apart.
        propellerMinorOccluderDistanceStart = builder.doubleEntry("propeller_minor_occluder_distance_start", 4.0D, 0.0D, 1024.0D);
        propellerMinorOccluderDistanceFull = builder.doubleEntry("propeller_minor_occluder_distance_full", 16.0D, 0.0D, 1024.0D);

        // Propeller near field and occlusion smoothing
        propellerNearFieldGainFloor = builder.doubleEntry("propeller_near_field_gain_floor", 0.35D, 0.0D, 1.0D);
        propellerNearFieldCutoffFloor = builder.doubleEntry("propeller_near_field_cutoff_floor", 0.5D, 0.0D, 1.0D);
        // Start defaults to 4 and full to 12, both within 0..256. That is a narrower range than
        // the 0..1024 used by the shelter and minor occluder distances.
        propellerNearFieldDistanceStart = builder.doubleEntry("propeller_near_field_distance_start", 4.0D, 0.0D, 256.0D);
        propellerNearFieldDistanceFull = builder.doubleEntry("propeller_near_field_distance_full", 12.0D, 0.0D, 256.0D);
        propellerNearFieldScaleDistanceByRadius = builder.booleanEntry("propeller_near_field_scale_distance_by_radius", true);
        // Attack alpha defaults to 0.35 and release alpha to 0.2, both within 0..1. The deadband
        // (0..16) and max change per tick (0..64) below allow 0 as well.
        propellerOcclusionSmoothingAttackAlpha = builder.doubleEntry("propeller_occlusion_smoothing_attack_alpha", 0.35D, 0.0D, 1.0D);
        propellerOcclusionSmoothingReleaseAlpha = builder.doubleEntry("propeller_occlusion_smoothing_release_alpha", 0.2D, 0.0D, 1.0D);
        propellerOcclusionSmoothingDeadbandBlocks = builder.doubleEntry("propeller_occlusion_smoothing_deadband_blocks", 0.25D, 0.0D, 16.0D);
        propellerOcclusionSmoothingMaxChangePerTick = builder.doubleEntry("propeller_occlusion_smoothing_max_change_per_tick", 1.0D, 0.0D, 64.0D);
        // TTL 1..200 ticks, default 10. A file value of 0 reads as 1, so the TTL is never zero.
        propellerOcclusionCacheTtlTicks = builder.integerEntry("propeller_occlusion_cache_ttl_ticks", 10, 1, 200);
        propellerLargeEmitterSolidSampleFraction = builder.doubleEntry("propeller_large_emitter_solid_sample_fraction", 0.7D, 0.0D, 1.0D);

        // Distant Horizons far-terrain occlusion of propellers
        distantHorizonsFarPropellerOcclusionEnabled = builder.booleanEntry("distant_horizons_far_propeller_occlusion_enabled", true);
        // Min distance defaults to 128 within 0..8192. Only max_sound_processing_distance, at
        // 1..8192, reaches as far among the distance entries.
        distantHorizonsFarPropellerMinDistance = builder.doubleEntry("distant_horizons_far_propeller_min_distance", 128.0D, 0.0D, 8192.0D);
        distantHorizonsFarPropellerProbeIntervalTicks = builder.integerEntry("distant_horizons_far_propeller_probe_interval_ticks", 20, 1, 1200);
        distantHorizonsFarPropellerMaxStrength = builder.doubleEntry("distant_horizons_far_propeller_max_strength", 0.8D, 0.0D, 1.0D);
        distantHorizonsFarPropellerGainAtFullOcclusion = builder.doubleEntry("distant_horizons_far_propeller_gain_at_full_occlusion", 0.5D, 0.0D, 1.0D);
        distantHorizonsFarPropellerCutoffAtFullOcclusion = builder.doubleEntry("distant_horizons_far_propeller_cutoff_at_full_occlusion", 0.3D, 0.0D, 1.0D);
        // Integer ray length 16..16384, default 2048. A file value of 10 reads as 16.
        distantHorizonsFarPropellerMaxRayLength = builder.integerEntry("distant_horizons_far_propeller_max_ray_length", 2048, 16, 16384);
        distantHorizonsFarPropellerDebugLogging = builder.booleanEntry("distant_horizons_far_propeller_debug_logging", false);

        // Sound start limits and impact-burst dedupe
        soundPhysicsMaxSoundStartsPerTick = builder.integerEntry("sound_physics_max_sound_starts_per_tick", 64, 1, 1024);
        soundPhysicsMaxDebugRaysPerTick = builder.integerEntry("sound_physics_max_debug_rays_per_tick", 256, 0, 65536);
        soundPhysicsImpactBurstDedupeEnabled = builder.booleanEntry("sound_physics_impact_burst_dedupe_enabled", true);
        soundPhysicsImpactBurstDedupeApplyToTickableSounds = builder.booleanEntry("sound_physics_impact_burst_dedupe_apply_to_tickable_sounds", false);
        soundPhysicsImpactBurstDedupeRadius = builder.doubleEntry("sound_physics_impact_burst_dedupe_radius", 1.5D, 0.0D, 32.0D);
        // Dedupe ticks may be 0, within 0..100, with default 2. The radius above is 0..32 with
        // default 1.5.
        soundPhysicsImpactBurstDedupeTicks = builder.integerEntry("sound_physics_impact_burst_dedupe_ticks", 2, 0, 100);
        soundPhysicsPreplayFallbackEnabled = builder.booleanEntry("sound_physics_preplay_fallback_enabled", true);

        // Reflection field (not in the diagnostics dump)
        attenuationFactor = builder.doubleEntry("attenuation_factor", 1.0D, 0.1D, 10.0D);

        // Flight recorder (not in the diagnostics dump)
        flightRecorderAutoSessionPerWorldJoin = builder.booleanEntry("flight_recorder_auto_session_per_world_join", true);
        flightRecorderEmitChatMarkers = builder.booleanEntry("flight_recorder_emit_chat_markers", true);
        flightRecorderEmitLogMarkers = builder.booleanEntry("flight_recorder_emit_log_markers", true);
        // The recorder itself defaults to false, while its session and marker switches above
        // default to true.
        flightRecorderEnabled = builder.booleanEntry("flight_recorder_enabled", false);
        // Both are parsed by SpraFlightRecorderInputMode.valueOfSafe.
        flightRecorderExtremeDetailInputMode = builder.stringEntry("flight_recorder_extreme_detail_input_mode", "toggle");
        flightRecorderHighDetailInputMode = builder.stringEntry("flight_recorder_high_detail_input_mode", "toggle");

        // Occlusion and reflection limits (not in the diagnostics dump)
        maxOcclusion = builder.doubleEntry("max_occlusion", 64.0D, 0.0D, 1024.0D);
        // Default 512 with a floor of 1 and a ceiling of 8192. A file value of 0 reads as 1.
        maxSoundProcessingDistance = builder.doubleEntry("max_sound_processing_distance", 512.0D, 1.0D, 8192.0D);
        // Sample count 2..16 with default 16, the top of the range, so it can only be lowered. A
        // file value of 1 reads as 2.
        propellerDiffractionSourceSamples = builder.integerEntry("propeller_diffraction_source_samples", 16, 2, 16);
        propellerHeavyObstructionEnclosedCutoffFloor = builder.doubleEntry("propeller_heavy_obstruction_enclosed_cutoff_floor", 0.05D, 0.0D, 1.0D);
        propellerHeavyObstructionEnclosedGainFloor = builder.doubleEntry("propeller_heavy_obstruction_enclosed_gain_floor", 0.05D, 0.0D, 1.0D);
        propellerHeavyObstructionOutdoorCutoffFloor = builder.doubleEntry("propeller_heavy_obstruction_outdoor_cutoff_floor", 0.15D, 0.0D, 1.0D);
        propellerHeavyObstructionOutdoorGainFloor = builder.doubleEntry("propeller_heavy_obstruction_outdoor_gain_floor", 0.15D, 0.0D, 1.0D);
        // A floor of 1 on this per-update ratio means 0.5 in the file reads as 1. The default is
        // 1.5 and the ceiling is 100.
        propellerOcclusionCutoffMaxRatioPerUpdate = builder.doubleEntry("propeller_occlusion_cutoff_max_ratio_per_update", 1.5D, 1.0D, 100.0D);
        propellerOcclusionGainMaxChangePerUpdate = builder.doubleEntry("propeller_occlusion_gain_max_change_per_update", 0.1D, 0.0D, 1.0D);
        redirectNonOccludedSounds = builder.booleanEntry("redirect_non_occluded_sounds", true);
        // Defaults to 0, the bottom of its 0..1024 range.
        reverbAttenuationDistance = builder.doubleEntry("reverb_attenuation_distance", 0.0D, 0.0D, 1024.0D);
        soundDirectionEvaluation = builder.booleanEntry("sound_direction_evaluation", false);

        // Runs only after every entry above has been assigned. If any builder call throws, the
        // constructor exits before this line and the generation does not move.
        RELOAD_GENERATION.incrementAndGet();
    }

    /**
     * 0 until the first config is built; every construction, that is every load or reload, moves it
     * on by one. Caches store it to notice that the config they were built under is gone.
     */
    public static long clientReloadGeneration() {
        // A plain read that is not tied to any instance. It reflects the most recent construction,
        // which need not be the config a given caller holds.
        return RELOAD_GENERATION.get();
    }
}
