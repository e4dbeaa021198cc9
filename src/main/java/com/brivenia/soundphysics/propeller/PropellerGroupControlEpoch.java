/*
 * Lets a group of sibling propeller sound sources share one acoustic evaluation per epoch, so that
 * one member builds the shared inputs and the others reuse that snapshot. acquire finds or creates
 * the group's GroupState in GROUPS and locks it. It then compares the stored snapshot with the
 * request and either hands the snapshot back, publishes a new one from the caller's publisher, or
 * returns a failure lease. acquireTransportControl must be called with a snapshot from acquire
 * whose epoch is still current; under the same lock it attaches one transport control per epoch
 * and carries smoothed route presentation state across epochs. The group's monitor guards every
 * GroupState field, the static atomics only feed diagnostics, and onSourceDestroyed, prune and
 * clear are the only ways group state leaves the map.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteSmoother;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Publishes one bounded acoustic-control snapshot for a physical propeller group.
 * Every eligible sibling must either consume the current epoch or acquire a new one under one group lock.
 */
public final class PropellerGroupControlEpoch {
    /**
     * Copied into every ControlSnapshot and into failure Telemetry, so each record names the
     * grouping scheme that produced it.
     */
    public static final String STRATEGY = "flight01-pass3-physical-group-control-v2";

    /**
     * An epoch that not every member has consumed stays reusable for this many game ticks after
     * publication. With publication at tick 100 and one member still missing, a request at tick
     * 103 reuses it, and one at tick 104 (age 4 > 3) republishes with reason "expired_ticks".
     */
    private static final long MAX_INCOMPLETE_TICKS = 3;
    /**
     * A group no member has touched for this long (5 s) is dropped by prune.
     */
    private static final long MAX_IDLE_NANOS = 5_000_000_000L;
    /**
     * Only prune enforces this cap; acquire's computeIfAbsent can grow the map beyond it between
     * prune calls.
     */
    private static final int MAX_GROUPS = 256;
    /**
     * Keyed by the request's groupId, and a null id is folded to "unknown", so all such requests
     * share one group. Each GroupState value is also the monitor that guards its own fields.
     */
    private static final ConcurrentMap<String, GroupState> GROUPS = new ConcurrentHashMap<>();
    /**
     * One token object per diagnostic name, so every snapshotDomain call for the same name gets a
     * key built on the same object until clear empties the map.
     */
    private static final ConcurrentMap<String, Object> SNAPSHOT_DOMAIN_TOKENS = new ConcurrentHashMap<>();

    /**
     * Shared by all groups and starting at 1, so epoch ids are unique across groups until clear
     * restarts the sequence; acquireTransportControl relies on these ids to detect a replaced
     * epoch.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong(1L);
    /**
     * The counters from here down only grow through incrementAndGet. resetDiagnostics zeroes them,
     * diagnosticsSummaryText and statsForTests read them, and clear leaves them untouched.
     */
    private static final AtomicLong EPOCHS_PUBLISHED = new AtomicLong();
    /**
     * Every reuse increments this counter, whether it is a first or a repeated consumption.
     */
    private static final AtomicLong SIBLING_REUSES = new AtomicLong();
    /**
     * Counts the subset of SIBLING_REUSES in which the requesting member had already consumed the
     * current epoch, so it never exceeds that counter.
     */
    private static final AtomicLong REPEAT_MEMBER_REUSES = new AtomicLong();
    private static final AtomicLong COMPLETED_EPOCHS = new AtomicLong();
    private static final AtomicLong TICK_EXPIRATIONS = new AtomicLong();
    private static final AtomicLong WALL_TIME_EXPIRATIONS = new AtomicLong();
    /**
     * Counts member and canonical-identity changes found against the snapshot, and also every
     * lifecycle-authority difference, including lifecycle ones whose reason is
     * "ownership_changed".
     */
    private static final AtomicLong MEMBERSHIP_INVALIDATIONS = new AtomicLong();
    /**
     * Counts game-time rollbacks and owner-token or acoustic-space changes found by comparing the
     * snapshot with the request.
     */
    private static final AtomicLong HARD_CONTEXT_INVALIDATIONS = new AtomicLong();
    /**
     * Counts both kinds of publication failure in acquire: an incomplete authority and a publisher
     * that threw or returned invalid inputs.
     */
    private static final AtomicLong PUBLICATION_FAILURES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PUBLICATIONS = new AtomicLong();
    private static final AtomicLong TRANSPORT_REUSES = new AtomicLong();
    private static final AtomicLong TRANSPORT_PUBLICATION_FAILURES = new AtomicLong();
    /**
     * Counts probation calls in which the group's last funded control matched the routes the
     * engine held, so that control was reattached instead of publishing a new one.
     */
    private static final AtomicLong TRANSPORT_PROBATION_REUSES = new AtomicLong();
    /**
     * Counts probation calls with no matching funded baseline; each such call also clears the
     * engine's funded route and fails the transport lease.
     */
    private static final AtomicLong TRANSPORT_PROBATION_BASELINE_MISSING = new AtomicLong();
    /**
     * Incremented at the same point as SIBLING_REUSES, so the two move together until
     * resetDiagnostics zeroes both.
     */
    private static final AtomicLong INDEPENDENT_EVALUATIONS_PREVENTED = new AtomicLong();

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private PropellerGroupControlEpoch() {
    }

