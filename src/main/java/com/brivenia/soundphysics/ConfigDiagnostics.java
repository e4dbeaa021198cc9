/*
 * Builds plain-text diagnostic reports about where the settings file sits on disk and what the
 * live configuration holds, and writes a copy of those values next to the settings file. Two path
 * helpers derive the settings folder and file from a given config folder. configPathLines joins
 * those paths with file-system checks and a one-line summary from criticalValuesSummary.
 * configDumpLines adds the full key=value list from configValueLines, and exportExample writes
 * that same list to a sibling ".example" file. The value readers read the static
 * SoundPhysicsMod.CONFIG on each call and print a "not_initialized" marker when it is null, so
 * they work before the configuration exists.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless utility holder: every member is static and the only constructor is private, so callers
 * use the class name directly and nothing is cached between calls. Each report is rebuilt from the
 * current configuration and the current file system every time it is requested.
 */
public final class ConfigDiagnostics
{
    /**
     * Private and empty so the class cannot be instantiated from outside; no instance state exists
     * to set up.
     */
    private ConfigDiagnostics()
    {
    }

    /**
     * Pure path arithmetic with no file-system access, so the folder need not exist yet. For
     * example, a config folder of "config" yields "config/sound_physics_remastered", still
     * relative if the input was relative. Every other path in this class is built from this one,
     * so changing the folder name here moves the report, the existence check and the exported
     * example together.
     */
    public static Path configDirectory(Path configFolder)
    {
        return configFolder.resolve("sound_physics_remastered");
    }

    /**
     * Appends the fixed file name to the folder from configDirectory, giving for example
     * "config/sound_physics_remastered/soundphysics.properties". Nothing here checks that the file
     * exists; configPathLines and lastModifiedText do that separately.
     */
    public static Path soundPhysicsConfigPath(Path configFolder)
    {
        return configDirectory(configFolder).resolve("soundphysics.properties");
    }

    /**
     * Returns a fresh mutable list of human-readable lines, one per fact, in a fixed order:
     * identifier, resolved directories, file presence, modification time, then the one-line value
     * summary. configDumpLines copies this list before extending it, so callers here may add to
     * the returned list without affecting later calls.
     */
    public static List<String> configPathLines(Path gameDirectory, Path configFolder)
    {
        // Computed once and reused by the path, existence and timestamp lines so all three
        // describe the same file.
        Path soundPhysicsConfigPath = soundPhysicsConfigPath(configFolder);
        List<String> lines = new ArrayList<>();

        // The same literal also opens the string from criticalValuesSummary, so the final summary
        // line repeats it and the identifier appears twice in this output.
        lines.add("SPRA_PATCH_ID=cluster1-svc-train-doppler-reliability-final-writer-createpropulsion-v1");
        // toAbsolutePath resolves a relative path against the process working directory, so the
        // printed paths show where the files actually live even when the caller passed relative
        // ones.
        lines.add("Game directory: " + gameDirectory.toAbsolutePath());
        lines.add("Config folder: " + configFolder.toAbsolutePath());
        lines.add("Sound Physics config folder: " + configDirectory(configFolder).toAbsolutePath());
        lines.add("soundphysics.properties: " + soundPhysicsConfigPath.toAbsolutePath());
        // isRegularFile reports false for a directory or any other non-file at this path as well
        // as for a missing path, so "false" does not by itself mean nothing is there.
        lines.add("soundphysics.properties exists: " + Files.isRegularFile(soundPhysicsConfigPath));
        // Delegates to lastModifiedText, which never throws; a missing or unreadable file shows as
        // text in this line instead of aborting the whole report.
        lines.add("soundphysics.properties last modified: " + lastModifiedText(soundPhysicsConfigPath));
        // The summary is a single long line; when the configuration is not yet loaded it is
        // reduced to the identifier, the mode and "config=not_initialized".
        lines.add("Config values: " + criticalValuesSummary());

        return lines;
    }

    /**
     * Full dump: the path report from configPathLines, a header line, then one key=value line per
     * setting. The summary line and the per-key lines come from two separate reads of the
     * configuration, so they reflect the values at slightly different moments.
     */
    public static List<String> configDumpLines(Path gameDirectory, Path configFolder)
    {
        // Copied into a new ArrayList so appending here never depends on the list configPathLines
        // returned being mutable or unshared.
        List<String> lines = new ArrayList<>(configPathLines(gameDirectory, configFolder));
        // Separates the path report from the per-key list; with no configuration loaded the
        // section that follows holds only "config=not_initialized".
        lines.add("Active values:");
        lines.addAll(configValueLines());
        return lines;
    }

