/*
 * Works out, per propeller source and game tick, how much transmission multipath routes recover
 * around a blocked direct path. The evaluate method checks a static per-source cache, gathers the
 * disk's diffraction samples and passes them to search. The search method stops early with a
 * not-evaluated result when the source is ineligible. Otherwise it builds evidence for both
 * endpoints, puts together a route search request and hands it to the multipath engine.
 * fromFiniteEmitterEvaluation folds the engine's selected routes into a RouteResult, and
 * routeSampler lets route legs use the same occlusion-to-transmission conversion as the direct
 * path.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.MultipathEligibilityPolicy;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The paths sound takes around what blocks a propeller's disk: the multipath routes of the
 * propeller's group, searched from its disk samples, turned into the transmission they recover.
 * A source's result is kept for its game tick, so every member of a group evaluated in the same
 * tick reuses it.
 */
public final class PropellerObstructedPath {
    /**
     * Every search request this class builds uses this qualification mode.
     */
    public static final MultipathRouteSearch.QualificationMode PRODUCTION_QUALIFICATION_MODE =
            MultipathRouteSearch.QualificationMode.PRODUCTION;
    /**
     * Routes leave the listener's side of the propeller at this factor of the attachment
     * transmission, as for thrusters.
     */
    private static final double ATTACHMENT_TRANSMISSION = 0.8D;
    /**
     * Diffraction sample count used while the config has not loaded.
     */
    private static final int DEFAULT_SOURCE_SAMPLES = 16;
    /**
     * One result per source id. A newer tick overwrites the entry, and only onSourceDestroyed and
     * clear remove entries, so a source that is never destroyed keeps its entry.
     */
    private static final Map<Integer, RouteResult> LAST = new ConcurrentHashMap<>();

    private PropellerObstructedPath() {
    }

    /**
     * Searches the routes of one propeller group from its disk's diffraction samples.
     */
    public static RouteResult evaluate(int sourceId, String groupId, SoundPhysicsSoundPolicy.SoundContext context,
                                       AcousticScene scene, PropellerLargeEmitterOcclusion.Result direct,
                                       Vec3 sourceCenter, Vec3 listenerPosition, double absorptionCoefficient,
                                       long gameTime, @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                       boolean underwater, PathSampler sampler) {
        // A hit needs the stored game time to equal the current one. A not-evaluated result stores
        // gameTime 0, so it matches only when the current time is also 0; otherwise the search
        // runs again.
        RouteResult previous = LAST.get(sourceId);
        if (previous != null && previous.gameTime() == gameTime) {
            // The cached copy carries the same values with cached set to true, so diagnostics can
            // tell a reuse from a fresh search.
            return previous.asCached();
        }
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // The sample count comes from the config, or 16 before the config loads; the weights
        // returned alongside the points are passed on to the route search.
        PropellerLargeEmitterOcclusion.DiffractionSamples samples = PropellerLargeEmitterOcclusion.diffractionSamples(
                sourceId, context, sourceCenter, listenerPosition,
                config == null ? DEFAULT_SOURCE_SAMPLES : config.propellerDiffractionSourceSamples.get());
        RouteResult result = search(groupId, context, scene, direct, samples.points(), samples.weights(), sourceCenter,
                listenerPosition, absorptionCoefficient, gameTime, listenerExposure, underwater, sampler);
        // Stored even when ineligible, replacing any earlier result for this source.
        LAST.put(sourceId, result);
        return result;
    }

