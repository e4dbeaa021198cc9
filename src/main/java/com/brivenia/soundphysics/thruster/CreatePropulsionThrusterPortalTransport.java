/*
 * Decides whether a thruster sound source may use the shared multipath route search and, if so,
 * builds the source and listener evidence and runs the engine. evaluate first runs an ordered
 * eligibility check; an ineligible source drops its route group and gets a not-evaluated result
 * that keeps the direct-path transmission. An eligible source records its group id under its
 * source id and generation, gets an open-field authorization, is rejected if source and listener
 * domains disagree, and is then handed to MultipathEngine. A group's engine and authorization
 * state is released when the source goes ineligible, changes group, is destroyed, or clear runs.
 */
package com.brivenia.soundphysics.thruster;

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
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.brivenia.soundphysics.propeller.PropellerOpenFieldAuthorization;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Finite thruster diffraction adapter.
 * <p>
 * This class decides whether the source may reuse the general multipath engine
 * and hands the direct-path evidence to the shared route search.
 */
public final class CreatePropulsionThrusterPortalTransport {
    /**
     * Route group last used by each source id and generation, so a superseded or abandoned group
     * can be released in both MultipathEngine and PropellerOpenFieldAuthorization; a concurrent
     * map because these static entry points may be called from more than one thread.
     */
    private static final ConcurrentMap<SourceGeneration, String> ROUTE_GROUPS = new ConcurrentHashMap<>();

    private CreatePropulsionThrusterPortalTransport() {
    }

