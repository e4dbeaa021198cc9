/*
 * Keeps per-group multipath route state and turns route-search results into audible route
 * selections and render gains. evaluate does structural topology work, listener anchoring and
 * route search under a per-group lock. A non-empty result then goes through score smoothing and
 * set-level hysteresis. An empty result goes through a short probation that can hold the last
 * funded routes across one provisional miss. A lifecycle owner later calls confirmFundedRoute with
 * the routes it actually activated, which turns the pending funding into the last-funded authority
 * that probation and pose checks consult. allocate and allocateExteriorRecovery convert an
 * Evaluation into a RenderPlan of direct and per-route gains.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Thread-safe runtime state and rendering allocation facade for multipath
 * routes. Route search selects topology; the energy allocator distributes
 * source energy over the selected routes.
 */
public final class MultipathEngine {
    /**
     * Upper bound on retained groups. pruneIfNeeded evicts the least recently touched groups once
     * the map grows past it, so reaching a 257th group removes exactly one entry.
     */
    private static final int MAX_TRACKED_GROUPS = 256;
    /**
     * Probation lasts 350 ms from its start. A provisional miss arriving at or after startedNanos
     * plus this value releases the held routes as a timeout, not as a second miss.
     */
    private static final long PROBATION_MAX_NANOS = 350_000_000L;
    /**
     * Guard denominator for the owned-over-visible coverage ratio. renderGain also treats a
     * downstream scalar at or below this value as zero.
     */
    private static final double COVERAGE_EPSILON = 1.0e-12;
    /**
     * Maps group id to mutable state. The concurrent map only handles lookup, insertion and
     * removal. Every read or write of a GroupState's fields happens while synchronized on that
     * state object.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    /**
     * One counter per eligibility reason. The static block fills a counter for every enum constant
     * before any call, so get never returns null. After that the map's key set never changes; only
     * the AtomicLong values do, which lets concurrent evaluate calls increment without a shared
     * lock.
     */
    private static final java.util.EnumMap<MultipathEligibilityPolicy.Reason, AtomicLong> ELIGIBILITY_COUNTS =
            new java.util.EnumMap<>(MultipathEligibilityPolicy.Reason.class);

    static {
        for (MultipathEligibilityPolicy.Reason reason : MultipathEligibilityPolicy.Reason.values()) {
            ELIGIBILITY_COUNTS.put(reason, new AtomicLong());
        }
    }

    /**
     * Static-only facade; never instantiated.
     */
    private MultipathEngine() {
    }

    /**
     * Production entry point, which uses the shared, group-keyed structural work session so
     * structural primitives can be reused.
     */
    public static Evaluation evaluate(Request request) {
        return evaluate(request, false);
    }

    /**
     * Runs the same pipeline, but the structural work session comes from
     * MultipathStructuralTopologyCache.fresh instead of the shared session.
     */
    static Evaluation evaluateFreshForTests(Request request) {
        return evaluate(request, true);
    }

    /**
     * Counts the eligibility reason for every call, eligible or not. Ineligible requests then
     * return early without creating group state. For an eligible request, all group-state access
     * happens in one synchronized block. Pose, topology and blocker invalidation are derived from
     * the previous search, the listener is anchored and the route search runs. The result is then
     * selected through hysteresis when non-empty, or classified for probation when empty. The
     * bookkeeping after that branch runs for every eligible call.
     */
    private static Evaluation evaluate(Request request, boolean bypassStructuralStorage) {
        ELIGIBILITY_COUNTS.get(request.eligibility().reason()).incrementAndGet();
        if (!request.eligibility().eligible()) {
            return Evaluation.ineligible(request.eligibility());
        }
        // computeIfAbsent creates the group's state on its first eligible evaluation. Two threads
        // with the same group id get the same object and are serialised by the lock below.
        GroupState state = GROUPS.computeIfAbsent(request.eligibility().groupId(), ignored -> new GroupState());
        Evaluation evaluation;
        synchronized (state) {
            MultipathRouteSearch.Request searchRequest = request.searchRequest();
            MultipathStructuralTopologyCache.WorkSession structuralWork = bypassStructuralStorage
                    ? MultipathStructuralTopologyCache.fresh(searchRequest.scene(), request.sceneTopologyVersion())
                    : MultipathStructuralTopologyCache.shared(searchRequest.scene(),
                            request.sceneTopologyVersion(), request.eligibility().groupId());
            // The pose authority is the last confirmed funded selection when one exists, otherwise
            // the last raw search. The recorded signature is taken from the same source, so the
            // current scene's signature over those spaces is compared with what was stored for
            // them. With no earlier search, priorRelativePose is 0 and the invalidation flag stays
            // false.
            FundedSelection fundedAuthority = state.lastFunded;
            MultipathRouteSearch.SearchResult authoritySearch = fundedAuthority == null
                    ? state.lastSearch : fundedAuthority.search();
            long priorRelativePose = authoritySearch == null
                    ? 0L : searchRequest.scene().relativePoseSignature(authoritySearch.participatingSpaces());
            long recordedRelativePose = fundedAuthority == null
                    ? state.relativePoseSignature : fundedAuthority.authority().relativePoseSignature();
            // A relative topology may be exactly equivalent below the coarse version
            // counter. Pose-sensitive cache/probation authority therefore uses the
            // immutable per-evaluation pose signature, not the ambient version alone.
            boolean relativePoseInvalidated = authoritySearch != null
                    && authoritySearch.poseSensitive()
                    && recordedRelativePose != priorRelativePose;
            // Anchor resolution is timed on its own and handed to the search result as
            // anchorNanos; Math.max keeps the measured duration non-negative.
            long anchorStarted = System.nanoTime();
            // The hint stored by the previous evaluation is offered to the resolver. A new hint
            // for this topology version is saved near the end of this method.
            ListenerGeometryAnchorResolver.Resolution listenerAnchor = ListenerGeometryAnchorResolver.resolve(
                    searchRequest.scene(), request.listenerPosition(), state.listenerAnchorHint,
                    request.sceneTopologyVersion(), structuralWork);
            long anchorNanos = Math.max(0L, System.nanoTime() - anchorStarted);
            MultipathRouteSearch.SearchResult search = MultipathRouteSearch.search(
                    searchRequest, listenerAnchor, structuralWork);
            // Stats are read after both the anchor resolution and the route search have used the
            // same work session, so they cover both steps.
            MultipathStructuralTopologyCache.Stats structuralStats = structuralWork.stats();
                search = MultipathRouteSearch.withStructuralEvaluation(
                        search, structuralStats, anchorNanos);
            // Counts one qualification call only when the search produced a geometry snapshot;
            // otherwise zero.
            long qualificationCalls = search.geometrySnapshot() == null ? 0L : 1L;
            boolean geometryCacheHit = structuralStats.reused();
            boolean crossGroupReuse = structuralStats.crossGroupReuse();
            // Topology and blocker changes are reported only once a prior search exists, so the
            // first evaluation of a group never carries an invalidation reason.
            boolean topologyInvalidated = state.lastSearch != null
                    && state.topologyVersion != request.sceneTopologyVersion();
            // Order-independent hash of the direct blockers. Comparing it with the previous
            // evaluation's hash detects changed dynamic blocker evidence even when the geometry
            // itself was reused.
            int blockerHash = DynamicEvidenceKey.blockerHash(searchRequest.directBlockers());
            boolean blockerChanged = state.lastSearch != null && state.lastBlockerHash != blockerHash;
            // Priority is relative pose, then topology version, then blockers, and only the first
            // matching reason is kept; null means nothing changed. The reason goes to hysteresis,
            // so a replaced route reports it in its selection reason instead of the search outcome
            // code.
            String invalidationReason = relativePoseInvalidated
                    ? "relative_pose_invalidated"
                    : topologyInvalidated ? "topology_changed"
                    : blockerChanged ? "dynamic_blocker_evidence_changed_geometry_reused"
                    : null;
            Selection selection;
            RouteProbation probation;
            // Non-empty search: any active probation ends as resolved, and the conserved selection
            // becomes the new pending funding awaiting confirmation.
            if (!search.selected().isEmpty()) {
                Selection provisionalSelection = selectWithHysteresis(
                        state, search, request.nowNanos(), request.switchMillis(), invalidationReason);
                // Own system-model columns, never the geometric fallback order.
                selection = new Selection(MultipathRouteSearch.conserveOwnership(
                        provisionalSelection.selected()), provisionalSelection.reason());
                // The outcome records whether this valid result ended an active probation; the
                // probation is cleared in both cases.
                ProbationOutcome outcome = state.probation == null
                    ? ProbationOutcome.INACTIVE : ProbationOutcome.RESOLVED_VALID;
                state.probation = null;
                // The funding itself is confirmed only after the render lifecycle
                // reports which selected routes it activated.
                state.pendingFunding = new FundedSelection(
                        selection.selected(), search,
                        RouteValidityAuthority.from(request, validatedRelativePose(searchRequest, search)),
                        request.gameTime(), request.nowNanos());
                probation = RouteProbation.valid(outcome);
                if (outcome == ProbationOutcome.RESOLVED_VALID) {
                    com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathProbationResolvedValid();
                }
            } else {
                // Empty search: decide whether the last funded routes may be held for one
                // provisional miss or the selection must go hard-empty.
                ProbationDecision decision = classifyEmptyResult(
                        state, request, search, relativePoseInvalidated);
                // A provisional miss starts probation only when none is active, so holding lasts
                // for one miss. classifyEmptyResult returns provisional only after confirming
                // lastFunded is non-null and non-empty, so funded below is present. The held
                // routes are returned directly, and hysteresis and smoothing state are left
                // untouched.
                if (decision.provisional() && state.probation == null) {
                    FundedSelection funded = state.lastFunded;
                    selection = new Selection(funded.selectedRoutes(),
                            "probation_holding_" + decision.reason().telemetryName());
                    // completedMisses starts at 1. Example: a probation started at 1_000_000_000
                    // ns gets a deadline of 1_350_000_000 ns.
                    state.probation = new ProbationState(
                            request.nowNanos(), request.nowNanos() + PROBATION_MAX_NANOS, 1,
                            decision.reason(), funded.selectedRoutes());
                    probation = RouteProbation.holding(state.probation, request.nowNanos());
                    com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathProbationStarted();
                } else {
                    // A previously held geometry is not consumed by first-miss
                    // classification itself. Feed this normal no-route search
                    // through the ordinary hysteresis/visual-switch policy so an
                    // already allowed portal-to-no-route change remains gradual,
                    // while hard-empty forces the final audible selection below.
                    Selection provisionalSelection = selectWithHysteresis(state, search,
                            request.nowNanos(), request.switchMillis(), invalidationReason);
                    // forceHardEmpty empties any routes hysteresis would still hold, so the
                    // audible selection from this branch is always empty.
                    selection = forceHardEmpty(state, provisionalSelection,
                            request.nowNanos(), decision.reason());
                    ProbationOutcome outcome;
                    ProbationReason reason;
                    // Outcome priority: an expired probation reports timeout even if this miss is
                    // provisional. Otherwise a provisional miss during active probation is the
                    // second miss. Otherwise the result is a hard bypass, or inactive when nothing
                    // was funded or held. Example: probation started at t; a provisional miss at
                    // t+100 ms gives RELEASED_SECOND_MISS, and the same miss at t+400 ms gives
                    // RELEASED_TIMEOUT.
                    if (state.probation != null && request.nowNanos() >= state.probation.deadlineNanos()) {
                        outcome = ProbationOutcome.RELEASED_TIMEOUT;
                        reason = ProbationReason.PROBATION_TIMEOUT;
                        com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedTimeout();
                    } else if (decision.provisional() && state.probation != null) {
                        outcome = ProbationOutcome.RELEASED_SECOND_MISS;
                        reason = ProbationReason.PROBATION_SECOND_MISS;
                        com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathProbationReleasedSecondMiss();
                    } else {
                        outcome = state.lastFunded == null && state.probation == null
                            ? ProbationOutcome.INACTIVE : ProbationOutcome.BYPASSED_HARD_INVALID;
                        reason = decision.reason();
                        if (outcome == ProbationOutcome.BYPASSED_HARD_INVALID) {
                            com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathProbationBypassedHardInvalid();
                        }
                    }
                    // The report is built from the prior probation before it is cleared, so its
                    // miss count, age and held ids describe the probation that just ended.
                    probation = RouteProbation.hard(outcome, reason, state.probation, request.nowNanos());
                    // All funding authority is dropped, so the next empty result classifies as
                    // NO_FUNDED_SELECTION until a new valid selection is confirmed.
                    state.probation = null;
                    state.pendingFunding = null;
                    state.lastFunded = null;
                }
            }
            // The bookkeeping below runs for valid, holding and hard-empty evaluations alike.
            // These fields feed the next call's invalidation checks and the snapshots view.
            state.lastTouchedNanos = request.nowNanos();
            state.searches++;
            state.cacheHits += geometryCacheHit ? 1L : 0L;
            state.lastSearch = search;
            state.lastSelection = selection;
            state.lastEvaluationNanos = request.nowNanos();
            state.lastCacheHit = geometryCacheHit;
            // endpoint swallows lookup failures, so a position the scene cannot resolve is
            // recorded with space id unknown rather than aborting the evaluation.
            state.source = endpoint(request.searchRequest(), request.sourcePosition());
            state.listener = endpoint(request.searchRequest(), request.listenerPosition());
            state.sourceOutside = request.searchRequest().sourceOutside();
            state.listenerOutside = request.searchRequest().listenerOutside();
            state.poseVersion = request.scenePoseVersion();
            state.topologyVersion = request.sceneTopologyVersion();
            state.lastBlockerHash = blockerHash;
            state.listenerAnchorHint = listenerAnchor.hint(request.sceneTopologyVersion());
            // Computed over the spaces of the current search. When a later call has no funded
            // authority, its pose check compares against this stored value.
            long validatedRelativePose = validatedRelativePose(searchRequest, search);
            state.relativePoseSignature = validatedRelativePose;
            // Global diagnostics are recorded while still holding the group lock, using the same
            // stats and search just stored in the state.
            com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics.recordMultipathEvaluation(
                    search.listenerGeometryNanos(), search.dynamicQualificationNanos(),
                    geometryCacheHit, crossGroupReuse,
                    search.portalDiagnostics().counters().attachmentRayCalls(),
                    structuralStats.blockHits(), structuralStats.blockBuilds(),
                    structuralStats.faceHits(), structuralStats.faceBuilds(),
                    structuralStats.avoidedTopologyLookups(), structuralStats.structuralBuildNanos(),
                    1L, 1L, qualificationCalls);
            // When the anchor did not resolve, the diagnostics use the lookup space and block
            // position instead of anchor data, with zero vectors, component id -1 and zero
            // displacement. exactSeedValid and fallbackUsed are both false in that case.
            evaluation = new Evaluation(request.eligibility(), true, geometryCacheHit, search,
                    selection.selected(), selection.reason(), request.gameTime(), request.nowNanos(),
                    new CacheDiagnostics(request.scenePoseVersion(), request.sceneTopologyVersion(),
                            validatedRelativePose, relativePoseInvalidated,
                            invalidationReason == null ? "none" : invalidationReason,
                            geometryCacheHit, crossGroupReuse,
                            search.listenerGeometryNanos(), search.dynamicQualificationNanos(),
                            search.portalDiagnostics().counters().attachmentRayCalls(),
                            listenerAnchor.trueWorldPosition(),
                            listenerAnchor.resolved() ? listenerAnchor.anchorWorldPosition() : Vec3.ZERO,
                            listenerAnchor.resolved() ? listenerAnchor.anchorLocalPosition() : Vec3.ZERO,
                            listenerAnchor.resolved() ? listenerAnchor.anchorRef().space().acousticId()
                                    : listenerAnchor.lookupSpaceId(),
                            listenerAnchor.resolved() ? listenerAnchor.anchorRef().pos()
                                    : listenerAnchor.lookupBlockPosition(),
                            listenerAnchor.resolved() ? listenerAnchor.component().id() : -1,
                            listenerAnchor.resolved() && listenerAnchor.exact(),
                            listenerAnchor.resolved() && !listenerAnchor.exact(),
                            listenerAnchor.resolved() ? listenerAnchor.displacement() : 0.0D,
                            listenerAnchor.reason().name().toLowerCase(Locale.ROOT),
                            StructuralWorkDiagnostics.from(structuralStats,
                                    search.listenerGeometryNanos(), qualificationCalls)),
                    probation);
        }
        // Runs after the group lock is released. pruneIfNeeded locks each group in turn, so
        // calling it here avoids holding this group's lock while taking others.
        pruneIfNeeded();
        return evaluation;
    }