    private static RouteResult search(String groupId, SoundPhysicsSoundPolicy.SoundContext context,
                                      AcousticScene scene, PropellerLargeEmitterOcclusion.Result direct,
                                      List<Vec3> samplePoints, List<Double> sampleWeights, Vec3 sourceCenter,
                                      Vec3 listenerPosition, double absorptionCoefficient, long gameTime,
                                      @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                      boolean underwater, PathSampler sampler) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // The checks run in order and the first that applies gives the reason: a relative source
        // underwater reports RELATIVE_SOURCE, not UNDERWATER. A missing config gives DISABLED, so
        // config is non-null everywhere below this chain. Null means eligible.
        MultipathEligibilityPolicy.Reason ineligible = config == null || !config.multipathEnabled.get()
                ? MultipathEligibilityPolicy.Reason.DISABLED
                : !SoundPhysicsSoundPolicy.isKnownPropeller(context) ? MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY
                : context.relative() ? MultipathEligibilityPolicy.Reason.RELATIVE_SOURCE
                : context.noAttenuation() ? MultipathEligibilityPolicy.Reason.NO_ATTENUATION
                : DiagnosticRuntimeOverrides.propellerSafeMode() ? MultipathEligibilityPolicy.Reason.SAFE_MODE_EXCLUSION
                : underwater ? MultipathEligibilityPolicy.Reason.UNDERWATER
                : samplePoints.isEmpty() ? MultipathEligibilityPolicy.Reason.INVALID_POSITION
                : config.multipathMaxRoutesPerGroup.get() <= 0 ? MultipathEligibilityPolicy.Reason.ROUTE_BUDGET_ZERO
                : null;
        if (ineligible != null) {
            // With no search, the effective transmission is just the clamped direct transmission
            // and no routes are selected.
            return RouteResult.notEvaluated(direct.transmission(), direct.openSampleCount(), ineligible);
        }
        // Both ids are compared at the end to set sameAcousticSpace; a lookup that fails yields
        // the scene type plus ":unknown".
        String sourceSpace = spaceId(scene, sourceCenter);
        String listenerSpace = spaceId(scene, listenerPosition);
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization =
                PropellerOpenFieldAuthorization.evaluate(groupId, scene, sourceCenter, samplePoints, gameTime);
        // The listener counts as outside only when its exposure exists, did not fail closed, has a
        // known domain and a smoothed exposure above 0.
        boolean listenerOutside = listenerExposure != null && !listenerExposure.failClosed()
                && listenerExposure.domain().known() && listenerExposure.smoothed() > 0.0D;
        // For the source, a direct success means authorization succeeded at depth 0. The probe
        // count is 1 or 0 from authorized, and the far-reaching count is the logical rays tested.
        EndpointEvidence source = new EndpointEvidence(sourceAuthorization.successfulDepth() == 0,
                sourceAuthorization.authorized() ? 1 : 0, sourceAuthorization.logicalRaysTested(), sourceSpace,
                sourceAuthorization.authorized());
        EndpointEvidence listener = new EndpointEvidence(listenerExposure != null && listenerExposure.directSuccesses() > 0,
                listenerExposure == null ? 0 : listenerExposure.successfulRays(),
                listenerExposure == null ? 0 : listenerExposure.samples(), listenerSpace, listenerOutside);
        // Without listener exposure the enclosure evidence is marked unavailable, and its fields
        // still fill the listener enclosure context below.
        PropellerOutsideExposure.EnclosureEvidence enclosure = listenerExposure == null
                ? PropellerOutsideExposure.EnclosureEvidence.unavailable("missing_listener_exposure")
                : listenerExposure.enclosure();
        // Transmission of one sample at the configured open-sample occlusion: occlusion 1.0 with
        // absorption 0.7 gives exp(-0.7) ≈ 0.497.
        double openThreshold = Math.exp(-config.propellerLargeEmitterOpenSampleOcclusion.get() * absorptionCoefficient);
        // The direct path is clear only with no direct blockers and a transmission at or above
        // that threshold; one listed blocker is enough to make it not clear.
        boolean directClear = direct.directBlockers().isEmpty() && direct.transmission() >= openThreshold;
        // The search distance is the configured multipath maximum. Detailed metrics are asked for
        // only when the config's recorder detail is on and the flight recorder requests them too.
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, sourceCenter, listenerPosition,
                samplePoints, directClear, sourceAuthorization.authorized(), listenerOutside,
                routeSettings(config, config.multipathMaxSearchDistance.get()),
                routeSampler(sampler, absorptionCoefficient),
                direct.directBlockers(), sampleWeights,
                config.multipathRecorderDetail.get() && SpraFlightRecorderHooks.detailedMetricsRequested(),
                PRODUCTION_QUALIFICATION_MODE, new MultipathRouteSearch.ExteriorApertureContext(
                sourceAuthorization.authorized(), sourceAuthorization.domain(), sourceAuthorization.successfulDepth(),
                sourceSpace, listenerSpace, new MultipathRouteSearch.ListenerEnclosureContext(enclosure.authoritative(),
                enclosure.authorized(), enclosure.shelterFactor(), enclosure.reason())));
        // Along with the search, the engine gets the group's eligibility, the scene's acoustic and
        // topology versions, the game time and System.nanoTime, plus the configured route switch
        // interval in milliseconds.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(
                MultipathEligibilityPolicy.eligible(groupId), search, scene.acousticVersion(),
                scene.acousticTopologyVersion(), sourceCenter, listenerPosition, gameTime, System.nanoTime(),
                config.multipathRouteSwitchMs.get()));
        return fromFiniteEmitterEvaluation(direct.transmission(), direct.openSampleCount(), evaluation, source,
                listener, sourceSpace.equals(listenerSpace), gameTime, sourceAuthorization);
    }

    /**
     * The routes an engine evaluation selected, as the transmission they recover on top of the
     * direct path: energies add, so the effective transmission is the root of the summed squares.
     */
    public static RouteResult fromFiniteEmitterEvaluation(double directTransmission, int directOpenSamples,
                                                          MultipathEngine.Evaluation evaluation,
                                                          EndpointEvidence source, EndpointEvidence listener,
                                                          boolean sameAcousticSpace, long gameTime,
                                                          PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization) {
        // The counts and outcome come from the engine's search, while the routes come from the
        // engine's selection.
        MultipathRouteSearch.SearchResult search = evaluation.search();
        List<SelectedRoute> selected = new ArrayList<>();
        // Insertion-ordered and free of duplicates, so a material shared by two routes is listed
        // once, in first-seen order.
        LinkedHashSet<String> blocks = new LinkedHashSet<>();
        double selectedEnergy = 0.0D;
        for (MultipathRouteSearch.Candidate candidate : evaluation.selectedRoutes()) {
            selected.add(new SelectedRoute(candidate.stableId(), candidate.routeClass(), candidate.arrivalPosition(),
                    candidate.openingArea(), candidate.bottleneckArea(), candidate.rawAmplitude(), candidate.cutoff()));
            // Energies add: amplitudes 0.3 and 0.4 sum to 0.25, a selected transmission of 0.5.
            selectedEnergy += candidate.rawAmplitude() * candidate.rawAmplitude();
            blocks.addAll(candidate.materials());
        }
        // Best is taken over every candidate, selected or not, with each capped at 1; it stays 0
        // when there are no candidates.
        double best = 0.0D;
        for (MultipathRouteSearch.Candidate candidate : search.candidates()) {
            best = Math.max(best, Math.min(1.0D, candidate.rawAmplitude()));
        }
        // A non-finite direct transmission counts as 0.
        double direct = clampUnit(directTransmission);
        double selectedTransmission = Math.min(1.0D, Math.sqrt(selectedEnergy));
        // The order matters: a DIRECT_ONLY outcome reports DIRECT_CLEAR even if routes were
        // selected, and NO_ROUTE applies only to an evaluated search that is not direct-only.
        RouteClass routeClass = !evaluation.evaluated() ? RouteClass.NOT_EVALUATED
                : search.outcome() == MultipathRouteSearch.Outcome.DIRECT_ONLY ? RouteClass.DIRECT_CLEAR
                : selected.isEmpty() ? RouteClass.NO_ROUTE : RouteClass.ROUTED;
        // Effective is the root of direct and route energy, capped at 1: direct 0.6 with route
        // energy 0.25 gives sqrt(0.61) ≈ 0.781. A fresh result is never cached and has no
        // ineligibility.
        return new RouteResult(evaluation.evaluated(), routeClass, direct, best, selectedTransmission,
                Math.min(1.0D, Math.sqrt(direct * direct + selectedEnergy)), directOpenSamples, false,
                search.visitedNodes(), search.candidates().size(), search.clusters().size(), search.boundarySeeds(),
                search.rankedCandidates(), search.testedCandidates(), evaluation.selectionReason(),
                List.copyOf(blocks), source, listener, sameAcousticSpace, List.copyOf(selected), evaluation, null,
                gameTime, sourceAuthorization);
    }

    /**
     * The copy a group snapshot keeps: the same values, with lists that cannot change.
     */
    public static RouteResult sanitizeForGroupSnapshot(RouteResult raw) {
        // List.copyOf returns unmodifiable lists and rejects null lists or elements; every other
        // field, the cached flag included, is carried over as it is.
        return new RouteResult(raw.evaluated(), raw.routeClass(), raw.directTransmission(), raw.bestTransmission(),
                raw.selectedTransmission(), raw.effectiveTransmission(), raw.directOpenSamples(), raw.cached(),
                raw.visitedNodes(), raw.candidateCount(), raw.clusterCount(), raw.apertureProbes(),
                raw.reachableCandidates(), raw.evaluatedCandidates(), raw.selectionReason(),
                List.copyOf(raw.selectedObstructionBlocks()), raw.sourceEvidence(), raw.listenerEvidence(),
                raw.sameAcousticSpace(), List.copyOf(raw.selectedRoutes()), raw.engineEvaluation(), raw.ineligibility(),
                raw.gameTime(), raw.sourceAuthorization());
    }

    /**
     * Drops the source's cached result; otherwise it would stay in the map.
     */
    public static void onSourceDestroyed(int sourceId) {
        LAST.remove(sourceId);
    }

    public static void clear() {
        LAST.clear();
    }

    /**
     * The route search's settings from the config, searching no farther than the given distance.
     */
    public static MultipathRouteSearch.Settings routeSettings(SoundPhysicsConfig config, double maxSearchDistance) {
        // The search distance is a parameter rather than read from the config, so a caller can
        // narrow it. The attachment transmission always goes last.
        return new MultipathRouteSearch.Settings(maxSearchDistance, config.multipathMaxSearchNodes.get(),
                config.multipathMaxCandidates.get(), config.multipathMaxRoutesPerGroup.get(),
                config.multipathMinDirectionalSeparation.get(), config.multipathApertureEnabled.get(),
                config.multipathEdgeDiffractionEnabled.get(), config.multipathApertureGainScale.get(),
                config.multipathApertureAreaExponent.get(), config.multipathApertureDistancePenalty.get(),
                config.multipathEdgeGainScale.get(), config.multipathEdgeBendPenalty.get(),
                config.multipathEdgeCutoffScale.get(), ATTACHMENT_TRANSMISSION);
    }

    /**
     * Adapts a propeller path sampler to the route search interface, converting occlusion into
     * transmission with the same absorption coefficient used for the direct path.
     */
    public static MultipathRouteSearch.PathSampler routeSampler(PathSampler sampler, double absorptionCoefficient) {
        // Both overloads pass the same absorption coefficient, so a leg skipping one blocker is
        // converted exactly like a plain leg.
        return new MultipathRouteSearch.PathSampler() {
            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to) {
                return pathSample(sampler.sample(from, to), absorptionCoefficient);
            }

            @Override
            public MultipathRouteSearch.PathSample sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker) {
                return pathSample(sampler.sample(from, to, ignoredBlocker), absorptionCoefficient);
            }
        };
    }

    private static MultipathRouteSearch.PathSample pathSample(@Nullable PropellerLargeEmitterOcclusion.SampleResult sample,
                                                              double absorptionCoefficient) {
        // A missing sample becomes the route search's failed sample rather than an open one.
        if (sample == null) {
            return MultipathRouteSearch.PathSample.failedSample();
        }
        // Negative occlusion counts as 0, so with non-negative absorption the transmission stays
        // at most 1. A path is open exactly when no solid block stopped it, and each blocker hit
        // is copied field by field.
        return new MultipathRouteSearch.PathSample(Math.exp(-Math.max(0.0D, sample.occlusion()) * absorptionCoefficient),
                !sample.solidBlocked(), sample.solidOccluderHits(), sample.obstructionBlocks(),
                sample.blockerHits().stream().map(hit -> new MultipathRouteSearch.BlockerEvidence(hit.ref(),
                        hit.materialId(), hit.occlusionContribution(), hit.worldHitPosition())).toList(), false);
    }

    private static String spaceId(AcousticScene scene, Vec3 position) {
        // Any runtime exception from the lookup falls back to the scene type. Two failed lookups
        // in the same scene type then give equal ids and count as the same space.
        try {
            return scene.blockAt(position).space().acousticId();
        } catch (RuntimeException exception) {
            return scene.sceneInfo().type() + ":unknown";
        }
    }

    /**
     * NaN and infinities become 0 instead of being clamped.
     */
    private static double clampUnit(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
    }

    public enum RouteClass {
        NOT_EVALUATED,
        DIRECT_CLEAR,
        NO_ROUTE,
        ROUTED
    }

    /**
     * Samples the occlusion of one straight path, optionally as if one blocker were not there.
     */
    public interface PathSampler {
        @Nullable
        PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to);

        @Nullable
        PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to, @Nullable AcousticBlockRef ignoredBlocker);
    }

    /**
     * What one end of the path shows of open field: a direct escape, how many probes escaped of
     * how many reached far, its acoustic space, and whether it counts as outside.
     */
    public record EndpointEvidence(boolean directSuccess, int successfulProbes, int longReachProbes,
                                   String acousticSpaceId, boolean outside) {
    }

    public record SelectedRoute(String stableId, MultipathRouteSearch.RouteClass routeClass, Vec3 arrivalPosition,
                                double openingArea, double bottleneckArea, double rawGain, double rawCutoff) {
    }

    public record RouteResult(boolean evaluated, RouteClass routeClass, double directTransmission,
                              double bestTransmission, double selectedTransmission, double effectiveTransmission,
                              int directOpenSamples, boolean cached, int visitedNodes, int candidateCount,
                              int clusterCount, int apertureProbes, int reachableCandidates, int evaluatedCandidates,
                              String selectionReason, List<String> selectedObstructionBlocks,
                              EndpointEvidence sourceEvidence, EndpointEvidence listenerEvidence,
                              boolean sameAcousticSpace, List<SelectedRoute> selectedRoutes,
                              @Nullable MultipathEngine.Evaluation engineEvaluation,
                              @Nullable MultipathEligibilityPolicy.Reason ineligibility, long gameTime,
                              @Nullable PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization) {
        /**
         * Placeholder for both endpoints of a result that never reached the search.
         */
        private static final EndpointEvidence UNKNOWN_ENDPOINT = new EndpointEvidence(false, 0, 0, "unknown", false);

        public static RouteResult notEvaluated(double directTransmission, int directOpenSamples) {
            return notEvaluated(directTransmission, directOpenSamples, null);
        }

        /**
         * The selection reason is the reason's lower-case name, or "not_evaluated" without one.
         * Best and effective both equal the clamped direct value, selected is 0 and gameTime is 0.
         */
        public static RouteResult notEvaluated(double directTransmission, int directOpenSamples,
                                               @Nullable MultipathEligibilityPolicy.Reason reason) {
            double direct = clampUnit(directTransmission);
            return new RouteResult(false, RouteClass.NOT_EVALUATED, direct, direct, 0.0D, direct, directOpenSamples,
                    false, 0, 0, 0, 0, 0, 0, reason == null ? "not_evaluated" : reason.name().toLowerCase(java.util.Locale.ROOT),
                    List.of(), UNKNOWN_ENDPOINT, UNKNOWN_ENDPOINT, false, List.of(), null, reason, 0L, null);
        }

        /**
         * Same values with only the authorization replaced; the cached flag is kept.
         */
        public RouteResult withSourceAuthorization(PropellerOpenFieldAuthorization.OpenFieldAuthorization authorization) {
            return new RouteResult(evaluated, routeClass, directTransmission, bestTransmission, selectedTransmission,
                    effectiveTransmission, directOpenSamples, cached, visitedNodes, candidateCount, clusterCount,
                    apertureProbes, reachableCandidates, evaluatedCandidates, selectionReason,
                    selectedObstructionBlocks, sourceEvidence, listenerEvidence, sameAcousticSpace, selectedRoutes,
                    engineEvaluation, ineligibility, gameTime, authorization);
        }

        /**
         * True only when the source and the listener evidence each count as outside.
         */
        public boolean bothOutside() {
            return sourceEvidence.outside() && listenerEvidence.outside();
        }

        /**
         * Only the cached flag changes; lists and the engine evaluation are shared with the stored
         * result.
         */
        private RouteResult asCached() {
            return new RouteResult(evaluated, routeClass, directTransmission, bestTransmission, selectedTransmission,
                    effectiveTransmission, directOpenSamples, true, visitedNodes, candidateCount, clusterCount,
                    apertureProbes, reachableCandidates, evaluatedCandidates, selectionReason,
                    selectedObstructionBlocks, sourceEvidence, listenerEvidence, sameAcousticSpace, selectedRoutes,
                    engineEvaluation, ineligibility, gameTime, sourceAuthorization);
        }
    }
}