    /**
     * authority and direct are dereferenced freely after the eligibility gate, which rejects a
     * null authority, a null direct result, or a direct result without exactly seven sample
     * points.
     */
    public static PropellerObstructedPath.RouteResult evaluate(SoundPhysicsSoundPolicy.SoundContext context,
                                                              CreatePropulsionThrusterAudio.RouteAuthority authority,
                                                              CreatePropulsionThrusterOcclusion.Result direct,
                                                              AcousticScene scene,
                                                              Vec3 sourceCenter,
                                                              Vec3 listenerPosition,
                                                              double absorptionCoefficient,
                                                              long gameTime,
                                                              @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                                              boolean underwater,
                                                              PropellerObstructedPath.PathSampler sampler) {
        // A null authority yields a null key, which removeRouteGroup treats as nothing to release.
        SourceGeneration sourceGeneration = authority == null ? null
                : new SourceGeneration(authority.sourceId(), authority.sourceGeneration());
        MultipathEligibilityPolicy.Decision eligibility = eligibility(
                context, authority, direct, scene, sourceCenter, listenerPosition, absorptionCoefficient, underwater);
        if (!eligibility.eligible()) {
            removeRouteGroup(sourceGeneration);
            // direct can still be null on this path, so zero transmission and zero open samples
            // stand in for it.
            return PropellerObstructedPath.RouteResult.notEvaluated(direct == null ? 0.0D : direct.averageTransmission(),
                    direct == null ? 0 : direct.openSamples(), eligibility.reason());
        }
        // The group is recorded before authorization so that a later rejection below can release
        // it through the same map entry.
        replaceRouteGroup(sourceGeneration, eligibility.groupId());

        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        String sourceSpace = acousticSpaceId(scene, sourceCenter);
        String listenerSpace = acousticSpaceId(scene, listenerPosition);
        // Blocks this predicate accepts are passed to the open-field authorization as the
        // emitter's own geometry; the signature identifies the predicate's inputs, and the last
        // argument is the width cubed, for example 27 for width 3.
        Predicate<AcousticBlockRef> selfGeometry = ref -> CreatePropulsionThrusterOcclusion.isSourceGeometryBlock(
                ref, authority.controllerPosition(), authority.width(), sourceSpace);
        PropellerOpenFieldAuthorization.OpenFieldAuthorization sourceAuthorization = PropellerOpenFieldAuthorization
                .evaluate(eligibility.groupId(), scene, sourceCenter, direct.samplePoints(), gameTime,
                        selfGeometry, selfGeometrySignature(authority, sourceSpace),
                        authority.width() * authority.width() * authority.width());
        // Only when both sides report a known domain and they differ is the route refused; a
        // missing, fail-closed or unknown listener exposure skips this check.
        if (listenerExposure != null && !listenerExposure.failClosed() && listenerExposure.domain().known()
                && sourceAuthorization.domain().known()
                && !sourceAuthorization.domain().equals(listenerExposure.domain())) {
            removeRouteGroup(sourceGeneration);
            return PropellerObstructedPath.RouteResult.notEvaluated(
                    direct.averageTransmission(), direct.openSamples(), MultipathEligibilityPolicy.Reason.UNSAFE_AUDIO_STATE)
                    .withSourceAuthorization(sourceAuthorization);
        }
        // The source counts as direct when authorization succeeded at depth zero, and reports one
        // success only if authorized.
        PropellerObstructedPath.EndpointEvidence sourceEvidence = new PropellerObstructedPath.EndpointEvidence(
                sourceAuthorization.successfulDepth() == 0,
                sourceAuthorization.authorized() ? 1 : 0,
                sourceAuthorization.logicalRaysTested(),
                sourceSpace,
                sourceAuthorization.authorized());
        // The listener counts as outside only with present, non-fail-closed exposure in a known
        // domain whose smoothed value is above zero.
        boolean listenerOutside = listenerExposure != null && !listenerExposure.failClosed()
                && listenerExposure.domain().known() && listenerExposure.smoothed() > 0.0;
        PropellerObstructedPath.EndpointEvidence listenerEvidence = new PropellerObstructedPath.EndpointEvidence(
                listenerExposure != null && listenerExposure.directSuccesses() > 0,
                listenerExposure == null ? 0 : listenerExposure.successfulRays(),
                listenerExposure == null ? 0 : listenerExposure.samples(),
                listenerSpace,
                listenerOutside);
        // Without listener exposure an unavailable enclosure is substituted so the search still
        // receives a complete context.
        PropellerOutsideExposure.EnclosureEvidence enclosure = listenerExposure == null
                ? PropellerOutsideExposure.EnclosureEvidence.unavailable("missing_listener_exposure")
                : listenerExposure.enclosure();
        MultipathRouteSearch.ListenerEnclosureContext enclosureContext =
                new MultipathRouteSearch.ListenerEnclosureContext(
                        enclosure.authoritative(), enclosure.authorized(), enclosure.shelterFactor(), enclosure.reason());

        // The configured occlusion is converted with the same absorption coefficient as the
        // samples, so the threshold is comparable with averageTransmission.
        double directOpenThreshold = CreatePropulsionThrusterOcclusion.transmissionForOcclusion(
                config.propellerLargeEmitterOpenSampleOcclusion.get(), absorptionCoefficient);
        boolean directClear = direct.directBlockers().isEmpty()
                && direct.averageTransmission() >= directOpenThreshold;
        // Each blocker gets an equal share of weight, 1/n, so four blockers get 0.25 each; its
        // strength is one minus its transmission, clamped to [0, 1].
        List<MultipathRouteSearch.DirectBlocker> blockers = direct.directBlockers().stream()
                .map(blocker -> new MultipathRouteSearch.DirectBlocker(blocker.ref(), blocker.materialId(),
                        1.0 / Math.max(1, direct.directBlockers().size()),
                        Mth.clamp(1.0 - CreatePropulsionThrusterOcclusion.transmissionForOcclusion(
                                blocker.occlusionContribution(), absorptionCoefficient), 0.0, 1.0)))
                .toList();
        // The search distance is the smaller of the configured maximum and the thruster's smoothed
        // range, for example 64 and 40 give 40.
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(
                scene, sourceCenter, listenerPosition, direct.samplePoints(), directClear,
                sourceAuthorization.authorized(), listenerOutside,
                PropellerObstructedPath.routeSettings(config,
                        Math.min(config.multipathMaxSearchDistance.get(), authority.smoothedRange())),
                PropellerObstructedPath.routeSampler(sampler, absorptionCoefficient), blockers, direct.sampleWeights(),
                config.multipathRecorderDetail.get() && SpraFlightRecorderHooks.detailedMetricsRequested(),
                PropellerObstructedPath.PRODUCTION_QUALIFICATION_MODE,
                new MultipathRouteSearch.ExteriorApertureContext(
                        sourceAuthorization.authorized(), sourceAuthorization.domain(), sourceAuthorization.successfulDepth(),
                        sourceSpace, listenerSpace, enclosureContext));
        // Scene versions, game time and the current nano time are passed so the engine can relate
        // this evaluation to earlier ones and apply the configured route switch time.
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(
                eligibility, search, scene.acousticVersion(), scene.acousticTopologyVersion(),
                sourceCenter, listenerPosition, gameTime, System.nanoTime(),
                config.multipathRouteSwitchMs.get()));
        // Same-space is decided by comparing the acoustic ids found at the source and listener
        // positions.
        return PropellerObstructedPath.fromFiniteEmitterEvaluation(direct.averageTransmission(),
                direct.openSamples(), evaluation, sourceEvidence, listenerEvidence,
                sourceSpace.equals(listenerSpace), gameTime, sourceAuthorization);
    }

    /**
     * Checks run in a fixed order and the first failing one supplies the reason, so a disabled
     * config reports DISABLED even when other checks would also fail.
     */
    private static MultipathEligibilityPolicy.Decision eligibility(SoundPhysicsSoundPolicy.SoundContext context,
                                                                  @Nullable CreatePropulsionThrusterAudio.RouteAuthority authority,
                                                                  @Nullable CreatePropulsionThrusterOcclusion.Result direct,
                                                                  AcousticScene scene,
                                                                  Vec3 sourceCenter,
                                                                  Vec3 listenerPosition,
                                                                  double absorptionCoefficient,
                                                                  boolean underwater) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config == null || !config.multipathEnabled.get()) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.DISABLED);
        }
        // The direct result must carry exactly seven sample points; any other count marks the
        // source as the wrong family.
        if (authority == null || direct == null || direct.samplePoints().size() != 7) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.INELIGIBLE_FAMILY);
        }
        if (context.relative()) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.RELATIVE_SOURCE);
        }
        // Only the managed thruster loop is exempt from the no-attenuation exclusion.
        boolean validatedManagedThruster = authority != null
                && SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context);
        if (context.noAttenuation() && !validatedManagedThruster) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.NO_ATTENUATION);
        }
        if (context.streaming()) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.STREAMING_SOURCE);
        }
        if (DiagnosticRuntimeOverrides.propellerSafeMode()) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.SAFE_MODE_EXCLUSION);
        }
        if (underwater) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.UNDERWATER);
        }
        // Rejects non-finite positions, negligible absorption, a source centre more than 0.01
        // blocks from the authority sphere centre, non-positive amplitude or range, and a listener
        // beyond range plus radius; with range 32 and radius 2 a listener 34.5 blocks away fails.
        if (!finite(sourceCenter) || !finite(listenerPosition)
                || absorptionCoefficient <= 1.0e-8
                || sourceCenter.distanceToSqr(authority.sphere().center()) > 0.0001
                || authority.groupScaledAmplitude() <= 0.0F
                || authority.smoothedRange() <= 0.0
                || sourceCenter.distanceTo(listenerPosition) > authority.smoothedRange() + authority.sphere().radius()) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.INVALID_POSITION);
        }
        if (config.multipathMaxRoutesPerGroup.get() <= 0) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.ROUTE_BUDGET_ZERO);
        }
        String sourceSpace = acousticSpaceId(scene, sourceCenter);
        // The ":unknown" suffix is what acousticSpaceId returns when the lookup throws, so an
        // unresolved source space is refused.
        if (sourceSpace.endsWith(":unknown")) {
            return MultipathEligibilityPolicy.ineligible(
                    MultipathEligibilityPolicy.Reason.UNSAFE_AUDIO_STATE);
        }
        return MultipathEligibilityPolicy.eligible(routeGroupId(authority, sourceSpace));
    }

    /**
     * The id combines emitter key, generation and source space, so moving into another acoustic
     * space yields a new id and replaceRouteGroup releases the old one.
     */
    static String routeGroupId(CreatePropulsionThrusterAudio.RouteAuthority authority,
                               String sourceSpace) {
        return "createpropulsion:" + authority.emitterKey()
                + "@" + authority.sourceGeneration() + ":" + sourceSpace;
    }

    /**
     * Any throwable during the lookup falls back to the scene type plus ":unknown" instead of
     * propagating.
     */
    private static String acousticSpaceId(AcousticScene scene, Vec3 position) {
        try {
            return scene.blockAt(position).space().acousticId();
        } catch (Throwable ignored) {
            return scene.sceneInfo().type() + ":unknown";
        }
    }

    /**
     * FNV-1a style 64-bit mixing: starting from the offset basis, each input is XORed in and
     * multiplied by the FNV prime, folding controller position, width, space id hash and
     * generation into one value.
     */
    static long selfGeometrySignature(CreatePropulsionThrusterAudio.RouteAuthority authority,
                                      String sourceAcousticSpace) {
        long hash = 0xcbf29ce484222325L;
        hash = (hash ^ authority.controllerPosition().asLong()) * 0x100000001b3L;
        hash = (hash ^ authority.width()) * 0x100000001b3L;
        hash = (hash ^ sourceAcousticSpace.hashCode()) * 0x100000001b3L;
        hash = (hash ^ authority.sourceGeneration()) * 0x100000001b3L;
        return hash;
    }

    /**
     * Null counts as not finite, so a missing position fails eligibility as INVALID_POSITION.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Entry point for source teardown; builds the same key evaluate uses so the matching group is
     * found.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        removeRouteGroup(new SourceGeneration(sourceId, generation));
    }

    /**
     * put returns the earlier id; state is released only when the id actually changed, so a source
     * re-evaluated with the same group keeps its engine and authorization state.
     */
    private static void replaceRouteGroup(SourceGeneration sourceGeneration, String groupId) {
        String previous = ROUTE_GROUPS.put(sourceGeneration, groupId);
        if (previous != null && !previous.equals(groupId)) {
            removeGroup(previous);
        }
    }

    /**
     * Releases nothing when there is no key or no recorded group, so repeated removals are
     * harmless.
     */
    private static void removeRouteGroup(@Nullable SourceGeneration sourceGeneration) {
        if (sourceGeneration == null) {
            return;
        }
        String groupId = ROUTE_GROUPS.remove(sourceGeneration);
        if (groupId == null) {
            return;
        }
        removeGroup(groupId);
    }

    /**
     * Both subsystems key their state by group id, so each must be told to drop it.
     */
    private static void removeGroup(String groupId) {
        MultipathEngine.removeGroup(groupId);
        PropellerOpenFieldAuthorization.removeGroup(groupId);
    }

    /**
     * Releases every recorded group in both subsystems before emptying the map.
     */
    public static void clear() {
        for (String groupId : ROUTE_GROUPS.values()) {
            removeGroup(groupId);
        }
        ROUTE_GROUPS.clear();
    }

    /**
     * Map key comparing both fields, so a reused source id with a new generation gets its own
     * entry.
     */
    private record SourceGeneration(int sourceId, long generation) {
    }
}