    /**
     * Returns one of three leases: a reuse of the group's current snapshot, a publication built
     * from publisher.get(), or a failure with a null snapshot. The publisher is called only on the
     * publish path and runs while the group monitor is held, so other threads acquiring the same
     * group wait for it. A request that takes the reuse path never reaches the authority
     * completeness check, so a sibling with a null or incomplete authority can still reuse a
     * matching snapshot.
     */
    public static ControlLease acquire(EpochRequest request, Supplier<SharedInputs> publisher) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(publisher, "publisher");
        // A newly created state has a null snapshot, so the first request for a group always takes
        // the "initial_publish" branch.
        GroupState state = GROUPS.computeIfAbsent(request.groupId(), ignored -> new GroupState());
        // Every read and write of GroupState below happens under this monitor;
        // acquireTransportControl, onSourceDestroyed and prune lock the same object.
        synchronized (state) {
            ControlSnapshot current = state.snapshot;
            String reason = null;
            String hardInvalidationReason = null;
            AuthorityDifference hardDifference = null;
            AuthorityDifference consumerDifference = null;
            AuthorityDifference previousCadenceDifference = null;
            // Read before a hard invalidation can null state.captureAuthority, so the
            // previous-versus-publisher diagnostic can still compare against the last publisher's
            // capture.
            EnvironmentalCaptureAuthority previousCapture = state.captureAuthority;
            // Kept for the lease's before count; a hard invalidation clears the set, so the after
            // count can be smaller than this.
            int consumedBefore = state.consumed.size();

            if (current != null) {
                // A request older than the snapshot (for example, published at 500 and requested
                // at 499) is treated as a hard invalidation rather than an expiry, and the whole
                // group state is wiped below.
                if (request.gameTime() < current.publishedGameTime()) {
                    reason = "game_time_rollback";
                    hardInvalidationReason = reason;
                    hardDifference = AuthorityDifference.of(reason, "game_time", current.publishedGameTime(), request.gameTime(), false);
                    HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                } else if (current.members().equals(request.members())
                        && current.canonicalSourceId() == request.canonicalSourceId()
                        && current.canonicalLoopKind() == request.canonicalLoopKind()
                        && Objects.equals(current.canonicalSound(), request.canonicalSound())
                        && current.physicalOwnerToken() == request.physicalOwnerToken()
                        && Objects.equals(current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId())) {
                    // Reached only when the members, canonical identity, owner token and source
                    // acoustic space all match the snapshot; here only the lifecycle authority can
                    // still force a hard invalidation.
                    LifecycleAuthority lifecycle = request.authority() == null ? null
                            : request.authority().lifecycleAuthority();
                    // Skipped when either side has no lifecycle authority. In that case this step
                    // forces nothing, and the time and completion tests below decide.
                    String lifecycleReason = state.lifecycleAuthority != null && lifecycle != null
                            ? lifecycle.firstDifferenceReason(state.lifecycleAuthority) : null;
                    // Every lifecycle-detected change counts as a membership invalidation,
                    // whatever field differed, including domain and ownership changes.
                    if (lifecycleReason != null) {
                        hardInvalidationReason = lifecycleReason;
                        reason = lifecycleReason;
                        hardDifference = lifecycle.firstDifference(state.lifecycleAuthority);
                        MEMBERSHIP_INVALIDATIONS.incrementAndGet();
                    } else if (richDiagnosticsRequested()) {
                        consumerDifference = environmentalDifference(state.captureAuthority,
                                request.authority(), "publisher_vs_consumer");
                    }
                } else {
                    // The snapshot differs from the request in an identity field. The name is
                    // "generation_changed" only when both sorted member lists hold the same source
                    // ids in the same order and the first mismatch is a generation. For example,
                    // [7@1, 9@1] against [7@2, 9@1] gives generation_changed, while [7@1] against
                    // [7@1, 9@1] gives membership_changed. When the member lists are equal but a
                    // canonical field differs, the name also falls back to membership_changed.
                    reason = currentGenerationChanged(current.members(), request.members())
                            ? "generation_changed"
                            : "membership_changed";
                    hardInvalidationReason = reason;
                    // Records the first differing field, in the same order as the match test
                    // above, so the diagnostic names the field that actually broke the match.
                    if (!current.members().equals(request.members())) {
                        hardDifference = AuthorityDifference.of(reason,
                                currentGenerationChanged(current.members(), request.members())
                                        ? "member_generations" : "member_source_ids",
                                current.members(), request.members(), true);
                    } else if (current.canonicalSourceId() != request.canonicalSourceId()) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_source_id",
                                current.canonicalSourceId(), request.canonicalSourceId(), true);
                    } else if (current.canonicalLoopKind() != request.canonicalLoopKind()) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_loop_kind",
                                current.canonicalLoopKind(), request.canonicalLoopKind(), true);
                    } else if (!Objects.equals(current.canonicalSound(), request.canonicalSound())) {
                        hardDifference = AuthorityDifference.of(reason, "canonical_sound",
                                current.canonicalSound(), request.canonicalSound(), true);
                    } else if (current.physicalOwnerToken() != request.physicalOwnerToken()) {
                        // An owner-token change is renamed "ownership_changed" and is counted as a
                        // hard context invalidation rather than a membership one.
                        hardInvalidationReason = "ownership_changed";
                        reason = "ownership_changed";
                        hardDifference = AuthorityDifference.of(reason, "physical_owner_token",
                                current.physicalOwnerToken(), request.physicalOwnerToken(), false);
                    } else {
                        // All other fields matched, so the only remaining difference is the
                        // emitter geometry's acoustic space against the request's source space.
                        hardInvalidationReason = "ownership_changed";
                        reason = "ownership_changed";
                        hardDifference = AuthorityDifference.of(reason, "source_acoustic_space_id",
                                current.emitterGeometry().acousticSpaceId(), request.sourceAcousticSpaceId(), false);
                    }
                    // Splits the two counters by reason: ownership changes count as hard context,
                    // and both member and canonical changes count as membership.
                    if ("ownership_changed".equals(reason)) {
                        HARD_CONTEXT_INVALIDATIONS.incrementAndGet();
                    } else {
                        MEMBERSHIP_INVALIDATIONS.incrementAndGet();
                    }
                }
                // A null reason means the snapshot still matches; whether to reuse or republish
                // now depends only on game time and on how many members have consumed.
                if (reason == null) {
                    // Complete once every member listed in the snapshot has taken this epoch;
                    // extra keys in the set do not affect the test.
                    boolean completed = state.consumed.containsAll(current.members());
                    boolean sameGameTick = request.gameTime() == current.publishedGameTime();
                    // Clamped to zero, although a rollback was already routed to hard invalidation
                    // above.
                    long ageTicks = Math.max(0L, request.gameTime() - current.publishedGameTime());
                    // An epoch that is both incomplete and on a later tick expires once it is
                    // older than MAX_INCOMPLETE_TICKS. On the publishing tick the epoch is always
                    // reused, however many members are missing.
                    if (!sameGameTick && !completed && ageTicks > MAX_INCOMPLETE_TICKS) {
                        reason = "expired_ticks";
                        TICK_EXPIRATIONS.incrementAndGet();
                        SoundPhysicsPerfDiagnostics.recordGroupEpochTickExpired();
                    } else if (completed && !sameGameTick) {
                        reason = "completed_epoch_publish";
                        COMPLETED_EPOCHS.incrementAndGet();
                    } else {
                        // Checked before the add below, so a member's second call within the same
                        // epoch is classified as a repeat.
                        boolean alreadyConsumed = state.consumedBefore(request);
                        state.consumed.add(memberFor(request));
                        // Only reuse and publication refresh the touch time; failed attempts leave
                        // it unchanged for prune.
                        state.lastTouchedNanos = request.nowNanos();
                        SIBLING_REUSES.incrementAndGet();
                        if (alreadyConsumed) {
                            REPEAT_MEMBER_REUSES.incrementAndGet();
                        }
                        INDEPENDENT_EVALUATIONS_PREVENTED.incrementAndGet();
                        SoundPhysicsPerfDiagnostics.recordGroupEpochReused();
                        // Completion takes precedence over the repeat check; lease() maps both
                        // "same_tick_completed_reuse" and "repeat_member_reuse" to
                        // REPEAT_MEMBER_REUSE.
                        String reuseReason = completed ? "same_tick_completed_reuse"
                                : alreadyConsumed ? "repeat_member_reuse" : "sibling_reuse";
                        // A reuse lease never carries a hard invalidation or a previous-cadence
                        // difference, because nothing was republished.
                        return lease(current, false, reuseReason, request, null,
                                null, consumerDifference, null, consumedBefore, state.consumed.size());
                    }
                }
            } else {
                reason = "initial_publish";
            }

            // Wipes all epoch-scoped group state before publication is attempted, so a stale
            // snapshot is not reused even if publication then fails; the next caller finds a null
            // snapshot and takes "initial_publish". presentationEpoch, presentationSignature and
            // multipathGroupId survive, so presentation epochs keep increasing across
            // invalidations.
            if (hardInvalidationReason != null) {
                // With rich diagnostics, builds a multi-field difference from the snapshot and
                // request. When none of those fields differ, as with a game-time rollback or a
                // revision-only lifecycle change, the single-field difference found above is kept.
                hardDifference = snapshotRequestDifference(current, request, hardDifference);
                // Runs before multipathGroupId could change, so the engine's authority is
                // invalidated for the id recorded at the last publication.
                invalidateMultipathBaseline(state);
                state.snapshot = null;
                state.lifecycleAuthority = null;
                state.captureAuthority = null;
                state.consumed.clear();
                state.routePresentationStates.clear();
                state.lastFundedTransportControl = null;
            }
            // Soft reasons (expiry, completion, initial) reach this check with the old snapshot
            // still stored. Failing here leaves that snapshot in place, and each later call
            // arrives here again because the expiry or completion test still holds.
            if (request.authority() == null || !request.authority().completeFor(request)) {
                PUBLICATION_FAILURES.incrementAndGet();
                state.lastFailure = "authority_unavailable";
                return new ControlLease(null, false, "publication_failed_authority", 0L, 0L,
                        AcquisitionDisposition.FAILURE, hardInvalidationReason, hardDifference,
                        consumerDifference, null, request.members().size(),
                        consumedBefore, state.consumed.size());
            }
            // Computed only on publication attempts that have a complete authority; it compares
            // the last publisher's capture with the new publisher's authority.
            if (richDiagnosticsRequested()) {
                previousCadenceDifference = environmentalDifference(previousCapture,
                        request.authority(), "previous_vs_publisher");
            }
            SharedInputs inputs;
            // Invalid inputs are turned into an exception so that null results, thrown errors and
            // failed validation all share the failure path below.
            try {
                inputs = Objects.requireNonNull(publisher.get(), "publisher returned null");
                if (!inputs.validFor(request)) {
                    throw new IllegalArgumentException("publisher returned invalid inputs");
                }
            } catch (Throwable throwable) {
                PUBLICATION_FAILURES.incrementAndGet();
                state.lastFailure = throwable.getClass().getName();
                return new ControlLease(null, false, "publication_failed", 0L, 0L,
                        AcquisitionDisposition.FAILURE, hardInvalidationReason, hardDifference,
                        consumerDifference, previousCadenceDifference,
                        request.members().size(), consumedBefore, state.consumed.size());
            }
            // The epoch id is drawn inside snapshot(), only after the publisher succeeded, so
            // failed attempts consume no id.
            ControlSnapshot published = snapshot(request, inputs, reason);
            // The new snapshot has no transport control yet, so the first acquireTransportControl
            // call for this epoch publishes one.
            state.snapshot = published;
            state.multipathGroupId = request.multipathGroupId();
            state.lifecycleAuthority = request.authority().lifecycleAuthority();
            // Stored only when rich diagnostics are requested; otherwise it stays null, and later
            // consumer-difference diagnostics have nothing to compare.
            state.captureAuthority = richDiagnosticsRequested()
                    ? EnvironmentalCaptureAuthority.capture(request.authority()) : null;
            // Resets the consumed set to the publisher alone; siblings then add themselves through
            // the reuse branch.
            state.consumed.clear();
            state.consumed.add(memberFor(request));
            state.lastTouchedNanos = request.nowNanos();
            EPOCHS_PUBLISHED.incrementAndGet();
            // Passes true only when this publication replaces a snapshot from the same game tick,
            // which happens only after a hard invalidation, because a same-tick request without
            // one always reuses.
            SoundPhysicsPerfDiagnostics.recordGroupEpochPublished(
                    current != null && request.gameTime() == current.publishedGameTime());
            return lease(published, true, reason, request, hardInvalidationReason,
                    hardDifference, consumerDifference, previousCadenceDifference,
                    consumedBefore, state.consumed.size());
        }
    }

    /**
     * Ages are measured from the snapshot's publication to the request and clamped at zero; a
     * fresh publication reports 0 ticks and 0 ms. The millisecond age uses integer division, so a
     * gap of 4,999,999 ns reports 4 ms.
     */
    private static ControlLease lease(ControlSnapshot snapshot, boolean published,
                                      String reason, EpochRequest request,
                                      @Nullable String hardInvalidationReason,
                                      @Nullable AuthorityDifference hardDifference,
                                      @Nullable AuthorityDifference consumerEnvironmentalDifference,
                                      @Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
                                      int consumedMemberCountBefore, int consumedMemberCountAfter) {
        // The game-time age is measured from the snapshot's publication tick to the request tick.
        long ageTicks = Math.max(0L, request.gameTime() - snapshot.publishedGameTime());
        long ageMillis = Math.max(0L, (request.nowNanos() - snapshot.publishedNanos()) / 1_000_000L);
        // Published leases are PUBLICATION, and the two repeat reasons map to REPEAT_MEMBER_REUSE.
        // Any other reuse reason maps to SIBLING_REUSE.
        AcquisitionDisposition disposition = published ? AcquisitionDisposition.PUBLICATION
                : "repeat_member_reuse".equals(reason) || "same_tick_completed_reuse".equals(reason)
                ? AcquisitionDisposition.REPEAT_MEMBER_REUSE : AcquisitionDisposition.SIBLING_REUSE;
        return new ControlLease(snapshot, published, reason, ageTicks, ageMillis,
                disposition, hardInvalidationReason, hardDifference,
                consumerEnvironmentalDifference, previousCadenceEnvironmentalDifference,
                snapshot.members().size(), consumedMemberCountBefore, consumedMemberCountAfter);
    }

    /**
     * Builds the immutable snapshot for a new epoch from the request's identity and the
     * publisher's inputs. The transport control is left null and its fingerprint 0 until
     * acquireTransportControl fills them.
     */
    private static ControlSnapshot snapshot(EpochRequest request, SharedInputs inputs, String reason) {
        // Only the performance diagnostics flag is checked here, not the flight-recorder hook, so
        // blocker lists and fingerprints can be absent even while richDiagnosticsRequested() is
        // true.
        boolean detailedFingerprints = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
        // Blockers are read from the publisher's original direct-visibility result, while the
        // snapshot stores the detached result built below.
        List<DirectBlockerSnapshot> blockerSnapshots = detailedFingerprints
                ? inputs.directVisibility().directBlockers().stream()
                .map(DirectBlockerSnapshot::from).toList()
                : List.of();
        // The route evidence is sanitized first because the detached direct result is derived from
        // that sanitized route, not from the raw evidence.
        PropellerObstructedPath.RouteResult detachedRoute =
                PropellerObstructedPath.sanitizeForGroupSnapshot(inputs.rawRouteEvidence());
        PropellerLargeEmitterOcclusion.Result detachedDirect =
                inputs.directVisibility().detachedForGroupSnapshot(detachedRoute);
        return new ControlSnapshot(
                STRATEGY,
                request.groupId(),
                NEXT_EPOCH.getAndIncrement(),
                request.gameTime(),
                request.nowNanos(),
                request.sourceId(),
                request.sourceGeneration(),
                request.canonicalSourceId(),
                request.canonicalLoopKind(),
                request.canonicalSound(),
                List.copyOf(request.members()),
                inputs.listenerPosition(),
                inputs.listenerAnchor(),
                inputs.scenePoseVersion(),
                inputs.sceneTopologyVersion(),
                inputs.relativePoseSignature(),
                request.acousticDomain(),
                request.physicalOwnerToken(),
                request.underwater(),
                inputs.emitterGeometry(),
                inputs.centerOcclusion(),
                inputs.blockedOcclusion(),
                inputs.listenerExposure(),
                inputs.listenerShelter(),
                inputs.environmentalCategory(),
                inputs.environmentalDirectBaseline(),
                detachedDirect,
                detachedRoute,
                blockerSnapshots,
                detailedFingerprints
                        ? directFingerprint(inputs.directVisibility(), blockerSnapshots)
                        : 0L,
                detailedFingerprints
                        ? routeFingerprint(detachedRoute)
                        : 0L,
                null,
                0L);
    }

    /**
     * Attaches at most one transport control to the group's current epoch. The first caller
     * publishes, later callers with the same epoch reuse, and callers holding an older epoch fail
     * with "cadence_replaced". GROUPS.get is used instead of computeIfAbsent, so a group removed
     * by prune, clear or onSourceDestroyed yields "group_state_missing" and is never recreated
     * here.
     */
    public static TransportLease acquireTransportControl(ControlSnapshot snapshot,
            Supplier<PropellerGroupTransportControl.Draft> publisher) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(publisher, "publisher");
        GroupState state = GROUPS.get(snapshot.groupId());
        if (state == null) {
            return TransportLease.failure("group_state_missing");
        }
        synchronized (state) {
            ControlSnapshot current = state.snapshot;
            // Epoch ids are compared instead of references, because withTransportControl creates a
            // new snapshot object with the same id.
            if (current == null || current.epochId() != snapshot.epochId()) {
                return TransportLease.failure("cadence_replaced");
            }
            // The reuse path makes no engine calls and leaves presentation state untouched.
            if (current.transportControl() != null) {
                TRANSPORT_REUSES.incrementAndGet();
                return new TransportLease(current, false, "shared_transport_reuse");
            }
            MultipathEngine.Evaluation routeEvaluation =
                    current.rawRouteEvidence().engineEvaluation();
            // When the route evidence was marked as not evaluated, the funded baseline and the
            // engine's validity authority are dropped before the probation check, so a probation
            // call then finds no baseline to reuse.
            if (explicitlyNotEvaluated(current.rawRouteEvidence())) {
                invalidateMultipathBaseline(state);
            }
            // Probation case: the engine returned an empty provisional result while holding the
            // previous routes. The last funded control is reattached only if its funded route ids
            // equal the held selection in the same order; otherwise the engine's funded route is
            // cleared, and the lease fails without attaching a control, leaving this epoch open
            // for the next caller.
            if (routeEvaluation != null
                    && routeEvaluation.routeProbation().availability()
                    == MultipathEngine.RouteAvailability.PROVISIONAL_EMPTY
                    && routeEvaluation.routeProbation().heldPreviousRoutes()) {
                PropellerGroupTransportControl funded = state.lastFundedTransportControl;
                if (funded != null && matchesHeldRoutes(funded, routeEvaluation)) {
                    // The held control keeps its earlier presentation epoch and smoothing states,
                    // and routePresentationStates is not advanced.
                    ControlSnapshot held = current.withTransportControl(funded);
                    state.snapshot = held;
                    TRANSPORT_PROBATION_REUSES.incrementAndGet();
                    SoundPhysicsPerfDiagnostics.recordMultipathProbationTransportReuse();
                    return new TransportLease(held, false,
                            "shared_transport_probation_reuse");
                }
                TRANSPORT_PROBATION_BASELINE_MISSING.incrementAndGet();
                SoundPhysicsPerfDiagnostics.recordMultipathProbationTransportBaselineMissing();
                MultipathEngine.clearFundedRoute(routeEvaluation);
                return TransportLease.failure(
                        "probation_transport_baseline_missing");
            }
            try {
                PropellerGroupTransportControl.Draft draft =
                        Objects.requireNonNull(publisher.get(),
                                "transport publisher returned null");
                // This first finalization uses a placeholder epoch only to obtain the presentation
                // signature; the real control is finalized again below with the computed epoch.
                PropellerGroupTransportControl provisional =
                        PropellerGroupTransportControl.finalizeDraft(draft, 1L, 0L);
                PropellerGroupTransportControl.PresentationSignature signature =
                        provisional.presentationSignature();
                // The epoch starts at 1 on the first publication, stays unchanged while the
                // signature is equal, and goes up by one on each change. For example: 0 becomes 1,
                // the same signature stays 1, and a new signature gives 2.
                boolean presentationChanged = state.presentationEpoch == 0L
                        || !Objects.equals(state.presentationSignature, signature);
                long presentationEpoch = presentationChanged
                        ? state.presentationEpoch + 1L : state.presentationEpoch;
                // Reads the previous smoothing states without changing them. The group map is
                // replaced only after the control passes validation, so an exception here leaves
                // the smoothing state as it was.
                PresentationAdvance presentation = advanceGroupPresentation(
                        state.routePresentationStates, draft, current.listenerPosition(),
                        current.publishedNanos(), presentationEpoch);
                PropellerGroupTransportControl control = PropellerGroupTransportControl
                        .finalizeDraft(draft, presentationEpoch, 0L)
                        .withGroupPresentation(presentation.presentation());
                // The deterministic fingerprint is computed only under rich diagnostics; the
                // snapshot copies whatever control.fingerprint() then returns.
                if (richDiagnosticsRequested()) {
                    SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
                    control = control.withFingerprint(control.deterministicFingerprint());
                }
                if (!control.valid()) {
                    throw new IllegalArgumentException("invalid group transport control");
                }
                // Group state is updated only after the validity check, so an invalid control
                // changes neither the epoch, the signature nor the smoothing states.
                state.presentationEpoch = presentationEpoch;
                if (presentationChanged) {
                    state.presentationSignature = signature;
                }
                state.routePresentationStates.clear();
                state.routePresentationStates.putAll(presentation.states());
                ControlSnapshot finalized = current.withTransportControl(control);
                state.snapshot = finalized;
                // The control becomes the probation baseline only when the engine judged the
                // routes VALID and at least one route has positive gain and energy; those route
                // ids are confirmed to the engine. Any other evaluation clears both the baseline
                // and the engine's funded route. With no evaluation at all, the baseline is left
                // as it was.
                if (routeEvaluation != null
                        && routeEvaluation.routeProbation().availability()
                        == MultipathEngine.RouteAvailability.VALID
                        && hasFundedRoute(control)) {
                    state.lastFundedTransportControl = control;
                    MultipathEngine.confirmFundedRoute(routeEvaluation,
                            fundedRouteIds(control));
                } else if (routeEvaluation != null) {
                    state.lastFundedTransportControl = null;
                    MultipathEngine.clearFundedRoute(routeEvaluation);
                }
                TRANSPORT_PUBLICATIONS.incrementAndGet();
                return new TransportLease(finalized, true, "shared_transport_publish");
            } catch (Throwable throwable) {
                // Publication failures record only the Throwable's class name and return a lease
                // with a null snapshot.
                TRANSPORT_PUBLICATION_FAILURES.incrementAndGet();
                state.lastFailure = throwable.getClass().getName();
                return TransportLease.failure("transport_publication_failed");
            }
        }
    }

    /**
     * True when at least one render route has both gain and energy above zero.
     */
    private static boolean hasFundedRoute(PropellerGroupTransportControl control) {
        return !fundedRouteIds(control).isEmpty();
    }

    /**
     * Lists the stable ids of render routes whose gain and energy are both strictly positive, in
     * render-plan order. For example, gains [0.5, 0, 0.2] with energies [1, 1, 0] keep only the
     * first route; a null control or null plan gives an empty list.
     */
    private static List<String> fundedRouteIds(PropellerGroupTransportControl control) {
        if (control == null || control.renderPlan() == null) {
            return List.of();
        }
        return control.renderPlan().routes().stream()
                .filter(route -> route.gain() > 0.0D && route.energy() > 0.0D)
                .map(route -> route.candidate().stableId())
                .toList();
    }

    /**
     * Compares the lists in order, so the same ids in a different order do not match; a control
     * without funded routes never matches, even against an empty held selection.
     */
    private static boolean matchesHeldRoutes(PropellerGroupTransportControl control,
                                             MultipathEngine.Evaluation evaluation) {
        if (!hasFundedRoute(control)) {
            return false;
        }
        List<String> heldIds = evaluation.selectedRoutes().stream()
                .map(MultipathRouteSearch.Candidate::stableId)
                .toList();
        List<String> fundedIds = fundedRouteIds(control);
        return heldIds.equals(fundedIds);
    }

    /**
     * Null evidence counts as evaluated here, so only evidence that is present and flagged as
     * unevaluated, or whose class is NOT_EVALUATED, triggers invalidation.
     */
    private static boolean explicitlyNotEvaluated(
            @Nullable PropellerObstructedPath.RouteResult routeEvidence) {
        return routeEvidence != null
                && (!routeEvidence.evaluated()
                || routeEvidence.routeClass()
                == PropellerObstructedPath.RouteClass.NOT_EVALUATED);
    }

    /**
     * Calls the engine only when a multipath group id was recorded at the last publication, but
     * always drops the local funded baseline.
     */
    private static void invalidateMultipathBaseline(GroupState state) {
        if (state.multipathGroupId != null) {
            MultipathEngine.invalidateRouteValidityAuthority(state.multipathGroupId);
        }
        state.lastFundedTransportControl = null;
    }

    /**
     * Builds one presentation target per render route and advances its smoother toward that
     * target. Routes that were smoothed before but are missing now fade toward zero gain. The
     * result holds the new state map and the presentation list, with selected routes first in
     * render order and fading routes after them in sorted id order.
     */
    private static PresentationAdvance advanceGroupPresentation(
            Map<String, MultipathRouteSmoother.State> previousStates,
            PropellerGroupTransportControl.Draft draft,
            Vec3 listenerPosition, long nowNanos, long presentationEpoch) {
        // The two multipliers are combined into a single spectral ceiling clamped to [0, 1]; for
        // example, 0.8 × 0.5 gives 0.4, and every route's cutoff is then capped at that value.
        float spectralCeiling = (float) Mth.clamp(draft.farFieldCutoffMultiplier()
                        * draft.distantTerrainCutoffMultiplier(),
                0.0D, 1.0D);
        // Keyed by stable id. A repeated id in the render plan replaces the earlier target but
        // keeps its first position in iteration order.
        LinkedHashMap<String, PresentationTarget> targets = new LinkedHashMap<>();
        for (MultipathEngine.RenderRoute route : draft.renderPlan().routes()) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            Vec3 position = candidate.arrivalPosition();
            // The 0.01 floor keeps the apparent distance positive, so the ratio in
            // routeAirAbsorption stays finite when the arrival point coincides with the listener.
            double apparentDistance = Math.max(0.01D, position.distanceTo(listenerPosition));
            double routeAir = routeAirAbsorption(draft.airAbsorption(), candidate.routeLength(),
                    apparentDistance);
            // Negative route gains are raised to zero, and each cutoff is the smaller of the
            // candidate's cutoff and the ceiling, clamped again to [0, 1].
            targets.put(candidate.stableId(), new PresentationTarget(Math.max(0.0D,
                    route.gain()), Mth.clamp(Math.min(candidate.cutoff(), spectralCeiling), 0.0D,
                    1.0D), routeAir, position));
        }
        LinkedHashMap<String, MultipathRouteSmoother.State> nextStates = new LinkedHashMap<>();
        ArrayList<MultipathAudioRenderer.GroupRoutePresentation> presentations = new ArrayList<>();
        for (var entry : targets.entrySet()) {
            String routeId = entry.getKey();
            PresentationTarget target = entry.getValue();
            MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(
                    previousStates.get(routeId), nowNanos, target.gain(), target.cutoff(),
                    target.routeAir(), target.position(), draft.presentationAttackMillis(),
                    draft.presentationReleaseMillis());
            nextStates.put(routeId, advanced);
            presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(routeId, true, advanced));
        }
        // Routes that were smoothed before but are absent now keep their last cutoff, air value
        // and position while gain heads to zero; sorting the ids makes the fade order
        // deterministic.
        previousStates.keySet().stream()
                .filter(routeId -> !targets.containsKey(routeId))
                .sorted()
                .forEach(routeId -> {
                    MultipathRouteSmoother.State previous = previousStates.get(routeId);
                    MultipathRouteSmoother.State advanced = MultipathRouteSmoother.advance(previous,
                            nowNanos, 0.0D, previous.cutoff(), previous.routeAir(),
                            previous.position(), draft.presentationAttackMillis(),
                            draft.presentationReleaseMillis());
                    // A route is dropped from the state map once the smoother reports it released,
                    // so it no longer appears in later presentations.
                    if (!MultipathRouteSmoother.released(advanced)) {
                        nextStates.put(routeId, advanced);
                        presentations.add(new MultipathAudioRenderer.GroupRoutePresentation(
                                routeId, false, advanced));
                    }
                });
        return new PresentationAdvance(Map.copyOf(nextStates),
                new MultipathAudioRenderer.GroupPresentation(presentationEpoch, List.copyOf(presentations)));
    }

    /**
     * Scales the base air factor by the ratio of route length to straight-line distance and clamps
     * the result to [0, 10]. For example, 0.02 × 30 / 10 gives 0.06, while 1 × 50 / 2 = 25 is
     * capped at 10. Any non-finite or non-positive input gives 0.
     */
    private static double routeAirAbsorption(double baseFactor, double routeLength,
                                             double apparentDistance) {
        if (!Double.isFinite(baseFactor) || !Double.isFinite(routeLength)
                || !Double.isFinite(apparentDistance) || baseFactor <= 0.0D
                || routeLength <= 0.0D || apparentDistance <= 0.0D) {
            return 0.0D;
        }
        return Mth.clamp(baseFactor * routeLength / apparentDistance, 0.0D, 10.0D);
    }

    /**
     * True when either the performance diagnostics or the flight-recorder hook asks for detail;
     * this gates every difference record and the transport fingerprint.
     */
    private static boolean richDiagnosticsRequested() {
        return SoundPhysicsPerfDiagnostics.richDiagnosticsActive()
                || SpraFlightRecorderHooks.detailedMetricsRequested();
    }

    /**
     * True only when both lists have the same length and the same source id at each index, and the
     * first index where they differ is a generation. A differing source id or length returns
     * false, so the caller falls back to "membership_changed". It relies on both lists being
     * sorted the same way by sortedMembers.
     */
    private static boolean currentGenerationChanged(List<MemberKey> oldMembers, List<MemberKey> newMembers) {
        if (oldMembers.size() != newMembers.size()) {
            return false;
        }
        for (int i = 0; i < oldMembers.size(); i++) {
            if (oldMembers.get(i).sourceId() != newMembers.get(i).sourceId()) {
                return false;
            }
            if (oldMembers.get(i).sourceGeneration() != newMembers.get(i).sourceGeneration()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key includes the loop kind, so one source playing two loop kinds counts as two members.
     */
    private static MemberKey memberFor(EpochRequest request) {
        return new MemberKey(request.sourceId(), request.sourceGeneration(), request.loopKind());
    }

    /**
     * Removes every group whose current snapshot lists the destroyed source id, at any generation
     * when generation is 0 or less, otherwise only at that generation. Groups with no snapshot are
     * kept. Each check runs under the group's monitor, and a matching group also drops its
     * multipath baseline before removal.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        GROUPS.entrySet().removeIf(entry -> {
            GroupState state = entry.getValue();
            synchronized (state) {
                boolean destroyedMember = state.snapshot != null
                        && state.snapshot.members().stream().anyMatch(member -> member.sourceId() == sourceId
                        && (generation <= 0L || member.sourceGeneration() == generation));
                if (destroyedMember) {
                    invalidateMultipathBaseline(state);
                }
                return destroyedMember;
            }
        });
    }

    /**
     * Drops all group state and domain tokens and restarts epoch ids at 1; the diagnostic counters
     * are kept.
     */
    public static void clear() {
        GROUPS.clear();
        SNAPSHOT_DOMAIN_TOKENS.clear();
        NEXT_EPOCH.set(1L);
    }

    /**
     * A null or blank name becomes "unknown". Each distinct name adds one entry that stays until
     * clear, and keys for the same name are built on the same token object.
     */
    public static AcousticDomainKey snapshotDomain(String diagnosticName) {
        String name = diagnosticName == null || diagnosticName.isBlank() ? "unknown" : diagnosticName;
        return AcousticDomainKey.of(SNAPSHOT_DOMAIN_TOKENS.computeIfAbsent(name, ignored -> new Object()), name);
    }

    /**
     * Copies every exposure field unchanged except the domain, which is rebuilt from its
     * diagnostic name through snapshotDomain, so the snapshot holds the shared per-name token
     * instead of the original domain key.
     */
    public static @Nullable PropellerOutsideExposure.ExposureResult sanitizeExposure(
            @Nullable PropellerOutsideExposure.ExposureResult exposure) {
        if (exposure == null) {
            return null;
        }
        return new PropellerOutsideExposure.ExposureResult(
                exposure.raw(), exposure.smoothed(), exposure.samples(), exposure.successfulRays(),
                exposure.directSuccesses(), exposure.oneReflectionSuccesses(), exposure.twoReflectionSuccesses(),
                exposure.authorityFailures(), exposure.totalLegsCast(), exposure.averageSuccessfulClearDistance(),
                exposure.requiredClearDistance(), exposure.maximumLegDistance(), exposure.lastUpdateGameTime(),
                exposure.sceneType(), exposure.failClosed(), snapshotDomain(exposure.domain().diagnosticName()),
                exposure.elapsedNanos(), exposure.cacheHit(), exposure.reason(), exposure.enclosure(),
                exposure.routeContinuity());
    }

    /**
     * Evicts the groups untouched for MAX_IDLE_NANOS of wall time, then the least recently touched
     * groups until only MAX_GROUPS remain; with 300 groups, the 44 oldest are removed. Each touch
     * time is read once under its group's lock; the removal takes no lock, so an evicted group may
     * still be in use by a caller.
     */
    public static void prune() {
        // Touch times come from request.nowNanos(), so this idle test holds only if callers supply
        // values on the System.nanoTime() clock.
        long now = System.nanoTime();
        GROUPS.entrySet().removeIf(entry -> {
            boolean idle;
            synchronized (entry.getValue()) {
                idle = now - entry.getValue().lastTouchedNanos > MAX_IDLE_NANOS;
            }
            if (idle) {
                WALL_TIME_EXPIRATIONS.incrementAndGet();
            }
            return idle;
        });
        // The capacity pass runs only when idle removal did not bring the map within MAX_GROUPS;
        // its evictions increment no counter.
        if (GROUPS.size() <= MAX_GROUPS) {
            return;
        }
        // Touch times are read one group at a time, so the ordering is taken from values that may
        // change while the stream runs; the oldest entries by that reading are removed.
        GROUPS.entrySet().stream()
                .map(entry -> {
                    synchronized (entry.getValue()) {
                        return Map.entry(entry.getKey(), entry.getValue().lastTouchedNanos);
                    }
                })
                .sorted(Map.Entry.comparingByValue())
                .limit(Math.max(0, GROUPS.size() - MAX_GROUPS))
                .map(Map.Entry::getKey)
                .forEach(GROUPS::remove);
    }

    /**
     * Zeroes each counter separately, so increments from other threads may land between the sets;
     * group state is untouched.
     */
    public static void resetDiagnostics() {
        EPOCHS_PUBLISHED.set(0L);
        SIBLING_REUSES.set(0L);
        REPEAT_MEMBER_REUSES.set(0L);
        COMPLETED_EPOCHS.set(0L);
        TICK_EXPIRATIONS.set(0L);
        WALL_TIME_EXPIRATIONS.set(0L);
        MEMBERSHIP_INVALIDATIONS.set(0L);
        HARD_CONTEXT_INVALIDATIONS.set(0L);
        PUBLICATION_FAILURES.set(0L);
        TRANSPORT_PUBLICATIONS.set(0L);
        TRANSPORT_REUSES.set(0L);
        TRANSPORT_PUBLICATION_FAILURES.set(0L);
        TRANSPORT_PROBATION_REUSES.set(0L);
        TRANSPORT_PROBATION_BASELINE_MISSING.set(0L);
        INDEPENDENT_EVALUATIONS_PREVENTED.set(0L);
    }

    /**
     * Reads each counter separately, so under concurrent use the values need not come from one
     * instant.
     */
    public static String diagnosticsSummaryText() {
        return "propellerGroupControlEpochsPublished=" + EPOCHS_PUBLISHED.get()
                + ", propellerGroupControlSiblingReuses=" + SIBLING_REUSES.get()
                + ", propellerGroupControlRepeatMemberReuses=" + REPEAT_MEMBER_REUSES.get()
                + ", propellerGroupControlCompletedEpochs=" + COMPLETED_EPOCHS.get()
                + ", propellerGroupControlTickExpirations=" + TICK_EXPIRATIONS.get()
                + ", propellerGroupControlWallTimeExpirations=" + WALL_TIME_EXPIRATIONS.get()
                + ", propellerGroupControlMembershipInvalidations=" + MEMBERSHIP_INVALIDATIONS.get()
                + ", propellerGroupControlHardContextInvalidations=" + HARD_CONTEXT_INVALIDATIONS.get()
                + ", propellerGroupControlPublicationFailures=" + PUBLICATION_FAILURES.get()
                + ", propellerGroupTransportPublications=" + TRANSPORT_PUBLICATIONS.get()
                + ", propellerGroupTransportReuses=" + TRANSPORT_REUSES.get()
                + ", propellerGroupTransportPublicationFailures=" + TRANSPORT_PUBLICATION_FAILURES.get()
                + ", propellerGroupTransportProbationReuses="
                + TRANSPORT_PROBATION_REUSES.get()
                + ", propellerGroupTransportProbationBaselineMissing="
                + TRANSPORT_PROBATION_BASELINE_MISSING.get()
                + ", propellerGroupControlIndependentSiblingEvaluationsPrevented="
                + INDEPENDENT_EVALUATIONS_PREVENTED.get();
    }

    /**
     * Arguments follow the Stats component order one for one.
     */
    public static Stats statsForTests() {
        return new Stats(EPOCHS_PUBLISHED.get(), SIBLING_REUSES.get(), REPEAT_MEMBER_REUSES.get(),
                COMPLETED_EPOCHS.get(), TICK_EXPIRATIONS.get(), WALL_TIME_EXPIRATIONS.get(),
                MEMBERSHIP_INVALIDATIONS.get(), HARD_CONTEXT_INVALIDATIONS.get(),
                PUBLICATION_FAILURES.get(), TRANSPORT_PUBLICATIONS.get(), TRANSPORT_REUSES.get(),
                TRANSPORT_PUBLICATION_FAILURES.get(), TRANSPORT_PROBATION_REUSES.get(),
                TRANSPORT_PROBATION_BASELINE_MISSING.get(),
                INDEPENDENT_EVALUATIONS_PREVENTED.get());
    }

    /**
     * Hashes the direct-visibility fields and then each blocker in list order, so reordering the
     * blockers changes the result. A null result gives 0, the same value used to mean not
     * computed, and then the diagnostic counter is not incremented.
     */
    private static long directFingerprint(@Nullable PropellerLargeEmitterOcclusion.Result direct,
                                           List<DirectBlockerSnapshot> blockers) {
        if (direct == null) {
            return 0L;
        }
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 0xcbf29ce484222325L;
        hash = mix(hash, direct.effectiveOcclusion());
        hash = mix(hash, direct.transmission());
        hash = mix(hash, direct.radius());
        hash = mix(hash, direct.largeEmitter());
        hash = mix(hash, direct.samples());
        hash = mix(hash, direct.openSampleCount());
        hash = mix(hash, direct.solidBlockedSampleCount());
        for (DirectBlockerSnapshot blocker : blockers) {
            hash = mix(hash, blocker.stableId());
            hash = mix(hash, blocker.retainedWeight());
            hash = mix(hash, blocker.weightedLoss());
        }
        return hash;
    }

    /**
     * Hashes the route's scalar fields, then each selected route, then, when an engine search
     * exists, its summary followed by every candidate and cluster. A null route gives 0 without
     * counting a construction.
     */
    private static long routeFingerprint(@Nullable PropellerObstructedPath.RouteResult route) {
        if (route == null) {
            return 0L;
        }
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 0x9e3779b97f4a7c15L;
        hash = mix(hash, route.routeClass().name());
        hash = mix(hash, route.evaluated());
        hash = mix(hash, route.cached());
        hash = mix(hash, route.directTransmission());
        hash = mix(hash, route.bestTransmission());
        hash = mix(hash, route.selectedTransmission());
        hash = mix(hash, route.visitedNodes());
        hash = mix(hash, route.candidateCount());
        hash = mix(hash, route.clusterCount());
        hash = mix(hash, route.directOpenSamples());
        hash = mix(hash, route.apertureProbes());
        hash = mix(hash, route.reachableCandidates());
        hash = mix(hash, route.evaluatedCandidates());
        hash = mix(hash, route.effectiveTransmission());
        hash = mix(hash, route.selectionReason());
        hash = mix(hash, route.selectedObstructionBlocks());
        hash = mix(hash, route.sourceEvidence().outside());
        hash = mix(hash, route.sourceEvidence().longReachProbes());
        hash = mix(hash, route.listenerEvidence().outside());
        hash = mix(hash, route.listenerEvidence().longReachProbes());
        hash = mix(hash, route.sameAcousticSpace());
        for (PropellerObstructedPath.SelectedRoute selected : route.selectedRoutes()) {
            hash = mix(hash, selected.stableId());
            hash = mix(hash, selected.routeClass().name());
            hash = mix(hash, selected.arrivalPosition());
            hash = mix(hash, selected.openingArea());
            hash = mix(hash, selected.bottleneckArea());
            hash = mix(hash, selected.rawGain());
            hash = mix(hash, selected.rawCutoff());
        }
        MultipathEngine.Evaluation evaluation = route.engineEvaluation();
        if (evaluation != null && evaluation.search() != null) {
            MultipathRouteSearch.SearchResult search = evaluation.search();
            hash = mix(hash, search.outcome().code());
            hash = mix(hash, search.reason());
            hash = mix(hash, search.participatingSpaces());
            hash = mix(hash, search.poseSensitive());
            for (MultipathRouteSearch.Candidate candidate : search.candidates()) {
                // Each candidate hash is seeded with the running hash and then mixed back in, so
                // the result depends on candidate order as well as content.
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
            for (MultipathRouteSearch.Candidate candidate : search.clusters()) {
                hash = mix(hash, candidateFingerprint(hash, candidate));
            }
        }
        return hash;
    }

    /**
     * Covers every candidate field that feeds the fingerprint, starting from the seed it is given.
     */
    private static long candidateFingerprint(long hash, MultipathRouteSearch.Candidate candidate) {
        hash = mix(hash, candidate.stableId());
        hash = mix(hash, candidate.routeClass().name());
        hash = mix(hash, candidate.acousticSpaceId());
        hash = mix(hash, candidate.localCell().asLong());
        hash = mix(hash, candidate.localPosition());
        hash = mix(hash, candidate.arrivalPosition());
        hash = mix(hash, candidate.openingArea());
        hash = mix(hash, candidate.bottleneckArea());
        hash = mix(hash, candidate.rawAmplitude());
        hash = mix(hash, candidate.cutoff());
        hash = mix(hash, candidate.score());
        hash = mix(hash, candidate.ownedFraction());
        hash = mix(hash, candidate.participatingSpaces());
        hash = mix(hash, candidate.blockerId());
        return hash;
    }

    /**
     * The overloads below all reduce to mix(long, long): booleans become 1 or 0, ints widen,
     * doubles use their bit patterns, strings use hashCode, and vectors mix x, y and z in turn.
     */
    private static long mix(long hash, boolean value) {
        return mix(hash, value ? 1L : 0L);
    }

    private static long mix(long hash, int value) {
        return mix(hash, (long) value);
    }

    private static long mix(long hash, double value) {
        // Bit patterns distinguish 0.0 from -0.0, while all NaN values collapse to one canonical
        // pattern.
        return mix(hash, Double.doubleToLongBits(value));
    }

    private static long mix(long hash, Vec3 value) {
        if (value == null) {
            // A null vector mixes a single zero, whereas a present vector mixes three components.
            return mix(hash, 0L);
        }
        return mix(mix(mix(hash, value.x), value.y), value.z);
    }

    private static long mix(long hash, String value) {
        return mix(hash, value == null ? 0L : value.hashCode());
    }

    /**
     * Mixes the size first and then each element, so a null list and an empty list give the same
     * result.
     */
    private static long mix(long hash, List<String> values) {
        long result = mix(hash, values == null ? 0 : values.size());
        if (values != null) {
            for (String value : values) {
                result = mix(result, value);
            }
        }
        return result;
    }

    /**
     * XORs the value in and then multiplies by a fixed odd constant, with overflow wrapping in
     * two's complement; every fingerprint step ends here.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * 0x100000001b3L;
    }

    /**
     * Null counts as not finite, so callers treat a missing vector as invalid.
     */
    private static boolean isFinite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Per-group mutable state; every field is read and written only while holding this object's
     * monitor.
     */
    private static final class GroupState {
        /**
         * Null before the first publication and after a hard invalidation. acquireTransportControl
         * replaces it with a copy that has the same epoch id and a control attached.
         */
        private @Nullable ControlSnapshot snapshot;
        /**
         * Taken from the publisher's authority at each publication and compared with the next
         * matching request's lifecycle authority.
         */
        private @Nullable LifecycleAuthority lifecycleAuthority;
        /**
         * Set only when rich diagnostics are requested at publication; it is the baseline for
         * consumer and previous-cadence differences.
         */
        private @Nullable EnvironmentalCaptureAuthority captureAuthority;
        /**
         * Members that took the current epoch; it is reset to just the publisher at each
         * publication and emptied by hard invalidation.
         */
        private final Set<MemberKey> consumed = new HashSet<>();
        /**
         * Smoothing state per route id, carried from one epoch to the next. It is replaced
         * wholesale at each transport publication and cleared only by hard invalidation.
         */
        private final Map<String, MultipathRouteSmoother.State> routePresentationStates =
                new LinkedHashMap<>();
        /**
         * The signature that last advanced presentationEpoch; it is updated only when the
         * signature changes.
         */
        private @Nullable PropellerGroupTransportControl.PresentationSignature
                presentationSignature;
        /**
         * Last control whose VALID routes were funded; probation reuses it only if its funded ids
         * match the engine's held selection.
         */
        private @Nullable PropellerGroupTransportControl lastFundedTransportControl;
        /**
         * Taken from the request at each publication, so a request without one sets it to null and
         * engine invalidation is then skipped.
         */
        private @Nullable String multipathGroupId;
        /**
         * Zero until the first transport publication and never reset afterwards, including by hard
         * invalidation.
         */
        private long presentationEpoch;
        /**
         * Written from request.nowNanos() on reuse and publication, and read by prune.
         */
        private long lastTouchedNanos;
        /**
         * Holds "none", "authority_unavailable", or the class name of the last Throwable caught in
         * acquire or acquireTransportControl.
         */
        private String lastFailure = "none";

        /**
         * Uses the full key, so the same source id under a different generation or loop kind
         * counts as not yet consumed.
         */
        boolean consumedBefore(EpochRequest request) {
            return consumed.contains(memberFor(request));
        }
    }

    /**
     * Record equality covers all three components, which is what the consumed set and the
     * member-list comparisons rely on.
     */
    public record MemberKey(int sourceId, long sourceGeneration, PropellerLoopIdentity.LoopKind loopKind) {
    }

    /**
     * One member's call into acquire: its own identity, the group's canonical identity and
     * members, timing, ownership and its authority.
     */
    public record EpochRequest(String groupId,
                               int sourceId,
                               long sourceGeneration,
                               PropellerLoopIdentity.LoopKind loopKind,
                               int canonicalSourceId,
                               PropellerLoopIdentity.LoopKind canonicalLoopKind,
                               @Nullable ResourceLocation canonicalSound,
                               List<MemberKey> members,
                               long gameTime,
                               long nowNanos,
                               String acousticDomain,
                               long physicalOwnerToken,
                               String sourceAcousticSpaceId,
                               boolean underwater,
                               @Nullable EpochAuthority authority,
                               @Nullable String multipathGroupId) {
        /**
         * Normalizes null strings to "unknown" and turns a blank multipath id into null. The
         * member list is sorted, so equality with snapshot and authority lists does not depend on
         * the caller's order.
         */
        public EpochRequest {
            groupId = groupId == null ? "unknown" : groupId;
            acousticDomain = acousticDomain == null ? "unknown" : acousticDomain;
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
            multipathGroupId = multipathGroupId == null || multipathGroupId.isBlank()
                    ? null : multipathGroupId;
            members = sortedMembers(members);
        }

        /**
         * Without a multipath group id, a publication from such a request leaves the group with a
         * null multipathGroupId.
         */
        public EpochRequest(String groupId,
                            int sourceId, long sourceGeneration,
                            PropellerLoopIdentity.LoopKind loopKind,
                            int canonicalSourceId,
                            PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            @Nullable ResourceLocation canonicalSound,
                            List<MemberKey> members,
                            long gameTime,
                            long nowNanos,
                            String acousticDomain,
                            long physicalOwnerToken,
                            String sourceAcousticSpaceId,
                            boolean underwater,
                            @Nullable EpochAuthority authority) {
            this(groupId, sourceId, sourceGeneration, loopKind, canonicalSourceId,
                    canonicalLoopKind, canonicalSound, members, gameTime, nowNanos,
                    acousticDomain, physicalOwnerToken, sourceAcousticSpaceId, underwater,
                    authority, null);
        }

        /**
         * A null list becomes empty. Members are sorted by source id, then generation, then loop
         * kind in enum order, and the returned list is immutable; null elements are rejected.
         */
        private static List<MemberKey> sortedMembers(List<MemberKey> values) {
            List<MemberKey> copy = new ArrayList<>(values == null ? List.of() : values);
            copy.sort(Comparator.comparingInt(MemberKey::sourceId)
                    .thenComparingLong(MemberKey::sourceGeneration)
                    .thenComparing(MemberKey::loopKind));
            return List.copyOf(copy);
        }
    }

    /**
     * Per-route target handed to the smoother: gain, cutoff, route air absorption and arrival
     * position.
     */
    private record PresentationTarget(double gain, double cutoff, double routeAir, Vec3 position) {
    }

    /**
     * Pairs the next smoothing-state map with the presentation built from it.
     */
    private record PresentationAdvance(
            Map<String, MultipathRouteSmoother.State> states,
            MultipathAudioRenderer.GroupPresentation presentation) {
    }

    /**
     * Identity facts that decide whether a matching snapshot may still be reused: group id and
     * revision, canonical loop, members, ownership, and the acoustic domain root held weakly.
     */
    public record LifecycleAuthority(long stableGroupId,
                                     long membershipRevision,
                                     int canonicalSourceId,
                                     PropellerLoopIdentity.LoopKind canonicalLoopKind,
                                     @Nullable ResourceLocation canonicalSound,
                                     List<MemberKey> members,
                                     long physicalOwnerToken,
                                     String sourceAcousticSpaceId,
                                     DomainLifecycleAuthority acousticDomain) {
        /**
         * Sorts the members the same way as EpochRequest, so list equality between authorities is
         * order-independent.
         */
        public LifecycleAuthority {
            members = EpochRequest.sortedMembers(members);
            sourceAcousticSpaceId = sourceAcousticSpaceId == null ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Returns the first reason in a fixed order: missing previous, group id, membership
         * revision, canonical identity, members, ownership, then domain. For example, a change in
         * both revision and owner token reports "membership_revision_changed". A null result means
         * no invalidation.
         */
        @Nullable
        String firstDifferenceReason(@Nullable LifecycleAuthority previous) {
            if (previous == null) {
                return "lifecycle_authority_unavailable";
            }
            if (stableGroupId != previous.stableGroupId) {
                return "group_identity_changed";
            }
            if (membershipRevision != previous.membershipRevision) {
                return "membership_revision_changed";
            }
            if (canonicalSourceId != previous.canonicalSourceId
                    || canonicalLoopKind != previous.canonicalLoopKind
                    || !Objects.equals(canonicalSound, previous.canonicalSound)) {
                return "group_identity_changed";
            }
            if (!members.equals(previous.members)) {
                return currentGenerationChanged(previous.members, members)
                        ? "generation_changed" : "membership_changed";
            }
            if (physicalOwnerToken != previous.physicalOwnerToken
                    || !Objects.equals(sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return "ownership_changed";
            }
            // A domain change counts only when both sides recorded a root, both roots are still
            // reachable, and they are different objects.
            return acousticDomain.provenDifferent(previous.acousticDomain)
                    ? "acoustic_domain_changed" : null;
        }

        /**
         * A null previous value gives an "unavailable" record. Either branch returns null without
         * rich diagnostics, because both builders check that flag first.
         */
        @Nullable
        AuthorityDifference firstDifference(@Nullable LifecycleAuthority previous) {
            if (previous == null) {
                return AuthorityDifference.of("lifecycle_authority_unavailable",
                        "lifecycle_authority", null, null, false);
            }
            return lifecycleDifference(previous, this);
        }
    }

    /**
     * Collects every differing lifecycle field in the same order as firstDifferenceReason, so the
     * reason it reports matches the one that decided the invalidation. It returns null without
     * rich diagnostics or when nothing differs.
     */
    private static @Nullable AuthorityDifference lifecycleDifference(
            LifecycleAuthority previous, LifecycleAuthority current) {
        if (!richDiagnosticsRequested()) {
            return null;
        }
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        differences.add("group_identity_changed", "stable_group_id",
                previous.stableGroupId(), current.stableGroupId(),
                true, previous.stableGroupId() != current.stableGroupId());
        differences.add("membership_revision_changed", "membership_revision",
                previous.membershipRevision(), current.membershipRevision(), true,
                previous.membershipRevision() != current.membershipRevision());
        differences.add("group_identity_changed", "canonical_source_id",
                previous.canonicalSourceId(), current.canonicalSourceId(),
                true, previous.canonicalSourceId() != current.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                previous.canonicalLoopKind(), current.canonicalLoopKind(),
                true, previous.canonicalLoopKind() != current.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                previous.canonicalSound(), current.canonicalSound(), true,
                !Objects.equals(previous.canonicalSound(), current.canonicalSound()));
        boolean membershipChanged = !previous.members().equals(current.members());
        boolean generationChanged = membershipChanged
                && currentGenerationChanged(previous.members(), current.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                previous.members(), current.members(), true, membershipChanged);
        differences.add("ownership_changed", "physical_owner_token",
                previous.physicalOwnerToken(), current.physicalOwnerToken(), false,
                previous.physicalOwnerToken() != current.physicalOwnerToken());
        differences.add("ownership_changed", "source_acoustic_space_id",
                previous.sourceAcousticSpaceId(), current.sourceAcousticSpaceId(), false,
                !Objects.equals(previous.sourceAcousticSpaceId(), current.sourceAcousticSpaceId()));
        differences.add("acoustic_domain_changed", "acoustic_domain_root", null, null, false,
                current.acousticDomain().provenDifferent(previous.acousticDomain()));
        return differences.build();
    }

    /**
     * Compares the stored snapshot with the new request on members, canonical identity, owner
     * token and acoustic space. The snapshot holds no group id, revision or game time, so such
     * differences leave this empty and the fallback is returned instead.
     */
    private static @Nullable AuthorityDifference snapshotRequestDifference(
            @Nullable ControlSnapshot previous, EpochRequest current, @Nullable AuthorityDifference fallback) {
        if (!richDiagnosticsRequested() || previous == null) {
            return fallback;
        }
        AuthorityDifferenceCollector differences = new AuthorityDifferenceCollector();
        boolean membershipChanged = !previous.members().equals(current.members());
        boolean generationChanged = membershipChanged
                && currentGenerationChanged(previous.members(), current.members());
        differences.add(generationChanged ? "generation_changed" : "membership_changed",
                generationChanged ? "member_generations" : "member_source_ids",
                previous.members(), current.members(), true, membershipChanged);
        differences.add("group_identity_changed", "canonical_source_id",
                previous.canonicalSourceId(), current.canonicalSourceId(), true,
                previous.canonicalSourceId() != current.canonicalSourceId());
        differences.add("group_identity_changed", "canonical_loop_kind",
                previous.canonicalLoopKind(), current.canonicalLoopKind(), true,
                previous.canonicalLoopKind() != current.canonicalLoopKind());
        differences.add("group_identity_changed", "canonical_sound",
                previous.canonicalSound(), current.canonicalSound(), true,
                !Objects.equals(previous.canonicalSound(), current.canonicalSound()));
        differences.add("ownership_changed", "physical_owner_token",
                previous.physicalOwnerToken(), current.physicalOwnerToken(), false,
                previous.physicalOwnerToken() != current.physicalOwnerToken());
        differences.add("ownership_changed", "source_acoustic_space_id",
                previous.emitterGeometry().acousticSpaceId(), current.sourceAcousticSpaceId(), false,
                !Objects.equals(previous.emitterGeometry().acousticSpaceId(), current.sourceAcousticSpaceId()));
        AuthorityDifference detailed = differences.build();
        return detailed == null ? fallback : detailed;
    }

    /**
     * Accumulates differing field names; the first differing field fixes the reason, the previous
     * and current values and the membership flag.
     */
    private static final class AuthorityDifferenceCollector {
        private final ArrayList<String> fields = new ArrayList<>(8);
        private @Nullable String reason;
        private @Nullable String firstField;
        private @Nullable Object previous;
        private @Nullable Object current;
        private boolean membership;

        private void add(String nextReason, String field, @Nullable Object previousValue,
                         @Nullable Object currentValue, boolean nextMembership, boolean differs) {
            // Fields that did not differ are ignored, and at most 16 names are kept.
            if (!differs || fields.size() >= 16) {
                return;
            }
            fields.add(field);
            if (firstField == null) {
                reason = nextReason;
                firstField = field;
                previous = previousValue;
                current = currentValue;
                membership = nextMembership;
            }
        }

        /**
         * Returns null when no field differed, so callers can keep a fallback.
         */
        private @Nullable AuthorityDifference build() {
            return firstField == null ? null : AuthorityDifference.detailed(reason, firstField,
                    previous, current, List.copyOf(fields), membership, null, null, null);
        }
    }

    /**
     * Holds the domain root through a weak reference so the authority does not keep the domain
     * alive; known records whether a root existed at capture time.
     */
    public record DomainLifecycleAuthority(WeakReference<Object> rootIdentity,
                                           boolean known) {
        static DomainLifecycleAuthority capture(AcousticDomainKey domain) {
            // A null domain or a null root is captured as unknown.
            Object root = domain == null ? null : domain.rootIdentity();
            return new DomainLifecycleAuthority(new WeakReference<>(root), root != null);
        }

        /**
         * Returns false unless both sides recorded a root and both roots are still reachable. A
         * collected root therefore never proves a change, and only two distinct live objects do.
         */
        boolean provenDifferent(@Nullable DomainLifecycleAuthority previous) {
            if (!known || previous == null || !previous.known) {
                return false;
            }
            Object currentRoot = rootIdentity.get();
            Object previousRoot = previous.rootIdentity.get();
            return currentRoot != null && previousRoot != null && currentRoot != previousRoot;
        }
    }

    /**
     * Diagnostic copy of an environmental authority taken at publication. It keeps the domain as
     * its name and the scene as a weak summary, so later comparisons do not hold live scene
     * objects.
     */
    private record EnvironmentalCaptureAuthority(
            String acousticDomain, SceneCaptureAuthority scene,
            long scenePoseVersion, long sceneTopologyVersion, long relativePoseSignature,
            boolean relativePoseRequired,
            Vec3 sourceWorldPosition, Vec3 sourceLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket sourceGeometry,
            Vec3 listenerWorldPosition, Vec3 listenerLocalPosition,
            PropellerLargeEmitterOcclusion.DirectGeometryBucket listenerGeometry,
            EmitterAuthority emitter, boolean sourceUnderwater, boolean listenerUnderwater,
            long tuningGeneration) {
        /**
         * Each capture is counted as a detailed snapshot; it is called only when rich diagnostics
         * are requested.
         */
        static EnvironmentalCaptureAuthority capture(EpochAuthority value) {
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            return new EnvironmentalCaptureAuthority(value.acousticDomain().diagnosticName(),
                    SceneCaptureAuthority.capture(value.scene()), value.scenePoseVersion(),
                    value.sceneTopologyVersion(), value.relativePoseSignature(),
                    value.relativePoseRequired(), value.sourceWorldPosition(),
                    value.sourceLocalPosition(), value.sourceGeometry(), value.listenerWorldPosition(),
                    value.listenerLocalPosition(), value.listenerGeometry(), value.emitter(),
                    value.sourceUnderwater(), value.listenerUnderwater(), value.tuningGeneration());
        }
    }

    /**
     * Keeps the identity's class name and identity hash alongside the weak reference, so
     * diagnostics can still describe the identity after it has been collected.
     */
    private record SceneCaptureAuthority(WeakReference<Object> geometryIdentity,
                                         @Nullable String geometryIdentityClass, int geometryIdentityHash,
                                         String sceneType,
                                         boolean sublevelAware, boolean providerFallback,
                                         String fallbackReason) {
        static SceneCaptureAuthority capture(PropellerLargeEmitterOcclusion.DirectSceneAuthority value) {
            Object identity = value.geometryIdentity();
            return new SceneCaptureAuthority(new WeakReference<>(identity),
                    identity == null ? null : identity.getClass().getName(),
                    identity == null ? 0 : System.identityHashCode(identity),
                    value.sceneType(), value.sublevelAware(), value.providerFallback(),
                    value.fallbackReason());
        }
    }

    /**
     * Full authority behind a publication: lifecycle identity plus scene, pose, geometry, emitter,
     * underwater and tuning facts that completeFor validates before the publisher runs.
     */
    public record EpochAuthority(long stableGroupId, long membershipRevision,
                                 int canonicalSourceId, PropellerLoopIdentity.LoopKind canonicalLoopKind,
                                 @Nullable ResourceLocation canonicalSound, List<MemberKey> members,
                                 AcousticDomainKey acousticDomain,
                                 PropellerLargeEmitterOcclusion.DirectSceneAuthority scene,
                                 long scenePoseVersion, long sceneTopologyVersion,
                                 long relativePoseSignature, boolean relativePoseRequired,
                                 Vec3 sourceWorldPosition, Vec3 sourceLocalPosition,
                                 PropellerLargeEmitterOcclusion.DirectGeometryBucket sourceGeometry,
                                 Vec3 listenerWorldPosition, Vec3 listenerLocalPosition,
                                 PropellerLargeEmitterOcclusion.DirectGeometryBucket listenerGeometry,
                                 EmitterAuthority emitter, long physicalOwnerToken,
                                 String sourceAcousticSpaceId, boolean sourceUnderwater,
                                 boolean listenerUnderwater, long tuningGeneration) {
        /**
         * Sorts the members, replaces a null domain with the unknown key, and turns a null or
         * blank acoustic space into "unknown", which makes emitter matching in completeFor fail.
         */
        public EpochAuthority {
            members = EpochRequest.sortedMembers(members);
            acousticDomain = acousticDomain == null ? AcousticDomainKey.unknown() : acousticDomain;
            sourceAcousticSpaceId = sourceAcousticSpaceId == null || sourceAcousticSpaceId.isBlank()
                    ? "unknown" : sourceAcousticSpaceId;
        }

        /**
         * Builds a new lifecycle authority on every call, capturing the domain root weakly at that
         * moment.
         */
        LifecycleAuthority lifecycleAuthority() {
            return new LifecycleAuthority(stableGroupId, membershipRevision,
                    canonicalSourceId, canonicalLoopKind, canonicalSound, members,
                    physicalOwnerToken, sourceAcousticSpaceId,
                    DomainLifecycleAuthority.capture(acousticDomain));
        }

        /**
         * Every condition must hold before acquire will publish: positive ids, revision and
         * tuning; a canonical identity and member list equal to the request's; every generation
         * above 0; the caller listed as a member; finite positions and complete geometry; and
         * matching ownership and acoustic space. The relative-pose sentinel Long.MIN_VALUE is
         * rejected only when a relative pose is required. The request's underwater flag must equal
         * source-or-listener underwater; for example, source false and listener true need request
         * true.
         */
        boolean completeFor(EpochRequest request) {
            return stableGroupId > 0L
                    && membershipRevision > 0L
                    && canonicalSourceId == request.canonicalSourceId()
                    && canonicalLoopKind == request.canonicalLoopKind()
                    && Objects.equals(canonicalSound, request.canonicalSound())
                    && members.equals(request.members())
                    && members.stream().allMatch(member -> member.sourceGeneration() > 0L)
                    && members.contains(memberFor(request))
                    && acousticDomain.known()
                    && scene != null
                    && scene.geometryIdentity() != null
                    && (!relativePoseRequired || relativePoseSignature != Long.MIN_VALUE)
                    && isFinite(sourceWorldPosition)
                    && isFinite(sourceLocalPosition)
                    && sourceGeometry != null
                    && sourceGeometry.complete()
                    && isFinite(listenerWorldPosition)
                    && isFinite(listenerLocalPosition)
                    && listenerGeometry != null
                    && listenerGeometry.complete()
                    && emitter != null
                    && emitter.complete()
                    && physicalOwnerToken == request.physicalOwnerToken()
                    && Objects.equals(sourceAcousticSpaceId, request.sourceAcousticSpaceId())
                    && emitter.physicalOwnerToken() == physicalOwnerToken
                    && Objects.equals(emitter.acousticSpaceId(), sourceAcousticSpaceId)
                    && (sourceUnderwater || listenerUnderwater) == request.underwater()
                    && tuningGeneration > 0L;
        }

        /**
         * Reports the first differing field in a fixed order, from identity through scene, pose,
         * geometry, underwater and tuning. Every branch returns null without rich diagnostics, so
         * a null result means nothing differed only when diagnostics are on.
         */
        @Nullable AuthorityDifference firstDifference(@Nullable EpochAuthority previous) {
            if (previous == null) {
                return AuthorityDifference.of("authority_unavailable", "authority", null, null, false);
            }
            if (stableGroupId != previous.stableGroupId) {
                return AuthorityDifference.of("group_identity_changed", "stable_group_id",
                        previous.stableGroupId, stableGroupId, true);
            }
            if (canonicalSourceId != previous.canonicalSourceId) {
                return AuthorityDifference.of("group_identity_changed", "canonical_source_id",
                        previous.canonicalSourceId, canonicalSourceId, true);
            }
            if (canonicalLoopKind != previous.canonicalLoopKind) {
                return AuthorityDifference.of("group_identity_changed", "canonical_loop_kind",
                        previous.canonicalLoopKind, canonicalLoopKind, true);
            }
            if (!Objects.equals(canonicalSound, previous.canonicalSound)) {
                return AuthorityDifference.of("group_identity_changed", "canonical_sound",
                        previous.canonicalSound, canonicalSound, true);
            }
            if (membershipRevision != previous.membershipRevision) {
                return AuthorityDifference.of("membership_revision_changed", "membership_revision",
                        previous.membershipRevision, membershipRevision, true);
            }
            if (!members.equals(previous.members)) {
                return AuthorityDifference.of(currentGenerationChanged(previous.members, members)
                                ? "generation_changed" : "membership_changed",
                        currentGenerationChanged(previous.members, members)
                                ? "member_generations" : "member_source_ids",
                        previous.members, members, true);
            }
            if (physicalOwnerToken != previous.physicalOwnerToken) {
                return AuthorityDifference.of("ownership_changed", "physical_owner_token",
                        previous.physicalOwnerToken, physicalOwnerToken, false);
            }
            if (!Objects.equals(sourceAcousticSpaceId, previous.sourceAcousticSpaceId)) {
                return AuthorityDifference.of("ownership_changed", "source_acoustic_space_id",
                        previous.sourceAcousticSpaceId, sourceAcousticSpaceId, false);
            }
            if (!Objects.equals(acousticDomain, previous.acousticDomain)) {
                return AuthorityDifference.of("acoustic_domain_changed", "acoustic_domain",
                        previous.acousticDomain, acousticDomain, false);
            }
            if (!Objects.equals(scene, previous.scene)) {
                return sceneDifference(previous.scene, scene);
            }
            if (sceneTopologyVersion != previous.sceneTopologyVersion) {
                return AuthorityDifference.of("topology_changed", "scene_topology_version",
                        previous.sceneTopologyVersion, sceneTopologyVersion, false);
            }
            if (scenePoseVersion != previous.scenePoseVersion) {
                return AuthorityDifference.of("pose_changed", "scene_pose_version",
                        previous.scenePoseVersion, scenePoseVersion, false);
            }
            if (relativePoseSignature != previous.relativePoseSignature) {
                return AuthorityDifference.of("relative_pose_changed", "relative_pose_signature",
                        previous.relativePoseSignature, relativePoseSignature, false);
            }
            if (relativePoseRequired != previous.relativePoseRequired) {
                return AuthorityDifference.of("relative_pose_changed", "relative_pose_required",
                        previous.relativePoseRequired, relativePoseRequired, false);
            }
            if (!Objects.equals(sourceWorldPosition, previous.sourceWorldPosition)) {
                return AuthorityDifference.of("source_geometry_changed", "source_world_position",
                        previous.sourceWorldPosition, sourceWorldPosition, false);
            }
            if (!Objects.equals(sourceLocalPosition, previous.sourceLocalPosition)) {
                return AuthorityDifference.of("source_geometry_changed", "source_local_position",
                        previous.sourceLocalPosition, sourceLocalPosition, false);
            }
            if (!Objects.equals(sourceGeometry, previous.sourceGeometry)) {
                return AuthorityDifference.of("source_geometry_changed", "source_geometry",
                        previous.sourceGeometry, sourceGeometry, false);
            }
            if (!Objects.equals(listenerWorldPosition, previous.listenerWorldPosition)) {
                return AuthorityDifference.of("listener_geometry_changed", "listener_world_position",
                        previous.listenerWorldPosition, listenerWorldPosition, false);
            }
            if (!Objects.equals(listenerLocalPosition, previous.listenerLocalPosition)) {
                return AuthorityDifference.of("listener_geometry_changed", "listener_local_position",
                        previous.listenerLocalPosition, listenerLocalPosition, false);
            }
            if (!Objects.equals(listenerGeometry, previous.listenerGeometry)) {
                return AuthorityDifference.of("listener_geometry_changed", "listener_geometry",
                        previous.listenerGeometry, listenerGeometry, false);
            }
            if (!Objects.equals(emitter, previous.emitter)) {
                return AuthorityDifference.of("emitter_geometry_changed", "emitter_geometry",
                        previous.emitter, emitter, false);
            }
            if (sourceUnderwater != previous.sourceUnderwater) {
                return AuthorityDifference.of("underwater_changed", "source_underwater",
                        previous.sourceUnderwater, sourceUnderwater, false);
            }
            if (listenerUnderwater != previous.listenerUnderwater) {
                return AuthorityDifference.of("underwater_changed", "listener_underwater",
                        previous.listenerUnderwater, listenerUnderwater, false);
            }
            if (tuningGeneration != previous.tuningGeneration) {
                return AuthorityDifference.of("tuning_changed", "tuning_generation",
                        previous.tuningGeneration, tuningGeneration, false);
            }
            return null;
        }
    }

    /**
     * Diagnostic comparison of a captured environment with a current authority. It returns null
     * without rich diagnostics, without a previous capture, or when nothing differs, and returns
     * an "unavailable" record when the current authority is missing. All differing fields are
     * listed, and the first one found supplies the reported values.
     */
    private static @Nullable AuthorityDifference environmentalDifference(
            @Nullable EnvironmentalCaptureAuthority previous,
            @Nullable EpochAuthority current, String reason) {
        if (!richDiagnosticsRequested()) {
            return null;
        }
        if (current == null) {
            return AuthorityDifference.detailed("environmental_authority_unavailable", "authority",
                    previous, null, List.of("authority"), false,
                    sceneDiagnostics(previous == null ? null : previous.scene()), null, null);
        }
        if (previous == null) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<>();
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;

        // Domains are compared by diagnostic name only, since the capture stores nothing else.
        if (!Objects.equals(current.acousticDomain().diagnosticName(), previous.acousticDomain())) {
            fields.add("acoustic_domain");
            firstField = "acoustic_domain";
            firstPrevious = previous.acousticDomain();
            firstCurrent = current.acousticDomain();
        }
        SceneCaptureAuthority previousScene = previous.scene();
        PropellerLargeEmitterOcclusion.DirectSceneAuthority currentScene = current.scene();
        Object currentIdentity = currentScene == null ? null : currentScene.geometryIdentity();
        // The previous identity is read through its weak reference; once collected it reads as
        // null and therefore differs from any live current identity.
        Object previousIdentity = previousScene == null ? null : previousScene.geometryIdentity().get();
        // Reference equality is reported only when both identities are present; otherwise it stays
        // null, meaning unknown.
        Boolean sameIdentityReference = previousIdentity != null && currentIdentity != null
                ? previousIdentity == currentIdentity : null;
        boolean sameIdentityValue = Objects.equals(previousIdentity, currentIdentity);
        // When either scene is missing, this field and the four scene fields after it are all
        // reported as differing.
        if (previousScene == null || currentScene == null || !sameIdentityValue) {
            if (firstField == null) {
                firstField = "scene.geometry_identity";
                // The previous value is described by the stored class name and hash, because the
                // object itself may already be gone.
                firstPrevious = previousScene == null ? null
                        : previousScene.geometryIdentityClass() + "@"
                        + Integer.toUnsignedString(previousScene.geometryIdentityHash());
                firstCurrent = currentIdentity == null ? null
                        : currentIdentity.getClass().getName() + "@"
                        + Integer.toUnsignedString(System.identityHashCode(currentIdentity));
            }
            fields.add("scene.geometry_identity");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.sceneType(), currentScene.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previousScene == null ? null : previousScene.sceneType();
                firstCurrent = currentScene == null ? null : currentScene.sceneType();
            }
            fields.add("scene.type");
        }
        if (previousScene == null || currentScene == null
                || previousScene.sublevelAware() != currentScene.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previousScene == null ? null : previousScene.sublevelAware();
                firstCurrent = currentScene == null ? null : currentScene.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previousScene == null || currentScene == null
                || previousScene.providerFallback() != currentScene.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previousScene == null ? null : previousScene.providerFallback();
                firstCurrent = currentScene == null ? null : currentScene.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (previousScene == null || currentScene == null
                || !Objects.equals(previousScene.fallbackReason(), currentScene.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previousScene == null ? null : previousScene.fallbackReason();
                firstCurrent = currentScene == null ? null : currentScene.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }
        // Name, previous and current triples compared with Objects.equals on boxed values, checked
        // in this order after the scene fields.
        Object[][] comparisons = {
                {"scene_topology_version", previous.sceneTopologyVersion(), current.sceneTopologyVersion()},
                {"scene_pose_version", previous.scenePoseVersion(), current.scenePoseVersion()},
                {"relative_pose_signature", previous.relativePoseSignature(), current.relativePoseSignature()},
                {"relative_pose_required", previous.relativePoseRequired(), current.relativePoseRequired()},
                {"source_world_position", previous.sourceWorldPosition(), current.sourceWorldPosition()},
                {"source_local_position", previous.sourceLocalPosition(), current.sourceLocalPosition()},
                {"source_geometry", previous.sourceGeometry(), current.sourceGeometry()},
                {"listener_world_position", previous.listenerWorldPosition(), current.listenerWorldPosition()},
                {"listener_local_position", previous.listenerLocalPosition(), current.listenerLocalPosition()},
                {"listener_geometry", previous.listenerGeometry(), current.listenerGeometry()},
                {"emitter_geometry", previous.emitter(), current.emitter()},
                {"source_underwater", previous.sourceUnderwater(), current.sourceUnderwater()},
                {"listener_underwater", previous.listenerUnderwater(), current.listenerUnderwater()},
                {"tuning_generation", previous.tuningGeneration(), current.tuningGeneration()}
        };
        for (Object[] comparison : comparisons) {
            if (!Objects.equals(comparison[1], comparison[2])) {
                String field = (String) comparison[0];
                if (firstField == null) {
                    firstField = field;
                    firstPrevious = comparison[1];
                    firstCurrent = comparison[2];
                }
                fields.add(field);
            }
        }
        if (fields.isEmpty()) {
            return null;
        }
        return AuthorityDifference.detailed(reason, firstField, firstPrevious, firstCurrent,
                List.copyOf(fields), false, sceneDiagnostics(previousScene), sceneDiagnostics(currentScene),
                sameIdentityReference);
    }

    /**
     * Builds the summary from the stored capture, so it works even after the identity has been
     * collected.
     */
    private static @Nullable SceneIdentityDiagnostics sceneDiagnostics(
            @Nullable SceneCaptureAuthority scene) {
        if (scene == null) {
            return null;
        }
        return new SceneIdentityDiagnostics(scene.geometryIdentityClass(),
                scene.geometryIdentityHash(), scene.sceneType(), scene.sublevelAware(),
                scene.providerFallback(), scene.fallbackReason());
    }

    /**
     * Reads the class name and identity hash from the live identity at call time.
     */
    private static @Nullable SceneIdentityDiagnostics sceneDiagnostics(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority scene) {
        if (scene == null) {
            return null;
        }
        Object identity = scene.geometryIdentity();
        return new SceneIdentityDiagnostics(identity == null ? null : identity.getClass().getName(),
                identity == null ? 0 : System.identityHashCode(identity), scene.sceneType(),
                scene.sublevelAware(), scene.providerFallback(), scene.fallbackReason());
    }

    /**
     * Compares five scene fields and reports them with the reason "scene_identity_changed". It
     * returns null without rich diagnostics, and when either side is missing it reports a single
     * "scene.authority" field.
     */
    private static @Nullable AuthorityDifference sceneDifference(
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority previous,
            @Nullable PropellerLargeEmitterOcclusion.DirectSceneAuthority current) {
        if (!richDiagnosticsRequested()) {
            return null;
        }
        if (previous == null || current == null) {
            return AuthorityDifference.detailed("scene_identity_changed", "scene.authority", previous,
                    current, List.of("scene.authority"), false, sceneDiagnostics(previous),
                    sceneDiagnostics(current), null);
        }
        ArrayList<String> fields = new ArrayList<>(5);
        Object firstPrevious = null;
        Object firstCurrent = null;
        String firstField = null;
        if (!Objects.equals(previous.geometryIdentity(), current.geometryIdentity())) {
            fields.add("scene.geometry_identity");
            firstField = "scene.geometry_identity";
            firstPrevious = previous.geometryIdentity();
            firstCurrent = current.geometryIdentity();
        }
        if (!Objects.equals(previous.sceneType(), current.sceneType())) {
            if (firstField == null) {
                firstField = "scene.type";
                firstPrevious = previous.sceneType();
                firstCurrent = current.sceneType();
            }
            fields.add("scene.type");
        }
        if (previous.sublevelAware() != current.sublevelAware()) {
            if (firstField == null) {
                firstField = "scene.sublevel_aware";
                firstPrevious = previous.sublevelAware();
                firstCurrent = current.sublevelAware();
            }
            fields.add("scene.sublevel_aware");
        }
        if (previous.providerFallback() != current.providerFallback()) {
            if (firstField == null) {
                firstField = "scene.provider_fallback";
                firstPrevious = previous.providerFallback();
                firstCurrent = current.providerFallback();
            }
            fields.add("scene.provider_fallback");
        }
        if (!Objects.equals(previous.fallbackReason(), current.fallbackReason())) {
            if (firstField == null) {
                firstField = "scene.fallback_reason";
                firstPrevious = previous.fallbackReason();
                firstCurrent = current.fallbackReason();
            }
            fields.add("scene.fallback_reason");
        }
        return fields.isEmpty() ? null : AuthorityDifference.detailed("scene_identity_changed",
                firstField, firstPrevious, firstCurrent, List.copyOf(fields), false,
                sceneDiagnostics(previous), sceneDiagnostics(current),
                previous.geometryIdentity() == current.geometryIdentity());
    }

    public record SceneIdentityDiagnostics(@Nullable String geometryIdentityClass,
                                           int geometryIdentityHash, String sceneType,
                                           boolean sublevelAware, boolean providerFallback,
                                           String fallbackReason) {
    }

    /**
     * Diagnostic description of why an authority changed: the reason, the first differing field,
     * both values as strings, all differing fields, a membership flag, and optional scene identity
     * details.
     */
    public record AuthorityDifference(String reason, String firstDifferingField,
                                      @Nullable String previousValue, @Nullable String currentValue,
                                      List<String> allDifferingFields,
                                      boolean membership,
                                      @Nullable SceneIdentityDiagnostics previousScene,
                                      @Nullable SceneIdentityDiagnostics currentScene,
                                      @Nullable Boolean geometryIdentitySameReference) {
        /**
         * Returns null unless rich diagnostics are requested, and counts each record it builds;
         * callers treat null as no detail.
         */
        static @Nullable AuthorityDifference of(String reason, String field,
                                                @Nullable Object previous,
                                                @Nullable Object current, boolean membership) {
            if (!richDiagnosticsRequested()) {
                return null;
            }
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            return new AuthorityDifference(reason, field, diagnosticValue(previous),
                    diagnosticValue(current), List.of(field), membership, null, null, null);
        }

        /**
         * Always builds a record, so callers must check the diagnostics flag themselves before
         * calling it.
         */
        static AuthorityDifference detailed(String reason, String field,
                                            @Nullable Object previous, @Nullable Object current,
                                            List<String> allFields, boolean membership,
                                            @Nullable SceneIdentityDiagnostics previousScene,
                                            @Nullable SceneIdentityDiagnostics currentScene,
                                            @Nullable Boolean geometryIdentitySameReference) {
            SoundPhysicsPerfDiagnostics.recordDetailedSnapshotConstructed();
            return new AuthorityDifference(reason, field,
                    diagnosticValue(previous), diagnosticValue(current), List.copyOf(allFields),
                    membership, previousScene, currentScene, geometryIdentitySameReference);
        }

        /**
         * Renders values for diagnostics. Strings, numbers, booleans, enums and resource locations
         * go through as text, vectors as x, y and z, and domain keys by name. Lists show at most
         * 16 items; for example, 20 members render 16 entries followed by ",truncated=4". Anything
         * else is rendered as class name and identity hash, not by its contents.
         */
        private static @Nullable String diagnosticValue(@Nullable Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof String text) {
                return text;
            }
            if (value instanceof Number || value instanceof Boolean || value instanceof Enum<?>
                    || value instanceof ResourceLocation) {
                return String.valueOf(value);
            }
            if (value instanceof Vec3 vec) {
                return "x=" + vec.x + ",y=" + vec.y + ",z=" + vec.z;
            }
            if (value instanceof AcousticDomainKey domain) {
                return "diagnostic_name=" + domain.diagnosticName();
            }
            if (value instanceof List<?> values) {
                StringBuilder result = new StringBuilder();
                int limit = Math.min(16, values.size());
                for (int index = 0; index < limit; index++) {
                    if (index > 0) {
                        result.append(',');
                    }
                    Object item = values.get(index);
                    // Members render as id@generation:KIND; other list items render as simple
                    // class name and identity hash.
                    if (item instanceof MemberKey member) {
                        result.append(member.sourceId()).append('@')
                                .append(member.sourceGeneration()).append(':')
                                .append(member.loopKind().name());
                    } else {
                        result.append(item == null ? "null" : item.getClass().getSimpleName())
                                .append('@')
                                .append(item == null ? 0 : Integer.toUnsignedString(
                                        System.identityHashCode(item)));
                    }
                }
                if (values.size() > limit) {
                    result.append(",truncated=").append(values.size() - limit);
                }
                return result.toString();
            }
            return value.getClass().getName() + "@"
                    + Integer.toUnsignedString(System.identityHashCode(value));
        }
    }

    /**
     * Result of acquire: the snapshot (null on failure), whether this call published it, the
     * decision reason, the ages, the disposition, any invalidation detail, and the consumed-member
     * counts before and after the call.
     */
    public record ControlLease(@Nullable ControlSnapshot snapshot, boolean published,
                               String decisionReason, long ageTicks, long ageMillis,
                               AcquisitionDisposition disposition,
                               @Nullable String hardInvalidationReason,
                               @Nullable AuthorityDifference hardLifecycleDifference,
                               @Nullable AuthorityDifference consumerEnvironmentalDifference,
                               @Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
                               int expectedMemberCount, int consumedMemberCountBefore,
                               int consumedMemberCountAfter) {
        /**
         * A hard lifecycle difference takes precedence over the consumer's environmental
         * difference.
         */
        public @Nullable AuthorityDifference authorityDifference() {
            return hardLifecycleDifference != null
                    ? hardLifecycleDifference : consumerEnvironmentalDifference;
        }

        /**
         * Replaces only the snapshot and keeps every other component, including the published flag
         * and the reasons.
         */
        public ControlLease withSnapshot(ControlSnapshot value) {
            return new ControlLease(value, published, decisionReason, ageTicks, ageMillis,
                    disposition, hardInvalidationReason, hardLifecycleDifference,
                    consumerEnvironmentalDifference, previousCadenceEnvironmentalDifference,
                    expectedMemberCount,
                    consumedMemberCountBefore, consumedMemberCountAfter);
        }
    }

    /**
     * PUBLICATION when this call published, and REPEAT_MEMBER_REUSE for repeat or
     * same-tick-completed reuse. SIBLING_REUSE covers a first reuse, and FAILURE any lease without
     * a snapshot.
     */
    public enum AcquisitionDisposition {
        PUBLICATION,
        SIBLING_REUSE,
        REPEAT_MEMBER_REUSE,
        FAILURE
    }

    public record TransportLease(@Nullable ControlSnapshot snapshot, boolean published,
                                 String reason) {
        /**
         * A failure carries no snapshot, so control() returns null.
         */
        static TransportLease failure(String reason) {
            return new TransportLease(null, false, reason);
        }

        public @Nullable PropellerGroupTransportControl control() {
            return snapshot == null ? null : snapshot.transportControl();
        }
    }

    /**
     * Immutable shared inputs for one epoch. It is created by acquire without a transport control
     * and copied with the same epoch id once acquireTransportControl attaches one; fingerprints of
     * 0 mean not computed.
     */
    public record ControlSnapshot(String strategy,
                                  String groupId, long epochId, long publishedGameTime,
                                  long publishedNanos, int publisherSourceId,
                                  long publisherGeneration, int canonicalSourceId,
                                  PropellerLoopIdentity.LoopKind canonicalLoopKind,
                                  @Nullable ResourceLocation canonicalSound,
                                  List<MemberKey> members, Vec3 listenerPosition,
                                  ListenerAnchorEvidence listenerAnchor,
                                  long scenePoseVersion,
                                  long sceneTopologyVersion, long relativePoseSignature,
                                  String acousticDomain, long physicalOwnerToken,
                                  boolean underwater, EmitterGeometry emitterGeometry,
                                  double centerOcclusion, double blockedOcclusion,
                                  @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                                  @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                                  SoundSource environmentalCategory,
                                  EnvironmentalDirectBaseline environmentalDirectBaseline,
                                  PropellerLargeEmitterOcclusion.Result directVisibility,
                                  PropellerObstructedPath.RouteResult rawRouteEvidence,
                                  List<DirectBlockerSnapshot> directBlockers,
                                  long directVisibilityFingerprint,
                                  long rawRouteEvidenceFingerprint,
                                  @Nullable PropellerGroupTransportControl transportControl,
                                  long transportControlFingerprint) {
        // Copies both lists, so later changes to the caller's lists cannot alter a published
        // snapshot.
        public ControlSnapshot {
            members = List.copyOf(members);
            directBlockers = List.copyOf(directBlockers);
        }

        // Keeps every field and the epoch id, attaches the control, and takes the control's own
        // fingerprint, so the control must not be null.
        ControlSnapshot withTransportControl(PropellerGroupTransportControl control) {
            return new ControlSnapshot(strategy, groupId, epochId, publishedGameTime,
                    publishedNanos, publisherSourceId, publisherGeneration,
                    canonicalSourceId, canonicalLoopKind, canonicalSound, members, listenerPosition,
                    listenerAnchor, scenePoseVersion, sceneTopologyVersion, relativePoseSignature, acousticDomain,
                    physicalOwnerToken, underwater, emitterGeometry, centerOcclusion,
                    blockedOcclusion, listenerExposure, listenerShelter, environmentalCategory,
                    environmentalDirectBaseline, directVisibility, rawRouteEvidence, directBlockers,
                    directVisibilityFingerprint, rawRouteEvidenceFingerprint, control,
                    control.fingerprint());
        }
    }

    public record ListenerAnchorEvidence(boolean available,
                                        Vec3 trueListenerPosition,
                                        Vec3 resolvedWorldPosition,
                                        Vec3 resolvedLocalPosition,
                                        String acousticSpace,
                                        BlockPos block,
                                        int component,
                                        boolean exact,
                                        boolean fallback,
                                        String reason,
                                        double displacement) {
        /**
         * Placeholder anchor with zero positions, component -1, space "unknown" and only the true
         * listener position filled.
         */
        public static ListenerAnchorEvidence unavailable(String reason, Vec3 listenerPosition) {
            return new ListenerAnchorEvidence(false, listenerPosition, Vec3.ZERO, Vec3.ZERO,
                    "unknown", BlockPos.ZERO, -1, false, false, reason, 0.0D);
        }
    }

    public record EmitterGeometry(Vec3 center, Vec3 axis, double radius, boolean largeEmitter,
                                  double rpm, String acousticSpaceId,
                                  long physicalOwnerToken,
                                  List<Vec3> routeSamplePoints,
                                  List<Double> routeSampleWeights) {
        /**
         * Null lists become empty and a null acoustic space becomes "unknown"; a blank space is
         * kept as given.
         */
        public EmitterGeometry {
            routeSamplePoints = List.copyOf(routeSamplePoints == null ? List.of() : routeSamplePoints);
            routeSampleWeights = List.copyOf(routeSampleWeights == null ? List.of() : routeSampleWeights);
            acousticSpaceId = acousticSpaceId == null ? "unknown" : acousticSpaceId;
        }
    }

    public record EmitterAuthority(Vec3 center, Vec3 sampleCenter, Vec3 axis, double radius,
                                   boolean largeEmitter, boolean basisFallback, double rpm,
                                   String acousticSpaceId, long physicalOwnerToken,
                                   int directSamples, int routeSampleLimit,
                                   double centerWeight, double innerRadiusFactor,
                                   double outerRadiusFactor, double angularPhase) {
        /**
         * Null or blank spaces become "unknown", which complete() then rejects.
         */
        public EmitterAuthority {
            acousticSpaceId = acousticSpaceId == null || acousticSpaceId.isBlank()
                    ? "unknown" : acousticSpaceId;
        }

        /**
         * Requires finite positions, an axis with squared length above 1.0E-12 (length above
         * 1.0E-6), a finite positive radius, positive sample counts, finite tuning factors and a
         * known acoustic space. rpm only has to be finite, so zero or negative values pass.
         */
        boolean complete() {
            return isFinite(center)
                    && isFinite(sampleCenter)
                    && isFinite(axis)
                    && axis.lengthSqr() > 1.0E-12D
                    && Double.isFinite(radius)
                    && radius > 0.0D
                    && Double.isFinite(rpm)
                    && directSamples > 0
                    && routeSampleLimit > 0
                    && Double.isFinite(centerWeight)
                    && Double.isFinite(innerRadiusFactor)
                    && Double.isFinite(outerRadiusFactor)
                    && Double.isFinite(angularPhase)
                    && !"unknown".equals(acousticSpaceId);
        }
    }

    public record EnvironmentalDirectBaseline(float cutoff, float gain) {
        /**
         * Both values must be finite and lie within [0, 1].
         */
        public boolean valid() {
            return Float.isFinite(cutoff)
                    && Float.isFinite(gain)
                    && cutoff >= 0.0F
                    && cutoff <= 1.0F
                    && gain >= 0.0F
                    && gain <= 1.0F;
        }
    }

    /**
     * Values that one publisher computes for the whole group; acquire checks them with validFor
     * before building a snapshot.
     */
    public record SharedInputs(Vec3 listenerPosition,
                               ListenerAnchorEvidence listenerAnchor,
                               long scenePoseVersion,
                               long sceneTopologyVersion,
                               long relativePoseSignature,
                               EmitterGeometry emitterGeometry,
                               double centerOcclusion, double blockedOcclusion,
                               @Nullable PropellerOutsideExposure.ExposureResult listenerExposure,
                               @Nullable PropellerOutsideExposure.ShelterResult listenerShelter,
                               SoundSource environmentalCategory,
                               EnvironmentalDirectBaseline environmentalDirectBaseline,
                               PropellerLargeEmitterOcclusion.Result directVisibility,
                               PropellerObstructedPath.RouteResult rawRouteEvidence) {
        /**
         * Rejects non-finite or degenerate geometry, negative occlusion, missing results,
         * ownership or space that differ from the request, and mismatched sample and weight
         * counts. The sample loop then requires every point to be finite and every weight to be
         * finite and non-negative, with a positive total unless there are no samples. For example,
         * two points weighted [0, 0] fail, while empty lists pass.
         */
        boolean validFor(EpochRequest request) {
            if (!isFinite(listenerPosition)
                    || listenerAnchor == null
                    || emitterGeometry == null
                    || !isFinite(emitterGeometry.center())
                    || !isFinite(emitterGeometry.axis())
                    || emitterGeometry.axis().lengthSqr() <= 1.0E-12D
                    || !Double.isFinite(emitterGeometry.radius())
                    || emitterGeometry.radius() <= 0.0D
                    || !Double.isFinite(emitterGeometry.rpm())
                    || !Double.isFinite(centerOcclusion)
                    || centerOcclusion < 0.0D
                    || !Double.isFinite(blockedOcclusion)
                    || blockedOcclusion < 0.0D
                    || environmentalCategory == null
                    || environmentalDirectBaseline == null
                    || !environmentalDirectBaseline.valid()
                    || directVisibility == null
                    || rawRouteEvidence == null
                    || emitterGeometry.physicalOwnerToken() != request.physicalOwnerToken()
                    || !Objects.equals(emitterGeometry.acousticSpaceId(), request.sourceAcousticSpaceId())
                    || emitterGeometry.routeSamplePoints().size() != emitterGeometry.routeSampleWeights().size()) {
                return false;
            }
            double weight = 0.0D;
            for (int index = 0; index < emitterGeometry.routeSamplePoints().size(); index++) {
                if (!isFinite(emitterGeometry.routeSamplePoints().get(index))) {
                    return false;
                }
                double value = emitterGeometry.routeSampleWeights().get(index);
                if (!Double.isFinite(value) || value < 0.0D) {
                    return false;
                }
                weight += value;
            }
            return emitterGeometry.routeSamplePoints().isEmpty() || weight > 0.0D;
        }
    }

    public record DirectBlockerSnapshot(String stableId,
                                        String materialId,
                                        double retainedWeight,
                                        double weightedLoss) {
        /**
         * Copies the blocker's id, material, retained weight and weighted loss into an immutable
         * record.
         */
        static DirectBlockerSnapshot from(MultipathRouteSearch.DirectBlocker blocker) {
            return new DirectBlockerSnapshot(blocker.stableId(), blocker.materialId(),
                    blocker.retainedWeight(), blocker.weightedLoss());
        }
    }

    /**
     * Counter values in the order statsForTests reads them.
     */
    public record Stats(long epochsPublished,
                         long siblingReuses,
                         long repeatMemberReuses,
                         long completedEpochs,
                         long tickExpirations,
                         long wallTimeExpirations,
                         long membershipInvalidations,
                         long hardContextInvalidations,
                         long publicationFailures,
                         long transportPublications,
                         long transportReuses,
                         long transportPublicationFailures,
                         long transportProbationReuses,
                         long transportProbationBaselineMissing,
                         long independentSiblingEvaluationsPrevented) {
    }

    /**
     * Mixes the emitter's shape, ownership and sample points. A weight is mixed only where its
     * index exists, so a shorter weight list simply contributes fewer values.
     */
    private static long emitterGeometryFingerprint(EmitterGeometry geometry) {
        SoundPhysicsPerfDiagnostics.recordDetailedFingerprintConstructed();
        long hash = 5871781006564002453L;
        hash = mix(hash, geometry.center());
        hash = mix(hash, geometry.axis());
        hash = mix(hash, geometry.radius());
        hash = mix(hash, geometry.largeEmitter());
        hash = mix(hash, geometry.rpm());
        hash = mix(hash, geometry.acousticSpaceId());
        hash = mix(hash, geometry.physicalOwnerToken());
        hash = mix(hash, geometry.routeSamplePoints().size());
        for (int i = 0; i < geometry.routeSamplePoints().size(); i++) {
            hash = mix(hash, geometry.routeSamplePoints().get(i));
            if (i < geometry.routeSampleWeights().size()) {
                hash = mix(hash, geometry.routeSampleWeights().get(i));
            }
        }
        return hash;
    }

    public record Telemetry(String strategy, String groupId, long epochId,
                            int consumerSourceId, long consumerGeneration,
                            PropellerLoopIdentity.LoopKind consumerLoopKind,
                            int publisherSourceId, long publisherGeneration, boolean publishedByThisCallback,
                            int canonicalSourceId, PropellerLoopIdentity.LoopKind canonicalLoopKind,
                            List<Integer> memberIds, List<Long> memberGenerations, int memberCount,
                            String decisionReason, AcquisitionDisposition disposition,
                            @Nullable String hardInvalidationReason,
                            int expectedMemberCount, int consumedMemberCountBefore,
                            int consumedMemberCountAfter,
                            int environmentalEvaluationCount, int independentSiblingEvaluationsPrevented,
                            long publishedGameTime, long ageTicks, long ageMillis,
                            Vec3 listenerPosition, ListenerAnchorEvidence listenerAnchor,
                            long scenePoseVersion, long sceneTopologyVersion,
                            long relativePoseSignature, String acousticDomain,
                            Vec3 emitterCenter,
                            Vec3 emitterAxis, double emitterRadius, boolean largeEmitter,
                            double rpm, String emitterAcousticSpace,
                            long emitterPhysicalOwnerToken, int emitterSampleCount,
                            long emitterGeometryFingerprint,
                            long directVisibilityFingerprint,
                            long rawRouteEvidenceFingerprint,
                            @Nullable AuthorityDifference authorityDifference,
                            @Nullable AuthorityDifference hardLifecycleDifference,
                            @Nullable AuthorityDifference consumerEnvironmentalDifference,
                            @Nullable AuthorityDifference previousCadenceEnvironmentalDifference,
                            long transportControlFingerprint,
                            @Nullable String transportMode,
                            @Nullable Double normalizedDirectPower,
                            @Nullable Double normalizedPortalPower,
                            List<String> selectedRouteIds,
                            List<Double> normalizedRouteShares,
                            List<Vec3> routePresentationPositions,
                            long presentationEpoch,
                            @Nullable ResourceLocation canonicalSound,
                            float environmentalDirectBaselineCutoff,
                            float environmentalDirectBaselineGain) {
        // Builds one telemetry row for a consumer's call. A lease without a snapshot is described
        // from the request and its authority, and a lease with a snapshot from the snapshot and
        // its transport control.
        public static Telemetry from(ControlLease lease, EpochRequest request) {
            ControlSnapshot snapshot = lease.snapshot();
            if (snapshot == null) {
                // On failure, member ids and generations come from the request, because no
                // snapshot exists.
                List<Integer> ids = request.members().stream().map(MemberKey::sourceId).toList();
                List<Long> generations = request.members().stream().map(MemberKey::sourceGeneration).toList();
                EpochAuthority authority = request.authority();
                EmitterAuthority emitter = authority == null ? null : authority.emitter();
                // The listener position comes from the authority when it is finite and is the zero
                // vector otherwise.
                Vec3 listener = authority == null || !isFinite(authority.listenerWorldPosition())
                        ? Vec3.ZERO : authority.listenerWorldPosition();
                // The evaluation count is 1 only when the publisher actually ran and failed; an
                // authority failure never calls the publisher and reports 0.
                boolean attempted = "publication_failed".equals(lease.decisionReason());
                return new Telemetry(STRATEGY, request.groupId(), 0L,
                        request.sourceId(), request.sourceGeneration(), request.loopKind(),
                        0, 0L, false, request.canonicalSourceId(), request.canonicalLoopKind(), ids,
                        generations, ids.size(), lease.decisionReason(), lease.disposition(),
                        lease.hardInvalidationReason(), lease.expectedMemberCount(),
                        lease.consumedMemberCountBefore(), lease.consumedMemberCountAfter(),
                        attempted ? 1 : 0, 0, request.gameTime(), 0L, 0L, listener,
                        ListenerAnchorEvidence.unavailable("publication_failed", listener),
                        authority == null ? 0L : authority.scenePoseVersion(),
                        authority == null ? 0L : authority.sceneTopologyVersion(),
                        authority == null ? 0L : authority.relativePoseSignature(),
                        request.acousticDomain(),
                        emitter == null ? Vec3.ZERO : emitter.center(),
                        emitter == null ? Vec3.ZERO : emitter.axis(),
                        emitter == null ? 0.0D : emitter.radius(),
                        emitter != null && emitter.largeEmitter(), emitter == null ? 0.0D : emitter.rpm(),
                        emitter == null ? request.sourceAcousticSpaceId() : emitter.acousticSpaceId(),
                        request.physicalOwnerToken(), emitter == null ? 0 : emitter.directSamples(),
                        0L, 0L, 0L, lease.authorityDifference(), lease.hardLifecycleDifference(),
                        lease.consumerEnvironmentalDifference(),
                        lease.previousCadenceEnvironmentalDifference(), 0L, null, null, null,
                        List.of(), List.of(), List.of(), 0L, request.canonicalSound(), 0.0F, 0.0F);
            }
            // Only the performance diagnostics flag enables recomputing fingerprints here,
            // matching the check used in snapshot().
            boolean detailedFingerprints = SoundPhysicsPerfDiagnostics.richDiagnosticsActive();
            List<Integer> ids = snapshot.members().stream().map(MemberKey::sourceId).toList();
            List<Long> generations = snapshot.members().stream().map(MemberKey::sourceGeneration).toList();
            PropellerGroupTransportControl transport = snapshot.transportControl();
            List<String> routeIds = transport == null ? List.of()
                    : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::routeId).toList();
            List<Double> routeShares = transport == null ? List.of()
                    : transport.routes().stream()
                    .map(PropellerGroupTransportControl.RouteControl::normalizedPortalShare).toList();
            // For each transport route, uses the smoothed position of the selected presentation
            // entry with the same id, and falls back to the route's own presentation position.
            List<Vec3> routePositions = transport == null ? List.of()
                    : transport.routes().stream()
                    .map(route -> transport.groupPresentation().routes().stream()
                            .filter(presentation -> presentation.selected()
                                    && presentation.routeId().equals(route.routeId()))
                            .map(presentation -> presentation.state().position())
                            .findFirst()
                            .orElse(route.presentationPosition()))
                    .toList();
            // A publishing call reports one environmental evaluation and no prevented evaluations,
            // while a reusing call reports 0 and 1. Stored fingerprints of 0 are recomputed only
            // when performance diagnostics are active.
            return new Telemetry(snapshot.strategy(), snapshot.groupId(), snapshot.epochId(),
                    request.sourceId(), request.sourceGeneration(), request.loopKind(),
                    snapshot.publisherSourceId(), snapshot.publisherGeneration(),
                    lease.published(), snapshot.canonicalSourceId(), snapshot.canonicalLoopKind(),
                    ids, generations, ids.size(), lease.decisionReason(), lease.disposition(),
                    lease.hardInvalidationReason(), lease.expectedMemberCount(),
                    lease.consumedMemberCountBefore(), lease.consumedMemberCountAfter(),
                    lease.published() ? 1 : 0, lease.published() ? 0 : 1,
                    snapshot.publishedGameTime(), lease.ageTicks(), lease.ageMillis(),
                    snapshot.listenerPosition(), snapshot.listenerAnchor(),
                    snapshot.scenePoseVersion(), snapshot.sceneTopologyVersion(),
                    snapshot.relativePoseSignature(), snapshot.acousticDomain(),
                    snapshot.emitterGeometry().center(), snapshot.emitterGeometry().axis(),
                    snapshot.emitterGeometry().radius(), snapshot.emitterGeometry().largeEmitter(),
                    snapshot.emitterGeometry().rpm(), snapshot.emitterGeometry().acousticSpaceId(),
                    snapshot.emitterGeometry().physicalOwnerToken(),
                    snapshot.emitterGeometry().routeSamplePoints().size(),
                    detailedFingerprints
                            ? PropellerGroupControlEpoch.emitterGeometryFingerprint(snapshot.emitterGeometry()) : 0L,
                    detailedFingerprints && snapshot.directVisibilityFingerprint() == 0L
                            ? directFingerprint(snapshot.directVisibility(), snapshot.directBlockers())
                            : snapshot.directVisibilityFingerprint(),
                    detailedFingerprints && snapshot.rawRouteEvidenceFingerprint() == 0L
                            ? routeFingerprint(snapshot.rawRouteEvidence())
                            : snapshot.rawRouteEvidenceFingerprint(),
                    lease.authorityDifference(), lease.hardLifecycleDifference(),
                    lease.consumerEnvironmentalDifference(),
                    lease.previousCadenceEnvironmentalDifference(),
                    transport == null ? 0L : transport.fingerprint(),
                    transport == null ? null : transport.mode(),
                    transport == null ? null : transport.normalizedDirectPower(),
                    transport == null ? null : transport.normalizedPortalPower(),
                    routeIds, routeShares, routePositions,
                    transport == null ? 0L : transport.presentationEpoch(),
                    snapshot.canonicalSound(),
                    snapshot.environmentalDirectBaseline().cutoff(),
                    snapshot.environmentalDirectBaseline().gain());
        }
    }
}