    /**
     * Whole-tick mean-square energy allocation. Invalid or absent preview
     * evidence deterministically degrades to the verified direct-only baseline.
     */
    public static RenderPlan allocate(
            Evaluation evaluation,
            double directAmplitude,
            double energyCap,
            double directMinimumShare) {
        // Uses a common baseline of 1 and zero direct transmission. Zero transmission makes the
        // blocked fraction 1, and portalOwned never exceeds 1, so nothing is transferred away from
        // the direct input.
        return allocate(evaluation, directAmplitude, 1.0D, 0.0D, energyCap, directMinimumShare);
    }

    /**
     * Allocates the dry field between the shared downstream baseline and direct
     * source. A portal-owned coherent fraction therefore belongs to the route;
     * the allocator distributes only the remaining baseline-referenced direct
     * mean-square target.
     */
    public static RenderPlan allocate(
            Evaluation evaluation,
            double directAmplitude,
            double commonBaseline,
            double directTransmission,
            double energyCap,
            double directMinimumShare) {
        // A downstream scalar of 1 makes each render gain the allocated amplitude clamped to [0,
        // 1].
        return allocate(evaluation, directAmplitude, commonBaseline, directTransmission,
                energyCap, directMinimumShare, 1.0D);
    }

    /**
     * Dry-gain interface for the independent scalar tail. Direct and portal
     * gains are references to one future common-mode amplitude, not final
     * direct/early-wet targets.
     */
    public static RenderPlan allocate(
            Evaluation evaluation,
            double directAmplitude,
            double commonBaseline,
            double directTransmission,
            double energyCap,
            double directMinimumShare,
            double downstreamCommonScalar) {
        // Negative or non-finite baseline and downstream scalars become 0. A downstream scalar of
        // 0 makes every render gain 0 through renderGain.
        double baseline = Math.max(0.0D, Double.isFinite(commonBaseline) ? commonBaseline : 0.0D);
        double downstream = Math.max(0.0D,
                Double.isFinite(downstreamCommonScalar) ? downstreamCommonScalar : 0.0D);
        // A null, unevaluated or empty-selection evaluation falls back to a direct-only
        // allocation. That plan has no routes, reports zero portal ownership and transfer, and
        // passes the raw directAmplitude as both direct inputs.
        if (evaluation == null || !evaluation.evaluated() || evaluation.selectedRoutes().isEmpty()) {
            MultipathEnergyAllocator.Allocation fallback = MultipathEnergyAllocator.allocate(
                    directAmplitude, List.of(), energyCap, directMinimumShare);
            return new RenderPlan(fallback, List.of(), baseline,
                    downstream, directAmplitude, directAmplitude,
                    renderGain(fallback.directAmplitude(), downstream), 0.0D, 0.0D);
        }
        // Sums owned fractions over aperture routes only, counting negative values as zero; the
        // total is capped at 1 below.
        double apertureEvidence = evaluation.selectedRoutes().stream()
                .filter(route -> route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE)
                .mapToDouble(route -> Math.max(0.0D, route.ownedFraction()))
                .sum();
        double portalOwned = Math.min(1.0D, apertureEvidence);
        double blockedFraction = 1.0D - Math.max(0.0D, Math.min(1.0D, directTransmission));
        // With the direct source fixed, an aperture route can deliver only
        // energy exceeding that source's blocked component. An equal or smaller
        // route adds no acoustic energy; it changes only the coherent relation
        // between two representations of the same available energy.
        double transferredFromDirect = Math.max(0.0D, portalOwned - blockedFraction);
        // Example: apertures owning 0.7 with transmission 0.6 give a blocked fraction of 0.4 and a
        // transfer of 0.3, so a direct amplitude of 0.8 becomes 0.8 × 0.7 = 0.56. With
        // transmission 0.2 the blocked fraction of 0.8 exceeds 0.7, and nothing is transferred.
        double ownedDirect = Math.max(0.0D, directAmplitude)
                * Math.max(0.0D, 1.0D - transferredFromDirect);
        List<MultipathEnergyAllocator.RawPath> raw = evaluation.selectedRoutes().stream()
                .map(route -> {
                    // Aperture amplitudes are scaled by the square root of owned over visible
                    // fraction, clamped to [0, 1], so amplitude follows the energy share. Example:
                    // owned 0.25 of visible 1.0 gives a scale of 0.5. A visible fraction of 0
                    // falls back to the epsilon, so any positive ownership clamps to scale 1.
                    // Other route classes are unscaled, and every amplitude is multiplied by the
                    // common baseline.
                    double coverageScale = route.routeClass() == MultipathRouteSearch.RouteClass.APERTURE
                            ? Math.sqrt(net.minecraft.util.Mth.clamp(
                                    route.ownedFraction() / Math.max(route.visibleFraction(), COVERAGE_EPSILON),
                                    0.0D, 1.0D))
                            : 1.0D;
                    return new MultipathEnergyAllocator.RawPath(route.stableId(),
                            baseline * route.rawAmplitude() * coverageScale);
                })
                .toList();
        MultipathEnergyAllocator.Allocation allocation = MultipathEnergyAllocator.allocate(
                ownedDirect, raw, energyCap, directMinimumShare);
        // Allocated paths are indexed by route id so the output can follow the evaluation's
        // selection order; a repeated id keeps the last allocated path.
        Map<String, MultipathEnergyAllocator.AllocatedPath> byId = new LinkedHashMap<>();
        for (MultipathEnergyAllocator.AllocatedPath path : allocation.paths()) {
            byId.put(path.routeId(), path);
        }
        java.util.ArrayList<RenderRoute> routes = new java.util.ArrayList<>();
        for (MultipathRouteSearch.Candidate candidate : evaluation.selectedRoutes()) {
            MultipathEnergyAllocator.AllocatedPath allocated = byId.get(candidate.stableId());
            // Routes that the allocator omitted or gave a non-positive amplitude are left out of
            // the plan.
            if (allocated != null && allocated.amplitude() > 0.0D) {
                routes.add(new RenderRoute(candidate,
                        renderGain(allocated.amplitude(), downstream),
                        allocated.energy(), allocated.amplitude()));
            }
        }
        // The plan keeps the raw directAmplitude as the structural input and ownedDirect as the
        // input actually handed to the allocator.
        return new RenderPlan(allocation, List.copyOf(routes), baseline, downstream,
                directAmplitude, ownedDirect,
                renderGain(allocation.directAmplitude(), downstream), portalOwned,
                transferredFromDirect);
    }