    /**
     * Writes the current values, not built-in defaults, to "soundphysics.properties.example" in
     * the same folder as the settings file, and returns that path. The settings file itself is
     * never opened here. Any IOException from creating the folder or writing the file propagates
     * to the caller; nothing is caught.
     */
    public static Path exportExample(Path configFolder) throws IOException
    {
        // Resolved from the same helper as the report so the example always lands beside the file
        // the report describes.
        Path activePath = soundPhysicsConfigPath(configFolder);
        // resolveSibling keeps the parent folder and swaps only the last name component;
        // getFileName plus ".example" turns "soundphysics.properties" into
        // "soundphysics.properties.example".
        Path examplePath = activePath.resolveSibling(activePath.getFileName() + ".example");
        // The path always has at least two name components, so getParent is non-null here.
        // createDirectories builds the settings folder if it is missing and does nothing if it
        // already exists, so the write below does not fail merely because the config folder has
        // never been created.
        Files.createDirectories(examplePath.getParent());

        List<String> lines = new ArrayList<>();
        // Header lines start with '#', and an empty line separates them from the key=value lines
        // that follow.
        lines.add("# Sound Physics Aeronautics active config example");
        lines.add("# Generated by /spr_aero config_export_defaults");
        lines.add("# This file is safe to inspect. It does not overwrite soundphysics.properties.");
        lines.add("");
        // Takes a fresh snapshot of the configuration at export time; if it is not loaded, the
        // file holds the header and a single "config=not_initialized" line.
        for (String valueLine : configValueLines())
        {
            lines.add(valueLine);
        }

        // Files.write encodes the lines as UTF-8 and ends each with the platform line separator.
        // CREATE makes the file if absent and TRUNCATE_EXISTING empties an earlier export first,
        // so stale lines from a longer previous export cannot remain at the end.
        Files.write(examplePath, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        // The returned path is the example file, still relative if the config folder was, so a
        // caller can report where the export went.
        return examplePath;
    }

    /**
     * Produces one "key=value" line per setting in a fixed order that both configDumpLines and
     * exportExample reuse. Values are taken from each entry's get call and turned into text by
     * string concatenation. With no configuration loaded it returns a one-element list rather than
     * null or an empty list, so callers can append or write the result without a check.
     */
    public static List<String> configValueLines()
    {
        // The static field is read once into a local, so the null check and every get below use
        // the same object even if the field is reassigned while the list is being built.
        final SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        List<String> lines = new ArrayList<>();

        // Happens when the lines are requested before the mod has created its configuration; the
        // marker line stands in for all values.
        if (config == null)
        {
            lines.add("config=not_initialized");
            return lines;
        }

        // Key names below are literal strings, not derived from the field names, so renaming a
        // field leaves its printed key unchanged, and the two can differ.
        lines.add("enabled=" + config.enabled.get());
        lines.add("render_occlusion=" + config.renderOcclusion.get());
        lines.add("render_sound_bounces=" + config.renderSoundBounces.get());
        lines.add("debug_logging=" + config.debugLogging.get());
        lines.add("occlusion_logging=" + config.occlusionLogging.get());
        lines.add("environment_logging=" + config.environmentLogging.get());
        lines.add("performance_logging=" + config.performanceLogging.get());
        lines.add("doppler_debug_logging=" + config.dopplerDebugLogging.get());
        lines.add("acoustic_propagation_enabled=" + config.acousticPropagationEnabled.get());
        // One place where key and field differ: the key is sound_policy_debug_logging while the
        // field is soundPhysicsPolicyDebugLogging.
        lines.add("sound_policy_debug_logging=" + config.soundPhysicsPolicyDebugLogging.get());
        lines.add("sable_acoustic_debug_logging=" + config.sableAcousticDebugLogging.get());
        lines.add("sound_physics_trace_logging=" + config.soundPhysicsTraceLogging.get());
        lines.add("openal_error_checks=" + config.openAlErrorChecks.get());
        lines.add("adaptive_reflection_budget_enabled=" + config.adaptiveReflectionBudgetEnabled.get());
        // Numeric entries are printed in their default string form, so the text shows whatever
        // number type the entry holds, for example with a decimal point for floating-point values.
        lines.add("direct_filter_smoothing_time_ms=" + config.directFilterSmoothingTimeMs.get());
        lines.add("sable_acoustics_enabled=" + config.sableAcousticsEnabled.get());
        lines.add("create_contraption_acoustics_enabled=" + config.createContraptionAcousticsEnabled.get());
        lines.add("force_root_acoustic_provider=" + config.forceRootAcousticProvider.get());
        lines.add("sound_physics_apply_to_weather_sounds=" + config.soundPhysicsApplyToWeatherSounds.get());
        lines.add("sound_physics_apply_to_positional_ambient_sounds=" + config.soundPhysicsApplyToPositionalAmbientSounds.get());
        lines.add("sound_physics_apply_to_positional_ambient_machinery=" + config.soundPhysicsApplyToPositionalAmbientMachinery.get());
        lines.add("sound_physics_apply_to_records=" + config.soundPhysicsApplyToRecords.get());
        lines.add("record_acoustic_update_interval_ticks=" + config.recordAcousticUpdateIntervalTicks.get());
        lines.add("sound_physics_apply_to_music=" + config.soundPhysicsApplyToMusic.get());
        lines.add("sound_physics_apply_to_crosswind_wind=" + config.soundPhysicsApplyToCrosswindWind.get());
        // List-style entries are printed through their toString form, so the exact text depends on
        // the value type the entry stores and is not split into separate lines.
        lines.add("sound_physics_sound_allowlist=" + config.soundPhysicsSoundAllowlist.get());
        lines.add("sound_physics_sound_denylist=" + config.soundPhysicsSoundDenylist.get());
        lines.add("doppler_enabled=" + config.dopplerEnabled.get());
        lines.add("doppler_strength=" + config.dopplerStrength.get());
        lines.add("train_doppler_strength=" + config.trainDopplerStrength.get());
        lines.add("propeller_doppler_strength=" + config.propellerDopplerStrength.get());
        // Another key that differs from its field: acousticSpeedOfSound is printed as
        // acoustic_speed_of_sound_blocks_per_second.
        lines.add("acoustic_speed_of_sound_blocks_per_second=" + config.acousticSpeedOfSound.get());
        lines.add("doppler_min_pitch_multiplier=" + config.dopplerMinPitchMultiplier.get());
        lines.add("doppler_max_pitch_multiplier=" + config.dopplerMaxPitchMultiplier.get());
        lines.add("doppler_update_interval_ticks=" + config.dopplerUpdateIntervalTicks.get());
        lines.add("doppler_smoothing_time_ms=" + config.dopplerSmoothingTimeMs.get());
        lines.add("doppler_apply_to_block_sounds=" + config.dopplerApplyToBlockSounds.get());
        lines.add("doppler_apply_to_entity_sounds=" + config.dopplerApplyToEntitySounds.get());
        lines.add("doppler_apply_to_weather_sounds=" + config.dopplerApplyToWeatherSounds.get());
        lines.add("doppler_apply_to_ambient_sounds=" + config.dopplerApplyToAmbientSounds.get());
        lines.add("doppler_apply_to_positional_ambient_sounds=" + config.dopplerApplyToPositionalAmbientSounds.get());
        lines.add("doppler_apply_to_sable_delegated_sounds=" + config.dopplerApplyToSableDelegatedSounds.get());
        lines.add("doppler_apply_to_music=" + config.dopplerApplyToMusic.get());
        lines.add("doppler_apply_to_records=" + config.dopplerApplyToRecords.get());
        lines.add("doppler_apply_to_aeronautics_propellers=" + config.dopplerApplyToAeronauticsPropellers.get());
        lines.add("doppler_apply_to_positional_ambient_machinery=" + config.dopplerApplyToPositionalAmbientMachinery.get());
        lines.add("doppler_apply_to_crosswind_wind=" + config.dopplerApplyToCrosswindWind.get());
        lines.add("doppler_sound_allowlist=" + config.dopplerSoundAllowlist.get());
        lines.add("doppler_sound_denylist=" + config.dopplerSoundDenylist.get());
        lines.add("train_body_level=" + config.trainBodyLevel.get());
        lines.add("train_body_tone=" + config.trainBodyTone.get());
        lines.add("train_large_emitter_propagation_enabled=" + config.trainLargeEmitterPropagationEnabled.get());
        lines.add("train_whistle_level=" + config.trainWhistleLevel.get());
        lines.add("stationary_whistle_level=" + config.stationaryWhistleLevel.get());
        lines.add("train_stop_level=" + config.trainStopLevel.get());
        lines.add("train_chuff_level=" + config.trainChuffLevel.get());
        lines.add("train_stop_long_range_enabled=" + config.trainStopLongRangeEnabled.get());
        lines.add("stationary_whistle_long_range_enabled=" + config.stationaryWhistleLongRangeEnabled.get());
        lines.add("long_range_emitters_enabled=" + config.longRangeEmittersEnabled.get());
        lines.add("create_propulsion_thruster_long_range_enabled=" + config.createPropulsionThrusterLongRangeEnabled.get());
        // Minimum, maximum and cap are printed as stored; nothing here compares them or clamps
        // them, so the dump shows raw settings even when they disagree with each other.
        lines.add("create_propulsion_thruster_min_distance=" + config.createPropulsionThrusterMinDistance.get());
        lines.add("create_propulsion_thruster_max_distance=" + config.createPropulsionThrusterMaxDistance.get());
        lines.add("create_propulsion_thruster_absolute_cap_blocks=" + config.createPropulsionThrusterAbsoluteCapBlocks.get());
        lines.add("create_propulsion_thruster_thrust_floor_kn=" + config.createPropulsionThrusterThrustFloorKn.get());
        lines.add("create_propulsion_thruster_reference_thrust_kn=" + config.createPropulsionThrusterReferenceThrustKn.get());
        lines.add("create_propulsion_thruster_power_exponent=" + config.createPropulsionThrusterPowerExponent.get());
        lines.add("create_propulsion_thruster_reference_distance_fraction=" + config.createPropulsionThrusterReferenceDistanceFraction.get());
        lines.add("create_propulsion_thruster_rolloff_factor=" + config.createPropulsionThrusterRolloffFactor.get());
        lines.add("propeller_long_range_enabled=" + config.propellerLongRangeEnabled.get());
        lines.add("propeller_long_range_profile=" + config.propellerLongRangeProfile.get());
        lines.add("propeller_long_range_max_distance=" + config.propellerLongRangeMaxDistance.get());
        lines.add("propeller_long_range_min_distance=" + config.propellerLongRangeMinDistance.get());
        lines.add("propeller_long_range_absolute_cap_blocks=" + config.propellerLongRangeAbsoluteCapBlocks.get());
        lines.add("propeller_long_range_max_processing_distance=" + config.propellerLongRangeMaxProcessingDistance.get());
        lines.add("propeller_long_range_small_fallback_sails=" + config.propellerLongRangeSmallFallbackSails.get());
        lines.add("propeller_long_range_large_fallback_sails=" + config.propellerLongRangeLargeFallbackSails.get());
        lines.add("propeller_long_range_size_reference_sails=" + config.propellerLongRangeSizeReferenceSails.get());
        lines.add("propeller_long_range_rpm_reference=" + config.propellerLongRangeRpmReference.get());
        lines.add("propeller_long_range_size_exponent=" + config.propellerLongRangeSizeExponent.get());
        lines.add("propeller_long_range_rpm_exponent=" + config.propellerLongRangeRpmExponent.get());
        lines.add("propeller_long_range_pitch_at_reference_rpm=" + config.propellerLongRangePitchAtReferenceRpm.get());
        lines.add("propeller_long_range_reference_distance_fraction=" + config.propellerLongRangeReferenceDistanceFraction.get());
        lines.add("propeller_long_range_reference_distance_min=" + config.propellerLongRangeReferenceDistanceMin.get());
        lines.add("propeller_long_range_reference_distance_max=" + config.propellerLongRangeReferenceDistanceMax.get());
        lines.add("propeller_long_range_rolloff_factor=" + config.propellerLongRangeRolloffFactor.get());
        lines.add("propeller_long_range_apply_in_safe_mode=" + config.propellerLongRangeApplyInSafeMode.get());
        lines.add("propeller_long_range_apply_to_crosswind_vehicle_propellers=" + config.propellerLongRangeApplyToCrosswindVehiclePropellers.get());
        lines.add("propeller_long_range_close_end_blocks=" + config.propellerLongRangeCloseEndBlocks.get());
        lines.add("propeller_long_range_mid_end_blocks=" + config.propellerLongRangeMidEndBlocks.get());
        lines.add("propeller_long_range_mid_gain=" + config.propellerLongRangeMidGain.get());
        lines.add("propeller_long_range_far_min_gain=" + config.propellerLongRangeFarMinGain.get());
        lines.add("propeller_far_field_enabled=" + config.propellerFarFieldEnabled.get());
        lines.add("propeller_far_field_start_fraction=" + config.propellerFarFieldStartFraction.get());
        lines.add("propeller_far_field_start_blocks=" + config.propellerFarFieldStartBlocks.get());
        lines.add("propeller_far_field_full_blocks=" + config.propellerFarFieldFullBlocks.get());
        lines.add("propeller_far_field_start_ratio=" + config.propellerFarFieldStartRatio.get());
        lines.add("propeller_far_field_full_ratio=" + config.propellerFarFieldFullRatio.get());
        lines.add("propeller_far_field_direct_cutoff_at_max=" + config.propellerFarFieldDirectCutoffAtMax.get());
        lines.add("propeller_far_field_direct_gain_at_max=" + config.propellerFarFieldDirectGainAtMax.get());
        lines.add("propeller_far_cutoff_min=" + config.propellerFarCutoffMin.get());
        lines.add("propeller_far_field_air_absorption_bonus=" + config.propellerFarFieldAirAbsorptionBonus.get());
        lines.add("propeller_far_compensate_high_source_volume=" + config.propellerFarCompensateHighSourceVolume.get());
        lines.add("propeller_far_source_volume_compensation_strength=" + config.propellerFarSourceVolumeCompensationStrength.get());
        lines.add("propeller_far_field_skip_reverb_after_distance=" + config.propellerFarFieldSkipReverbAfterDistance.get());
        lines.add("propeller_outside_exposure_enabled=" + config.propellerOutsideExposureEnabled.get());
        // Only the configured inputs of the outside-exposure feature are listed here; its runtime
        // state appears only in criticalValuesSummary through
        // PropellerOutsideExposure.diagnosticsSummaryText.
        lines.add("propeller_outside_exposure_samples=" + config.propellerOutsideExposureSamples.get());
        lines.add("propeller_outside_exposure_ray_length=" + config.propellerOutsideExposureRayLength.get());
        lines.add("propeller_outside_exposure_update_ticks=" + config.propellerOutsideExposureUpdateTicks.get());
        lines.add("propeller_outside_exposure_smoothing_alpha=" + config.propellerOutsideExposureSmoothingAlpha.get());
        lines.add("propeller_outside_compensation_mode=" + config.propellerOutsideCompensationMode.get());
        lines.add("propeller_outside_exposure_upward_bias=" + config.propellerOutsideExposureUpwardBias.get());
        lines.add("propeller_outside_exposure_horizontal_bias=" + config.propellerOutsideExposureHorizontalBias.get());
        lines.add("propeller_outside_exposure_downward_bias=" + config.propellerOutsideExposureDownwardBias.get());
        lines.add("propeller_outside_compensation_start=" + config.propellerOutsideCompensationStart.get());
        lines.add("propeller_outside_compensation_full=" + config.propellerOutsideCompensationFull.get());
        lines.add("propeller_outside_gain_compensation_strength=" + config.propellerOutsideGainCompensationStrength.get());
        lines.add("propeller_outside_cutoff_compensation_strength=" + config.propellerOutsideCutoffCompensationStrength.get());
        lines.add("propeller_outside_min_gain_at_full_exposure=" + config.propellerOutsideMinGainAtFullExposure.get());
        lines.add("propeller_outside_min_cutoff_at_full_exposure=" + config.propellerOutsideMinCutoffAtFullExposure.get());
        lines.add("propeller_outside_occlusion_reduction_strength=" + config.propellerOutsideOcclusionReductionStrength.get());
        lines.add("propeller_outside_min_occlusion_scale=" + config.propellerOutsideMinOcclusionScale.get());
        lines.add("propeller_shelter_suppression_enabled=" + config.propellerShelterSuppressionEnabled.get());
        lines.add("propeller_shelter_exposure_full=" + config.propellerShelterExposureFull.get());
        lines.add("propeller_shelter_exposure_start=" + config.propellerShelterExposureStart.get());
        lines.add("propeller_shelter_max_extra_occlusion=" + config.propellerShelterMaxExtraOcclusion.get());
        lines.add("propeller_shelter_occlusion_strength=" + config.propellerShelterOcclusionStrength.get());
        lines.add("propeller_shelter_gain_strength=" + config.propellerShelterGainStrength.get());
        lines.add("propeller_shelter_cutoff_strength=" + config.propellerShelterCutoffStrength.get());
        lines.add("propeller_shelter_near_field_strength=" + config.propellerShelterNearFieldStrength.get());
        lines.add("propeller_shelter_near_field_min_scale=" + config.propellerShelterNearFieldMinScale.get());
        lines.add("propeller_shelter_distance_start=" + config.propellerShelterDistanceStart.get());
        lines.add("propeller_shelter_distance_full=" + config.propellerShelterDistanceFull.get());
        // As with outside exposure, the large-emitter runtime state is not part of this list; only
        // criticalValuesSummary appends PropellerLargeEmitterOcclusion.diagnosticsSummaryText.
        lines.add("propeller_large_emitter_occlusion_enabled=" + config.propellerLargeEmitterOcclusionEnabled.get());
        lines.add("propeller_large_emitter_small_samples=" + config.propellerLargeEmitterSmallSamples.get());
        lines.add("propeller_large_emitter_large_samples=" + config.propellerLargeEmitterLargeSamples.get());
        lines.add("propeller_large_emitter_max_samples=" + config.propellerLargeEmitterMaxSamples.get());
        lines.add("propeller_large_emitter_inner_radius_factor=" + config.propellerLargeEmitterInnerRadiusFactor.get());
        lines.add("propeller_large_emitter_outer_radius_factor=" + config.propellerLargeEmitterOuterRadiusFactor.get());
        lines.add("propeller_large_emitter_center_weight=" + config.propellerLargeEmitterCenterWeight.get());
        lines.add("propeller_large_emitter_trim_worst_fraction=" + config.propellerLargeEmitterTrimWorstFraction.get());
        lines.add("propeller_large_emitter_open_sample_occlusion=" + config.propellerLargeEmitterOpenSampleOcclusion.get());
        // A key added to this list appears in both the dump and the exported example, but not in
        // the one-line summary unless it is also added to criticalValuesSummary.
        lines.add("multipath_enabled=" + config.multipathEnabled.get());
        lines.add("multipath_max_routes_per_group=" + config.multipathMaxRoutesPerGroup.get());
        lines.add("multipath_aperture_enabled=" + config.multipathApertureEnabled.get());
        lines.add("multipath_edge_diffraction_enabled=" + config.multipathEdgeDiffractionEnabled.get());
        lines.add("multipath_route_attack_ms=" + config.multipathRouteAttackMs.get());
        lines.add("multipath_route_release_ms=" + config.multipathRouteReleaseMs.get());
        lines.add("multipath_route_switch_ms=" + config.multipathRouteSwitchMs.get());
        lines.add("multipath_max_search_distance=" + config.multipathMaxSearchDistance.get());
        lines.add("multipath_max_search_nodes=" + config.multipathMaxSearchNodes.get());
        lines.add("multipath_max_candidates=" + config.multipathMaxCandidates.get());
        lines.add("multipath_min_directional_separation=" + config.multipathMinDirectionalSeparation.get());
        lines.add("multipath_energy_cap=" + config.multipathEnergyCap.get());
        lines.add("multipath_direct_min_energy_share=" + config.multipathDirectMinEnergyShare.get());
        lines.add("multipath_aperture_gain_scale=" + config.multipathApertureGainScale.get());
        lines.add("multipath_aperture_area_exponent=" + config.multipathApertureAreaExponent.get());
        lines.add("multipath_aperture_distance_penalty=" + config.multipathApertureDistancePenalty.get());
        lines.add("multipath_edge_gain_scale=" + config.multipathEdgeGainScale.get());
        lines.add("multipath_edge_bend_penalty=" + config.multipathEdgeBendPenalty.get());
        lines.add("multipath_edge_cutoff_scale=" + config.multipathEdgeCutoffScale.get());
        lines.add("multipath_debug_logging=" + config.multipathDebugLogging.get());
        lines.add("multipath_recorder_detail=" + config.multipathRecorderDetail.get());
        lines.add("propeller_minor_occluders_enabled=" + config.propellerMinorOccludersEnabled.get());
        lines.add("propeller_minor_occluder_factor=" + config.propellerMinorOccluderFactor.get());
        lines.add("propeller_minor_occluder_far_factor=" + config.propellerMinorOccluderFarFactor.get());
        lines.add("propeller_minor_occluder_close_factor=" + config.propellerMinorOccluderCloseFactor.get());
        lines.add("propeller_minor_occluder_volume_threshold=" + config.propellerMinorOccluderVolumeThreshold.get());
        lines.add("propeller_minor_occluder_max_contribution=" + config.propellerMinorOccluderMaxContribution.get());
        lines.add("propeller_minor_occluder_distance_start=" + config.propellerMinorOccluderDistanceStart.get());
        lines.add("propeller_minor_occluder_distance_full=" + config.propellerMinorOccluderDistanceFull.get());
        lines.add("propeller_near_field_gain_floor=" + config.propellerNearFieldGainFloor.get());
        lines.add("propeller_near_field_cutoff_floor=" + config.propellerNearFieldCutoffFloor.get());
        lines.add("propeller_near_field_distance_start=" + config.propellerNearFieldDistanceStart.get());
        lines.add("propeller_near_field_distance_full=" + config.propellerNearFieldDistanceFull.get());
        lines.add("propeller_near_field_scale_distance_by_radius=" + config.propellerNearFieldScaleDistanceByRadius.get());
        lines.add("propeller_occlusion_smoothing_attack_alpha=" + config.propellerOcclusionSmoothingAttackAlpha.get());
        lines.add("propeller_occlusion_smoothing_release_alpha=" + config.propellerOcclusionSmoothingReleaseAlpha.get());
        lines.add("propeller_occlusion_smoothing_deadband_blocks=" + config.propellerOcclusionSmoothingDeadbandBlocks.get());
        lines.add("propeller_occlusion_smoothing_max_change_per_tick=" + config.propellerOcclusionSmoothingMaxChangePerTick.get());
        lines.add("propeller_occlusion_cache_ttl_ticks=" + config.propellerOcclusionCacheTtlTicks.get());
        lines.add("propeller_large_emitter_solid_sample_fraction=" + config.propellerLargeEmitterSolidSampleFraction.get());
        lines.add("distant_horizons_far_propeller_occlusion_enabled=" + config.distantHorizonsFarPropellerOcclusionEnabled.get());
        lines.add("distant_horizons_far_propeller_min_distance=" + config.distantHorizonsFarPropellerMinDistance.get());
        lines.add("distant_horizons_far_propeller_probe_interval_ticks=" + config.distantHorizonsFarPropellerProbeIntervalTicks.get());
        lines.add("distant_horizons_far_propeller_max_strength=" + config.distantHorizonsFarPropellerMaxStrength.get());
        lines.add("distant_horizons_far_propeller_gain_at_full_occlusion=" + config.distantHorizonsFarPropellerGainAtFullOcclusion.get());
        lines.add("distant_horizons_far_propeller_cutoff_at_full_occlusion=" + config.distantHorizonsFarPropellerCutoffAtFullOcclusion.get());
        lines.add("distant_horizons_far_propeller_max_ray_length=" + config.distantHorizonsFarPropellerMaxRayLength.get());
        lines.add("distant_horizons_far_propeller_debug_logging=" + config.distantHorizonsFarPropellerDebugLogging.get());
        // The per-tick limit keys keep their full names here, since this list carries no grouping
        // headers to give the lines context.
        lines.add("sound_physics_max_sound_starts_per_tick=" + config.soundPhysicsMaxSoundStartsPerTick.get());
        lines.add("sound_physics_max_debug_rays_per_tick=" + config.soundPhysicsMaxDebugRaysPerTick.get());
        lines.add("sound_physics_impact_burst_dedupe_enabled=" + config.soundPhysicsImpactBurstDedupeEnabled.get());
        lines.add("sound_physics_impact_burst_dedupe_apply_to_tickable_sounds=" + config.soundPhysicsImpactBurstDedupeApplyToTickableSounds.get());
        lines.add("sound_physics_impact_burst_dedupe_radius=" + config.soundPhysicsImpactBurstDedupeRadius.get());
        lines.add("sound_physics_impact_burst_dedupe_ticks=" + config.soundPhysicsImpactBurstDedupeTicks.get());
        // Last entry; this same key also appears in the summary, where it is likewise read
        // straight from the configuration.
        lines.add("sound_physics_preplay_fallback_enabled=" + config.soundPhysicsPreplayFallbackEnabled.get());

        // The list is newly built on each call, so callers may modify it.
        return lines;
    }

    /**
     * Builds one comma-separated line for logs and the path report. The first group uses
     * DiagnosticRuntimeOverrides and RuntimeLoggingController for several flags, passing the
     * configuration in, while the trailing "raw(...)" group reads the same flags straight from the
     * configuration. Reading them side by side shows whether the runtime value matches the stored
     * one. Nested states from the runtime logging controller and the two propeller classes appear
     * inside parentheses. The mode name is included even when the configuration is missing.
     */
    public static String criticalValuesSummary()
    {
        // Read once into a local, as in configValueLines, so the null check and every later read
        // see the same object.
        final SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;

        // Before loading, the result looks like "SPRA_PATCH_ID=..., mode=<command name>,
        // config=not_initialized"; the mode still resolves because it does not take the
        // configuration as an argument.
        if (config == null)
        {
            return "SPRA_PATCH_ID=cluster1-svc-train-doppler-reliability-final-writer-createpropulsion-v1, mode=" + DiagnosticRuntimeOverrides.mode().commandName() + ", config=not_initialized";
        }

        // Only part of the settings is included; compared with configValueLines, many keys are
        // omitted. The raw group repeats the eight flags that go through
        // DiagnosticRuntimeOverrides, plus adaptive_reflection_budget_enabled and
        // create_contraption_acoustics_enabled, which are read directly in both places and so
        // always show the same value twice. The closing ")" after the doppler flag ends the raw
        // group.
        return "SPRA_PATCH_ID=cluster1-svc-train-doppler-reliability-final-writer-createpropulsion-v1"
                + ", mode=" + DiagnosticRuntimeOverrides.mode().commandName()
                + ", enabled=" + DiagnosticRuntimeOverrides.soundPhysicsEnabled(config)
                + ", render_occlusion=" + DiagnosticRuntimeOverrides.renderOcclusion(config)
                + ", render_sound_bounces=" + DiagnosticRuntimeOverrides.renderSoundBounces(config)
                + ", runtime_logging=(" + RuntimeLoggingController.statusText(config) + ")"
                + ", sound_physics_trace_logging=" + DiagnosticRuntimeOverrides.traceLoggingEnabled(config)
                + ", openal_error_checks=" + DiagnosticRuntimeOverrides.openAlErrorChecksEnabled(config)
                + ", adaptive_reflection_budget_enabled=" + config.adaptiveReflectionBudgetEnabled.get()
                + ", direct_filter_smoothing_time_ms=" + config.directFilterSmoothingTimeMs.get()
                + ", sound_physics_preplay_fallback_enabled=" + config.soundPhysicsPreplayFallbackEnabled.get()
                + ", sable_acoustics_enabled=" + DiagnosticRuntimeOverrides.sableAcousticsEnabled(config)
                + ", create_contraption_acoustics_enabled=" + config.createContraptionAcousticsEnabled.get()
                + ", force_root_acoustic_provider=" + DiagnosticRuntimeOverrides.forceRootAcousticProvider(config)
                + ", doppler_enabled=" + DiagnosticRuntimeOverrides.dopplerEnabled(config)
                + ", doppler_strength=" + config.dopplerStrength.get()
                + ", train_doppler_strength=" + config.trainDopplerStrength.get()
                + ", propeller_doppler_strength=" + config.propellerDopplerStrength.get()
                + ", acoustic_propagation_enabled=" + config.acousticPropagationEnabled.get()
                + ", train_body_level=" + config.trainBodyLevel.get()
                + ", train_body_tone=" + config.trainBodyTone.get()
                + ", train_large_emitter_propagation_enabled=" + config.trainLargeEmitterPropagationEnabled.get()
                + ", train_whistle_level=" + config.trainWhistleLevel.get()
                + ", stationary_whistle_level=" + config.stationaryWhistleLevel.get()
                + ", train_stop_level=" + config.trainStopLevel.get()
                + ", train_chuff_level=" + config.trainChuffLevel.get()
                + ", train_stop_long_range_enabled=" + config.trainStopLongRangeEnabled.get()
                + ", stationary_whistle_long_range_enabled=" + config.stationaryWhistleLongRangeEnabled.get()
                + ", sound_physics_apply_to_records=" + config.soundPhysicsApplyToRecords.get()
                + ", record_acoustic_update_interval_ticks=" + config.recordAcousticUpdateIntervalTicks.get()
                + ", sound_physics_apply_to_positional_ambient_machinery=" + config.soundPhysicsApplyToPositionalAmbientMachinery.get()
                + ", doppler_apply_to_positional_ambient_machinery=" + config.dopplerApplyToPositionalAmbientMachinery.get()
                + ", long_range_emitters_enabled=" + config.longRangeEmittersEnabled.get()
                + ", create_propulsion_thruster_long_range_enabled=" + config.createPropulsionThrusterLongRangeEnabled.get()
                + ", create_propulsion_thruster_min_distance=" + config.createPropulsionThrusterMinDistance.get()
                + ", create_propulsion_thruster_max_distance=" + config.createPropulsionThrusterMaxDistance.get()
                + ", create_propulsion_thruster_absolute_cap_blocks=" + config.createPropulsionThrusterAbsoluteCapBlocks.get()
                + ", create_propulsion_thruster_thrust_floor_kn=" + config.createPropulsionThrusterThrustFloorKn.get()
                + ", create_propulsion_thruster_reference_thrust_kn=" + config.createPropulsionThrusterReferenceThrustKn.get()
                + ", create_propulsion_thruster_power_exponent=" + config.createPropulsionThrusterPowerExponent.get()
                + ", create_propulsion_thruster_reference_distance_fraction=" + config.createPropulsionThrusterReferenceDistanceFraction.get()
                + ", create_propulsion_thruster_rolloff_factor=" + config.createPropulsionThrusterRolloffFactor.get()
                + ", propeller_long_range_enabled=" + config.propellerLongRangeEnabled.get()
                + ", propeller_long_range_profile=" + config.propellerLongRangeProfile.get()
                + ", propeller_long_range_max_distance=" + config.propellerLongRangeMaxDistance.get()
                + ", propeller_far_field_enabled=" + config.propellerFarFieldEnabled.get()
                + ", propeller_outside_exposure_enabled=" + config.propellerOutsideExposureEnabled.get()
                + ", propeller_outside_compensation_mode=" + config.propellerOutsideCompensationMode.get()
                + ", propeller_outside_compensation_start=" + config.propellerOutsideCompensationStart.get()
                + ", propeller_outside_compensation_full=" + config.propellerOutsideCompensationFull.get()
                + ", propeller_outside_exposure_upward_bias=" + config.propellerOutsideExposureUpwardBias.get()
                + ", propeller_outside_exposure_horizontal_bias=" + config.propellerOutsideExposureHorizontalBias.get()
                + ", propeller_outside_exposure_downward_bias=" + config.propellerOutsideExposureDownwardBias.get()
                + ", propeller_shelter_suppression_enabled=" + config.propellerShelterSuppressionEnabled.get()
                + ", propeller_shelter_exposure_full=" + config.propellerShelterExposureFull.get()
                + ", propeller_shelter_exposure_start=" + config.propellerShelterExposureStart.get()
                + ", propeller_shelter_max_extra_occlusion=" + config.propellerShelterMaxExtraOcclusion.get()
                + ", propeller_shelter_occlusion_strength=" + config.propellerShelterOcclusionStrength.get()
                + ", propeller_shelter_near_field_strength=" + config.propellerShelterNearFieldStrength.get()
                + ", propeller_shelter_near_field_min_scale=" + config.propellerShelterNearFieldMinScale.get()
                + ", propeller_shelter_distance_start=" + config.propellerShelterDistanceStart.get()
                + ", propeller_shelter_distance_full=" + config.propellerShelterDistanceFull.get()
                + ", propeller_outside_exposure=(" + PropellerOutsideExposure.diagnosticsSummaryText() + ")"
                + ", propeller_large_emitter_occlusion_enabled=" + config.propellerLargeEmitterOcclusionEnabled.get()
                + ", propeller_large_emitter_small_samples=" + config.propellerLargeEmitterSmallSamples.get()
                + ", propeller_large_emitter_large_samples=" + config.propellerLargeEmitterLargeSamples.get()
                + ", propeller_large_emitter_center_weight=" + config.propellerLargeEmitterCenterWeight.get()
                + ", propeller_large_emitter_inner_radius_factor=" + config.propellerLargeEmitterInnerRadiusFactor.get()
                + ", propeller_large_emitter_outer_radius_factor=" + config.propellerLargeEmitterOuterRadiusFactor.get()
                + ", multipath_enabled=" + config.multipathEnabled.get()
                + ", multipath_max_routes_per_group=" + config.multipathMaxRoutesPerGroup.get()
                + ", multipath_route_attack_ms=" + config.multipathRouteAttackMs.get()
                + ", multipath_route_release_ms=" + config.multipathRouteReleaseMs.get()
                + ", multipath_route_switch_ms=" + config.multipathRouteSwitchMs.get()
                + ", multipath_max_search_distance=" + config.multipathMaxSearchDistance.get()
                + ", multipath_max_search_nodes=" + config.multipathMaxSearchNodes.get()
                + ", multipath_max_candidates=" + config.multipathMaxCandidates.get()
                + ", multipath_energy_cap=" + config.multipathEnergyCap.get()
                + ", propeller_minor_occluders_enabled=" + config.propellerMinorOccludersEnabled.get()
                + ", propeller_near_field_gain_floor=" + config.propellerNearFieldGainFloor.get()
                + ", propeller_near_field_cutoff_floor=" + config.propellerNearFieldCutoffFloor.get()
                + ", propeller_large_emitter_occlusion=(" + PropellerLargeEmitterOcclusion.diagnosticsSummaryText() + ")"
                + ", distant_horizons_far_propeller_occlusion_enabled=" + config.distantHorizonsFarPropellerOcclusionEnabled.get()
                + ", raw(enabled=" + config.enabled.get()
                + ", render_occlusion=" + config.renderOcclusion.get()
                + ", render_sound_bounces=" + config.renderSoundBounces.get()
                + ", sound_physics_trace_logging=" + config.soundPhysicsTraceLogging.get()
                + ", openal_error_checks=" + config.openAlErrorChecks.get()
                + ", adaptive_reflection_budget_enabled=" + config.adaptiveReflectionBudgetEnabled.get()
                + ", sable_acoustics_enabled=" + config.sableAcousticsEnabled.get()
                + ", create_contraption_acoustics_enabled=" + config.createContraptionAcousticsEnabled.get()
                + ", force_root_acoustic_provider=" + config.forceRootAcousticProvider.get()
                + ", doppler_enabled=" + config.dopplerEnabled.get()
                + ")";
    }

    /**
     * Turns the modification time into text and never throws, so a report still builds when the
     * file is absent or unreadable. There are three outcomes: the instant as text, "missing", or
     * "unavailable: " with the exception message.
     */
    private static String lastModifiedText(Path path)
    {
        try
        {
            // Checked before asking for the time so the usual absent-file case reads "missing"
            // rather than going through the exception path; a directory at this path also reads
            // "missing".
            if (!Files.isRegularFile(path))
            {
                return "missing";
            }

            // Instant.toString gives ISO-8601 in UTC ending in "Z", so the time does not depend on
            // the local time zone.
            return Files.getLastModifiedTime(path).toInstant().toString();
        }
        catch (IOException exception)
        {
            // Reached if reading the time fails, including when the file is deleted between the
            // check and the read. If the exception carries no message, concatenation prints
            // "unavailable: null".
            return "unavailable: " + exception.getMessage();
        }
    }
}