    /**
     * The relative scalar preserves the allocator's coherent phase while
     * letting the independent final limiter divide by one common amplitude.
     */
    private static double renderGain(double dryTransportAmplitude, double downstreamCommonScalar) {
        // Returns the amplitude as a fraction of the downstream scalar, clamped to [0, 1].
        // Non-finite input, or a scalar at or below the epsilon, gives 0. Example: 0.3 over 0.6
        // gives 0.5, and 0.9 over 0.6 clamps to 1.
        if (!Double.isFinite(dryTransportAmplitude) || !Double.isFinite(downstreamCommonScalar)
            || downstreamCommonScalar <= COVERAGE_EPSILON) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, dryTransportAmplitude / downstreamCommonScalar));
    }

    /**
     * Converts the exterior recovery solution into the shared route contract.
     * Route search selects topology; per-route gains and the direct gain are
     * those of the recovery allocation, not normalized candidate shares.
     */
    public static RenderPlan allocateExteriorRecovery(
            Evaluation evaluation,
            PropellerExposureRecovery.RecoveryAllocation recovery,
            double downstreamCommonScalar) {
        // A missing recovery yields the direct-only fallback with zero direct amplitude, which
        // still carries the caller's downstream scalar.
        if (recovery == null) {
            return allocate(null, 0.0D, 1.0D, 0.0D, 1.0D, 0.0D, downstreamCommonScalar);
        }
        double downstream = Math.max(0.0D,
                Double.isFinite(downstreamCommonScalar) ? downstreamCommonScalar : 0.0D);
        // Recovery routes are matched to the evaluation's selected candidates by id. Routes that
        // were not selected, or have non-positive power, are skipped, so a null evaluation yields
        // no routes at all.
        Map<String, MultipathRouteSearch.Candidate> selected = new LinkedHashMap<>();
        if (evaluation != null) {
            for (MultipathRouteSearch.Candidate candidate : evaluation.selectedRoutes()) {
                selected.put(candidate.stableId(), candidate);
            }
        }
        java.util.ArrayList<MultipathEnergyAllocator.AllocatedPath> allocatedPaths = new java.util.ArrayList<>();
        java.util.ArrayList<RenderRoute> renderRoutes = new java.util.ArrayList<>();
        for (PropellerExposureRecovery.RoutePower route : recovery.routes()) {
            MultipathRouteSearch.Candidate candidate = selected.get(route.routeId());
            if (candidate == null || route.power() <= 0.0D) {
                continue;
            }
            allocatedPaths.add(new MultipathEnergyAllocator.AllocatedPath(
                    route.routeId(), route.gain(), route.power(), route.gain()));
            // Multiplying and dividing by the same scalar makes the render gain the recovery gain
            // clamped to [0, 1] whenever the scalar exceeds the epsilon, and 0 otherwise.
            renderRoutes.add(new RenderRoute(candidate,
                    renderGain(route.gain() * downstream, downstream),
                    route.power(), route.gain()));
        }
        // Direct power is the square of the recovery's direct gain, and the total adds the portal
        // recovery power. Example: direct gain 0.5 and portal power 0.2 give 0.25 and 0.45.
        double directPower = recovery.directGain() * recovery.directGain();
        MultipathEnergyAllocator.Allocation energy = new MultipathEnergyAllocator.Allocation(
                recovery.directGain(), directPower, directPower,
                recovery.portalRecoveryPower(), directPower + recovery.portalRecoveryPower(),
                recovery.targetPower(), List.copyOf(allocatedPaths));
        // The structural direct input is the square root of blocked power, or 0 when that power is
        // non-positive. The direct render gain is the recovery's direct gain as is, without
        // renderGain, and no portal ownership or transfer is reported.
        return new RenderPlan(energy, List.copyOf(renderRoutes), 1.0D, downstream,
                recovery.blockedPower() <= 0.0D ? 0.0D : Math.sqrt(recovery.blockedPower()),
                recovery.directGain(), recovery.directGain(), 0.0D, 0.0D);
    }

    public static List<GroupSnapshot> snapshots() {
        // Each group is read under its own lock, so one snapshot never mixes two evaluations of
        // that group. Search-derived fields fall back to zeros, empty lists and "none" before the
        // first search. Selection age is milliseconds since the selection was installed, or 0 if
        // none was. The result lists the most recently touched groups first.
        return GROUPS.entrySet().stream()
            .map(entry -> {
                GroupState state = entry.getValue();
                synchronized (state) {
                    MultipathRouteSearch.SearchResult search = state.lastSearch;
                    return new GroupSnapshot(
                        entry.getKey(),
                        state.searches,
                        state.cacheHits,
                        state.lastCacheHit,
                        search == null ? 0 : search.visitedNodes(),
                        search == null ? 0 : search.boundarySeeds(),
                        search == null ? 0 : search.rankedCandidates(),
                        search == null ? 0 : search.testedCandidates(),
                        search == null ? 0 : search.candidates().size(),
                        search == null ? 0 : search.clusters().size(),
                        search == null ? 0L : search.elapsedNanos(),
                        search != null && search.nodeBudgetExhausted(),
                        search != null && search.candidateBudgetExhausted(),
                        search != null && search.pathStateBudgetExhausted(),
                        search == null ? "none" : search.outcome().code(),
                        search == null ? "none" : search.reason(),
                        search == null ? MultipathRouteSearch.RejectionCounts.none() : search.rejections(),
                        search == null ? List.of() : search.participatingSpaces(),
                        search != null && search.poseSensitive(),
                        search == null ? 0 : search.topologyCacheHits(),
                        search == null ? 0 : search.topologyCacheMisses(),
                        search == null ? List.of() : search.candidates(),
                        state.lastSelection == null ? List.of() : state.lastSelection.selected(),
                        state.lastSelection == null ? "none" : state.lastSelection.reason(),
                        smoothedScoreValues(state), state.source, state.listener,
                        state.sourceOutside, state.listenerOutside, state.poseVersion,
                        state.topologyVersion,
                        state.selectionSinceNanos == 0L
                            ? 0L : Math.max(0L, (System.nanoTime() - state.selectionSinceNanos) / 1_000_000L),
                        state.lastTouchedNanos);
                }
            })
            .sorted(Comparator.comparingLong(GroupSnapshot::lastTouchedNanos).reversed())
            .toList();
    }

    /** Drops every temporal route/funding authority together with telemetry state. */
    public static void clear() {
        // Also resets the structural topology cache and route-search caches. Counters are zeroed
        // in place rather than removed, so every reason key stays present for evaluate.
        GROUPS.clear();
        MultipathStructuralTopologyCache.clear();
        MultipathRouteSearch.clearProductionCaches();
        ELIGIBILITY_COUNTS.values().forEach(value -> value.set(0L));
    }

    /** Removes the full-hysteresis authority for one group. */
    public static void removeGroup(String groupId) {
        // Delegates to invalidateRouteValidityAuthority, so removing a group and invalidating its
        // authority are the same operation.
        invalidateRouteValidityAuthority(groupId);
    }

    /**
     * Drops route, smoothing, funding, and probation authority for one group.
     */
    public static void invalidateRouteValidityAuthority(String groupId) {
        // Null or blank ids are ignored. Removing the state also discards hysteresis, smoothing
        // and counters, so a later evaluation starts the group from an empty selection.
        if (groupId != null && !groupId.isBlank()) {
            GROUPS.remove(groupId);
        }
    }

    /**
     * Confirms every route selected by a successful evaluation as funded.
     */
    public static void confirmFundedRoute(Evaluation evaluation) {
        // Treats every selected route as activated. A null evaluation passes an empty id list,
        // which the overload below ignores.
        confirmFundedRoute(evaluation, evaluation == null
                ? List.of()
                : evaluation.selectedRoutes().stream()
                .map(MultipathRouteSearch.Candidate::stableId)
                .toList());
    }

    /**
     * Confirms only the selected route IDs that the lifecycle actually
     * activated. The pending selection must belong to the same evaluation and
     * carry the same routes before the funded authority is replaced.
     */
    public static void confirmFundedRoute(Evaluation evaluation,
            Collection<String> fundedRouteIds) {
        // Only a VALID evaluation with routes can confirm funding. Ineligible, holding and
        // hard-empty results return without touching any state.
        if (evaluation == null || !evaluation.evaluated()
                || evaluation.routeProbation().availability() != RouteAvailability.VALID
                || evaluation.selectedRoutes().isEmpty()) {
            return;
        }
        // Set.copyOf throws on null elements; a null collection counts as no funded ids.
        Set<String> fundedIds = fundedRouteIds == null ? Set.of() : Set.copyOf(fundedRouteIds);
        if (fundedIds.isEmpty()) {
            return;
        }
        GroupState state = GROUPS.get(evaluation.eligibility().groupId());
        if (state == null) {
            return;
        }
        synchronized (state) {
            FundedSelection pending = state.pendingFunding;
            // The pending selection must come from the group's latest evaluation, matched by
            // evaluation time, and list the same route ids in the same order. A confirmation for
            // an older evaluation is dropped.
            if (pending == null || state.lastEvaluationNanos != evaluation.evaluatedNanos()
                    || !ids(pending.selectedRoutes()).equals(ids(evaluation.selectedRoutes()))) {
                return;
            }
            // Keeps only activated routes, in pending order. Example: pending [a, b, c] with
            // funded ids {c, a} stores [a, c].
            List<MultipathRouteSearch.Candidate> fundedRoutes = pending.selectedRoutes().stream()
                    .filter(route -> fundedIds.contains(route.stableId()))
                    .toList();
            if (fundedRoutes.isEmpty()) {
                // In particular, direct-only and invalid snapshots leave the
                // existing last-good route and active probation untouched.
                return;
            }
            // Search, authority and timestamps come from the pending selection, so later pose and
            // authority checks compare against the evaluation that was funded. Clearing pending
            // makes a repeated confirmation for the same evaluation return early.
            state.lastFunded = new FundedSelection(fundedRoutes, pending.search(),
                    pending.authority(), pending.gameTime(), pending.nowNanos());
            state.pendingFunding = null;
        }
    }

    /**
     * Clears pending and confirmed funding and probation for the evaluation's
     * group, without disturbing other active multipath groups.
     */
    public static void clearFundedRoute(Evaluation evaluation) {
        // Hysteresis, smoothing and counters stay in place; only funding and probation are reset.
        // The next empty result therefore classifies as NO_FUNDED_SELECTION.
        if (evaluation == null || evaluation.eligibility() == null) {
            return;
        }
        GroupState state = GROUPS.get(evaluation.eligibility().groupId());
        if (state == null) {
            return;
        }
        synchronized (state) {
            state.pendingFunding = null;
            state.lastFunded = null;
            state.probation = null;
        }
    }

    public static Map<MultipathEligibilityPolicy.Reason, Long> eligibilityCounts() {
        // Copies the counters into an immutable map. Each value is read separately, so counts
        // taken during concurrent evaluations need not reflect one instant.
        java.util.EnumMap<MultipathEligibilityPolicy.Reason, Long> counts = new java.util.EnumMap<>(
                MultipathEligibilityPolicy.Reason.class);
        ELIGIBILITY_COUNTS.forEach((reason, count) -> counts.put(reason, count.get()));
        return Map.copyOf(counts);
    }

    public static int trackedGroupCountForTests() {
        return GROUPS.size();
    }

    static SelectionProbe advanceSelectionForTests(
            String groupId,
            MultipathRouteSearch.SearchResult search,
            long nowNanos,
            int switchMillis) {
        // Runs only the hysteresis step on a supplied search, with no invalidation reason, and
        // stores the selection. Funding, probation, diagnostics and pruning are left alone.
        GroupState state = GROUPS.computeIfAbsent(groupId, ignored -> new GroupState());
        synchronized (state) {
            Selection selection = selectWithHysteresis(
                    state, search, nowNanos, switchMillis);
            state.lastSelection = selection;
            return new SelectionProbe(ids(selection.selected()), selection.reason(),
                    smoothedScoreValues(state));
        }
    }

    static boolean cacheKeysEqualForTests(Request first, Request second) {
        // Compares the structural authority keys that two requests would use, each built from its
        // scene and topology version.
        return MultipathStructuralTopologyCache.structuralAuthority(
                        first.searchRequest().scene(), first.sceneTopologyVersion())
                .equals(MultipathStructuralTopologyCache.structuralAuthority(
                        second.searchRequest().scene(), second.sceneTopologyVersion()));
    }
    /**
     * Switches only after a continuously challenging route set covers its
     * configured period, given in milliseconds.
     */
    private static Selection selectWithHysteresis(
            GroupState state,
            MultipathRouteSearch.SearchResult search,
            long nowNanos,
            int switchMillis) {
        // With a null invalidation reason, a replaced route reports the search outcome code.
        return selectWithHysteresis(state, search, nowNanos, switchMillis, null);
    }

    private static Selection selectWithHysteresis(
            GroupState state,
            MultipathRouteSearch.SearchResult search,
            long nowNanos,
            int switchMillis,
            String invalidationReason) {
        // Both filters advance before any decision, so smoothed evidence keeps building even on
        // calls where the selection stays the same.
        updateSmoothedScores(state, search.clusters(), nowNanos, switchMillis);
        List<MultipathRouteSearch.Candidate> desired = search.selected();
        updateSmoothedRouteSets(state, search.clusters(), ids(desired), nowNanos, switchMillis);
        // With no current selection the desired set is adopted at once. An empty desired set
        // leaves selectedIds empty, so it is adopted again on the next call.
        if (state.selectedIds.isEmpty()) {
            state.selectedIds = ids(desired);
            state.selectionSinceNanos = nowNanos;
            state.challengerIds = List.of();
            state.challengerSinceNanos = 0L;
            return new Selection(desired, desired.isEmpty()
                ? "no_valid_route_" + search.outcome().code() : "initial_selection");
        }
        Map<String, MultipathRouteSearch.Candidate> available = new LinkedHashMap<>();
        for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
            available.put(candidate.stableId(), candidate);
        }
        // If any current route is missing from this search's clusters, the desired set replaces it
        // immediately, with no waiting period. An empty selection never reaches here.
        boolean previousStillValid = state.selectedIds.stream().allMatch(available::containsKey);
        if (!previousStillValid) {
            state.selectedIds = ids(desired);
            state.selectionSinceNanos = nowNanos;
            state.challengerIds = List.of();
            state.challengerSinceNanos = 0L;
            String reason = invalidationReason == null ? search.outcome().code() : invalidationReason;
            return new Selection(desired, desired.isEmpty()
                ? "route_disappeared_" + reason : "invalid_route_replaced_" + reason);
        }
        List<String> desiredIds = ids(desired);
        // Lists are compared in order, so the same routes in a different order count as a
        // different set.
        if (desiredIds.equals(state.selectedIds)) {
            state.challengerIds = List.of();
            state.challengerSinceNanos = 0L;
            return new Selection(resolve(state.selectedIds, available), "selection_stable");
        }
        // A new challenger, or a change in the challenging set, restarts the timer while the
        // current routes stay selected.
        if (!desiredIds.equals(state.challengerIds)) {
            state.challengerIds = desiredIds;
            state.challengerSinceNanos = nowNanos;
            return new Selection(resolve(state.selectedIds, available), "challenger_started");
        }
        // Negative switch times count as zero. Example: 250 ms requires 250_000_000 ns of unbroken
        // challenge. A clock reading earlier than the challenge start keeps waiting.
        long requiredNanos = (long) Math.max(0, switchMillis) * 1_000_000L;
        if (nowNanos < state.challengerSinceNanos
                || nowNanos - state.challengerSinceNanos < requiredNanos) {
            return new Selection(resolve(state.selectedIds, available), "challenger_waiting");
        }
        // Once the period has passed, the challenger must also beat the current set on smoothed
        // evidence. If it does not, the timer is kept and the check repeats on each call.
        if (!smoothedRouteSetSuperior(state, state.challengerIds, state.selectedIds, available)) {
            return new Selection(resolve(state.selectedIds, available), "challenger_score_waiting");
        }
        state.selectedIds = desiredIds;
        state.selectionSinceNanos = nowNanos;
        state.challengerIds = List.of();
        state.challengerSinceNanos = 0L;
        return new Selection(desired, "challenger_accepted");
    }

    private static void updateSmoothedScores(
            GroupState state,
            List<MultipathRouteSearch.Candidate> candidates,
            long nowNanos,
            int switchMillis) {
        // Targets are the non-negative scores of this search's clusters; a repeated id keeps the
        // later candidate's score.
        Map<String, Double> targets = new LinkedHashMap<>();
        for (MultipathRouteSearch.Candidate candidate : candidates) {
            targets.put(candidate.stableId(), Math.max(0.0, candidate.score()));
        }
        // Transient visibility/domain clusters are not retained. Their identity
        // returns only after the same route has accumulated fresh competitive
        // evidence, rather than resurrecting a stale score after disappearance.
        state.smoothedScores.keySet().removeIf(id -> !targets.containsKey(id));
        // A switch time below 1 ms is treated as 1 ms so the time constant stays positive.
        // Example: 500 ms gives a constant of about 108.6 ms.
        double durationMillis = Math.max(1.0, switchMillis);
        // The configured interval is the 99% settling period (ln 100) of an
        // exponential first-order response, so alpha accounts for the irregular
        // evaluation cadence instead of assuming exactly one game tick.
        double timeConstantMillis = durationMillis / 4.605170186;
        for (Map.Entry<String, Double> entry : targets.entrySet()) {
            SmoothedScore previous = state.smoothedScores.get(entry.getKey());
            if (previous == null) {
                // The first evidence for a newly formed set follows its current
                // target so a truly empty curtain can become visible without
                // exposing an arbitrary ranked-cluster prefix. Once any route is
                // active, a newly appearing lower-ranked member must also earn
                // its way in through the smoothed comparison below.
                double initial = state.selectedIds.isEmpty() ? entry.getValue() : 0.0D;
                state.smoothedScores.put(entry.getKey(), new SmoothedScore(initial, nowNanos));
                continue;
            }
            // If the clock reads earlier than the last update, the score snaps to its target
            // instead of applying a negative elapsed time.
            if (nowNanos < previous.updatedNanos()) {
                state.smoothedScores.put(entry.getKey(),
                        new SmoothedScore(entry.getValue(), nowNanos));
                continue;
            }
            double elapsedMillis = (nowNanos - previous.updatedNanos()) / 1_000_000.0;
            // Example: with a 108.6 ms constant and 50 ms since the last update, alpha is about
            // 0.37, so a score of 0 with target 1 moves to about 0.37.
            double alpha = 1.0 - Math.exp(-elapsedMillis / timeConstantMillis);
            double score = previous.value() + (entry.getValue() - previous.value()) * alpha;
            state.smoothedScores.put(entry.getKey(), new SmoothedScore(score, nowNanos));
        }
    }

    private static void updateSmoothedRouteSets(
            GroupState state,
            List<MultipathRouteSearch.Candidate> candidates,
            List<String> desiredIds,
            long nowNanos,
            int switchMillis) {
        Map<String, MultipathRouteSearch.Candidate> available = new LinkedHashMap<>();
        for (MultipathRouteSearch.Candidate candidate : candidates) {
            available.put(candidate.stableId(), candidate);
        }
        // Sets are keyed by their sorted ids, so the same routes in any order share one history.
        // At most two sets are tracked, the current and the desired one, or one set when they are
        // equal.
        LinkedHashMap<String, RouteSetTarget> targets = new LinkedHashMap<>();
        // Retain the current set's history even if search ordering clipped it
        // from the present candidate pool. Hysteresis still decides whether it
        // remains selected this tick.
        if (!state.selectedIds.isEmpty()) {
            targets.put(routeSetKey(state.selectedIds),
                    routeSetTarget(state.selectedIds, available));
        }
        targets.put(routeSetKey(desiredIds), routeSetTarget(desiredIds, available));
        // Remove obsolete identities and smooth every retained set, so an
        // earlier ranked route cannot suppress the evidence of a later route.
        state.smoothedRouteSets.keySet().removeIf(key -> !targets.containsKey(key));

        double durationMillis = Math.max(1.0, switchMillis);
        double timeConstantMillis = durationMillis / 4.605170186;
        String selectedKey = routeSetKey(state.selectedIds);
        for (Map.Entry<String, RouteSetTarget> entry : targets.entrySet()) {
            RouteSetTarget target = entry.getValue();
            SmoothedRouteSet previous = state.smoothedRouteSets.get(entry.getKey());
            if (previous == null) {
                // A new set starts at its target only when nothing is selected or it is the
                // current selection. A new challenger starts at zero and must build evidence over
                // the switch period.
                boolean initialize = state.selectedIds.isEmpty()
                        || entry.getKey().equals(selectedKey);
                state.smoothedRouteSets.put(entry.getKey(), new SmoothedRouteSet(
                        initialize ? target.recovered() : 0.0D,
                        initialize ? target.independent() : 0.0D,
                        initialize ? target.fallbackScore() : 0.0D,
                        nowNanos));
                continue;
            }
            // If the clock reads earlier than the last update, all three measures snap to their
            // targets.
            if (nowNanos < previous.updatedNanos()) {
                state.smoothedRouteSets.put(entry.getKey(), new SmoothedRouteSet(
                        target.recovered(), target.independent(),
                        target.fallbackScore(), nowNanos));
                continue;
            }
            // All three measures share the alpha formula used for per-route scores, so both
            // filters settle over the same switch period.
            double elapsedMillis = (nowNanos - previous.updatedNanos()) / 1_000_000.0;
            double alpha = 1.0 - Math.exp(-elapsedMillis / timeConstantMillis);
            state.smoothedRouteSets.put(entry.getKey(), new SmoothedRouteSet(
                    previous.recovered() + (target.recovered() - previous.recovered()) * alpha,
                    previous.independent() + (target.independent() - previous.independent()) * alpha,
                    previous.fallbackScore()
                            + (target.fallbackScore() - previous.fallbackScore()) * alpha,
                    nowNanos));
        }
    }

    private static boolean smoothedRouteSetSuperior(
            GroupState state,
            List<String> challenger,
            List<String> selected,
            Map<String, MultipathRouteSearch.Candidate> available) {
        // Sets with no history count as zero evidence. Targets are recomputed from the current
        // candidates, so the comparison reflects present coverage.
        SmoothedRouteSet challengerEvidence = state.smoothedRouteSets.getOrDefault(
                routeSetKey(challenger), SmoothedRouteSet.zero());
        SmoothedRouteSet selectedEvidence = state.smoothedRouteSets.getOrDefault(
                routeSetKey(selected), SmoothedRouteSet.zero());
        RouteSetTarget challengerTarget = routeSetTarget(challenger, available);
        RouteSetTarget selectedTarget = routeSetTarget(selected, available);
        // Recovery-aware mode applies when any available candidate has sample recoveries, even one
        // belonging to neither set.
        boolean recoveryAware = available.values().stream()
                .anyMatch(candidate -> !candidate.sampleRecoveries().isEmpty());
        if (recoveryAware) {
            // Targets are compared lexicographically: first recovered coverage, then independent
            // score, each with 1e-6 slack. A challenger with a higher target still needs smoothed
            // evidence above the current set's; one with a lower target loses outright.
            if (challengerTarget.recovered() > selectedTarget.recovered() + 1.0e-6D) {
                return challengerEvidence.recovered() > selectedEvidence.recovered() + 1.0e-6D;
            }
            if (challengerTarget.recovered() + 1.0e-6D < selectedTarget.recovered()) {
                return false;
            }
            if (challengerTarget.independent() > selectedTarget.independent() + 1.0e-6D) {
                return challengerEvidence.independent()
                        > selectedEvidence.independent() + 1.0e-6D;
            }
            if (challengerTarget.independent() + 1.0e-6D < selectedTarget.independent()) {
                return false;
            }
            // With equal targets, the challenger wins only once its smoothed evidence has settled
            // to 99% of its targets. An equally valued set therefore still waits for the filter
            // rather than switching on the timer alone.
            return settled(challengerEvidence.recovered(), challengerTarget.recovered())
                    && settled(challengerEvidence.independent(), challengerTarget.independent());
        }
        // Without sample recovery data, the sets are compared by their summed
        // route scores.
        if (challengerTarget.fallbackScore() > selectedTarget.fallbackScore() + 1.0e-6D) {
            return challengerEvidence.fallbackScore() > selectedEvidence.fallbackScore() + 1.0e-6D;
        }
        if (challengerTarget.fallbackScore() + 1.0e-6D < selectedTarget.fallbackScore()) {
            return false;
        }
        return settled(challengerEvidence.fallbackScore(), challengerTarget.fallbackScore());
    }

    private static boolean settled(double value, double target) {
        // True when value reaches 99% of target, with 1e-6 slack. Example: target 2.0 counts as
        // settled once value reaches 1.979999.
        return value + 1.0e-6D >= target * 0.99D;
    }

    private static RouteSetTarget routeSetTarget(
            List<String> ids,
            Map<String, MultipathRouteSearch.Candidate> candidates) {
        // Ids without a current candidate are skipped, so a partly vanished set contributes only
        // its present routes.
        java.util.ArrayList<MultipathRouteSearch.Candidate> routes = new java.util.ArrayList<>(ids.size());
        for (String id : ids) {
            MultipathRouteSearch.Candidate candidate = candidates.get(id);
            if (candidate != null) {
                routes.add(candidate);
            }
        }
        // Recovered coverage adds, per sample index, the highest recoverable ownership any route
        // gives that sample, so overlapping routes are not counted twice. Example: routes giving
        // sample 3 ownership 0.4 and 0.6, and sample 5 ownership 0.2, recover 0.6 + 0.2 = 0.8.
        Map<Integer, Double> recovered = new LinkedHashMap<>();
        double independent = 0.0D;
        double fallbackScore = 0.0D;
        for (MultipathRouteSearch.Candidate route : routes) {
            double score = Math.max(0.0D, route.score());
            fallbackScore += score;
            // Only routes without sample data count toward the independent score, while
            // fallbackScore sums every route's clamped score.
            if (route.sampleRecoveries().isEmpty()) {
                independent += score;
            }
            for (MultipathRouteSearch.SampleRecovery recovery : route.sampleRecoveries()) {
                recovered.merge(recovery.sampleIndex(),
                        recovery.recoverableOwnership(), Math::max);
            }
        }
        double union = recovered.values().stream().mapToDouble(Double::doubleValue).sum();
        return new RouteSetTarget(union, independent, fallbackScore);
    }

    private static String routeSetKey(List<String> ids) {
        // Order-independent key: both [b, a] and [a, b] give "a|b", and an empty list gives an
        // empty key.
        return ids.stream().sorted().collect(java.util.stream.Collectors.joining("|"));
    }

    private static Map<String, Double> smoothedScoreValues(GroupState state) {
        LinkedHashMap<String, Double> values = new LinkedHashMap<>();
        // Copies the current smoothed values into an immutable map for snapshots and probes.
        state.smoothedScores.forEach((id, score) -> values.put(id, score.value()));
        return Map.copyOf(values);
    }

    private static List<String> ids(List<MultipathRouteSearch.Candidate> candidates) {
        return candidates.stream().map(MultipathRouteSearch.Candidate::stableId).toList();
    }

    private static List<MultipathRouteSearch.Candidate> resolve(
            List<String> ids,
            Map<String, MultipathRouteSearch.Candidate> candidates) {
        // Maps ids back to this search's candidates in id order and skips ids with no candidate,
        // keeping the current selection's order.
        java.util.ArrayList<MultipathRouteSearch.Candidate> result = new java.util.ArrayList<>(ids.size());
        for (String id : ids) {
            MultipathRouteSearch.Candidate candidate = candidates.get(id);
            if (candidate != null) {
                result.add(candidate);
            }
        }
        return List.copyOf(result);
    }

    private static void pruneIfNeeded() {
        // Nothing happens until the map holds more than 256 entries. Example: with 260 groups, the
        // four with the oldest touch times are removed.
        if (GROUPS.size() <= MAX_TRACKED_GROUPS) {
            return;
        }
        // Entries are sorted oldest-touched first and removed down to MAX_TRACKED_GROUPS. Each
        // touch time is read once under its group's lock, so the sort key cannot change mid-sort.
        // The ids are collected before removal, so the stream is not read while it is being
        // modified.
        GROUPS.entrySet().stream()
            .map(entry -> {
                synchronized (entry.getValue()) {
                    return Map.entry(entry.getKey(), entry.getValue().lastTouchedNanos);
                }
            })
            .sorted(Map.Entry.comparingByValue())
            .limit(GROUPS.size() - MAX_TRACKED_GROUPS)
            .map(Map.Entry::getKey)
            .toList()
            .forEach(GROUPS::remove);
    }

    private static EndpointSnapshot endpoint(MultipathRouteSearch.Request request, Vec3 worldPosition) {
        try {
            // On success the snapshot holds the world position, its local position in the block's
            // space and that space's id. Any Throwable from the lookup falls back to the world
            // position for both and space id "unknown".
            AcousticBlockRef ref = request.scene().blockAt(worldPosition);
            return new EndpointSnapshot(worldPosition,
                request.scene().toLocalPosition(ref, worldPosition), ref.space().acousticId());
        } catch (Throwable ignored) {
            return new EndpointSnapshot(worldPosition, worldPosition, "unknown");
        }
    }

    /** Test-only probe without LevelPos/geometry/render-gain dependencies. */
    public static Evaluation evaluateRouteProbationForTests(
            String groupId,
            MultipathRouteSearch.SearchResult search,
            RouteValidityContext validityContext,
            long scenePoseVersion,
            long gameTime,
            long nowNanos,
            boolean relativePoseInvalidated) {
        // Applies only the funding and probation rules of evaluate to a supplied search. The
        // request has no search request, zero topology version and zero positions, and the funded
        // authority stores a relative-pose signature of 0. Unlike evaluate, it skips eligibility
        // counting, hysteresis, smoothing, diagnostics and pruning, and returns the search's
        // selection or the held routes directly.
        MultipathEligibilityPolicy.Decision eligibility = MultipathEligibilityPolicy.eligible(groupId);
        Request request = new Request(eligibility, null, scenePoseVersion, 0L, Vec3.ZERO, Vec3.ZERO,
            gameTime, nowNanos, 0, validityContext);
        GroupState state = GROUPS.computeIfAbsent(groupId, ignored -> new GroupState());
        synchronized (state) {
            List<MultipathRouteSearch.Candidate> effective;
            RouteProbation probation;
            String selectionReason;
            if (!search.selected().isEmpty()) {
                effective = List.copyOf(search.selected());
                state.pendingFunding = new FundedSelection(effective, search,
                    RouteValidityAuthority.from(request, 0L), gameTime, nowNanos);
                probation = RouteProbation.valid(state.probation == null
                    ? ProbationOutcome.INACTIVE : ProbationOutcome.RESOLVED_VALID);
                state.probation = null;
                selectionReason = "test_valid";
            } else {
                ProbationDecision decision = classifyEmptyResult(
                    state, request, search, relativePoseInvalidated);
                if (decision.provisional() && state.probation == null) {
                    // Matches evaluate: a first provisional miss holds the last funded routes for
                    // up to 350 ms.
                    state.probation = new ProbationState(nowNanos,
                        nowNanos + PROBATION_MAX_NANOS, 1, decision.reason(),
                        state.lastFunded.selectedRoutes());
                    effective = state.lastFunded.selectedRoutes();
                    probation = RouteProbation.holding(state.probation, nowNanos);
                    selectionReason = "test_probation_holding";
                } else {
                    // Same outcome priority as evaluate: timeout, then second miss, then inactive
                    // or hard bypass.
                    ProbationOutcome outcome = state.probation != null
                        && nowNanos >= state.probation.deadlineNanos()
                            ? ProbationOutcome.RELEASED_TIMEOUT
                            : decision.provisional() && state.probation != null
                                ? ProbationOutcome.RELEASED_SECOND_MISS
                                : state.lastFunded == null && state.probation == null
                                    ? ProbationOutcome.INACTIVE
                                    : ProbationOutcome.BYPASSED_HARD_INVALID;
                    ProbationReason reason = outcome == ProbationOutcome.RELEASED_TIMEOUT
                        ? ProbationReason.PROBATION_TIMEOUT
                        : outcome == ProbationOutcome.RELEASED_SECOND_MISS
                            ? ProbationReason.PROBATION_SECOND_MISS : decision.reason();
                    probation = RouteProbation.hard(outcome, reason, state.probation, nowNanos);
                    state.probation = null;
                    state.pendingFunding = null;
                    state.lastFunded = null;
                    effective = List.of();
                    selectionReason = "test_hard_empty";
                }
            }
            // Only the evaluation time and last search are updated, which is enough for
            // confirmFundedRoute to match this evaluation's pending funding.
            state.lastEvaluationNanos = nowNanos;
            state.lastSearch = search;
            return new Evaluation(eligibility, true, false, search, effective, selectionReason,
                gameTime, nowNanos, CacheDiagnostics.unknown(), probation);
        }
    }

    private static Selection forceHardEmpty(
            GroupState state,
            Selection normalSelection,
            long nowNanos,
            ProbationReason reason) {
        // An already empty selection passes through with its own reason, and hysteresis state is
        // kept.
        if (normalSelection.selected().isEmpty()) {
            return normalSelection;
        }
        // The proposed geometry cannot become an audible target and therefore
        // is never installed as hidden smoothing/hysteresis authority. The
        // ordinary route-to-route smoothing path may still transition a
        // previously held geometry to this structural silence.
        state.selectedIds = List.of();
        state.challengerIds = List.of();
        state.challengerSinceNanos = 0L;
        // Resetting selectionSinceNanos makes the snapshot's selection age count from the start of
        // this silence.
        state.selectionSinceNanos = nowNanos;
        return new Selection(List.of(), "hard_empty_" + reason.telemetryName());
    }

    private static long validatedRelativePose(
            MultipathRouteSearch.Request request,
            MultipathRouteSearch.SearchResult search) {
        // Signature of the current scene's relative pose over the spaces this search used.
        return request.scene().relativePoseSignature(search.participatingSpaces());
    }

    private static ProbationDecision classifyEmptyResult(
            GroupState state,
            Request request,
            MultipathRouteSearch.SearchResult search,
            boolean relativePoseInvalidated) {
        // Checks run from broadest to narrowest, and the first failure gives a hard result. Only
        // two outcomes can be provisional: NO_PORTAL with revalidated geometry and carried
        // authorization, and a listener lookup or free-component failure with stable or
        // revalidated continuity.
        FundedSelection funded = state.lastFunded;
        if (funded == null || funded.selectedRoutes().isEmpty()) {
            return ProbationDecision.hard(ProbationReason.NO_FUNDED_SELECTION);
        }
        RouteValidityContext current = request.validityContext();
        // Hard if the funded authority no longer matches (domain, spaces, epoch, pose version or
        // relative pose), if game time or the clock went backwards since funding, if the direct
        // path is clear, or if the source lost authorization or its domain no longer matches the
        // scene.
        if (!funded.authority().matches(request, relativePoseInvalidated)
                || request.gameTime() < funded.gameTime()
                || request.nowNanos() < funded.nowNanos()
                || current.directClear()
                || !current.sourceAuthorized()
                || !current.sourceDomainMatchesScene()) {
            return ProbationDecision.hard(ProbationReason.AUTHORITY_CHANGED);
        }
        // An authoritative enclosure that denies authorization is hard at once, so the combined
        // check below only adds a condition when the enclosure is not authoritative.
        if (current.listenerEnclosureAuthoritative()
                && !current.listenerEnclosureAuthorized()) {
            return ProbationDecision.hard(ProbationReason.LISTENER_ENCLOSURE_UNAUTHORIZED);
        }
        // Without an authoritative enclosure, only a geometry-revalidated
        // continuation that carried the previous authorization keeps the
        // audible decision; it does not create new interior/domain authority.
        PropellerContinuity continuity = PropellerContinuity.from(current.listenerContinuity());
        boolean enclosureAuthority = current.listenerEnclosureAuthoritative()
                ? current.listenerEnclosureAuthorized()
                : continuity.geometryRevalidated()
                        && continuity.previousAuthorizationCarried();
        if (!enclosureAuthority) {
            return ProbationDecision.hard(ProbationReason.LISTENER_ENCLOSURE_UNAVAILABLE);
        }
        Map<String, MultipathRouteSearch.Candidate> currentCandidates = new LinkedHashMap<>();
        for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
            currentCandidates.put(candidate.stableId(), candidate);
        }
        // Probation applies only when every funded route has vanished from this search's clusters;
        // a single one still present makes the result hard.
        if (funded.selectedRoutes().stream()
                .anyMatch(route -> currentCandidates.containsKey(route.stableId()))) {
            return ProbationDecision.hard(ProbationReason.PREVIOUS_ROUTE_STILL_AVAILABLE);
        }
        // Exhaustive switch over the search outcome; ROUTES_FOUND with an empty selection is also
        // hard.
        return switch (search.outcome()) {
            case NO_PORTAL -> continuity.geometryRevalidated()
                    && continuity.previousAuthorizationCarried()
                    ? ProbationDecision.provisional(ProbationReason.TOPOLOGY_REVALIDATION_NO_PORTAL)
                    : ProbationDecision.hard(ProbationReason.NO_PORTAL_NOT_REVALIDATED);
            case LISTENER_LOOKUP_FAILED, LISTENER_NOT_IN_FREE_COMPONENT ->
                    continuity.stableOrGeometryRevalidated()
                            ? ProbationDecision.provisional(ProbationReason.LISTENER_ANCHOR_REVALIDATION)
                            : ProbationDecision.hard(ProbationReason.LISTENER_ANCHOR_NOT_STABLE);
            case DIRECT_ONLY -> ProbationDecision.hard(ProbationReason.DIRECT_ONLY);
            case EMPTY_BUDGET -> ProbationDecision.hard(ProbationReason.EMPTY_BUDGET);
            case SOURCE_VISIBILITY_REJECTED -> ProbationDecision.hard(
                    ProbationReason.SOURCE_VISIBILITY_REJECTED);
            case PORTAL_OWNERSHIP_REJECTED -> ProbationDecision.hard(
                    ProbationReason.PORTAL_OWNERSHIP_REJECTED);
            case EDGE_AUTHORIZATION_REJECTED -> ProbationDecision.hard(
                    ProbationReason.EDGE_AUTHORIZATION_REJECTED);
            case NO_VALID_ROUTE -> ProbationDecision.hard(ProbationReason.NO_VALID_ROUTE);
            case ROUTES_FOUND -> ProbationDecision.hard(ProbationReason.ROUTES_FOUND_EMPTY);
        };
    }

    /**
     * VALID means routes were selected, PROVISIONAL_EMPTY means funded routes are held during
     * probation, and HARD_EMPTY means an empty audible selection, including unevaluated results.
     */
    public enum RouteAvailability {
        VALID,
        PROVISIONAL_EMPTY,
        HARD_EMPTY
    }

    /**
     * Records how the latest evaluation affected probation; evaluate sets it through the
     * RouteProbation factories.
     */
    public enum ProbationOutcome {
        INACTIVE,
        HOLDING,
        RESOLVED_VALID,
        RELEASED_SECOND_MISS,
        RELEASED_TIMEOUT,
        BYPASSED_HARD_INVALID
    }

    /**
     * Reported with probation results; telemetryName lower-cases the constant for reason strings
     * such as the probation_holding_ and hard_empty_ prefixes.
     */
    public enum ProbationReason {
        NONE,
        ENCLOSURE_GEOMETRY_REVALIDATION,
        LISTENER_ANCHOR_REVALIDATION,
        TOPOLOGY_REVALIDATION_NO_PORTAL,
        PROBATION_SECOND_MISS,
        PROBATION_TIMEOUT,
        NO_FUNDED_SELECTION,
        AUTHORITY_CHANGED,
        LISTENER_ENCLOSURE_UNAUTHORIZED,
        LISTENER_ENCLOSURE_UNAVAILABLE,
        PREVIOUS_ROUTE_STILL_AVAILABLE,
        NO_PORTAL_NOT_REVALIDATED,
        LISTENER_ANCHOR_NOT_STABLE,
        DIRECT_ONLY,
        EMPTY_BUDGET,
        SOURCE_VISIBILITY_REJECTED,
        PORTAL_OWNERSHIP_REJECTED,
        EDGE_AUTHORIZATION_REJECTED,
        NO_VALID_ROUTE,
        ROUTES_FOUND_EMPTY;

        public String telemetryName() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Out-of-band validity facts supplied by autonomous lifecycle owners.
     */
    public record RouteValidityContext(
            PropellerOutsideExposure.RouteContinuityStatus listenerContinuity,
            boolean listenerEnclosureAuthoritative,
            boolean listenerEnclosureAuthorized,
            String listenerEnclosureReason,
            boolean sourceAuthorized,
            boolean sourceDomainMatchesScene,
            AcousticDomainKey sceneDomain,
            String sourceAcousticSpaceId,
            String listenerAcousticSpaceId,
            long lifecycleEpoch,
            boolean directClear) {

        /**
         * Missing inputs become unavailable continuity, "unknown" strings and the unknown domain,
         * so the equality checks in RouteValidityAuthority never receive null.
         */
        public RouteValidityContext {
            listenerContinuity = listenerContinuity == null
                    ? PropellerOutsideExposure.RouteContinuityStatus.unavailable(
                    "missing_listener_continuity", lifecycleEpoch)
                    : listenerContinuity;
            listenerEnclosureReason = listenerEnclosureReason == null ? "unknown"
                    : listenerEnclosureReason;
            sceneDomain = sceneDomain == null ? AcousticDomainKey.unknown() : sceneDomain;
            sourceAcousticSpaceId = normalizedSpace(sourceAcousticSpaceId);
            listenerAcousticSpaceId = normalizedSpace(listenerAcousticSpaceId);
        }

        /**
         * Denies source authorization and domain match, so classifyEmptyResult turns every empty
         * result under this context into a hard one.
         */
        public static RouteValidityContext unavailable() {
            return new RouteValidityContext(null, false, false,
                    "missing_listener_continuity", false, false,
                    AcousticDomainKey.unknown(), "unknown", "unknown", 0L, false);
        }

        private static String normalizedSpace(String value) {
            return value == null || value.isBlank() ? "unknown" : value;
        }
    }

    public record RouteProbation(
            boolean supported,
            RouteAvailability availability,
            ProbationOutcome outcome,
            ProbationReason reason,
            int completedMissCount,
            long ageNanos,
            long maximumAgeNanos,
            boolean heldPreviousRoutes,
            List<String> previousSelectedRouteIds) {

        /**
         * Missing enums become HARD_EMPTY, INACTIVE and NONE, and counts and ages are clamped to
         * non-negative values.
         */
        public RouteProbation {
            availability = availability == null ? RouteAvailability.HARD_EMPTY : availability;
            outcome = outcome == null ? ProbationOutcome.INACTIVE : outcome;
            reason = reason == null ? ProbationReason.NONE : reason;
            completedMissCount = Math.max(0, completedMissCount);
            ageNanos = Math.max(0L, ageNanos);
            maximumAgeNanos = Math.max(0L, maximumAgeNanos);
            previousSelectedRouteIds = List.copyOf(previousSelectedRouteIds == null
                    ? List.of() : previousSelectedRouteIds);
        }

        static RouteProbation valid(ProbationOutcome outcome) {
            return new RouteProbation(true, RouteAvailability.VALID, outcome, ProbationReason.NONE,
                    0, 0L, PROBATION_MAX_NANOS, false, List.of());
        }

        static RouteProbation holding(ProbationState state, long nowNanos) {
            // Age is the time since probation started, so a probation started on this call reports
            // age 0 and one miss.
            return new RouteProbation(true, RouteAvailability.PROVISIONAL_EMPTY,
                    ProbationOutcome.HOLDING, state.reason(), state.completedMisses(),
                    nowNanos - state.startedNanos(), PROBATION_MAX_NANOS, true,
                    MultipathEngine.ids(state.heldRoutes()));
        }

        static RouteProbation hard(
                ProbationOutcome outcome,
                ProbationReason reason,
                ProbationState prior,
                long nowNanos) {
            // Without a prior probation the report has zero misses, zero age and no held ids.
            return new RouteProbation(true, RouteAvailability.HARD_EMPTY, outcome, reason,
                    prior == null ? 0 : prior.completedMisses(),
                    prior == null ? 0L : nowNanos - prior.startedNanos(),
                    PROBATION_MAX_NANOS, false,
                    prior == null ? List.of() : MultipathEngine.ids(prior.heldRoutes()));
        }

        static RouteProbation fromSelection(
                boolean evaluated,
                List<MultipathRouteSearch.Candidate> selected) {
            // Used when no probation result is given: VALID exactly when evaluated with at least
            // one route.
            return new RouteProbation(true, evaluated && !selected.isEmpty()
                    ? RouteAvailability.VALID : RouteAvailability.HARD_EMPTY,
                    ProbationOutcome.INACTIVE, ProbationReason.NONE, 0, 0L,
                    PROBATION_MAX_NANOS, false, List.of());
        }
    }

    public record Request(
            MultipathEligibilityPolicy.Decision eligibility,
            MultipathRouteSearch.Request searchRequest,
            long scenePoseVersion,
            long sceneTopologyVersion,
            Vec3 sourcePosition,
            Vec3 listenerPosition,
            long gameTime,
            long nowNanos,
            int switchMillis,
            RouteValidityContext validityContext) {

        public Request {
            validityContext = validityContext == null
                    ? RouteValidityContext.unavailable() : validityContext;
        }

        /**
         * Compatibility constructor: absent autonomous authority is explicitly
         * unavailable and therefore invalidates an old probation instead of
         * silently treating it as valid.
         */
        public Request(
                MultipathEligibilityPolicy.Decision eligibility,
                MultipathRouteSearch.Request searchRequest,
                long scenePoseVersion,
                long sceneTopologyVersion,
                Vec3 sourcePosition,
                Vec3 listenerPosition,
                long gameTime,
                long nowNanos,
                int switchMillis) {
            this(eligibility, searchRequest, scenePoseVersion, sceneTopologyVersion,
                    sourcePosition, listenerPosition, gameTime, nowNanos,
                    switchMillis, RouteValidityContext.unavailable());
        }
    }

    public record Evaluation(
            MultipathEligibilityPolicy.Decision eligibility,
            boolean evaluated,
            boolean cacheHit,
            MultipathRouteSearch.SearchResult search,
            List<MultipathRouteSearch.Candidate> selectedRoutes,
            String selectionReason,
            long gameTime,
            long evaluatedNanos,
            CacheDiagnostics cacheDiagnostics,
            RouteProbation routeProbation) {

        public Evaluation {
            // List.copyOf throws on a null list or null element. A missing probation is derived
            // from evaluated and the selection.
            selectedRoutes = List.copyOf(selectedRoutes);
            cacheDiagnostics = cacheDiagnostics == null
                    ? CacheDiagnostics.unknown() : cacheDiagnostics;
            routeProbation = routeProbation == null
                    ? RouteProbation.fromSelection(evaluated, selectedRoutes) : routeProbation;
        }

        public Evaluation(
                MultipathEligibilityPolicy.Decision eligibility,
                boolean evaluated,
                boolean cacheHit,
                MultipathRouteSearch.SearchResult search,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                String selectionReason,
                long gameTime,
                long evaluatedNanos) {
            this(eligibility, evaluated, cacheHit, search, selectedRoutes, selectionReason,
                    gameTime, evaluatedNanos, CacheDiagnostics.unknown(),
                    RouteProbation.fromSelection(evaluated, selectedRoutes));
        }

        public Evaluation(
                MultipathEligibilityPolicy.Decision eligibility,
                boolean evaluated,
                boolean cacheHit,
                MultipathRouteSearch.SearchResult search,
                List<MultipathRouteSearch.Candidate> selectedRoutes,
                String selectionReason,
                long gameTime,
                long evaluatedNanos,
                CacheDiagnostics cacheDiagnostics) {
            this(eligibility, evaluated, cacheHit, search, selectedRoutes, selectionReason,
                    gameTime, evaluatedNanos, cacheDiagnostics,
                    RouteProbation.fromSelection(evaluated, selectedRoutes));
        }

        static Evaluation ineligible(MultipathEligibilityPolicy.Decision decision) {
            // Uses the lower-cased eligibility reason as both the empty search's reason and the
            // selection reason, with zero times. Because evaluated is false, allocate falls back
            // to direct-only and confirmFundedRoute ignores it.
            return new Evaluation(decision, false, false,
                MultipathRouteSearch.SearchResult.empty(0L, decision.reason().name().toLowerCase(Locale.ROOT)),
                List.of(), decision.reason().name().toLowerCase(Locale.ROOT), 0L, 0L,
                CacheDiagnostics.unknown(), RouteProbation.fromSelection(false, List.of()));
        }
    }

    public record CacheDiagnostics(
            long scenePoseVersion,
            long sceneTopologyVersion,
            long relativePoseSignature,
            boolean relativePoseInvalidated,
            String invalidationReason,
            boolean geometryCacheHit,
            boolean crossGroupSnapshotReuse,
            long listenerGeometryNanos,
            long dynamicQualificationNanos,
            int attachmentRayCalls,
            Vec3 trueListenerWorldPosition,
            Vec3 resolvedAnchorWorldPosition,
            Vec3 resolvedAnchorLocalPosition,
            String resolvedAnchorSpaceId,
            BlockPos resolvedAnchorBlockPosition,
            int resolvedComponentId,
            boolean exactSeedValid,
            boolean fallbackUsed,
            double anchorDisplacement,
            String anchorReason,
            StructuralWorkDiagnostics structuralWork) {

        public CacheDiagnostics {
            // Nulls become zero vectors, BlockPos.ZERO and "unknown"; a negative or non-finite
            // displacement becomes 0.
            invalidationReason = invalidationReason == null ? "none" : invalidationReason;
            trueListenerWorldPosition = trueListenerWorldPosition == null
                    ? Vec3.ZERO : trueListenerWorldPosition;
            resolvedAnchorWorldPosition = resolvedAnchorWorldPosition == null
                    ? Vec3.ZERO : resolvedAnchorWorldPosition;
            resolvedAnchorLocalPosition = resolvedAnchorLocalPosition == null
                    ? Vec3.ZERO : resolvedAnchorLocalPosition;
            resolvedAnchorSpaceId = resolvedAnchorSpaceId == null ? "unknown" : resolvedAnchorSpaceId;
            resolvedAnchorBlockPosition = resolvedAnchorBlockPosition == null
                    ? BlockPos.ZERO : resolvedAnchorBlockPosition;
            anchorDisplacement = Double.isFinite(anchorDisplacement)
                    ? Math.max(0.0D, anchorDisplacement) : 0.0D;
            anchorReason = anchorReason == null ? "unknown" : anchorReason;
            structuralWork = structuralWork == null
                    ? StructuralWorkDiagnostics.empty() : structuralWork;
        }

        public CacheDiagnostics(
                long scenePoseVersion,
                long sceneTopologyVersion,
                long relativePoseSignature,
                boolean relativePoseInvalidated,
                String invalidationReason) {
            this(scenePoseVersion, sceneTopologyVersion, relativePoseSignature,
                    relativePoseInvalidated, invalidationReason, false, false,
                    0L, 0L, 0);
        }

        public CacheDiagnostics(
                long scenePoseVersion,
                long sceneTopologyVersion,
                long relativePoseSignature,
                boolean relativePoseInvalidated,
                String invalidationReason,
                boolean geometryCacheHit,
                boolean crossGroupSnapshotReuse,
                long listenerGeometryNanos,
                long dynamicQualificationNanos,
                int attachmentRayCalls) {
            this(scenePoseVersion, sceneTopologyVersion, relativePoseSignature,
                    relativePoseInvalidated, invalidationReason, geometryCacheHit,
                    crossGroupSnapshotReuse, listenerGeometryNanos,
                    dynamicQualificationNanos, attachmentRayCalls,
                    Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, "unknown", BlockPos.ZERO,
                    -1, false, false, 0.0D, "unknown",
                    StructuralWorkDiagnostics.empty());
        }

        public CacheDiagnostics(
                long scenePoseVersion,
                long sceneTopologyVersion,
                long relativePoseSignature,
                boolean relativePoseInvalidated,
                String invalidationReason,
                boolean geometryCacheHit,
                boolean crossGroupSnapshotReuse,
                long listenerGeometryNanos,
                long dynamicQualificationNanos,
                int attachmentRayCalls,
                Vec3 trueListenerWorldPosition,
                Vec3 resolvedAnchorWorldPosition,
                Vec3 resolvedAnchorLocalPosition,
                String resolvedAnchorSpaceId,
                BlockPos resolvedAnchorBlockPosition,
                int resolvedComponentId,
                boolean exactSeedValid,
                boolean fallbackUsed,
                double anchorDisplacement,
                String anchorReason) {
            this(scenePoseVersion, sceneTopologyVersion, relativePoseSignature,
                    relativePoseInvalidated, invalidationReason, geometryCacheHit,
                    crossGroupSnapshotReuse, listenerGeometryNanos,
                    dynamicQualificationNanos, attachmentRayCalls,
                    trueListenerWorldPosition, resolvedAnchorWorldPosition,
                    resolvedAnchorLocalPosition, resolvedAnchorSpaceId,
                    resolvedAnchorBlockPosition, resolvedComponentId,
                    exactSeedValid, fallbackUsed, anchorDisplacement, anchorReason,
                    StructuralWorkDiagnostics.empty());
        }

        static CacheDiagnostics unknown() {
            // Reports the invalidation reason "unknown" rather than "none", so diagnostics that
            // were never measured differ from a measured evaluation with no invalidation.
            return new CacheDiagnostics(0L, 0L, 0L, false, "unknown", false, false, 0L, 0L, 0,
                    Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, "unknown", BlockPos.ZERO, -1,
                    false, false, 0.0D, "unknown", StructuralWorkDiagnostics.empty());
        }

        /** Compatibility alias with the external lifecycle diagnostic name. */
        public boolean structuralPrimitiveReuse() {
            return geometryCacheHit;
        }

        /** Compatibility alias with the external lifecycle diagnostic name. */
        public boolean crossGroupStructuralReuse() {
            return crossGroupSnapshotReuse;
        }
    }

    /** Exact structural-primitive and endpoint work for one proposed publish. */
    public record StructuralWorkDiagnostics(
            long structuralPrimitiveHits,
            long structuralPrimitiveBuilds,
            long blockTopologyHits,
            long blockTopologyBuilds,
            long localFaceHits,
            long localFaceBuilds,
            long avoidedTopologyLookups,
            long anchorResolutions,
            long endpointSolves,
            long qualificationCalls,
            long structuralBuildNanos,
            long endpointSolveNanos,
            boolean structuralPrimitiveReuse,
            boolean crossGroupStructuralReuse) {

        static StructuralWorkDiagnostics from(
                MultipathStructuralTopologyCache.Stats stats,
                long endpointSolveNanos,
                long qualificationCalls) {
            // Primitive hits and builds are block plus face counts. Anchor resolutions and
            // endpoint solves are fixed at one per evaluation, and negative qualification counts
            // and solve times become 0. evaluate passes the listener geometry time as the endpoint
            // solve time.
            return new StructuralWorkDiagnostics(
                    stats.blockHits() + stats.faceHits(), stats.blockBuilds() + stats.faceBuilds(),
                    stats.blockHits(), stats.blockBuilds(), stats.faceHits(), stats.faceBuilds(),
                    stats.avoidedTopologyLookups(), 1L, 1L,
                    Math.max(0L, qualificationCalls), stats.structuralBuildNanos(),
                    Math.max(0L, endpointSolveNanos), stats.reused(),
                    stats.crossGroupReuse());
        }

        static StructuralWorkDiagnostics empty() {
            return new StructuralWorkDiagnostics(0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, false, false);
        }
    }

    public record RenderRoute(
            MultipathRouteSearch.Candidate candidate,
            double gain,
            double energy,
            double dryTransportAmplitude) {

        public RenderRoute(
                MultipathRouteSearch.Candidate candidate,
                double gain,
                double energy) {
            // Uses the gain as the dry transport amplitude as well.
            this(candidate, gain, energy, gain);
        }
    }

    public record RenderPlan(
            MultipathEnergyAllocator.Allocation energy,
            List<RenderRoute> routes,
            double commonBaseline,
            double downstreamCommonScalar,
            double structuralDirectInput,
            double directOwnedInput,
            double directRenderGain,
            double portalOwnedFraction,
            double transferredDirectFraction) {

        public RenderPlan {
            routes = List.copyOf(routes);
        }

        public RenderPlan(MultipathEnergyAllocator.Allocation energy, List<RenderRoute> routes) {
            // Unit baseline and downstream scalar. All three direct fields take the allocation's
            // direct amplitude, with no portal ownership or transfer.
            this(energy, routes, 1.0D, 1.0D, energy.directAmplitude(),
                    energy.directAmplitude(), energy.directAmplitude(), 0.0D, 0.0D);
        }
    }

    public record GroupSnapshot(
        String groupId,
        long searches,
        long cacheHits,
        boolean searchReused,
        int visitedNodes,
        int boundarySeedCount,
        int rankedCandidateCount,
        int testedCandidateCount,
        int candidateCount,
        int clusterCount,
        long searchNanos,
        boolean nodeBudgetExhausted,
        boolean candidateBudgetExhausted,
        boolean pathStateBudgetExhausted,
        String searchOutcome,
        String searchReason,
        MultipathRouteSearch.RejectionCounts rejections,
        List<String> participatingSpaces,
        boolean poseSensitive,
        int topologyCacheHits,
        int topologyCacheMisses,
        List<MultipathRouteSearch.Candidate> candidates,
        List<MultipathRouteSearch.Candidate> selectedRoutes,
        String selectionReason,
        Map<String, Double> smoothedScores,
        EndpointSnapshot source,
        EndpointSnapshot listener,
        boolean sourceOutside,
        boolean listenerOutside,
        long poseVersion,
        long topologyVersion,
        long selectionAgeMillis,
        long lastTouchedNanos) {

        public GroupSnapshot {
            // Collections are copied into immutable ones, so later group updates do not change an
            // issued snapshot.
            candidates = List.copyOf(candidates);
            selectedRoutes = List.copyOf(selectedRoutes);
            smoothedScores = Map.copyOf(smoothedScores);
            participatingSpaces = List.copyOf(participatingSpaces);
        }
    }

    public record EndpointSnapshot(
        Vec3 worldPosition,
        Vec3 localPosition,
        String acousticSpaceId) {
    }

    record SelectionProbe(
            List<String> selectedRouteIds,
            String reason,
            Map<String, Double> smoothedScores) {

        SelectionProbe {
            selectedRouteIds = List.copyOf(selectedRouteIds);
            smoothedScores = Map.copyOf(smoothedScores);
        }
    }

    /**
     * Route list plus a reason string naming the hysteresis or probation branch that produced it.
     */
    private record Selection(List<MultipathRouteSearch.Candidate> selected, String reason) {

        private Selection {
            selected = List.copyOf(selected);
        }
    }

    /**
     * Routes together with the search and validity authority they were selected under, plus the
     * game time and clock at selection. classifyEmptyResult refuses probation if either time has
     * since gone backwards.
     */
    private record FundedSelection(
            List<MultipathRouteSearch.Candidate> selectedRoutes,
            MultipathRouteSearch.SearchResult search,
            RouteValidityAuthority authority,
            long gameTime,
            long nowNanos) {

        private FundedSelection {
            selectedRoutes = List.copyOf(selectedRoutes);
        }
    }

    /**
     * Held routes and timing of the active probation. A group has at most one, and every
     * non-holding evaluation clears it, so completedMisses is always 1 while it exists.
     */
    private record ProbationState(
            long startedNanos,
            long deadlineNanos,
            int completedMisses,
            ProbationReason reason,
            List<MultipathRouteSearch.Candidate> heldRoutes) {

        private ProbationState {
            heldRoutes = List.copyOf(heldRoutes);
        }
    }

    /**
     * Result of classifyEmptyResult: provisional allows holding the funded routes, hard forces an
     * empty selection.
     */
    private record ProbationDecision(boolean provisional, ProbationReason reason) {
        static ProbationDecision provisional(ProbationReason reason) {
            return new ProbationDecision(true, reason);
        }

        static ProbationDecision hard(ProbationReason reason) {
            return new ProbationDecision(false, reason);
        }
    }

    /**
     * Validity context and pose captured when a selection becomes pending funding.
     */
    private record RouteValidityAuthority(
            AcousticDomainKey sceneDomain,
            String sourceAcousticSpaceId,
            String listenerAcousticSpaceId,
            long lifecycleEpoch,
            long scenePoseVersion,
            long relativePoseSignature) {

        static RouteValidityAuthority from(
                Request request,
                long relativePoseSignature) {
            RouteValidityContext context = request.validityContext();
            return new RouteValidityAuthority(context.sceneDomain(),
                    context.sourceAcousticSpaceId(), context.listenerAcousticSpaceId(),
                    context.lifecycleEpoch(), request.scenePoseVersion(),
                    relativePoseSignature);
        }

        boolean matches(Request request, boolean relativePoseInvalidated) {
            // The five compared fields must equal the current request's, and the relative pose
            // must not be invalidated. A bumped lifecycle epoch or scene pose version alone ends
            // the authority; the stored signature is not compared here.
            RouteValidityContext context = request.validityContext();
            return !relativePoseInvalidated
                    && sceneDomain.equals(context.sceneDomain())
                    && sourceAcousticSpaceId.equals(context.sourceAcousticSpaceId())
                    && listenerAcousticSpaceId.equals(context.listenerAcousticSpaceId())
                    && lifecycleEpoch == context.lifecycleEpoch()
                    && scenePoseVersion == request.scenePoseVersion();
        }
    }

    private record PropellerContinuity(
            PropellerOutsideExposure.RouteContinuityPhase phase,
            boolean previousAuthorizationCarried) {

        /**
         * Reduces a continuity status to its phase and carried-authorization flag for
         * classifyEmptyResult.
         */
        static PropellerContinuity from(
                PropellerOutsideExposure.RouteContinuityStatus value) {
            return new PropellerContinuity(value.phase(), value.previousAuthorizationCarried());
        }

        boolean geometryRevalidated() {
            return phase == PropellerOutsideExposure.RouteContinuityPhase.GEOMETRY_REVALIDATED;
        }

        boolean stableOrGeometryRevalidated() {
            return phase == PropellerOutsideExposure.RouteContinuityPhase.STABLE
                    || geometryRevalidated();
        }
    }

    /** Canonical mutable-blocker identity independent of list or frame order. */
    private static final class DynamicEvidenceKey {
        static int blockerHash(List<MultipathRouteSearch.DirectBlocker> blockers) {
            // Sorting by stable id makes the hash independent of input order, and an empty list
            // hashes to 1. Weights are rounded to four decimals, so weights that round alike hash
            // alike. Example: 0.12344 and 0.12346 round to 1234 and 1235.
            int hash = 1;
            for (MultipathRouteSearch.DirectBlocker blocker : blockers.stream()
                    .sorted(Comparator.comparing(MultipathRouteSearch.DirectBlocker::stableId))
                    .toList()) {
                hash = 31 * hash + blocker.stableId().hashCode();
                hash = 31 * hash + Long.hashCode(Math.round(blocker.retainedWeight() * 10_000.0D));
                hash = 31 * hash + Long.hashCode(Math.round(blocker.weightedLoss() * 10_000.0D));
            }
            return hash;
        }
    }

    /**
     * Filtered score plus the time of its last update, from which the next alpha is computed.
     */
    private record SmoothedScore(double value, long updatedNanos) {
    }

    /** Coverage target for one controller-facing candidate set. */
    private record RouteSetTarget(
            double recovered,
            double independent,
            double fallbackScore) {
    }

    /** Retained independently so one set's evidence cannot inherit another's. */
    private record SmoothedRouteSet(
            double recovered,
            double independent,
            double fallbackScore,
            long updatedNanos) {

        /**
         * Zero evidence for a set with no history; the comparison never reads its update time.
         */
        static SmoothedRouteSet zero() {
            return new SmoothedRouteSet(0.0D, 0.0D, 0.0D, 0L);
        }
    }

    /**
     * Mutable per-group record. Every field is read and written only while holding this object's
     * monitor, which is why the smoothing maps can be plain LinkedHashMaps.
     */
    private static final class GroupState {
        /**
         * Current hysteresis selection and the pending challenger, both as ordered route ids.
         */
        private List<String> selectedIds = List.of();
        private List<String> challengerIds = List.of();
        private final Map<String, SmoothedScore> smoothedScores = new LinkedHashMap<>();
        private final Map<String, SmoothedRouteSet> smoothedRouteSets = new LinkedHashMap<>();
        private long challengerSinceNanos;
        private long lastTouchedNanos;
        private long searches;
        private long cacheHits;
        private MultipathRouteSearch.SearchResult lastSearch;
        private Selection lastSelection;
        /**
         * lastFunded is the confirmed authority that probation may hold, and pendingFunding is the
         * latest valid selection awaiting confirmFundedRoute.
         */
        private FundedSelection lastFunded;
        private FundedSelection pendingFunding;
        private ProbationState probation;
        private boolean lastCacheHit;
        private EndpointSnapshot source;
        private EndpointSnapshot listener;
        private boolean sourceOutside;
        private boolean listenerOutside;
        private long poseVersion;
        private long topologyVersion;
        private long selectionSinceNanos;
        private int lastBlockerHash;
        private ListenerGeometryAnchorResolver.Hint listenerAnchorHint;
        private long relativePoseSignature;
        /**
         * Time of the latest evaluation; confirmFundedRoute uses it to match a confirmation to
         * that evaluation.
         */
        private long lastEvaluationNanos;
    }
}
