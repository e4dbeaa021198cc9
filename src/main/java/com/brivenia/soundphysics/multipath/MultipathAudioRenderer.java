/*
 * Runs extra OpenAL sources, capped per parent, that replay a parent source's buffer from the
 * arrival points of accepted multipath routes and follow its offset, pitch, gain and pause state.
 * Each update maps planned routes onto existing auxiliaries, first by exact id and then by
 * one-to-one lineage under transport guards. It then admits the remaining targets within capacity,
 * releases the unmatched auxiliaries, and calls refresh to smooth values and to create, write or
 * delete native sources. Per-parent state sits in a concurrent map, and each entry is locked on
 * itself; failed deletions queue for later draining. Native calls go through a swappable backend,
 * and snapshot exposes counters, per-route evidence and a bounded event log.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.OpenAlContextLifecycle;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.OpenAlOperations;
import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderEvent;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.runtime.RouteExcessDelayCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Safety-bound OpenAL renderer mechanism for accepted multipath contributions.
 */
public final class MultipathAudioRenderer {
    /**
     * Minimum gap between offset drift checks for auxiliaries without route timing, 250 ms. Timed
     * auxiliaries are checked on every refresh that reaches the drift step.
     */
    private static final long DRIFT_CHECK_NANOS = 250_000_000L;
    /**
     * Bound on the in-memory lifecycle log. Once 64 events are held, recordLifecycle drops the
     * oldest before appending, so snapshot shows at most the last 64.
     */
    private static final int MAX_LIFECYCLE_EVENTS = 64;
    /**
     * Caps the active auxiliaries counted by admitNewTargets and the total entries, active plus
     * releasing, that it tries to fit into a parent's route map. Releasing entries are evicted to
     * make room; admission never evicts an active entry.
     */
    private static final int MAX_AUXILIARIES_PER_PARENT = 4;
    /**
     * One ParentState per parent source id. The map is concurrent, but each ParentState is read
     * and changed only while synchronized on that object. update replaces stale entries inside
     * compute, and removals use remove(key, value), so an entry that replaced the one seen is left
     * in place.
     */
    private static final ConcurrentMap<Integer, ParentState> PARENTS = new ConcurrentHashMap<>();

    /**
     * Diagnostic counters read by snapshot and zeroed by resetDiagnostics. CREATED counts
     * committed auxiliary creations. DELETED counts confirmed native deletions, including those
     * that finish later from the pending-cleanup queue.
     */
    private static final AtomicLong CREATED = new AtomicLong();
    private static final AtomicLong DELETED = new AtomicLong();
    /**
     * Incremented once per creation attempt, so every allocation, committed or rolled back, gets
     * its own epoch. Pending cleanup and the backend's environment state use it to tell two
     * lifetimes of a recycled source id apart.
     */
    private static final AtomicLong NEXT_ALLOCATION_EPOCH = new AtomicLong();
    private static final AtomicLong RESYNCHRONIZED = new AtomicLong();
    /**
     * Counts failed native operations and exceptions in creation, updates, cleanup, parent checks
     * and pause mirroring.
     */
    private static final AtomicLong FAILED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXACT_LOCKED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXACT_REACTIVATED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_AMBIGUOUS = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_UNMATCHED = new AtomicLong();
    private static final AtomicLong PRESENTATION_TRANSPORT_GUARD_REJECTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_LINEAGE_MAP_COLLISION = new AtomicLong();
    private static final AtomicLong ACTIVE_ROUTE_STATE_STOLEN = new AtomicLong();
    private static final AtomicLong FUNDED_AUXILIARY_RELEASE_PREVENTED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REUSED = new AtomicLong();
    private static final AtomicLong PRESENTATION_EXTERIOR_TERMINAL_REJECTED = new AtomicLong();

    /**
     * Limits that transportGuard applies before an orphaned auxiliary may move to a new route id.
     * Gain ratio divides the larger gain by the smaller: 0.4 against 0.7 gives about 1.75 and
     * passes, while 0.4 against 0.8 gives 2.0 and fails. Route length must pass both the absolute
     * delta and the ratio band. Going from 2.0 to 3.0 passes both. Going from 2.0 to 3.2 has a
     * delta of 1.2 but a ratio of 1.6, so it fails.
     */
    static final double MAX_LINEAGE_ROUTE_AIR_DELTA = 0.75;
    static final double MAX_LINEAGE_CUTOFF_DELTA = 0.08;
    static final double MAX_LINEAGE_GAIN_RATIO = 1.75;
    static final double MAX_LINEAGE_ROUTE_LENGTH_DELTA = 1.5;
    static final double MIN_LINEAGE_ROUTE_LENGTH_RATIO = 0.67;
    static final double MAX_LINEAGE_ROUTE_LENGTH_RATIO = 1.50;
    /**
     * Floor below which a gain or route length counts as zero in the lineage checks. It is also
     * the minimum squared length for an arrival direction to count as usable.
     */
    static final double LINEAGE_EPSILON = 1.0e-6;
    /**
     * Tolerances for two exterior-aperture targets to count as the same terminal. Arrival points
     * and terminal throat local positions must lie within 0.1 of each other. The normalized
     * arrival directions must have a dot product of at least the cosine of 5 degrees.
     */
    static final double EXTERIOR_TERMINAL_POSITION_TOLERANCE = 0.1;
    static final double EXTERIOR_TERMINAL_DIRECTION_COSINE =
            Math.cos(Math.toRadians(5.0));
    /**
     * Not thread-safe by itself; every read and write synchronizes on the deque.
     */
    private static final ArrayDeque<LifecycleEvent> LIFECYCLE_EVENTS = new ArrayDeque<>();
    /**
     * Native sources whose deletion failed, kept in insertion order so drainPendingCleanup retries
     * the oldest first; access is guarded by synchronizing on the map. The key includes the
     * allocation epoch, so a recycled id from a new allocation gets its own entry.
     */
    private static final Map<CleanupKey, PendingCleanup> PENDING_CLEANUP =
            new LinkedHashMap<>();
    /**
     * All native work goes through audioBackend. It is volatile so a swap made by test hooks is
     * visible to other threads, and the OpenAL instance is kept so resets can restore it.
     */
    private static final AudioBackend OPEN_AL_BACKEND = new OpenAlBackend();
    private static volatile AudioBackend audioBackend = OPEN_AL_BACKEND;
    /**
     * Time source behind nowNanos, which update and beginRelease use for update and release
     * timestamps; test hooks can replace it.
     */
    private static volatile LongSupplier clock = System::nanoTime;

    private MultipathAudioRenderer() {
    }

    /**
     * Convenience form without spectral ceiling, parent presentation, route timing or group
     * presentation. It passes a ceiling of 1.0, so each route cutoff is bounded only by its own
     * value clamped to 0..1.
     */
    public static void update(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            MultipathEngine.RenderPlan plan,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            float airAbsorption,
            float[] sendGains,
            float[] sendCutoffs,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound) {
        update(parentSourceId, parentGeneration, groupId, plan,
                physicalSourcePosition, listenerPosition, airAbsorption,
                1.0f, sendGains, sendCutoffs, null, category, sound);
    }

    /**
     * Adds a spectral ceiling but still passes no parent presentation. The parent's gain and
     * attenuation then come only from createSource reads, the parent callbacks or a refresh read.
     */
    public static void update(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            MultipathEngine.RenderPlan plan,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            float airAbsorption,
            float spectralCeiling,
            float[] sendGains,
            float[] sendCutoffs,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound) {
        update(parentSourceId, parentGeneration, groupId, plan,
                physicalSourcePosition, listenerPosition, airAbsorption,
                spectralCeiling, sendGains, sendCutoffs, null, category, sound);
    }

    /**
     * Adds the parent presentation. Route timing and group presentation stay absent, so every
     * route plays in step with the parent's offset and is smoothed locally.
     */
    public static void update(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            MultipathEngine.RenderPlan plan,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            float airAbsorption,
            float spectralCeiling,
            float[] sendGains,
            float[] sendCutoffs,
            @Nullable ParentPresentation parentPresentation,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound) {
        update(parentSourceId, parentGeneration, groupId, plan,
                physicalSourcePosition, listenerPosition, airAbsorption,
                spectralCeiling, sendGains, sendCutoffs, parentPresentation,
                null, category, sound);
    }

    /**
     * Adds the route timing plan; only the group presentation is left out.
     */
    public static void update(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            MultipathEngine.RenderPlan plan,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            float airAbsorption,
            float spectralCeiling,
            float[] sendGains,
            float[] sendCutoffs,
            @Nullable ParentPresentation parentPresentation,
            @Nullable MultipathRouteTimingPlan routeTimingPlan,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound) {
        update(parentSourceId, parentGeneration, groupId, plan,
                physicalSourcePosition, listenerPosition, airAbsorption,
                spectralCeiling, sendGains, sendCutoffs, parentPresentation,
                routeTimingPlan, null, category, sound);
    }

    /**
     * Applies one render plan to a parent source. It validates the parent, context and
     * environment, gets or replaces the ParentState, and copies the latest inputs. It then matches
     * planned routes to auxiliaries: exact id first, lineage handoff for orphans, release for the
     * rest, and admission of new targets within capacity. It ends with refresh, which does all
     * native creation and writing. The exits that skip refresh are invalid input, an audio state
     * that can't hold auxiliaries, an empty plan with no prior state, a context change and a
     * replaced timing voice.
     */
    public static void update(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            MultipathEngine.RenderPlan plan,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            float airAbsorption,
            float spectralCeiling,
            float[] sendGains,
            float[] sendCutoffs,
            @Nullable ParentPresentation parentPresentation,
            @Nullable MultipathRouteTimingPlan routeTimingPlan,
            @Nullable GroupPresentation groupPresentation,
            @Nullable SoundSource category,
            @Nullable ResourceLocation sound) {
        // Queued deletions get up to four retries per update, before any validity check, so the
        // queue keeps draining even while updates are rejected.
        long contextEpoch = audioBackend.contextEpoch();
        drainPendingCleanup(4, contextEpoch);
        // Ids, generations and context epochs of zero or below mean unknown; such calls do nothing
        // beyond the drain above.
        if (parentSourceId <= 0
                || parentGeneration <= 0L
                || contextEpoch <= 0L
                || groupId == null
                || plan == null) {
            return;
        }
        ParentState existing = PARENTS.get(parentSourceId);
        // A stale parent generation, a context that is no longer current or an environment that
        // isn't ready ends the parent's auxiliaries. If the existing state's own context is still
        // current, its sources are deleted natively. Otherwise the ids are only forgotten, because
        // the handles belong to a different context.
        if (!AudioSourceLifecycle.isCurrentGeneration(
                parentSourceId, parentGeneration)
                || !audioBackend.contextCurrent(contextEpoch)
                || !audioBackend.environmentReady()) {
            if (existing != null) {
                if (audioBackend.contextCurrent(existing.contextEpoch)) {
                    destroyParent(
                            parentSourceId,
                            parentGeneration,
                            "unsafe_audio_state");
                } else {
                    abandonParent(existing);
                }
            }
            return;
        }
        // An empty plan still runs for an existing parent, so its auxiliaries become orphans and
        // begin releasing. With no prior state there is nothing to release.
        if (plan.routes().isEmpty() && existing == null) {
            return;
        }

        // compute runs atomically for this key. An entry from another generation or context is
        // torn down under its own lock. It is deleted natively when its context is still the
        // current one and its ids are forgotten otherwise; a fresh ParentState then takes its
        // place. A matching entry is reused as it is.
        ParentState state =
                PARENTS.compute(parentSourceId, (ignored, prior) -> {
                    if (prior != null
                            && (prior.parentGeneration != parentGeneration
                            || prior.contextEpoch != contextEpoch)) {
                        synchronized (prior) {
                            if (prior.contextEpoch == contextEpoch) {
                                destroyState(prior, "generation_reused");
                            } else {
                                abandonState(prior);
                            }
                        }
                        prior = null;
                    }
                    return prior == null
                            ? new ParentState(
                            parentSourceId,
                            parentGeneration,
                            contextEpoch,
                            groupId)
                            : prior;
                });
        synchronized (state) {
            // The context can change between compute and taking the lock, so it is checked again
            // before any native work.
            if (!audioBackend.contextCurrent(state.contextEpoch)) {
                abandonParent(state);
                return;
            }
            // Only used to label the funded-release diagnostic with the update that produced it.
            state.updateSequence++;
            long updateNanos = nowNanos();
            state.groupId = groupId;
            state.physicalSourcePosition = physicalSourcePosition;
            state.listenerPosition = listenerPosition;
            state.airAbsorption = airAbsorption;
            // The ceiling is clamped to 0..1, and copy4 always yields four sends. Gains of {0.5,
            // 0.2} become {0.5, 0.2, 0, 0}, and missing cutoffs default to 1.
            state.spectralCeiling = Mth.clamp(spectralCeiling, 0.0f, 1.0f);
            state.sendGains = copy4(sendGains, 0.0f);
            state.sendCutoffs = copy4(sendCutoffs, 1.0f);
            state.category = category;
            state.sound = sound;
            state.groupPresentation = groupPresentation;
            // A null presentation leaves the mirror as it was. A non-finite one leaves the values
            // alone and flags a re-read from OpenAL on the next updateSource.
            state.parentMirror.confirm(parentPresentation);
            // Timing cursors are activated with the plan's voice key. A different key for the same
            // parent therefore tears down the whole parent instead of keeping cursors from the
            // earlier voice, and the next update builds a new ParentState. Without a plan the key
            // is cleared.
            if (routeTimingPlan != null) {
                if (state.timingVoiceKey != null
                        && !state.timingVoiceKey.equals(
                        routeTimingPlan.voiceKey())) {
                    destroyParent(
                            parentSourceId,
                            parentGeneration,
                            "route_timing_voice_replaced");
                    return;
                }
                state.timingVoiceKey = routeTimingPlan.voiceKey();
            } else {
                state.timingVoiceKey = null;
            }
            // Energy figures are only kept for snapshot reporting; rendering in this class never
            // reads them.
            state.directEnergy = plan.energy().directEnergy();
            state.auxiliaryEnergy = plan.energy().auxiliaryEnergy();
            state.combinedEnergy = plan.energy().combinedEnergy();
            state.energyCap = plan.energy().energyCap();

            // Only the first two planned routes are considered per update.
            Map<String, RendererTarget> unmatchedTargets = new LinkedHashMap<>();
            // Targets are keyed by exact route id, so a repeated id replaces the earlier target
            // without using up one of the two slots. The limit therefore counts distinct ids, in
            // plan order.
            for (MultipathEngine.RenderRoute route : plan.routes()) {
                if (unmatchedTargets.size() >= 2) {
                    break;
                }
                RendererTarget target =
                        RendererTarget.from(
                                route,
                                state.airAbsorption,
                                state.spectralCeiling,
                                listenerPosition,
                                routeTimingPlan);
                unmatchedTargets.put(target.exactRouteId, target);
            }
            // A copy of every planned id, taken before exact matching starts removing entries from
            // unmatchedTargets.
            Map<String, RendererTarget> allTargets =
                    new LinkedHashMap<>(unmatchedTargets);
            // Identity sets, so membership follows the exact AuxiliaryState object even after a
            // handoff changes its route id.
            Set<AuxiliaryState> assignedThisUpdate =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            Set<AuxiliaryState> releaseCandidates =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            // First pass. activeAtUpdate records whether the auxiliary still had a target when
            // this update began, and the per-update flags are cleared. An auxiliary whose route id
            // is planned again takes that target. If it was releasing, the release is cancelled
            // and its timing starts a new epoch.
            for (AuxiliaryState auxiliary : state.routes.values()) {
                auxiliary.activeAtUpdate = auxiliary.target != null;
                auxiliary.exactLocked = false;
                auxiliary.assignmentType = null;
                RendererTarget exact =
                        unmatchedTargets.remove(auxiliary.routeId);
                if (exact != null) {
                    boolean reactivating = auxiliary.target == null;
                    auxiliary.target = exact;
                    auxiliary.lastTarget = exact;
                    // reactivating doubles as the newTimingEpoch flag: a continuing route
                    // retargets its cursor, and a returning one activates a fresh epoch.
                    configureRouteTiming(
                            state, auxiliary, exact, updateNanos, reactivating);
                    auxiliary.releaseStartedNanos = 0L;
                    auxiliary.exactLocked = true;
                    auxiliary.assignmentType = "exact";
                    assignedThisUpdate.add(auxiliary);
                    releaseCandidates.remove(auxiliary);
                    PRESENTATION_EXACT_LOCKED.incrementAndGet();
                    if (reactivating) {
                        PRESENTATION_EXACT_REACTIVATED.incrementAndGet();
                        recordLifecycle(
                                "presentation_exact_reactivated",
                                state,
                                auxiliary,
                                "exact_route_returned");
                        recordLifecycle(
                                "route_reactivated",
                                state,
                                auxiliary,
                                "exact_route_returned");
                    }
                }
            }

            List<AuxiliaryState> orphans = new ArrayList<>();
            // Second pass. An orphan was active when the update began, wasn't exact-matched and
            // has no planned id. Auxiliaries that were already releasing can only come back
            // through an exact id, never through lineage.
            for (AuxiliaryState auxiliary : state.routes.values()) {
                if (!auxiliary.activeAtUpdate
                        || auxiliary.exactLocked
                        || allTargets.containsKey(auxiliary.routeId)) {
                    continue;
                }
                orphans.add(auxiliary);
                releaseCandidates.add(auxiliary);
            }
            // Lineage gives each orphan at most one remaining target and each target at most one
            // orphan. An accepted handoff moves the auxiliary to the new id and takes the target
            // out of unmatchedTargets, so that target isn't admitted as a new source.
            List<LineageHandoff> accepted =
                    resolveLineage(state, orphans, unmatchedTargets);
            for (LineageHandoff handoff : accepted) {
                applyHandoff(
                        state,
                        unmatchedTargets,
                        assignedThisUpdate,
                        releaseCandidates,
                        handoff);
            }

            // Each candidate still left is an orphan that found no successor. Its target moves to
            // lastTarget, which snapshot keeps as evidence, and release starts. An auxiliary that
            // was also assigned in this update is not released; it is only reported.
            for (AuxiliaryState auxiliary : releaseCandidates) {
                if (assignedThisUpdate.contains(auxiliary)) {
                    preventFundedRelease(
                            state,
                            auxiliary,
                            assignedThisUpdate,
                            releaseCandidates);
                    continue;
                }
                if (auxiliary.target != null) {
                    auxiliary.lastTarget = auxiliary.target;
                    auxiliary.target = null;
                }
                if (auxiliary.target != null) {
                    preventFundedRelease(
                            state,
                            auxiliary,
                            assignedThisUpdate,
                            releaseCandidates);
                } else {
                    beginRelease(state, auxiliary);
                }
            }
            // Distinct eviction reasons let the lifecycle log tell capacity evictions under route
            // timing from ordinary ones.
            String capacityEvictionReason =
                    routeTimingPlan == null
                            ? "route_capacity_evicted"
                            : "route_timing_capacity_evicted";
            // admitNewTargets evicts releasing auxiliaries when slots are short, then returns a
            // prefix of the still-unmatched targets in plan order.
            List<RendererTarget> admittedTargets =
                    admitNewTargets(
                            state,
                            List.copyOf(unmatchedTargets.values()),
                            capacityEvictionReason);
            // New auxiliaries start with no native source, and refresh creates one because they
            // have a target. Their timing always starts a fresh epoch.
            for (RendererTarget target : admittedTargets) {
                AuxiliaryState auxiliary =
                        new AuxiliaryState(target.exactRouteId, target);
                configureRouteTiming(state, auxiliary, target, updateNanos, true);
                state.routes.put(
                        target.exactRouteId, auxiliary);
            }
            // All native creation, writing, release completion and deletion for this parent
            // happens in refresh.
            refresh(state, updateNanos, "route_update");
        }
    }

    /**
     * Called after the parent starts playing, so refresh can start each auxiliary at its matching
     * offset without waiting for the next update. Does nothing when the state is missing, belongs
     * to another generation or has a stale context.
     */
    public static void afterParentPlay(int parentSourceId, long parentGeneration) {
        ParentState state = PARENTS.get(parentSourceId);
        if (!current(state, parentGeneration)) {
            return;
        }
        synchronized (state) {
            refresh(state, System.nanoTime(), "parent_play");
        }
    }

    public static void onParentPitch(int parentSourceId, long parentGeneration, float pitch) {
        ParentState state = PARENTS.get(parentSourceId);
        // Only finite, positive pitches are mirrored. refresh then writes the new pitch to each
        // auxiliary whose stored pitch differs.
        if (!current(state, parentGeneration) || !Float.isFinite(pitch) || pitch <= 0.0f) {
            return;
        }
        synchronized (state) {
            state.parentMirror.confirmPitch(pitch);
            refresh(state, System.nanoTime(), "parent_pitch");
        }
    }


    /**
     * Mirrors the parent's gain and refreshes. Any finite value is accepted here; updateSource
     * floors the mirrored gain at zero before multiplying.
     */
    public static void onParentVolume(int parentSourceId, long parentGeneration, float volume) {
        ParentState state = PARENTS.get(parentSourceId);
        if (!current(state, parentGeneration) || !Float.isFinite(volume)) {
            return;
        }
        synchronized (state) {
            state.parentMirror.confirmGain(volume);
            refresh(state, System.nanoTime(), "parent_volume");
        }
    }

    /**
     * Records attenuation the caller reports as authoritative, without refreshing; the next
     * refresh uses it. If any of the three values is non-finite, nothing is stored and a re-read
     * from OpenAL is flagged instead.
     */
    public static void onParentAttenuation(
            int parentSourceId,
            long parentGeneration,
            float referenceDistance,
            float maximumDistance,
            float rolloffFactor) {
        ParentState state = PARENTS.get(parentSourceId);
        if (!current(state, parentGeneration)) {
            return;
        }
        synchronized (state) {
            state.parentMirror.confirmAuthoritativeAttenuation(
                    referenceDistance, maximumDistance, rolloffFactor);
        }
    }

    /**
     * Marks the mirrored gain and attenuation as stale, so the next updateSource re-reads them
     * from the parent source before writing anything.
     */
    public static void onParentAttenuationChanged(
            int parentSourceId, long parentGeneration) {
        ParentState state = PARENTS.get(parentSourceId);
        if (!current(state, parentGeneration)) {
            return;
        }
        synchronized (state) {
            state.parentMirror.requirePresentationRefresh();
        }
    }

    /**
     * Applies pause or resume to each auxiliary at once instead of waiting for refresh. A failed
     * call deletes that auxiliary's native source but keeps its entry, so a later refresh
     * recreates the source while the route still has a target.
     */
    public static void onParentPaused(
            int parentSourceId, long parentGeneration, boolean paused) {
        ParentState state = PARENTS.get(parentSourceId);
        if (!current(state, parentGeneration)) {
            return;
        }
        synchronized (state) {
            state.parentMirror.confirmPlaybackState(
                    paused
                            ? AL10.AL_PAUSED
                            : AL10.AL_PLAYING);
            for (AuxiliaryState auxiliary : state.routes.values()) {
                // Entries whose source was never created, or is already gone, are skipped.
                if (!isSource(auxiliary.sourceId)) {
                    continue;
                }
                OpenAlOperations.Result<Void> result =
                        paused
                                ? checkedRun(
                                "multipath.parent_pause.mirror",
                                () -> audioBackend.pause(
                                        auxiliary.sourceId))
                                : checkedRun(
                                "multipath.parent_unpause.mirror",
                                () -> audioBackend.play(
                                        auxiliary.sourceId));
                if (!result.success()) {
                    FAILED.incrementAndGet();
                    destroyAuxiliary(
                            state,
                            auxiliary,
                            "parent_pause_update_failed");
                } else {
                    auxiliary.confirmPlaybackState(
                            paused
                                    ? AL10.AL_PAUSED
                                    : AL10.AL_PLAYING);
                }
            }
        }
    }

    /**
     * Removes and tears down a parent. A generation of zero or below matches any generation;
     * otherwise only the named generation is removed. remove(key, value) leaves alone a state that
     * has replaced the one read, and native deletion happens only when the state's context is
     * still current.
     */
    public static void destroyParent(int parentSourceId, long parentGeneration, String reason) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null || (parentGeneration > 0L && state.parentGeneration != parentGeneration)) {
            return;
        }
        if (PARENTS.remove(parentSourceId, state)) {
            synchronized (state) {
                if (audioBackend.contextCurrent(state.contextEpoch)) {
                    destroyState(state, reason);
                } else {
                    abandonState(state);
                }
            }
        }
    }

    /**
     * Deletes every auxiliary natively and forgets all parents. Unlike destroyParent, it doesn't
     * check whether each state's context is current, and it leaves the pending-cleanup queue for
     * later draining.
     */
    public static void onAudioLibraryReset() {
        for (ParentState state : List.copyOf(PARENTS.values())) {
            synchronized (state) {
                destroyState(state, "audio_library_reset");
            }
        }
        PARENTS.clear();
    }

    /**
     * A lost context's handles can't be deleted, so ids are zeroed without any OpenAL call and all
     * parents are dropped. Pending cleanups belong to the lost context, so they are discarded too.
     */
    public static void onAudioContextLost() {
        for (ParentState state : List.copyOf(PARENTS.values())) {
            synchronized (state) {
                for (AuxiliaryState auxiliary : state.routes.values()) {
                    auxiliary.sourceId = 0;
                    auxiliary.bufferId = 0;
                }
                state.routes.clear();
            }
        }
        PARENTS.clear();
        synchronized (PENDING_CLEANUP) {
            PENDING_CLEANUP.clear();
            OpenAlDiagnostics.pendingMultipathCleanup(0);
        }
    }

    /**
     * Same teardown as a library reset, plus clearing the route engine's own state.
     */
    public static void onLevelUnload() {
        onAudioLibraryReset();
        MultipathEngine.clear();
    }

    /**
     * Builds a view of every parent, ordered by parent source id, and reads each parent under its
     * lock. The call has side effects: it advances each timing cursor and caches the result. It
     * also queries OpenAL for each auxiliary's state, pitch and gain; these report stopped and 0
     * when the source is gone.
     */
    public static Snapshot snapshot() {
        List<ParentSnapshot> parents =
                PARENTS.values()
                        .stream()
                        .sorted(Comparator
                                .comparingInt(
                                        value -> value.parentSourceId))
                        .map(state -> {
                            synchronized (state) {
                                return new ParentSnapshot(
                                        state.parentSourceId,
                                        state.parentGeneration,
                                        state.groupId,
                                        state.routes
                                                .values()
                                                .stream()
                                                .map(auxiliary -> {
                                                    // Releasing auxiliaries have no target, so the last
                                                    // target stands in as evidence. An auxiliary that
                                                    // never had one reports unknown and neutral values.
                                                    RendererTarget evidence =
                                                            auxiliary
                                                                    .target == null
                                                                    ? auxiliary
                                                                    .lastTarget
                                                                    : auxiliary
                                                                    .target;
                                                    // Advancing the cursor here updates the cached
                                                    // timingUpdate, the same way updateSource does.
                                                    RouteExcessDelayCursor.Update timing =
                                                            auxiliary.timingCursor == null
                                                                    ? null
                                                                    : auxiliary.timingCursor
                                                                    .advance(
                                                                            System.nanoTime());
                                                    if (timing != null) {
                                                        auxiliary.timingUpdate =
                                                                timing;
                                                    }
                                                    // Age is milliseconds since the native source was
                                                    // committed, and 0 before any creation.
                                                    // preEchoPrevented reports true when the route has
                                                    // no timing.
                                                    return new AuxiliarySnapshot(
                                                            auxiliary
                                                                    .routeId,
                                                            evidence == null
                                                                    ? "unknown"
                                                                    : evidence
                                                                    .routeClass
                                                                    .name()
                                                                    .toLowerCase(),
                                                            auxiliary
                                                                    .sourceId,
                                                            auxiliary
                                                                    .bufferId,
                                                            evidence == null
                                                                    ? 0.0
                                                                    : evidence.candidate
                                                                    .rawAmplitude(),
                                                            evidence == null
                                                                    ? 0.0
                                                                    : evidence
                                                                    .targetGain,
                                                            evidence == null
                                                                    ? 0.0
                                                                    : evidence
                                                                    .targetEnergy,
                                                            auxiliary
                                                                    .smoother == null
                                                                    ? 0.0
                                                                    : auxiliary
                                                                    .smoother
                                                                    .gain(),
                                                            evidence == null
                                                                    ? 1.0
                                                                    : evidence
                                                                    .candidate
                                                                    .cutoff(),
                                                            auxiliary
                                                                    .smoother == null
                                                                    ? 1.0
                                                                    : auxiliary
                                                                    .smoother
                                                                    .cutoff(),
                                                            evidence == null
                                                                    ? 0.0
                                                                    : evidence
                                                                    .targetRouteAir,
                                                            auxiliary
                                                                    .smoother == null
                                                                    ? 0.0
                                                                    : auxiliary
                                                                    .smoother
                                                                    .routeAir(),
                                                            auxiliary
                                                                    .smoother == null
                                                                    ? Vec3.ZERO
                                                                    : auxiliary
                                                                    .smoother
                                                                    .position(),
                                                            auxiliary
                                                                    .previousPosition,
                                                            evidence == null
                                                                    ? Vec3.ZERO
                                                                    : evidence
                                                                    .targetPosition,
                                                            auxiliary
                                                                    .target == null
                                                                    ? "releasing"
                                                                    : "active",
                                                            sourceState(
                                                                    auxiliary
                                                                            .sourceId),
                                                            auxiliary
                                                                    .lastParentOffset,
                                                            auxiliary
                                                                    .lastAuxOffset,
                                                            safeGetFloat(
                                                                    auxiliary
                                                                            .sourceId,
                                                                    AL10.AL_PITCH),
                                                            safeGetFloat(
                                                                    auxiliary
                                                                            .sourceId,
                                                                    AL10.AL_GAIN),
                                                            auxiliary
                                                                    .resyncCount,
                                                            auxiliary
                                                                    .createdNanos == 0L
                                                                    ? 0L
                                                                    : Math.max(
                                                                    0L,
                                                                    (System.nanoTime()
                                                                            - auxiliary
                                                                            .createdNanos)
                                                                            / 1_000_000L),
                                                            auxiliary
                                                                    .routeTimingSeekCount,
                                                            timing == null
                                                                    ? "none"
                                                                    : timing.key()
                                                                    .toString(),
                                                            timing == null
                                                                    ? 0L
                                                                    : timing.key()
                                                                    .timingEpoch(),
                                                            timing == null
                                                                    ? 0.0
                                                                    : timing
                                                                    .desiredDelaySeconds(),
                                                            timing == null
                                                                    ? 0.0
                                                                    : timing
                                                                    .actualDelaySeconds(),
                                                            timing == null
                                                                    ? 0.0
                                                                    : timing
                                                                    .desiredEmissionCursorSeconds(),
                                                            timing == null
                                                                    ? 0.0
                                                                    : timing
                                                                    .actualEmissionCursorSeconds(),
                                                            timing == null
                                                                    ? 1.0
                                                                    : timing
                                                                    .timingGain(),
                                                            timing == null
                                                                    ? "disabled"
                                                                    : timing
                                                                    .state()
                                                                    .name()
                                                                    .toLowerCase(),
                                                            timing == null
                                                                    || timing
                                                                    .preEchoPrevented());
                                                })
                                                .toList(),
                                        state.physicalSourcePosition,
                                        state.listenerPosition,
                                        state.directEnergy,
                                        state.auxiliaryEnergy,
                                        state.combinedEnergy,
                                        state.energyCap);
                            }
                        })
                        .toList();
        // Copied under the deque's lock, so the list returned can't change while callers read it.
        List<LifecycleEvent> lifecycle;
        synchronized (LIFECYCLE_EVENTS) {
            lifecycle = List.copyOf(LIFECYCLE_EVENTS);
        }
        return new Snapshot(
                CREATED.get(),
                DELETED.get(),
                RESYNCHRONIZED.get(),
                FAILED.get(),
                PRESENTATION_EXACT_LOCKED.get(),
                PRESENTATION_EXACT_REACTIVATED.get(),
                PRESENTATION_LINEAGE_REUSED.get(),
                PRESENTATION_LINEAGE_AMBIGUOUS.get(),
                PRESENTATION_LINEAGE_UNMATCHED.get(),
                PRESENTATION_TRANSPORT_GUARD_REJECTED.get(),
                PRESENTATION_LINEAGE_MAP_COLLISION.get(),
                ACTIVE_ROUTE_STATE_STOLEN.get(),
                FUNDED_AUXILIARY_RELEASE_PREVENTED.get(),
                PRESENTATION_EXTERIOR_TERMINAL_REUSED.get(),
                PRESENTATION_EXTERIOR_TERMINAL_REJECTED.get(),
                parents,
                lifecycle);
    }

    /**
     * Zeroes the counters, the allocation epoch sequence and the lifecycle log. Live parents and
     * pending cleanups are left as they are.
     */
    public static void resetDiagnostics() {
        CREATED.set(0L);
        DELETED.set(0L);
        RESYNCHRONIZED.set(0L);
        FAILED.set(0L);
        PRESENTATION_EXACT_LOCKED.set(0L);
        PRESENTATION_EXACT_REACTIVATED.set(0L);
        PRESENTATION_LINEAGE_REUSED.set(0L);
        PRESENTATION_LINEAGE_AMBIGUOUS.set(0L);
        PRESENTATION_LINEAGE_UNMATCHED.set(0L);
        PRESENTATION_TRANSPORT_GUARD_REJECTED.set(0L);
        PRESENTATION_LINEAGE_MAP_COLLISION.set(0L);
        ACTIVE_ROUTE_STATE_STOLEN.set(0L);
        FUNDED_AUXILIARY_RELEASE_PREVENTED.set(0L);
        PRESENTATION_EXTERIOR_TERMINAL_REUSED.set(0L);
        PRESENTATION_EXTERIOR_TERMINAL_REJECTED.set(0L);
        NEXT_ALLOCATION_EPOCH.set(0L);
        synchronized (LIFECYCLE_EVENTS) {
            LIFECYCLE_EVENTS.clear();
        }
    }

    /**
     * Per-parent pass that brings native sources in line with the routes; every caller holds the
     * state's lock. First come the context, generation and parent-existence checks. It then
     * advances each auxiliary's smoothed values and creates a source for targeted routes that lack
     * one. It writes changes to existing sources and deletes auxiliaries whose release has
     * finished.
     */
    private static void refresh(ParentState state, long nowNanos, String reason) {
        if (!audioBackend.contextCurrent(state.contextEpoch)) {
            abandonParent(state);
            return;
        }
        if (!AudioSourceLifecycle.isCurrentGeneration(
                state.parentSourceId, state.parentGeneration)) {
            destroyParent(
                    state.parentSourceId,
                    state.parentGeneration,
                    "parent_invalid");
            return;
        }
        // If the existence query itself fails, the pass stops and the state is kept for a later
        // try. Only a confirmed missing parent leads to teardown.
        OpenAlOperations.Result<Boolean> parentExists =
                sourceExistsResult(
                        state.parentSourceId,
                        "multipath.parent.exists");
        if (!parentExists.success()) {
            FAILED.incrementAndGet();
            return;
        }
        if (!parentExists.value().orElse(false)) {
            destroyParent(state.parentSourceId, state.parentGeneration, "parent_invalid");
            return;
        }
        // Attack and release times in milliseconds, 75 and 150 when the config isn't loaded.
        int attack = SoundPhysicsMod.CONFIG == null ? 75 : SoundPhysicsMod.CONFIG.multipathRouteAttackMs.get();
        int release = SoundPhysicsMod.CONFIG == null ? 150 : SoundPhysicsMod.CONFIG.multipathRouteReleaseMs.get();
        // Ids to drop are gathered and removed after the loop, because the map can't be changed
        // while it is being iterated.
        ArrayList<String> remove = new ArrayList<>();
        for (AuxiliaryState auxiliary : state.routes.values()) {
            RendererTarget target = auxiliary.target;
            // When a group presentation is present, every auxiliary must be listed in it. An
            // unlisted auxiliary is deleted, and counted as a failure if it still had a target.
            GroupRoutePresentation groupRoute = state.groupPresentation == null
                    ? null : state.groupPresentation.route(auxiliary.routeId);
            if (state.groupPresentation != null && groupRoute == null) {
                if (target != null) {
                    FAILED.incrementAndGet();
                }
                destroyAuxiliary(
                        state,
                        auxiliary,
                        target == null
                                ? "group_presentation_released"
                                : "group_presentation_target_missing");
                remove.add(auxiliary.routeId);
                continue;
            }
            // A releasing auxiliary keeps its last smoothed position, cutoff and air absorption
            // while its gain heads to 0. One that never had a smoother starts at the physical
            // source position, with an open cutoff and no air absorption.
            Vec3 targetPosition = target == null ? auxiliary.smoother == null ? state.physicalSourcePosition : auxiliary.smoother.position() : target.targetPosition;
            double targetGain = target == null ? 0.0 : target.targetGain;
            double targetCutoff = target == null ? auxiliary.smoother == null ? 1.0 : auxiliary.smoother.cutoff() : target.boundedTargetCutoff;
            double targetRouteAir = target == null ? auxiliary.smoother == null ? 0.0 : auxiliary.smoother.routeAir() : target.targetRouteAir;
            // Position before this refresh's smoothing step, kept for snapshot.
            auxiliary.previousPosition = auxiliary.smoother == null
                    ? targetPosition
                    : auxiliary.smoother.position();
            // A listed group route supplies its own smoothing state, so local attack and release
            // don't apply to it. Otherwise the local smoother moves toward the targets above.
            auxiliary.smoother = groupRoute == null
                    ? MultipathRouteSmoother.advance(
                    auxiliary.smoother, nowNanos, targetGain, targetCutoff,
                    targetRouteAir, targetPosition, attack, release)
                    : groupRoute.state();

            // A newly created source already has every value written, so it skips updateSource in
            // the same pass. A failed update deletes the native source but keeps the entry, so a
            // targeted route gets a new source on the next refresh.
            boolean createdThisRefresh = false;
            if (auxiliary.sourceId == 0 && target != null) {
                auxiliary.sourceId = createSource(state, auxiliary, reason, nowNanos);
                createdThisRefresh = auxiliary.sourceId != 0;
            }
            if (auxiliary.sourceId != 0 && !createdThisRefresh && !updateSource(state, auxiliary, nowNanos)) {
                destroyAuxiliary(state, auxiliary, "update_failed");
            }
            // An entry is dropped only after the release time has passed since release started and
            // the smoother reports fully released. With a release of 150 ms, that is at least
            // 150,000,000 ns after the first update that left the route unselected.
            if (target == null && auxiliary.releaseStartedNanos > 0L
                    && nowNanos - auxiliary.releaseStartedNanos >= release * 1_000_000L
                    && MultipathRouteSmoother.released(auxiliary.smoother)) {
                destroyAuxiliary(state, auxiliary, "route_released");
                remove.add(auxiliary.routeId);
            }
        }
        remove.forEach(state.routes::remove);
        // A parent with no auxiliaries left is removed, but only if the map still holds this same
        // state.
        if (state.routes.isEmpty()) {
            PARENTS.remove(state.parentSourceId, state);
        }
    }

    /**
     * Binds an auxiliary's timing cursor to its target. Without route timing, the cursor is reset
     * and dropped. A missing cursor is created and forces a new epoch. A continuing route with a
     * cached update is retargeted within its current epoch. Otherwise the parent's epoch counter
     * advances and the cursor is activated with the voice key, target and times.
     */
    private static void configureRouteTiming(
            ParentState state,
            AuxiliaryState auxiliary,
            RendererTarget target,
            long nowNanos,
            boolean newTimingEpoch) {
        RendererTimingTarget timing = target.routeTiming;
        if (timing == null) {
            if (auxiliary.timingCursor != null) {
                auxiliary.timingCursor.reset();
            }
            auxiliary.timingCursor = null;
            auxiliary.timingUpdate = null;
            return;
        }
        if (auxiliary.timingCursor == null) {
            auxiliary.timingCursor = new RouteExcessDelayCursor();
            newTimingEpoch = true;
        }
        if (!newTimingEpoch && auxiliary.timingUpdate != null) {
            auxiliary.timingUpdate = auxiliary.timingCursor.retarget(
                    timing.target,
                    timing.receiveTimeSeconds,
                    timing.directEmissionTimeSeconds,
                    nowNanos);
            return;
        }
        // Epochs start at 1 and wrap from Long.MAX_VALUE back to 1, so zero and negative values
        // are never handed out.
        long epoch = state.nextRouteTimingEpoch == Long.MAX_VALUE
                ? 1L : state.nextRouteTimingEpoch + 1L;
        state.nextRouteTimingEpoch = epoch;
        auxiliary.timingUpdate = auxiliary.timingCursor.activate(
                timing.voiceKey,
                timing.target,
                timing.receiveTimeSeconds,
                timing.directEmissionTimeSeconds,
                epoch,
                nowNanos);
    }

    /**
     * Decides how many new targets fit. Active auxiliaries limit the count, while releasing ones
     * only occupy slots. Releasing entries are evicted as needed, first those whose smoother is
     * fully released and then any releasing one. Example with 4 entries (1 active, 3 releasing)
     * and 2 candidates: at most 3 may be new, 2 are desired and 0 slots are free. So 2 releasing
     * entries go and the first 2 candidates are admitted; if evictions fall short, fewer are
     * admitted.
     */
    private static List<RendererTarget> admitNewTargets(
            ParentState state,
            List<RendererTarget> orderedCandidates,
            String evictionReason) {
        if (orderedCandidates.isEmpty()) {
            return List.of();
        }
        int activeOwned = countActiveOwned(state);
        int maximumNewAdmissions = Math.max(
                0, MAX_AUXILIARIES_PER_PARENT - activeOwned);
        int desiredAdmissions = Math.min(
                orderedCandidates.size(), maximumNewAdmissions);
        if (desiredAdmissions == 0) {
            return List.of();
        }

        // Recomputed between the passes, because the silent pass may already have freed enough
        // slots.
        int freeSlots = MAX_AUXILIARIES_PER_PARENT - state.routes.size();
        int releasesRequired = Math.max(
                0, desiredAdmissions - freeSlots);
        if (releasesRequired > 0) {
            destroyReleasesForCapacity(
                    state, releasesRequired, true, evictionReason);
        }

        freeSlots = MAX_AUXILIARIES_PER_PARENT - state.routes.size();
        releasesRequired = Math.max(
                0, desiredAdmissions - freeSlots);
        if (releasesRequired > 0) {
            destroyReleasesForCapacity(
                    state, releasesRequired, false, evictionReason);
        }

        int actualFreeSlots = Math.max(
                0, MAX_AUXILIARIES_PER_PARENT - state.routes.size());
        int admittedCount = Math.min(
                desiredAdmissions, actualFreeSlots);
        return List.copyOf(
                orderedCandidates.subList(0, admittedCount));
    }

    /**
     * An auxiliary counts as active while it has a target; releasing ones are not counted.
     */
    private static int countActiveOwned(ParentState state) {
        return (int) state.routes.values().stream()
                .filter(auxiliary -> auxiliary.target != null)
                .count();
    }

    /**
     * Deletes up to required releasing auxiliaries; with silentOnly, only fully released ones
     * qualify. Order is earliest release start first, with entries that have no release stamp
     * last, then earlier creation time, then route id, so the choice is repeatable. The identity
     * check skips an entry that no longer maps to its id.
     */
    private static void destroyReleasesForCapacity(
            ParentState state,
            int required,
            boolean silentOnly,
            String reason) {
        if (required <= 0) {
            return;
        }
        List<AuxiliaryState> candidates = state.routes.values().stream()
                .filter(auxiliary -> auxiliary.target == null)
                .filter(auxiliary -> !silentOnly
                        || MultipathRouteSmoother.released(
                        auxiliary.smoother))
                .sorted(Comparator
                        .comparingLong((AuxiliaryState auxiliary) ->
                                auxiliary.releaseStartedNanos > 0L
                                        ? auxiliary.releaseStartedNanos
                                        : Long.MAX_VALUE)
                        .thenComparingLong(auxiliary -> auxiliary.createdNanos)
                        .thenComparing(auxiliary -> auxiliary.routeId))
                .toList();
        int destroyed = 0;
        for (AuxiliaryState auxiliary : candidates) {
            if (destroyed >= required) {
                break;
            }
            if (state.routes.get(auxiliary.routeId) != auxiliary) {
                continue;
            }
            destroyAuxiliary(state, auxiliary, reason);
            state.routes.remove(auxiliary.routeId, auxiliary);
            destroyed++;
        }
    }

    /**
     * Advances the cursor to now and caches the update on the auxiliary. Returns null when the
     * auxiliary has no route timing.
     */
    @Nullable
    private static RouteExcessDelayCursor.Update advanceRouteTiming(
            AuxiliaryState auxiliary, long nowNanos) {
        if (auxiliary.timingCursor == null) {
            return null;
        }
        auxiliary.timingUpdate = auxiliary.timingCursor.advance(nowNanos);
        return auxiliary.timingUpdate;
    }

    /**
     * Timing gain factor for the auxiliary's gain, or 1.0 without a cursor.
     */
    private static double timingGain(
            AuxiliaryState auxiliary, long nowNanos) {
        RouteExcessDelayCursor.Update timing =
                advanceRouteTiming(auxiliary, nowNanos);
        return timing == null ? 1.0 : timing.timingGain();
    }

    /**
     * Allocates and configures one auxiliary source and returns its id, or 0 on any failure. All
     * parent reads happen first, so nothing is allocated unless each one succeeds and the parent
     * has a buffer. The new id is committed to the auxiliary only after every write and the
     * optional play succeed. Until then the finally block rolls it back, deleting it at once or
     * queueing it.
     */
    private static int createSource(
            ParentState state,
            AuxiliaryState auxiliary,
            String reason,
            long nowNanos) {
        // Taken before any check, so each attempt, even a failed one, consumes a distinct epoch.
        long allocationEpoch = NEXT_ALLOCATION_EPOCH.incrementAndGet();
        int sourceId = 0;
        boolean committed = false;
        try {
            OpenAlOperations.Result<Integer> bufferResult =
                    sourceInt(state.parentSourceId, AL10.AL_BUFFER, "multipath.parent.buffer");
            OpenAlOperations.Result<Integer> loopingResult =
                    sourceInt(state.parentSourceId, AL10.AL_LOOPING, "multipath.parent.looping");
            OpenAlOperations.Result<Float> referenceResult =
                    sourceFloat(state.parentSourceId, AL10.AL_REFERENCE_DISTANCE, "multipath.parent.reference");
            OpenAlOperations.Result<Float> maximumResult =
                    sourceFloat(state.parentSourceId, AL10.AL_MAX_DISTANCE, "multipath.parent.maximum");
            OpenAlOperations.Result<Float> rolloffResult =
                    sourceFloat(state.parentSourceId, AL10.AL_ROLLOFF_FACTOR, "multipath.parent.rolloff");
            OpenAlOperations.Result<Float> minimumGainResult =
                    sourceFloat(state.parentSourceId, AL10.AL_MIN_GAIN, "multipath.parent.minimum_gain");
            OpenAlOperations.Result<Float> maximumGainResult =
                    sourceFloat(state.parentSourceId, AL10.AL_MAX_GAIN, "multipath.parent.maximum_gain");
            OpenAlOperations.Result<Float> pitchResult =
                    sourceFloat(state.parentSourceId, AL10.AL_PITCH, "multipath.parent.pitch");
            OpenAlOperations.Result<Float> parentGainResult =
                    sourceFloat(state.parentSourceId, AL10.AL_GAIN, "multipath.parent.gain");
            OpenAlOperations.Result<Integer> offsetResult =
                    sourceInt(state.parentSourceId, AL11.AL_SAMPLE_OFFSET, "multipath.parent.offset");
            OpenAlOperations.Result<Integer> parentStateResult =
                    sourceInt(state.parentSourceId, AL10.AL_SOURCE_STATE, "multipath.parent.state");
            // A parent with no bound buffer (0) has nothing to replay.
            if (!successful(
                    bufferResult, loopingResult, referenceResult, maximumResult,
                    rolloffResult, minimumGainResult, maximumGainResult,
                    pitchResult, parentGainResult, offsetResult, parentStateResult)
                    || bufferResult.value().orElse(0) == 0) {
                return 0;
            }
            int buffer = bufferResult.requireValue();
            int looping = loopingResult.requireValue();
            float reference = referenceResult.requireValue();
            float maximum = maximumResult.requireValue();
            float rolloff = rolloffResult.requireValue();
            float pitch = pitchResult.requireValue();
            float parentGain = parentGainResult.requireValue();
            int parentState = parentStateResult.requireValue();
            // These direct reads are the freshest values, so they overwrite the mirror and clear
            // any pending refresh flag.
            state.parentMirror.confirmCreation(
                    buffer,
                    looping,
                    pitch,
                    parentGain,
                    reference,
                    maximum,
                    rolloff,
                    parentState);

            // The id is captured outside the checked call. If the call reports an error after
            // OpenAL has already produced an id, that id can still be rolled back.
            int[] generatedId = new int[1];
            OpenAlOperations.Result<Integer> generated =
                    recordRendererWrite(checkedValue(
                            "multipath.auxiliary.generate",
                            () -> {
                                generatedId[0] =
                                        audioBackend.createSource();
                                return generatedId[0];
                            }
                    ));
            // A failed call or an id of 0 aborts creation. Any id that was produced is handed to
            // the finally block for rollback.
            if (!generated.success()
                    || generated.value().orElse(0) == 0) {
                sourceId = generatedId[0];
                return 0;
            }
            sourceId = generated.requireValue();
            int provisionalSourceId = sourceId;
            // An id that matches a queued cleanup in this context is not used. Returning with
            // sourceId set sends the id to rollback in finally.
            if (pendingOwnsSourceId(sourceId)) {
                OpenAlDiagnostics.recordRendererAllocationMismatch();
                return 0;
            }
            // The offset is floored at 0. An untimed route starts at the parent's current sample,
            // in step with it.
            int parentOffset = Math.max(
                    0, offsetResult.requireValue());
            int offset = parentOffset;
            int timedFrames = 0;
            int timedFrequency = 0;
            // Timed routes need a looping buffer with known frames and frequency, because the
            // delayed offset is taken modulo the buffer length. Without them, creation fails.
            if (auxiliary.timingCursor != null) {
                OpenAlOperations.Result<Integer> frequencyResult =
                        bufferInt(
                                buffer,
                                AL10.AL_FREQUENCY,
                                "multipath.route_timing.frequency");
                int frames = bufferFrames(buffer);
                if (!frequencyResult.success()
                        || looping != AL10.AL_TRUE
                        || frames <= 0) {
                    return 0;
                }
                timedFrames = frames;
                timedFrequency = frequencyResult.requireValue();
                offset = delayedLoopOffset(
                        parentOffset,
                        frames,
                        frequencyResult.requireValue(),
                        pitch,
                        advanceRouteTiming(
                                auxiliary, nowNanos).actualDelaySeconds());
                if (offset < 0) {
                    return 0;
                }
            }

            // Copies the parent's buffer, looping, attenuation, gain limits and pitch, sets
            // world-space positioning and seeks to the offset. The first failed write aborts
            // creation.
            if (!setSourceInt(sourceId, AL10.AL_BUFFER, buffer, "multipath.auxiliary.buffer")
                    || !setSourceInt(sourceId, AL10.AL_LOOPING, looping, "multipath.auxiliary.looping")
                    || !setSourceInt(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE,
                    "multipath.auxiliary.relative")
                    || !setSourceFloat(sourceId, AL10.AL_REFERENCE_DISTANCE, reference,
                    "multipath.auxiliary.reference")
                    || !setSourceFloat(sourceId, AL10.AL_MAX_DISTANCE, maximum,
                    "multipath.auxiliary.maximum")
                    || !setSourceFloat(sourceId, AL10.AL_ROLLOFF_FACTOR, rolloff,
                    "multipath.auxiliary.rolloff")
                    || !setSourceFloat(sourceId, AL10.AL_MIN_GAIN,
                    minimumGainResult.requireValue(),
                    "multipath.auxiliary.minimum_gain")
                    || !setSourceFloat(sourceId, AL10.AL_MAX_GAIN,
                    maximumGainResult.requireValue(),
                    "multipath.auxiliary.maximum_gain")
                    || !setSourceFloat(sourceId, AL10.AL_PITCH, pitch,
                    "multipath.auxiliary.pitch")
                    || !setSourceInt(sourceId, AL11.AL_SAMPLE_OFFSET, offset,
                    "multipath.auxiliary.offset")) {
                return 0;
            }

            // The smoother was already advanced in this refresh, so the source starts at the
            // smoothed position rather than the raw target.
            Vec3 position = auxiliary.smoother.position();
            if (!setSourcePosition(
                    sourceId,
                    position,
                    "multipath.auxiliary.position")) {
                // The flight recorder gets the failed position write with only the values known so
                // far; later fields are null.
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        sourceId,
                        allocationEpoch,
                        auxiliary.target == null
                                ? null
                                : auxiliary.target.targetPosition,
                        position,
                        null,
                        parentGain,
                        null,
                        null,
                        null,
                        null,
                        pitch,
                        null,
                        null,
                        null,
                        null,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        null,
                        null,
                        null,
                        false,
                        "auxiliary_position_write_failed");
                return 0;
            }
            // Distance compensation makes the auxiliary as loud as the parent would be at its
            // physical distance. With reference 1, maximum 16 and rolloff 1, physical distance 10
            // gives 0.4 and apparent distance 4 gives 0.8, so compensation is 0.5. The apparent
            // distance is floored at 0.01.
            double physicalDistance =
                    state.physicalSourcePosition.distanceTo(
                            state.listenerPosition);
            double apparentDistance =
                    Math.max(
                            0.01,
                            position.distanceTo(state.listenerPosition));
            double apparentAttenuation =
                    linearAttenuation(
                            apparentDistance,
                            reference,
                            maximum,
                            rolloff);
            double physicalAttenuation =
                    linearAttenuation(
                            physicalDistance,
                            reference,
                            maximum,
                            rolloff);
            float distanceCompensation = (float)
                    transportPositionCompensation(
                            physicalAttenuation,
                            apparentAttenuation);
            // Auxiliary gain is the parent gain floored at 0, times compensation, times timing
            // gain. setSourceFloat refuses a non-finite product.
            float timingGain = (float) timingGain(auxiliary, nowNanos);
            float auxiliaryGain = Math.max(0.0f, parentGain)
                    * distanceCompensation
                    * timingGain;
            if (!setSourceFloat(
                    sourceId,
                    AL10.AL_GAIN,
                    auxiliaryGain,
                    "multipath.auxiliary.gain")) {
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        sourceId,
                        allocationEpoch,
                        auxiliary.target == null
                                ? null
                                : auxiliary.target.targetPosition,
                        position,
                        position,
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        auxiliaryGain,
                        null,
                        pitch,
                        pitch,
                        null,
                        null,
                        null,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.WRITTEN,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.WRITTEN,
                        null,
                        false,
                        "auxiliary_gain_write_failed");
                return 0;
            }
            // Send gains scale with the smoothed route gain, and send cutoffs are capped by the
            // smoothed route cutoff. The environment is keyed by allocation epoch, so a recycled
            // id isn't confused with an earlier allocation.
            float[] routeSends = routeSendGains(state, auxiliary);
            float[] routeCutoffs = routeSendCutoffs(state, auxiliary);
            float routeGain = (float) auxiliary.smoother.gain();
            float routeCutoff = (float) auxiliary.smoother.cutoff();
            float routeAir = (float) auxiliary.smoother.routeAir();
            if (!audioBackend.applyEnvironment(
                    sourceId,
                    allocationEpoch,
                    routeGain,
                    routeCutoff,
                    routeAir,
                    routeSends,
                    routeCutoffs)) {
                return 0;
            }
            // The source is started only when the parent is playing. Otherwise it stays initial,
            // and updateSource starts it once the parent plays.
            if (parentState == AL10.AL_PLAYING
                    && !checkedRun(
                    "multipath.auxiliary.play",
                    () -> audioBackend.play(provisionalSourceId)).success()) {
                return 0;
            }
            // Recording what was just written lets the next updateSource skip unchanged writes.
            auxiliary.confirmPosition(position);
            auxiliary.confirmPitch(pitch);
            auxiliary.confirmGain(auxiliaryGain);
            auxiliary.confirmEnvironment(
                    routeGain,
                    routeCutoff,
                    routeAir,
                    routeSends,
                    routeCutoffs);
            auxiliary.confirmPlaybackState(
                    parentState == AL10.AL_PLAYING
                            ? AL10.AL_PLAYING
                            : AL10.AL_INITIAL);
            // Ownership moves to the auxiliary here, and committed stops the finally block from
            // rolling the id back.
            auxiliary.sourceId = sourceId;
            auxiliary.allocationEpoch = allocationEpoch;
            auxiliary.bufferId = buffer;
            auxiliary.routeTimingBufferFrames = timedFrames;
            auxiliary.routeTimingBufferFrequency = timedFrequency;
            auxiliary.lastParentOffset = parentOffset;
            auxiliary.lastAuxOffset = offset;
            auxiliary.createdNanos = nowNanos;
            committed = true;
            CREATED.incrementAndGet();
            recordLifecycle("auxiliary_created", state, auxiliary, reason);
            SpraFlightRecorderHooks.multipathPresentation(
                    state.groupId,
                    state.parentSourceId,
                    state.parentGeneration,
                    auxiliary.routeId,
                    auxiliary.previousRouteId,
                    sourceId,
                    allocationEpoch,
                    auxiliary.target == null
                            ? null
                            : auxiliary.target.targetPosition,
                    position,
                    position,
                    parentGain,
                    distanceCompensation,
                    timingGain,
                    auxiliaryGain,
                    auxiliaryGain,
                    pitch,
                    pitch,
                    routeGain,
                    routeCutoff,
                    routeAir,
                    SpraFlightRecorderEvent
                            .OpenAlWriteAction.WRITTEN,
                    SpraFlightRecorderEvent
                            .OpenAlWriteAction.WRITTEN,
                    SpraFlightRecorderEvent
                            .OpenAlWriteAction.WRITTEN,
                    SpraFlightRecorderEvent
                            .OpenAlWriteAction.WRITTEN,
                    true,
                    "auxiliary_created");
            debug("created", state, auxiliary, reason);
            return sourceId;
        } catch (Throwable throwable) {
            FAILED.incrementAndGet();
            Loggers.warn("Failed creating multipath auxiliary for parent {}: {}",
                    state.parentSourceId, throwable.getMessage());
            return 0;
        } finally {
            if (!committed && sourceId != 0) {
                rollbackProvisional(
                        state, sourceId, allocationEpoch);
            }
        }
    }

    /**
     * Brings an existing auxiliary in line with the smoother and the mirrored parent values.
     * Position, pitch, gain and environment are written only when they differ from what was last
     * confirmed. The first failure is reported to the flight recorder and returns false, and
     * refresh then deletes the source. After the writes, playback is synchronized with the parent
     * and drift is checked.
     */
    private static boolean updateSource(
            ParentState state,
            AuxiliaryState auxiliary,
            long nowNanos) {
        if (!isSource(auxiliary.sourceId)) {
            return false;
        }
        try {
            // A flagged presentation is re-read from OpenAL first. Nothing is written until pitch,
            // gain, reference, maximum and rolloff have each been confirmed at least once.
            if (state.parentMirror.presentationRefreshRequired()
                    && !refreshParentPresentation(state)) {
                return false;
            }
            if (!state.parentMirror.presentationConfirmed()) {
                return false;
            }
            Vec3 position = auxiliary.smoother.position();
            SpraFlightRecorderEvent
                    .OpenAlWriteAction positionAction =
                    setPositionIfChanged(
                            auxiliary,
                            position,
                            "multipath.update.position");
            // Each failure report below lists which writes had already happened, using the actions
            // returned so far.
            if (!positionAction.succeeded()) {
                RendererTarget failedTarget =
                        auxiliary.target;
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        failedTarget == null
                                ? null
                                : failedTarget.targetPosition,
                        position,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        null,
                        null,
                        null,
                        false,
                        "auxiliary_position_write_failed");
                return false;
            }
            float parentPitch = state.parentMirror.pitch();
            SpraFlightRecorderEvent
                    .OpenAlWriteAction pitchAction =
                    setPitchIfChanged(
                            auxiliary,
                            parentPitch,
                            "multipath.update.pitch");
            if (!pitchAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null
                                ? null
                                : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(
                                positionAction,
                                position),
                        null,
                        null,
                        null,
                        null,
                        null,
                        parentPitch,
                        null,
                        null,
                        null,
                        null,
                        positionAction,
                        null,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        null,
                        false,
                        "auxiliary_pitch_write_failed");
                return false;
            }

            // Mirrored values are sanitized here. Gain, reference and rolloff are floored at 0,
            // and maximum is raised to reference plus 0.001 when it isn't larger.
            float parentGain = Math.max(0.0f, state.parentMirror.gain());
            double physicalDistance =
                    state.physicalSourcePosition.distanceTo(state.listenerPosition);
            double apparentDistance = Math.max(
                    0.01,
                    position.distanceTo(state.listenerPosition));
            float reference = Math.max(0.0f, state.parentMirror.referenceDistance());
            float maximum = Math.max(reference + 0.001f, state.parentMirror.maximumDistance());
            float rolloff = Math.max(0.0f, state.parentMirror.rolloffFactor());
            double apparentAttenuation =
                    linearAttenuation(apparentDistance, reference, maximum, rolloff);
            double physicalAttenuation =
                    linearAttenuation(physicalDistance, reference, maximum, rolloff);
            float distanceCompensation =
                    (float) transportPositionCompensation(
                            physicalAttenuation,
                            apparentAttenuation);
            float timingGain = (float) timingGain(auxiliary, nowNanos);
            float timedGain = parentGain
                    * distanceCompensation
                    * timingGain;

            SpraFlightRecorderEvent
                    .OpenAlWriteAction gainAction =
                    setGainIfChanged(
                            auxiliary,
                            timedGain,
                            "multipath.update.gain");
            if (!gainAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null
                                ? null
                                : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(
                                positionAction,
                                position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        timedGain,
                        null,
                        parentPitch,
                        submittedValue(
                                pitchAction,
                                parentPitch),
                        null,
                        null,
                        null,
                        positionAction,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        pitchAction,
                        null,
                        false,
                        "auxiliary_gain_write_failed");
                return false;
            }
            float[] routeSends = routeSendGains(state, auxiliary);
            float[] routeSendCutoffs = routeSendCutoffs(state, auxiliary);
            SpraFlightRecorderEvent
                    .OpenAlWriteAction environmentAction =
                    applyEnvironmentIfChanged(
                            auxiliary,
                            (float) auxiliary.smoother.gain(),
                            (float) auxiliary.smoother.cutoff(),
                            (float) auxiliary.smoother.routeAir(),
                            routeSends,
                            routeSendCutoffs);
            if (!environmentAction.succeeded()) {
                SpraFlightRecorderHooks.multipathPresentation(
                        state.groupId,
                        state.parentSourceId,
                        state.parentGeneration,
                        auxiliary.routeId,
                        auxiliary.previousRouteId,
                        auxiliary.sourceId,
                        auxiliary.allocationEpoch,
                        auxiliary.target == null
                                ? null
                                : auxiliary.target.targetPosition,
                        position,
                        submittedPosition(
                                positionAction,
                                position),
                        parentGain,
                        distanceCompensation,
                        timingGain,
                        timedGain,
                        submittedValue(
                                gainAction,
                                timedGain),
                        parentPitch,
                        submittedValue(
                                pitchAction,
                                parentPitch),
                        (float) auxiliary.smoother.gain(),
                        (float) auxiliary.smoother.cutoff(),
                        (float) auxiliary.smoother.routeAir(),
                        positionAction,
                        gainAction,
                        pitchAction,
                        SpraFlightRecorderEvent
                                .OpenAlWriteAction.FAILED,
                        false,
                        "auxiliary_environment_write_failed");
                return false;
            }
            OpenAlOperations.Result<Integer> parentStateResult =
                    sourceInt(
                            state.parentSourceId,
                            AL10.AL_SOURCE_STATE,
                            "multipath.update.parent_state");
            OpenAlOperations.Result<Integer> auxStateResult =
                    sourceInt(
                            auxiliary.sourceId,
                            AL10.AL_SOURCE_STATE,
                            "multipath.update.aux_state");
            if (!parentStateResult.success()
                    || !auxStateResult.success()) {
                return false;
            }
            int parentState = parentStateResult.requireValue();
            int auxState = auxStateResult.requireValue();
            state.parentMirror.confirmPlaybackState(parentState);
            auxiliary.confirmPlaybackState(auxState);
            // When the parent is playing and the auxiliary is not, the auxiliary is seeked to the
            // desired offset before it plays. When the parent is paused, a playing auxiliary is
            // paused. Any other combination, such as a stopped parent, leaves the auxiliary's
            // state as it is.
            if (parentState == AL10.AL_PLAYING && auxState != AL10.AL_PLAYING) {
                OpenAlOperations.Result<Integer> offsetResult =
                        sourceInt(state.parentSourceId, AL11.AL_SAMPLE_OFFSET,
                                "multipath.update.parent_offset");
                if (!offsetResult.success()) {
                    return false;
                }
                // Read again here because the parent has moved on since creation.
                int parentOffset = Math.max(
                        0, offsetResult.requireValue());
                int offset = desiredPlaybackOffset(
                        state,
                        auxiliary,
                        parentOffset,
                        nowNanos);
                if (offset < 0) {
                    return false;
                }
                if (!setSourceInt(
                        auxiliary.sourceId,
                        AL11.AL_SAMPLE_OFFSET,
                        offset,
                        "multipath.update.offset")
                        || !checkedRun(
                        "multipath.update.play",
                        () -> audioBackend.play(auxiliary.sourceId))
                        .success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL10.AL_PLAYING);
            } else if (parentState == AL10.AL_PAUSED && auxState == AL10.AL_PLAYING) {
                if (!checkedRun(
                        "multipath.update.pause",
                        () -> audioBackend.pause(auxiliary.sourceId)).success()) {
                    return false;
                }
                auxiliary.confirmPlaybackState(AL10.AL_PAUSED);
            }
            // Timed auxiliaries are checked on every refresh; others only once DRIFT_CHECK_NANOS
            // has passed since their last check.
            if ((auxiliary.timingCursor != null
                    || nowNanos - auxiliary.lastDriftCheckNanos
                    >= DRIFT_CHECK_NANOS)
                    && !correctDrift(state, auxiliary, nowNanos)) {
                return false;
            }
            // Success is reported with each write's action, so the recorder can tell written
            // values from unchanged ones.
            RendererTarget telemetryTarget =
                    auxiliary.target;
            SpraFlightRecorderHooks.multipathPresentation(
                    state.groupId,
                    state.parentSourceId,
                    state.parentGeneration,
                    auxiliary.routeId,
                    auxiliary.previousRouteId,
                    auxiliary.sourceId,
                    auxiliary.allocationEpoch,
                    telemetryTarget == null
                            ? null
                            : telemetryTarget.targetPosition,
                    position,
                    submittedPosition(
                            positionAction,
                            position),
                    parentGain,
                    distanceCompensation,
                    timingGain,
                    timedGain,
                    submittedValue(
                            gainAction,
                            timedGain),
                    parentPitch,
                    submittedValue(
                            pitchAction,
                            parentPitch),
                    (float) auxiliary.smoother.gain(),
                    (float) auxiliary.smoother.cutoff(),
                    (float) auxiliary.smoother.routeAir(),
                    positionAction,
                    gainAction,
                    pitchAction,
                    environmentAction,
                    true,
                    "route_update");
            return true;
        } catch (Throwable throwable) {
            FAILED.incrementAndGet();
            return false;
        }
    }

    /**
     * Re-reads gain and attenuation from the parent source. All four reads must succeed, and
     * confirming them clears the refresh flag; pitch is not re-read.
     */
    private static boolean refreshParentPresentation(ParentState state) {
        OpenAlOperations.Result<Float> parentGain =
                sourceFloat(
                        state.parentSourceId,
                        AL10.AL_GAIN,
                        "multipath.update.parent_gain_fallback");
        OpenAlOperations.Result<Float> reference =
                sourceFloat(
                        state.parentSourceId,
                        AL10.AL_REFERENCE_DISTANCE,
                        "multipath.update.reference_fallback");
        OpenAlOperations.Result<Float> maximum =
                sourceFloat(
                        state.parentSourceId,
                        AL10.AL_MAX_DISTANCE,
                        "multipath.update.maximum_fallback");
        OpenAlOperations.Result<Float> rolloff =
                sourceFloat(
                        state.parentSourceId,
                        AL10.AL_ROLLOFF_FACTOR,
                        "multipath.update.rolloff_fallback");
        if (!successful(
                parentGain, reference, maximum, rolloff)) {
            return false;
        }
        state.parentMirror.confirm(
                new ParentPresentation(
                        parentGain.requireValue(),
                        reference.requireValue(),
                        maximum.requireValue(),
                        rolloff.requireValue()));
        return true;
    }

    /**
     * Compares the auxiliary's offset with the offset it should have, and seeks when they differ
     * by more than a threshold. The threshold is 1 ms of frames (at least 32) for timed routes and
     * 20 ms (at least 256) otherwise; at 44100 Hz that is 44 and 882 frames. Untimed seeks count
     * as resynchronizations and are logged, while timed ones only raise the seek count.
     */
    private static boolean correctDrift(ParentState state, AuxiliaryState auxiliary, long nowNanos) {
        // Stamped before any read, so the interval restarts even when the check fails.
        auxiliary.lastDriftCheckNanos = nowNanos;
        OpenAlOperations.Result<Integer> parentOffsetResult =
                sourceInt(state.parentSourceId, AL11.AL_SAMPLE_OFFSET,
                        "multipath.drift.parent_offset");
        OpenAlOperations.Result<Integer> auxiliaryOffsetResult =
                sourceInt(auxiliary.sourceId, AL11.AL_SAMPLE_OFFSET,
                        "multipath.drift.aux_offset");
        if (!parentOffsetResult.success() || !auxiliaryOffsetResult.success()) {
            return false;
        }
        int parentOffset = Math.max(0, parentOffsetResult.requireValue());
        int auxiliaryOffset = Math.max(
                0, auxiliaryOffsetResult.requireValue());
        auxiliary.lastParentOffset = parentOffset;
        auxiliary.lastAuxOffset = auxiliaryOffset;
        boolean routeTiming = auxiliary.timingCursor != null;
        // Timed routes reuse the frame count and frequency cached at creation; untimed ones query
        // the buffer each time.
        int frames = routeTiming
                ? auxiliary.routeTimingBufferFrames
                : bufferFrames(auxiliary.bufferId);
        int expectedOffset = desiredPlaybackOffset(
                state,
                auxiliary,
                parentOffset,
                nowNanos);
        if (expectedOffset < 0) {
            return false;
        }
        // Measured around the loop. With 88200 frames, expected 100 and actual 88150, the direct
        // gap is 88050 but the wrapped gap is 150.
        int difference = circularDifference(
                expectedOffset,
                auxiliaryOffset,
                frames);
        OpenAlOperations.Result<Integer> frequencyResult =
                routeTiming
                        ? null
                        : auxiliary.bufferId == 0
                        ? null
                        : bufferInt(
                        auxiliary.bufferId,
                        AL10.AL_FREQUENCY,
                        "multipath.drift.frequency");
        if (frequencyResult != null && !frequencyResult.success()) {
            return false;
        }
        int frequency = routeTiming
                ? auxiliary.routeTimingBufferFrequency
                : frequencyResult == null
                ? 0
                : frequencyResult.requireValue();
        int threshold = routeTiming
                ? Math.max(32, frequency > 0 ? frequency / 1_000 : 44)
                : Math.max(
                256, frequency > 0 ? frequency / 50 : 882);
        if (difference > threshold) {
            if (!setSourceInt(
                    auxiliary.sourceId,
                    AL11.AL_SAMPLE_OFFSET,
                    expectedOffset,
                    "multipath.drift.resynchronize")) {
                return false;
            }
            auxiliary.lastAuxOffset = expectedOffset;
            if (routeTiming) {
                auxiliary.routeTimingSeekCount++;
            } else {
                auxiliary.resyncCount++;
                RESYNCHRONIZED.incrementAndGet();
                recordLifecycle("playback_resynchronized", state, auxiliary,
                        "sample_drift=" + difference + ", threshold="
                                + threshold);
            }
        }
        return true;
    }

    /**
     * Undoes a creation that wasn't committed. The id is deleted at once, or queued as
     * uncommitted, so that a later successful drain counts it as a rollback rather than a
     * deletion.
     */
    private static void rollbackProvisional(
            ParentState state,
            int sourceId,
            long allocationEpoch) {
        OpenAlDiagnostics.recordMultipathAllocationRollback();
        if (cleanupNative(sourceId, allocationEpoch, true)) {
            OpenAlDiagnostics.recordMultipathRollbackDeletion();
            return;
        }
        retainPendingCleanup(
                new PendingCleanup(
                        state.parentSourceId,
                        state.parentGeneration,
                        state.contextEpoch,
                        sourceId,
                        allocationEpoch,
                        false));
    }

    /**
     * Releases the source's environment, then stops, unbinds and deletes the source. Environment
     * release errors are only counted. A failed existence query returns false so the caller queues
     * a retry, and a source that no longer exists counts as cleaned. The results of stop and
     * unbind are ignored; only the delete call decides success.
     */
    private static boolean cleanupNative(
            int sourceId,
            long allocationEpoch,
            boolean detachCurrentSource) {
        try {
            audioBackend.releaseEnvironment(
                    sourceId,
                    allocationEpoch,
                    detachCurrentSource);
        } catch (Throwable throwable) {
            FAILED.incrementAndGet();
        }
        OpenAlOperations.Result<Boolean> exists =
                sourceExistsResult(
                        sourceId,
                        "multipath.cleanup.exists");
        if (!exists.success()) {
            return false;
        }
        if (!exists.value().orElse(false)) {
            return true;
        }
        checkedRun(
                "multipath.cleanup.stop",
                () -> audioBackend.stop(sourceId));
        setSourceInt(
                sourceId,
                AL10.AL_BUFFER,
                0,
                "multipath.cleanup.unbuffer");
        return checkedRun(
                "multipath.cleanup.delete",
                () -> audioBackend.deleteSource(sourceId)).success();
    }

    /**
     * putIfAbsent keeps the first entry for a key, along with its attempt count. The queue size is
     * published to diagnostics after each change.
     */
    private static void retainPendingCleanup(
            PendingCleanup pending) {
        synchronized (PENDING_CLEANUP) {
            PENDING_CLEANUP.putIfAbsent(
                    new CleanupKey(
                            pending.contextEpoch,
                            pending.sourceId,
                            pending.allocationEpoch),
                    pending);
            OpenAlDiagnostics.pendingMultipathCleanup(
                    PENDING_CLEANUP.size());
        }
    }

    /**
     * Retries up to budget queued deletions, oldest first. Candidates are copied under the lock,
     * but native calls run outside it. An entry whose id is now held by a live auxiliary under a
     * different allocation epoch is dropped, because deleting it would remove that live source.
     * Failed attempts stay queued for the next drain.
     */
    private static void drainPendingCleanup(
            int budget,
            long currentContextEpoch) {
        List<PendingCleanup> candidates;
        synchronized (PENDING_CLEANUP) {
            candidates = PENDING_CLEANUP
                    .values()
                    .stream()
                    .limit(Math.max(0, budget))
                    .toList();
        }
        for (PendingCleanup pending : candidates) {
            CleanupKey key =
                    new CleanupKey(
                            pending.contextEpoch,
                            pending.sourceId,
                            pending.allocationEpoch);
            // Entries from another context are dropped without native calls, since their ids don't
            // belong to the current one.
            if (pending.contextEpoch != currentContextEpoch
                    || !audioBackend.contextCurrent(
                    pending.contextEpoch)) {
                synchronized (PENDING_CLEANUP) {
                    PENDING_CLEANUP.remove(key, pending);
                }
                continue;
            }
            if (liveAllocationUsesId(
                    pending.sourceId,
                    pending.allocationEpoch)) {
                OpenAlDiagnostics.recordRendererAllocationMismatch();
                synchronized (PENDING_CLEANUP) {
                    PENDING_CLEANUP.remove(key, pending);
                }
                continue;
            }
            // The budget limits how many entries are tried per drain, not how many times one entry
            // may be retried.
            pending.attempts++;
            if (cleanupNative(
                    pending.sourceId,
                    pending.allocationEpoch,
                    true)) {
                synchronized (PENDING_CLEANUP) {
                    PENDING_CLEANUP.remove(key, pending);
                }
                if (pending.committed) {
                    DELETED.incrementAndGet();
                } else {
                    OpenAlDiagnostics
                            .recordMultipathRollbackDeletion();
                }
            }
        }
        synchronized (PENDING_CLEANUP) {
            OpenAlDiagnostics.pendingMultipathCleanup(
                    PENDING_CLEANUP.size());
        }
    }

    /**
     * True when a queued cleanup in the current context already names this id; createSource then
     * gives up the new allocation.
     */
    private static boolean pendingOwnsSourceId(int sourceId) {
        long currentContextEpoch = audioBackend.contextEpoch();
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.keySet().stream().anyMatch(
                    key -> key.contextEpoch == currentContextEpoch
                            && key.sourceId == sourceId);
        }
    }

    /**
     * Scans every parent, locking each in turn, for an auxiliary that holds the id under any
     * allocation other than the excluded one.
     */
    private static boolean liveAllocationUsesId(
            int sourceId,
            long excludedAllocationEpoch) {
        for (ParentState parent : PARENTS.values()) {
            synchronized (parent) {
                for (AuxiliaryState auxiliary
                        : parent.routes.values()) {
                    if (auxiliary.sourceId == sourceId
                            && auxiliary.allocationEpoch
                            != excludedAllocationEpoch) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each send gain is scaled by the smoothed route gain and clamped to 0..1: send 0.8 with route
     * gain 0.5 gives 0.4.
     */
    private static float[] routeSendGains(ParentState state, AuxiliaryState auxiliary) {
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            result[index] = (float) Mth.clamp(state.sendGains[index] * auxiliary.smoother.gain(), 0.0, 1.0);
        }
        return result;
    }

    /**
     * Each send cutoff is capped by the smoothed route cutoff: send 1.0 with route cutoff 0.6
     * gives 0.6.
     */
    private static float[] routeSendCutoffs(ParentState state, AuxiliaryState auxiliary) {
        float[] result = new float[4];
        for (int index = 0; index < result.length; index++) {
            result[index] = Math.min(state.sendCutoffs[index], (float) auxiliary.smoother.cutoff());
        }
        return result;
    }

    /**
     * Checked source read, counted as one renderer read when attempted.
     */
    private static OpenAlOperations.Result<Integer> sourceInt(
            int sourceId,
            int parameter,
            String boundary) {
        return recordRendererRead(
                checkedValue(boundary, () ->
                        audioBackend.getSourceInt(
                                sourceId,
                                parameter)));
    }

    /**
     * A non-finite value becomes an exception inside the checked call, so callers see a failed
     * Result instead of a NaN or an infinity.
     */
    private static OpenAlOperations.Result<Float> sourceFloat(
            int sourceId,
            int parameter,
            String boundary) {
        return recordRendererRead(
                checkedValue(boundary, () -> {
                    float value =
                            audioBackend.getSourceFloat(
                                    sourceId,
                                    parameter);
                    if (!Float.isFinite(value)) {
                        throw new IllegalStateException(
                                "non-finite source value");
                    }
                    return value;
                }));
    }

    /**
     * Checked buffer read, counted the same way as the source reads.
     */
    private static OpenAlOperations.Result<Integer> bufferInt(
            int bufferId,
            int parameter,
            String boundary) {
        return recordRendererRead(
                checkedValue(boundary, () ->
                        audioBackend.getBufferInt(
                                bufferId,
                                parameter)));
    }

    /**
     * Checked write that only returns whether it succeeded; checkedRun counts it as a renderer
     * write.
     */
    private static boolean setSourceInt(
            int sourceId,
            int parameter,
            int value,
            String boundary) {
        return checkedRun(
                boundary,
                () -> audioBackend.setSourceInt(
                        sourceId,
                        parameter,
                        value)).success();
    }

    /**
     * Non-finite values are refused before any native call.
     */
    private static boolean setSourceFloat(
            int sourceId,
            int parameter,
            float value,
            String boundary) {
        if (!Float.isFinite(value)) {
            return false;
        }
        return checkedRun(
                boundary,
                () -> audioBackend.setSourceFloat(
                        sourceId,
                        parameter,
                        value)).success();
    }

    /**
     * A null or non-finite position is refused; the components are narrowed to float for OpenAL.
     */
    private static boolean setSourcePosition(
            int sourceId,
            Vec3 position,
            String boundary) {
        if (position == null
                || !Double.isFinite(position.x)
                || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) {
            return false;
        }
        return checkedRun(
                boundary,
                () -> audioBackend.setSourcePosition(
                        sourceId,
                        (float) position.x,
                        (float) position.y,
                        (float) position.z)).success();
    }

    /**
     * Returns UNCHANGED_CONFIRMED and counts a no-op, without calling OpenAL, when the float bits
     * match the last confirmed position. Otherwise it writes the position and confirms it. Raw
     * bits are compared, so any bit difference, including 0.0 against -0.0, causes a write.
     */
    private static SpraFlightRecorderEvent
    .OpenAlWriteAction setPositionIfChanged(
            AuxiliaryState auxiliary,
            Vec3 position,
            String boundary) {
        if (position == null
                || !Double.isFinite(position.x)
                || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        float x = (float) position.x;
        float y = (float) position.y;
        float z = (float) position.z;
        if (auxiliary.positionMatches(x, y, z)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!setSourcePosition(
                auxiliary.sourceId,
                position,
                boundary)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmPosition(x, y, z);
        return SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN;
    }

    /**
     * Same write-if-changed rule as for position, applied to pitch.
     */
    private static SpraFlightRecorderEvent
    .OpenAlWriteAction setPitchIfChanged(
            AuxiliaryState auxiliary,
            float pitch,
            String boundary) {
        if (!Float.isFinite(pitch)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        if (auxiliary.pitchMatches(pitch)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!setSourceFloat(
                auxiliary.sourceId,
                AL10.AL_PITCH,
                pitch,
                boundary)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmPitch(pitch);
        return SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN;
    }

    /**
     * Same write-if-changed rule, applied to gain.
     */
    private static SpraFlightRecorderEvent
    .OpenAlWriteAction setGainIfChanged(
            AuxiliaryState auxiliary,
            float gain,
            String boundary) {
        if (!Float.isFinite(gain)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        if (auxiliary.gainMatches(gain)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!setSourceFloat(
                auxiliary.sourceId,
                AL10.AL_GAIN,
                gain,
                boundary)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmGain(gain);
        return SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN;
    }

    /**
     * Writes the route's filter and send settings unless both the local and backend checks agree
     * nothing changed. After a successful write, the local record is updated so the next call can
     * compare against it.
     */
    private static SpraFlightRecorderEvent
    .OpenAlWriteAction applyEnvironmentIfChanged(
            AuxiliaryState auxiliary,
            float gain,
            float cutoff,
            float airAbsorption,
            float[] sendGains,
            float[] sendCutoffs) {
        // A skip requires both the local record and the backend to agree that the state is
        // current. A backend that does not track applied state reports false, so it always
        // rewrites.
        if (auxiliary.environmentMatches(
                gain,
                cutoff,
                airAbsorption,
                sendGains,
                sendCutoffs)
                && audioBackend.environmentStateCurrent(
                auxiliary.sourceId,
                auxiliary.allocationEpoch,
                gain,
                cutoff,
                airAbsorption,
                sendGains,
                sendCutoffs)) {
            recordRendererExactNoOps(1L);
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.UNCHANGED_CONFIRMED;
        }
        if (!audioBackend.applyEnvironment(
                auxiliary.sourceId,
                auxiliary.allocationEpoch,
                gain,
                cutoff,
                airAbsorption,
                sendGains,
                sendCutoffs)) {
            return SpraFlightRecorderEvent
                    .OpenAlWriteAction.FAILED;
        }
        auxiliary.confirmEnvironment(
                gain,
                cutoff,
                airAbsorption,
                sendGains,
                sendCutoffs);
        return SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN;
    }

    /**
     * Telemetry reports the position only when it was actually written; unchanged or failed writes
     * report null.
     */
    @Nullable
    private static Vec3 submittedPosition(
            SpraFlightRecorderEvent.OpenAlWriteAction action,
            Vec3 position) {
        return action
                == SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN ? position : null;
    }

    /**
     * Same rule as submittedPosition, for float values.
     */
    @Nullable
    private static Float submittedValue(
            SpraFlightRecorderEvent.OpenAlWriteAction action,
            float value) {
        return action
                == SpraFlightRecorderEvent
                .OpenAlWriteAction.WRITTEN
                ? Float.valueOf(value) : null;
    }

    /**
     * A null result counts as a failure, so a missing read can't pass.
     */
    private static boolean successful(
            OpenAlOperations.Result<?>... results) {
        for (OpenAlOperations.Result<?> result : results) {
            if (result == null || !result.success()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the supplier through OpenAlOperations.checked with the AL domain, a boundary label and
     * the backend's error query. It records no perf counter itself, so read helpers wrap it in
     * recordRendererRead.
     */
    private static <T> OpenAlOperations.Result<T> checkedValue(
            String boundary,
            OpenAlOperations.CheckedSupplier<T> operation) {
        return OpenAlOperations.checked(
                OpenAlOperations.Domain.AL,
                boundary,
                audioBackend::error,
                operation);
    }

    /**
     * Adapts a void operation to the value form and counts it as a renderer write.
     */
    private static OpenAlOperations.Result<Void> checkedRun(
            String boundary,
            OpenAlOperations.CheckedRunnable operation) {
        return recordRendererWrite(
                OpenAlOperations.checked(
                        OpenAlOperations.Domain.AL,
                        boundary,
                        audioBackend::error,
                        () -> {
                            operation.run();
                            return null;
                        }));
    }

    /**
     * Counts one renderer read when the operation was attempted; the result passes through
     * unchanged.
     */
    private static <T> OpenAlOperations.Result<T>
    recordRendererRead(OpenAlOperations.Result<T> result) {
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics
                    .recordOpenAlWork(
                            SoundPhysicsPerfDiagnostics
                                    .OpenAlPath.RENDERER,
                            1L, 0L, 0L, 0L);
        }
        return result;
    }

    /**
     * Counts one renderer write when the operation was attempted; the result passes through
     * unchanged.
     */
    private static <T> OpenAlOperations.Result<T>
    recordRendererWrite(OpenAlOperations.Result<T> result) {
        if (result.attempted()) {
            SoundPhysicsPerfDiagnostics
                    .recordOpenAlWork(
                            SoundPhysicsPerfDiagnostics
                                    .OpenAlPath.RENDERER,
                            0L, 1L, 0L, 0L);
        }
        return result;
    }

    /**
     * Counts writes that were skipped because the value was already confirmed.
     */
    private static void recordRendererExactNoOps(long count) {
        SoundPhysicsPerfDiagnostics.recordOpenAlWork(
                SoundPhysicsPerfDiagnostics.OpenAlPath.RENDERER,
                0L, 0L, 0L, count);
    }

    /**
     * Frame count from the byte size: size times 8, divided by bits times channels. A 176400-byte,
     * 16-bit stereo buffer gives 176400 * 8 / 32 = 44100 frames. Returns 0 for buffer 0, for a
     * failed read, or for a bit depth or channel count of 0 or less.
     */
    private static int bufferFrames(int buffer) {
        if (buffer == 0) {
            return 0;
        }
        OpenAlOperations.Result<Integer> size =
                bufferInt(
                        buffer,
                        AL10.AL_SIZE,
                        "multipath.buffer.size");
        OpenAlOperations.Result<Integer> bits =
                bufferInt(
                        buffer,
                        AL10.AL_BITS,
                        "multipath.buffer.bits");
        OpenAlOperations.Result<Integer> channels =
                bufferInt(
                        buffer,
                        AL10.AL_CHANNELS,
                        "multipath.buffer.channels");
        if (!successful(size, bits, channels)
                || bits.requireValue() <= 0
                || channels.requireValue() <= 0) {
            return 0;
        }
        return Math.max(
                0,
                size.requireValue() * 8
                        / (bits.requireValue()
                        * channels.requireValue()));
    }

    /**
     * The offset the auxiliary should be at. For untimed routes it is the parent's offset; for
     * timed ones it is the parent's offset minus the current delay. It returns -1 when the offset
     * can't be derived: the parent isn't confirmed as looping, there is no buffer, the cached
     * sizes are unknown or there is no timing update. Callers treat -1 as a failure.
     */
    private static int desiredPlaybackOffset(
            ParentState state,
            AuxiliaryState auxiliary,
            int parentOffset,
            long nowNanos) {
        if (auxiliary.timingCursor == null) {
            return parentOffset;
        }
        if (!state.parentMirror.looping()
                || auxiliary.bufferId == 0) {
            return -1;
        }
        RouteExcessDelayCursor.Update timing =
                advanceRouteTiming(auxiliary, nowNanos);
        if (auxiliary.routeTimingBufferFrames <= 0
                || auxiliary.routeTimingBufferFrequency <= 0
                || timing == null) {
            return -1;
        }
        return delayedLoopOffset(
                parentOffset,
                auxiliary.routeTimingBufferFrames,
                auxiliary.routeTimingBufferFrequency,
                state.parentMirror.pitch(),
                timing.actualDelaySeconds());
    }

    /**
     * Moves back from the parent's offset by the delay in frames and wraps around the loop. The
     * lag is delay times frequency times pitch, rounded. So 0.05 s at 44100 Hz and pitch 1 is 2205
     * frames, and parent offset 1000 in an 88200-frame loop gives floorMod(1000 - 2205, 88200) =
     * 86995. Pitch 2 doubles the lag. Invalid or negative input, or a lag too large for a long,
     * returns -1.
     */
    static int delayedLoopOffset(
            int parentOffset,
            int frames,
            int frequency,
            float pitch,
            double delaySeconds) {
        if (parentOffset < 0
                || frames <= 0
                || frequency <= 0
                || !Float.isFinite(pitch)
                || pitch <= 0.0f
                || !Double.isFinite(delaySeconds)
                || delaySeconds < 0.0) {
            return -1;
        }
        double delayedFrames =
                delaySeconds * frequency * pitch;
        if (!Double.isFinite(delayedFrames)
                || delayedFrames > Long.MAX_VALUE) {
            return -1;
        }
        long lag = Math.max(0L, Math.round(delayedFrames));
        return Math.floorMod(parentOffset - lag, frames);
    }

    /**
     * Shortest distance between two offsets on a loop of the given length; with frames of 0 or
     * less it is the plain absolute difference. a=100, b=88150, frames=88200 gives 150.
     */
    static int circularDifference(int a, int b, int frames) {
        int direct = Math.abs(a - b);
        return frames <= 0
                ? direct
                : Math.min(direct, Math.max(0, frames - direct));
    }

    /**
     * Linear distance model: full gain up to reference, falling by rolloff over the span to
     * maximum, clamped to 0..1. Reference 1, maximum 16 and rolloff 1 at distance 10 give 1 - 9/15
     * = 0.4. When maximum doesn't exceed reference, it becomes a step: 1 at or inside reference, 0
     * beyond.
     */
    public static double linearAttenuation(
            double distance,
            double reference,
            double maximum,
            double rolloff) {
        if (maximum <= reference + 0.000000001) {
            return distance <= reference ? 1.0 : 0.0;
        }
        double clamped = Mth.clamp(distance, reference, maximum);
        return Mth.clamp(
                1.0
                        - rolloff
                        * (clamped - reference)
                        / (maximum - reference),
                0.0,
                1.0);
    }

    /**
     * Ratio of physical to apparent attenuation, clamped to 0..16, so 0.4 over 0.8 gives 0.5. A
     * non-finite input, a negative physical value or an apparent attenuation of 0 or less gives 0,
     * which mutes the auxiliary instead of dividing by zero.
     */
    static double transportPositionCompensation(
            double physicalAttenuation,
            double apparentAttenuation) {
        if (!Double.isFinite(physicalAttenuation)
                || !Double.isFinite(apparentAttenuation)
                || physicalAttenuation < 0.0
                || apparentAttenuation <= 0.0) {
            return 0.0;
        }
        return Mth.clamp(
                physicalAttenuation
                        / Math.max(
                        0.0001,
                        apparentAttenuation),
                0.0,
                16.0);
    }

    /**
     * Route air absorption scales the base factor by route length over apparent distance, clamped
     * to 0..10: base 0.5, route 12 and apparent 4 give 1.5. Non-finite or non-positive inputs give
     * 0.
     */
    static double routeAirAbsorption(
            double baseFactor,
            double routeLength,
            double apparentDistance) {
        if (!Double.isFinite(baseFactor)
                || !Double.isFinite(routeLength)
                || !Double.isFinite(apparentDistance)
                || baseFactor <= 0.0
                || routeLength <= 0.0
                || apparentDistance <= 0.0) {
            return 0.0;
        }
        return Mth.clamp(
                baseFactor * routeLength / apparentDistance,
                0.0,
                10.0);
    }

    /**
     * The route's cutoff, capped by the spectral ceiling and clamped to 0..1, so 0.9 under a
     * ceiling of 0.6 gives 0.6. Non-finite input gives the lowest value, 0.
     */
    static double boundedRouteCutoff(
            double routeCutoff,
            double sameDistanceCeiling) {
        if (!Double.isFinite(routeCutoff)
                || !Double.isFinite(sameDistanceCeiling)) {
            return 0.0;
        }
        return Mth.clamp(
                Math.min(
                        routeCutoff,
                        sameDistanceCeiling),
                0.0,
                1.0);
    }

    /**
     * Builds a compatibility graph between orphans and remaining targets and accepts only mutually
     * unique pairs. Surviving pairs must pass transportGuard. Example: A fits only X, and B fits X
     * and Y. X has two suitors, so A's edge isn't unique; B has two options and is ambiguous.
     * Neither is handed off.
     */
    private static List<LineageHandoff> resolveLineage(
            ParentState state,
            List<AuxiliaryState> orphans,
            Map<String, RendererTarget> targets) {
        Map<AuxiliaryState, List<RendererTarget>> edges =
                new LinkedHashMap<>();
        Map<RendererTarget, List<AuxiliaryState>> reverse =
                new LinkedHashMap<>();
        for (AuxiliaryState orphan : orphans) {
            List<RendererTarget> compatible = new ArrayList<>();
            for (RendererTarget next : targets.values()) {
                // Lineage is limited to untimed pairs; a route with timing on either side only
                // continues through its exact id.
                if (orphan.target.routeTiming != null
                        || next.routeTiming != null) {
                    continue;
                }
                boolean sameExteriorTerminal =
                        sameAuthorizedExteriorTerminal(
                                orphan.target,
                                next);
                boolean genericCompatible =
                        MultipathRouteSearch
                                .presentationLineageCompatible(
                                        orphan.target.candidate,
                                        next.candidate);
                boolean bothExterior =
                        orphan.target.routeClass
                                == MultipathRouteSearch.RouteClass
                                .EXTERIOR_APERTURE
                                && next.routeClass
                                == MultipathRouteSearch.RouteClass
                                .EXTERIOR_APERTURE;
                // The rejection is counted whenever either side is exterior and the two don't
                // share a terminal. A mixed exterior and plain aperture pair can still continue
                // through the generic check below.
                if (!sameExteriorTerminal
                        && isExteriorTerminalPair(
                        orphan.target,
                        next)) {
                    PRESENTATION_EXTERIOR_TERMINAL_REJECTED
                            .incrementAndGet();
                    recordLifecycle(
                            "presentation_exterior_terminal_rejected",
                            state,
                            orphan,
                            exteriorTerminalRejectionReason(
                                    orphan.target,
                                    next)
                                    + " old=" + orphan.routeId
                                    + " new=" + next.exactRouteId);
                }
                // Two exterior targets with different terminals can't use the generic path.
                if (bothExterior && !sameExteriorTerminal) {
                    genericCompatible = false;
                }
                if (!genericCompatible
                        && !sameExteriorTerminal) {
                    continue;
                }
                String rejected =
                        transportGuard(
                                orphan.target,
                                next,
                                sameExteriorTerminal);
                if (rejected != null) {
                    PRESENTATION_TRANSPORT_GUARD_REJECTED
                            .incrementAndGet();
                    recordLifecycle(
                            "presentation_transport_guard_rejected",
                            state,
                            orphan,
                            rejected
                                    + " old=" + orphan.routeId
                                    + " new=" + next.exactRouteId);
                    continue;
                }
                compatible.add(next);
                reverse.computeIfAbsent(next, ignored -> new ArrayList<>())
                        .add(orphan);
            }
            edges.put(orphan, compatible);
        }
        List<LineageHandoff> accepted = new ArrayList<>();
        boolean ambiguous = false;
        for (Map.Entry<AuxiliaryState, List<RendererTarget>> entry : edges.entrySet()) {
            AuxiliaryState orphan = entry.getKey();
            List<RendererTarget> compatible = entry.getValue();
            if (compatible.isEmpty()) {
                PRESENTATION_LINEAGE_UNMATCHED.incrementAndGet();
                recordLifecycle("presentation_lineage_unmatched", state, orphan, "no_unique_physical_successor");
                continue;
            }
            // Accepted only when the orphan has exactly one target and that target has exactly one
            // orphan. reverse has an entry for every target that appears in any list, so get
            // doesn't return null here.
            if (compatible.size() == 1 && reverse.get(compatible.getFirst()).size() == 1) {
                RendererTarget target = compatible.getFirst();
                accepted.add(new LineageHandoff(
                        orphan,
                        target,
                        sameAuthorizedExteriorTerminal(
                                orphan.target,
                                target)));
            } else {
                ambiguous = true;
            }
        }
        // Ambiguity is counted once per update and logged against the first orphan, listing every
        // orphan and target id.
        if (ambiguous && !orphans.isEmpty()) {
            PRESENTATION_LINEAGE_AMBIGUOUS.incrementAndGet();
            recordLifecycle("presentation_lineage_ambiguous", state, orphans.getFirst(),
                    "orphans=" + orphans.stream().map(value -> value.routeId).toList()
                            + ", targets=" + targets.keySet() + ", mutual_uniqueness_required");
        }
        return List.copyOf(accepted);
    }

    /**
     * Returns the first reason two targets can't be treated as one continuing route, or null.
     * Finiteness is always checked, and a shared exterior terminal skips every other guard.
     * Otherwise these must hold, in order: class family, bend count, material signature, gain
     * ratio, route length delta and ratio, air absorption delta and cutoff delta.
     */
    @Nullable
    private static String transportGuard(
            RendererTarget oldTarget,
            RendererTarget next,
            boolean sameExteriorTerminal) {
        if (!oldTarget.finite() || !next.finite()) {
            return "non_finite_target";
        }
        if (sameExteriorTerminal) {
            return null;
        }
        if (!sameRouteClassFamily(
                oldTarget.routeClass,
                next.routeClass)) {
            return "route_class";
        }
        if (oldTarget.bendCount != next.bendCount) {
            return "bend_signature";
        }
        if (oldTarget.materialCrossings != next.materialCrossings
                || !oldTarget.materials.equals(next.materials)) {
            return "material_signature";
        }
        if (oldTarget.targetGain <= LINEAGE_EPSILON
                || next.targetGain <= LINEAGE_EPSILON) {
            return "gain_epsilon";
        }
        double gainRatio =
                Math.max(oldTarget.targetGain, next.targetGain)
                        / Math.min(oldTarget.targetGain, next.targetGain);
        if (gainRatio > MAX_LINEAGE_GAIN_RATIO) {
            return "gain_ratio=" + gainRatio;
        }
        if (oldTarget.targetRouteLength <= LINEAGE_EPSILON
                || next.targetRouteLength <= LINEAGE_EPSILON) {
            return "route_length_epsilon";
        }
        double lengthRatio = next.targetRouteLength / oldTarget.targetRouteLength;
        if (Math.abs(next.targetRouteLength - oldTarget.targetRouteLength)
                > MAX_LINEAGE_ROUTE_LENGTH_DELTA) {
            return "route_length_delta";
        }
        if (lengthRatio < MIN_LINEAGE_ROUTE_LENGTH_RATIO
                || lengthRatio > MAX_LINEAGE_ROUTE_LENGTH_RATIO) {
            return "route_length_ratio=" + lengthRatio;
        }
        if (Math.abs(next.targetRouteAir - oldTarget.targetRouteAir)
                > MAX_LINEAGE_ROUTE_AIR_DELTA) {
            return "route_air_delta";
        }
        if (Math.abs(next.boundedTargetCutoff - oldTarget.boundedTargetCutoff)
                > MAX_LINEAGE_CUTOFF_DELTA) {
            return "cutoff_delta";
        }
        return null;
    }

    /**
     * True only when exteriorTerminalRejectionReason finds nothing wrong.
     */
    private static boolean sameAuthorizedExteriorTerminal(
            @Nullable RendererTarget oldTarget,
            @Nullable RendererTarget next) {
        return exteriorTerminalRejectionReason(oldTarget, next) == null;
    }

    /**
     * True when both targets exist and at least one of them is an exterior aperture.
     */
    private static boolean isExteriorTerminalPair(
            @Nullable RendererTarget oldTarget,
            @Nullable RendererTarget next) {
        return oldTarget != null
                && next != null
                && (oldTarget.routeClass
                == MultipathRouteSearch.RouteClass
                .EXTERIOR_APERTURE
                || next.routeClass
                == MultipathRouteSearch.RouteClass
                .EXTERIOR_APERTURE);
    }

    /**
     * Checks in order that two exterior-aperture targets are the same authorized terminal, and
     * returns the first failing reason. The checks cover finiteness, class, funding, authorization
     * proofs, matching ownership other than UNRELATED, acoustic space, proof domain and portal
     * ids. They also cover arrival position within 0.1, arrival direction within 5 degrees and the
     * same last throat.
     */
    @Nullable
    private static String exteriorTerminalRejectionReason(
            @Nullable RendererTarget oldTarget,
            @Nullable RendererTarget next) {
        if (oldTarget == null
                || next == null
                || !oldTarget.finite()
                || !next.finite()) {
            return "non_finite";
        }
        if (oldTarget.routeClass
                != MultipathRouteSearch.RouteClass
                .EXTERIOR_APERTURE
                || next.routeClass
                != MultipathRouteSearch.RouteClass
                .EXTERIOR_APERTURE) {
            return "route_class";
        }
        if (oldTarget.targetGain <= LINEAGE_EPSILON
                || next.targetGain <= LINEAGE_EPSILON
                || !Double.isFinite(oldTarget.targetGain)
                || !Double.isFinite(next.targetGain)) {
            return "unfunded";
        }
        MultipathRouteSearch.ExteriorApertureEvidence oldEvidence =
                oldTarget.candidate.exteriorEvidence();
        MultipathRouteSearch.ExteriorApertureEvidence nextEvidence =
                next.candidate.exteriorEvidence();
        if (oldEvidence == null
                || nextEvidence == null
                || oldEvidence.proof() == null
                || nextEvidence.proof() == null) {
            return "authorization";
        }
        if (!oldEvidence.proof().authorized()
                || !nextEvidence.proof().authorized()) {
            return "authorization";
        }
        if (oldEvidence.ownership()
                == MultipathRouteSearch.ExteriorOwnership
                .UNRELATED
                || nextEvidence.ownership()
                == MultipathRouteSearch.ExteriorOwnership
                .UNRELATED
                || oldEvidence.ownership()
                != nextEvidence.ownership()) {
            return "ownership";
        }
        if (!Objects.equals(
                oldTarget.acousticSpaceId,
                next.acousticSpaceId)) {
            return "space";
        }
        if (!Objects.equals(
                oldEvidence.proof().domain(),
                nextEvidence.proof().domain())
                || !Objects.equals(
                oldEvidence.proofPortalId(),
                nextEvidence.proofPortalId())
                || !Objects.equals(
                oldEvidence.arrivalPortalId(),
                nextEvidence.arrivalPortalId())) {
            return "domain";
        }
        if (oldTarget.targetPosition.distanceTo(
                next.targetPosition)
                > EXTERIOR_TERMINAL_POSITION_TOLERANCE) {
            return "arrival_position";
        }
        Vec3 oldDirection =
                oldTarget.candidate.arrivalDirection();
        Vec3 nextDirection =
                next.candidate.arrivalDirection();
        // Both directions are normalized, so the dot product is the cosine of the angle between
        // them.
        if (!finiteDirection(oldDirection)
                || !finiteDirection(nextDirection)
                || oldDirection.normalize()
                .dot(nextDirection.normalize())
                < EXTERIOR_TERMINAL_DIRECTION_COSINE) {
            return "arrival_direction";
        }
        if (oldTarget.candidate.routeThroats().isEmpty()
                || next.candidate.routeThroats().isEmpty()
                || !sameTerminalThroat(
                oldTarget.candidate.routeThroats()
                        .getLast(),
                next.candidate.routeThroats()
                        .getLast())) {
            return "terminal_throat";
        }
        return null;
    }

    /**
     * Finite and long enough to normalize, meaning a squared length above LINEAGE_EPSILON.
     */
    private static boolean finiteDirection(
            @Nullable Vec3 direction) {
        return direction != null
                && Double.isFinite(direction.x)
                && Double.isFinite(direction.y)
                && Double.isFinite(direction.z)
                && direction.lengthSqr() > LINEAGE_EPSILON;
    }

    /**
     * Same stable id, acoustic space and local cell, with local positions within 0.1 of each
     * other.
     */
    private static boolean sameTerminalThroat(
            MultipathRouteSearch.RouteThroat oldThroat,
            MultipathRouteSearch.RouteThroat nextThroat) {
        return oldThroat != null
                && nextThroat != null
                && Objects.equals(
                oldThroat.stableId(),
                nextThroat.stableId())
                && Objects.equals(
                oldThroat.acousticSpaceId(),
                nextThroat.acousticSpaceId())
                && Objects.equals(
                oldThroat.localCell(),
                nextThroat.localCell())
                && oldThroat.localPosition()
                .distanceTo(nextThroat.localPosition())
                <= EXTERIOR_TERMINAL_POSITION_TOLERANCE;
    }

    /**
     * APERTURE and EXTERIOR_APERTURE form one family and may pair in either direction; any other
     * class must match exactly. && binds tighter than ||, so the expression reads as: equal, or
     * both in the aperture family.
     */
    private static boolean sameRouteClassFamily(
            MultipathRouteSearch.RouteClass oldClass,
            MultipathRouteSearch.RouteClass nextClass) {
        return oldClass == nextClass
                || (oldClass == MultipathRouteSearch.RouteClass.APERTURE
                || oldClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE)
                && (nextClass == MultipathRouteSearch.RouteClass.APERTURE
                || nextClass == MultipathRouteSearch.RouteClass.EXTERIOR_APERTURE);
    }

    /**
     * Moves an orphan to its successor's route id and keeps its native source and smoothing state,
     * so the sound glides to the new target instead of starting a new source. Conditions are
     * checked again first. If any has changed, the handoff is counted as a map collision and
     * skipped, and the orphan stays a release candidate. Timing isn't reconfigured because timed
     * routes never reach lineage.
     */
    private static void applyHandoff(
            ParentState state,
            Map<String, RendererTarget> unmatchedTargets,
            Set<AuxiliaryState> assignedThisUpdate,
            Set<AuxiliaryState> releaseCandidates,
            LineageHandoff handoff) {
        AuxiliaryState auxiliary = handoff.auxiliary;
        RendererTarget next = handoff.target;
        if (state.routes.get(auxiliary.routeId) != auxiliary
                || auxiliary.target == null
                || auxiliary.exactLocked
                || !auxiliary.activeAtUpdate
                || state.routes.containsKey(next.exactRouteId)
                || !unmatchedTargets.containsKey(next.exactRouteId)) {
            PRESENTATION_LINEAGE_MAP_COLLISION.incrementAndGet();
            recordLifecycle("presentation_lineage_map_collision", state, auxiliary,
                    "old=" + auxiliary.routeId + ", new=" + next.exactRouteId);
            return;
        }
        // The entry is re-keyed in the map, and the old id is kept as previousRouteId for the
        // flight recorder. Any pending release stamp is cleared.
        String oldRouteId = auxiliary.routeId;
        state.routes.remove(oldRouteId);
        auxiliary.previousRouteId = oldRouteId;
        auxiliary.routeId = next.exactRouteId;
        auxiliary.target = next;
        auxiliary.lastTarget = next;
        auxiliary.releaseStartedNanos = 0L;
        auxiliary.assignmentType = "lineage";
        state.routes.put(next.exactRouteId, auxiliary);
        unmatchedTargets.remove(next.exactRouteId);
        releaseCandidates.remove(auxiliary);
        assignedThisUpdate.add(auxiliary);
        PRESENTATION_LINEAGE_REUSED.incrementAndGet();
        if (handoff.sameExteriorTerminal) {
            PRESENTATION_EXTERIOR_TERMINAL_REUSED
                    .incrementAndGet();
            recordLifecycle(
                    "presentation_exterior_terminal_reused",
                    state,
                    auxiliary,
                    "old=" + oldRouteId
                            + ", new="
                            + next.exactRouteId);
        } else {
            recordLifecycle(
                    "presentation_lineage_reused",
                    state,
                    auxiliary,
                    "old=" + oldRouteId
                            + ", new="
                            + next.exactRouteId);
        }
    }

    /**
     * Stamps the release start only once, so the release window in refresh counts from the first
     * update that dropped the route.
     */
    private static void beginRelease(ParentState state, AuxiliaryState auxiliary) {
        if (auxiliary.target != null) {
            return;
        }
        if (auxiliary.releaseStartedNanos == 0L) {
            auxiliary.releaseStartedNanos = nowNanos();
            recordLifecycle("route_release_started", state, auxiliary, "route_not_selected");
        }
    }

    /**
     * Diagnostic only: counts, logs and warns about an auxiliary that was both assigned and marked
     * for release, without changing its state.
     */
    private static void preventFundedRelease(
            ParentState state,
            AuxiliaryState auxiliary,
            Set<AuxiliaryState> assignedThisUpdate,
            Set<AuxiliaryState> releaseCandidates) {
        FUNDED_AUXILIARY_RELEASE_PREVENTED.incrementAndGet();
        String targetId = auxiliary.target == null
                ? "none"
                : auxiliary.target.exactRouteId;
        String reason = "route=" + auxiliary.routeId
                + ", target=" + targetId
                + ", assigned=" + assignedThisUpdate.contains(auxiliary)
                + ", releaseCandidate="
                + releaseCandidates.contains(auxiliary)
                + ", type="
                + (auxiliary.assignmentType == null
                ? "none" : auxiliary.assignmentType)
                + ", update=" + state.updateSequence;
        recordLifecycle(
                "funded_auxiliary_release_prevented",
                state,
                auxiliary,
                reason);
        Loggers.warn(
                "SPRA prevented funded auxiliary release parent={}/{} auxiliary={} {}",
                state.parentSourceId,
                state.parentGeneration,
                auxiliary.sourceId,
                reason);
    }

    /**
     * A state is current when it exists, belongs to the given generation and its context is still
     * the current one.
     */
    private static boolean current(@Nullable ParentState state, long parentGeneration) {
        return state != null && state.parentGeneration == parentGeneration
                && audioBackend.contextCurrent(state.contextEpoch);
    }

    /**
     * Removes the parent only if it is still the mapped state, then forgets its native ids.
     */
    private static void abandonParent(ParentState state) {
        if (PARENTS.remove(state.parentSourceId, state)) {
            synchronized (state) {
                abandonState(state);
            }
        }
    }

    /**
     * Forgets ids without calling OpenAL, for states whose context is no longer current.
     */
    private static void abandonState(ParentState state) {
        for (AuxiliaryState auxiliary : state.routes.values()) {
            auxiliary.sourceId = 0;
            auxiliary.bufferId = 0;
            auxiliary.allocationEpoch = 0L;
        }
        state.routes.clear();
    }

    /**
     * Deletes every auxiliary natively, then empties the map; callers hold the state's lock.
     */
    private static void destroyState(ParentState state, String reason) {
        for (AuxiliaryState auxiliary : state.routes.values()) {
            destroyAuxiliary(state, auxiliary, reason);
        }
        state.routes.clear();
    }

    /**
     * Deletes one native source. On failure the id is queued as a committed pending cleanup, with
     * its allocation epoch. Either way the auxiliary forgets the id, so later passes see it as
     * having no source. An auxiliary with no source is left as it is.
     */
    private static void destroyAuxiliary(ParentState state, AuxiliaryState auxiliary, String reason) {
        int sourceId = auxiliary.sourceId;
        if (sourceId == 0) {
            return;
        }
        long allocationEpoch = auxiliary.allocationEpoch;
        boolean deleted = cleanupNative(
                sourceId,
                allocationEpoch,
                true);
        if (deleted) {
            recordLifecycle(
                    "auxiliary_destroyed",
                    state,
                    auxiliary,
                    reason);
            DELETED.incrementAndGet();
        } else {
            FAILED.incrementAndGet();
            recordLifecycle(
                    "auxiliary_cleanup_pending",
                    state,
                    auxiliary,
                    reason);
            retainPendingCleanup(
                    new PendingCleanup(
                            state.parentSourceId,
                            state.parentGeneration,
                            state.contextEpoch,
                            sourceId,
                            allocationEpoch,
                            true));
        }
        auxiliary.sourceId = 0;
        auxiliary.allocationEpoch = 0L;
        auxiliary.bufferId = 0;
    }

    /**
     * True for a positive id that a successful query reports as an existing source.
     */
    private static boolean isSource(int sourceId) {
        if (sourceId <= 0) {
            return false;
        }
        OpenAlOperations.Result<Boolean> result =
                sourceExistsResult(
                        sourceId,
                        "multipath.source.exists");
        return result.success() && result.value().orElse(false);
    }

    private static OpenAlOperations.Result<Boolean>
    sourceExistsResult(int sourceId, String boundary) {
        return recordRendererRead(
                checkedValue(boundary, () ->
                        audioBackend.isSource(sourceId)));
    }

    /**
     * OpenAL state of the source for snapshots, or AL_STOPPED when the source is missing or the
     * read fails.
     */
    private static int sourceState(int sourceId) {
        if (!isSource(sourceId)) {
            return AL10.AL_STOPPED;
        }
        OpenAlOperations.Result<Integer> result =
                sourceInt(
                        sourceId,
                        AL10.AL_SOURCE_STATE,
                        "multipath.source.state");
        return result.success()
                ? result.requireValue() : AL10.AL_STOPPED;
    }

    private static void safeSourceFloat(int sourceId, int parameter, float value) {
        if (Float.isFinite(value)) {
            setSourceFloat(
                    sourceId,
                    parameter,
                    value,
                    "multipath.source.float");
        }
    }

    private static void copyFloat(int parent, int auxiliary, int parameter) {
        OpenAlOperations.Result<Float> value =
                sourceFloat(
                        parent,
                        parameter,
                        "multipath.source.copy.read");
        if (value.success()) {
            setSourceFloat(
                    auxiliary,
                    parameter,
                    value.requireValue(),
                    "multipath.source.copy.write");
        }
    }

    /**
     * Snapshot read of a source float; 0 when the source is missing or the read fails.
     */
    private static float safeGetFloat(int sourceId, int parameter) {
        if (!isSource(sourceId)) {
            return 0.0f;
        }
        OpenAlOperations.Result<Float> result =
                sourceFloat(
                        sourceId,
                        parameter,
                        "multipath.source.float.read");
        return result.success() ? result.requireValue() : 0.0f;
    }

    /**
     * Always returns four values. It copies up to the first four entries and fills the rest with
     * the fallback, and a null array gives four fallbacks.
     */
    private static float[] copy4(float[] values, float fallback) {
        float[] result = {fallback, fallback, fallback, fallback};
        if (values != null) {
            System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
        }
        return result;
    }

    /**
     * Logs only when the config is loaded and multipath debug logging is enabled.
     */
    private static void debug(String event, ParentState state, AuxiliaryState auxiliary, String reason) {
        if (SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.multipathDebugLogging.get()) {
            Loggers.log("SPRA multipath {} group={} parent={}/{} auxiliary={} route={} reason={}",
                    event,
                    state.groupId,
                    state.parentSourceId,
                    state.parentGeneration,
                    auxiliary.sourceId,
                    auxiliary.routeId,
                    reason);
        }
    }

    /**
     * Appends to the bounded log, dropping the oldest entry first. Forwards to the flight recorder
     * when recorder detail is enabled or the config isn't loaded. The event captures the
     * auxiliary's ids and offsets as they are at call time.
     */
    private static void recordLifecycle(String event, ParentState state, AuxiliaryState auxiliary, String reason) {
        LifecycleEvent value = new LifecycleEvent(
                System.currentTimeMillis(), event, state.groupId, state.parentSourceId, state.parentGeneration,
                auxiliary.sourceId, auxiliary.bufferId, auxiliary.routeId, auxiliary.lastParentOffset, auxiliary.lastAuxOffset, reason);
        synchronized (LIFECYCLE_EVENTS) {
            while (LIFECYCLE_EVENTS.size() >= MAX_LIFECYCLE_EVENTS) {
                LIFECYCLE_EVENTS.removeFirst();
            }
            LIFECYCLE_EVENTS.addLast(value);
        }
        if (SoundPhysicsMod.CONFIG == null || SoundPhysicsMod.CONFIG.multipathRecorderDetail.get()) {
            SpraFlightRecorderHooks.multipathLifecycle(event, state.groupId, state.parentSourceId, state.parentGeneration,
                    auxiliary.sourceId, auxiliary.bufferId, auxiliary.routeId, auxiliary.lastParentOffset, auxiliary.lastAuxOffset, reason);
        }
    }

    /**
     * The reset runs before the swap, so sources created through the previous backend are deleted
     * through it. Null restores OpenAL.
     */
    static void setAudioBackendForTests(AudioBackend backend) {
        onAudioLibraryReset();
        audioBackend = backend == null ? OPEN_AL_BACKEND : backend;
    }

    /**
     * Restores the OpenAL backend and the system clock after tearing down all state.
     */
    static void resetAudioBackendForTests() {
        onAudioLibraryReset();
        audioBackend = OPEN_AL_BACKEND;
        resetClockForTests();
    }

    static void setClockForTests(LongSupplier testClock) {
        clock = Objects.requireNonNull(testClock);
    }

    static void resetClockForTests() {
        clock = System::nanoTime;
    }

    /**
     * Zeroing the last check time lets the drift interval test pass on the refresh that runs at
     * once.
     */
    static void forceDriftCheckForTests(int parentSourceId) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        synchronized (state) {
            state.routes.values().forEach(auxiliary -> auxiliary.lastDriftCheckNanos = 0L);
            refresh(state, System.nanoTime(), "test_drift_check");
        }
    }

    /**
     * Runs refresh at a chosen time, so timing can be checked exactly.
     */
    static void refreshAtForTests(int parentSourceId, long nowNanos) {
        ParentState state = PARENTS.get(parentSourceId);
        if (state == null) {
            return;
        }
        synchronized (state) {
            refresh(state, nowNanos, "test_exact_refresh");
        }
    }

    private static long nowNanos() {
        return clock.getAsLong();
    }

    /**
     * Native operations the renderer needs. By default the context epoch is fixed at 1, so only
     * epoch 1 counts as current. Environment state is never confirmed, so every environment write
     * goes through. The epoch-aware apply and release calls fall back to the plain ones, dropping
     * the epoch and the detach flag.
     */
    interface AudioBackend {
        boolean environmentReady();

        default long contextEpoch() {
            return 1L;
        }

        default boolean contextCurrent(long expectedEpoch) {
            return expectedEpoch > 0L
                    && expectedEpoch == contextEpoch();
        }

        default boolean environmentStateCurrent(
                int sourceId,
                long allocationEpoch,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs) {
            return false;
        }

        boolean isSource(int sourceId);
        int createSource();
        void deleteSource(int sourceId);
        int error();
        int getSourceInt(int sourceId, int parameter);
        float getSourceFloat(int sourceId, int parameter);
        int getBufferInt(int bufferId, int parameter);
        void setSourceInt(int sourceId, int parameter, int value);
        void setSourceFloat(int sourceId, int parameter, float value);
        void setSourcePosition(int sourceId, float x, float y, float z);
        void play(int sourceId);
        void pause(int sourceId);
        void stop(int sourceId);
        boolean applyEnvironment(
                int sourceId,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs);
        void releaseEnvironment(int sourceId);

        default boolean applyEnvironment(
                int sourceId,
                long allocationEpoch,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs) {
            return applyEnvironment(sourceId, gain, cutoff,
                    airAbsorption, sendGains, sendCutoffs);
        }

        default void releaseEnvironment(
                int sourceId,
                long allocationEpoch,
                boolean detachCurrentSource) {
            releaseEnvironment(sourceId);
        }
    }

    /**
     * Maps each backend call directly onto LWJGL's OpenAL bindings and the mod's environment and
     * context helpers.
     */
    private static final class OpenAlBackend implements AudioBackend {
        @Override
        public boolean environmentReady() {
            return SoundPhysics.multipathEnvironmentReady();
        }

        @Override
        public long contextEpoch() {
            return OpenAlContextLifecycle.epoch();
        }

        @Override
        public boolean contextCurrent(long expectedEpoch) {
            return OpenAlContextLifecycle.isCurrent(expectedEpoch);
        }

        @Override
        public boolean environmentStateCurrent(
                int sourceId,
                long allocationEpoch,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs) {
            return SoundPhysics.multipathEnvironmentConfirmed(
                    sourceId,
                    allocationEpoch,
                    gain,
                    cutoff,
                    airAbsorption,
                    sendGains,
                    sendCutoffs);
        }

        @Override
        public boolean isSource(int sourceId) {
            return AL10.alIsSource(sourceId);
        }

        @Override
        public int createSource() {
            return AL10.alGenSources();
        }

        @Override
        public void deleteSource(int sourceId) {
            AL10.alDeleteSources(sourceId);
        }

        @Override
        public int error() {
            return AL10.alGetError();
        }

        @Override
        public int getSourceInt(int sourceId, int parameter) {
            return AL10.alGetSourcei(sourceId, parameter);
        }

        @Override
        public float getSourceFloat(int sourceId, int parameter) {
            return AL10.alGetSourcef(sourceId, parameter);
        }

        @Override
        public int getBufferInt(int bufferId, int parameter) {
            return AL10.alGetBufferi(bufferId, parameter);
        }

        @Override
        public void setSourceInt(int sourceId, int parameter, int value) {
            AL10.alSourcei(sourceId, parameter, value);
        }

        @Override
        public void setSourceFloat(int sourceId, int parameter, float value) {
            AL10.alSourcef(sourceId, parameter, value);
        }

        @Override
        public void setSourcePosition(int sourceId, float x, float y, float z) {
            AL10.alSource3f(sourceId, AL10.AL_POSITION, x, y, z);
        }

        @Override
        public void play(int sourceId) {
            AL10.alSourcePlay(sourceId);
        }

        @Override
        public void pause(int sourceId) {
            AL10.alSourcePause(sourceId);
        }

        @Override
        public void stop(int sourceId) {
            AL10.alSourceStop(sourceId);
        }

        @Override
        public boolean applyEnvironment(
                int sourceId,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs) {
            return SoundPhysics.applyMultipathEnvironment(
                    sourceId,
                    gain,
                    cutoff,
                    airAbsorption,
                    sendGains,
                    sendCutoffs);
        }

        @Override
        public boolean applyEnvironment(
                int sourceId,
                long allocationEpoch,
                float gain,
                float cutoff,
                float airAbsorption,
                float[] sendGains,
                float[] sendCutoffs) {
            return SoundPhysics.applyMultipathEnvironment(
                    sourceId,
                    allocationEpoch,
                    gain,
                    cutoff,
                    airAbsorption,
                    sendGains,
                    sendCutoffs);
        }

        @Override
        public void releaseEnvironment(int sourceId) {
            SoundPhysics.releaseMultipathEnvironment(sourceId);
        }

        @Override
        public void releaseEnvironment(
                int sourceId,
                long allocationEpoch,
                boolean detachCurrentSource) {
            SoundPhysics.releaseMultipathEnvironment(
                    sourceId,
                    allocationEpoch,
                    detachCurrentSource);
        }
    }

    /**
     * Counters plus per-parent views and recent lifecycle events. The compact constructor copies
     * both lists into unmodifiable ones.
     */
    public record Snapshot(
            long created,
            long deleted,
            long resynchronized,
            long failed,
            long presentationExactLocked,
            long presentationExactReactivated,
            long presentationLineageReused,
            long presentationLineageAmbiguous,
            long presentationLineageUnmatched,
            long presentationTransportGuardRejected,
            long presentationLineageMapCollision,
            long activeRouteStateStolen,
            long fundedAuxiliaryReleasePrevented,
            long presentationExteriorTerminalReused,
            long presentationExteriorTerminalRejected,
            List<ParentSnapshot> parents,
            List<LifecycleEvent> lifecycleEvents) {
        public Snapshot {
            parents = List.copyOf(parents);
            lifecycleEvents = List.copyOf(lifecycleEvents);
        }
    }

    /**
     * Per-parent view, with its auxiliaries copied into an unmodifiable list.
     */
    public record ParentSnapshot(
            int parentSourceId,
            long parentGeneration,
            String groupId,
            List<AuxiliarySnapshot> auxiliaries,
            Vec3 physicalSourcePosition,
            Vec3 listenerPosition,
            double directEnergy,
            double auxiliaryEnergy,
            double combinedEnergy,
            double energyCap) {
        public ParentSnapshot {
            auxiliaries = List.copyOf(auxiliaries);
        }
    }

    /**
     * Per-auxiliary view. rawGain is the candidate's raw amplitude, allocatedGain and
     * allocatedEnergy come from the planned target, and the smoothed values come from the
     * smoother. Timing fields hold neutral values when the route has no timing.
     */
    public record AuxiliarySnapshot(
            String routeId,
            String routeClass,
            int sourceId,
            int bufferId,
            double rawGain,
            double allocatedGain,
            double allocatedEnergy,
            double smoothedGain,
            double rawCutoff,
            double smoothedCutoff,
            double targetRouteAir,
            double smoothedRouteAir,
            Vec3 position,
            Vec3 previousPosition,
            Vec3 targetPosition,
            String lifecycleState,
            int openAlState,
            int parentOffset,
            int auxiliaryOffset,
            float pitch,
            float openAlGain,
            long resynchronizations,
            long ageMillis,
            long routeTimingSeeks,
            String routeTimingKey,
            long routeTimingEpoch,
            double desiredExcessDelaySeconds,
            double actualExcessDelaySeconds,
            double desiredEmissionCursorSeconds,
            double actualEmissionCursorSeconds,
            double routeTimingGain,
            String routeTimingState,
            boolean preEchoPrevented) {
    }

    /**
     * One entry of the bounded lifecycle log, stamped with wall-clock milliseconds.
     */
    public record LifecycleEvent(
            long wallTimeMillis,
            String event,
            String groupId,
            int parentSourceId,
            long parentGeneration,
            int auxiliarySourceId,
            int bufferId,
            String routeId,
            int parentOffset,
            int auxiliaryOffset,
            String reason) {
    }

    /**
     * Parent gain and attenuation supplied by the caller; they are applied only when all four
     * values are finite.
     */
    public record ParentPresentation(
            float gain,
            float referenceDistance,
            float maximumDistance,
            float rolloffFactor) {
        private boolean finite() {
            return Float.isFinite(gain)
                    && Float.isFinite(referenceDistance)
                    && Float.isFinite(maximumDistance)
                    && Float.isFinite(rolloffFactor);
        }
    }

    /**
     * Shared smoothing state for routes. A null route list becomes empty, and route returns the
     * first entry with the id, or null.
     */
    public record GroupPresentation(
            long presentationEpoch,
            List<GroupRoutePresentation> routes) {
        public GroupPresentation {
            routes = List.copyOf(
                    routes == null ? List.of() : routes);
        }

        @Nullable
        GroupRoutePresentation route(String routeId) {
            for (GroupRoutePresentation route : routes) {
                if (Objects.equals(route.routeId(), routeId)) {
                    return route;
                }
            }
            return null;
        }
    }

    /**
     * Both the id and the smoothing state are required.
     */
    public record GroupRoutePresentation(
            String routeId,
            boolean selected,
            MultipathRouteSmoother.State state) {
        public GroupRoutePresentation {
            Objects.requireNonNull(routeId, "routeId");
            Objects.requireNonNull(state, "state");
        }
    }

    /**
     * Everything known about one parent source. The identity fields are final, so a new generation
     * or context always gets a new ParentState. The rest is overwritten on each update and read
     * under the state's lock.
     */
    private static final class ParentState {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        private String groupId;
        /**
         * Auxiliaries keyed by their current route id; a handoff moves an entry to a new key.
         */
        private final Map<String, AuxiliaryState> routes = new LinkedHashMap<>();
        private final ParentMirror parentMirror = new ParentMirror();
        private Vec3 physicalSourcePosition = Vec3.ZERO;
        private Vec3 listenerPosition = Vec3.ZERO;
        private float airAbsorption;
        private float spectralCeiling = 1.0f;
        private float[] sendGains = new float[4];
        private float[] sendCutoffs = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        @Nullable private SoundSource category;
        @Nullable private ResourceLocation sound;
        private double directEnergy;
        private double auxiliaryEnergy;
        private double combinedEnergy;
        private double energyCap;
        private long updateSequence;
        @Nullable private AcousticVoiceKey timingVoiceKey;
        /**
         * Last route timing epoch handed out for this parent; configureRouteTiming advances it.
         */
        private long nextRouteTimingEpoch;
        @Nullable private GroupPresentation groupPresentation;

        private ParentState(int parentSourceId, long parentGeneration, long contextEpoch, String groupId) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.groupId = groupId;
        }
    }

    /**
     * Last known values of the parent source, stored as raw float bits. Each value has its own
     * confirmed flag, so partial knowledge is kept. Writes to auxiliaries wait until all five
     * presentation values are confirmed.
     */
    private static final class ParentMirror {
        private boolean bufferConfirmed;
        private int buffer;
        private boolean loopingConfirmed;
        private int looping;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean referenceConfirmed;
        private int referenceBits;
        private boolean maximumConfirmed;
        private int maximumBits;
        private boolean rolloffConfirmed;
        private int rolloffBits;
        private boolean playbackStateConfirmed;
        private int playbackState;
        private boolean presentationRefreshRequired;

        private void confirm(@Nullable ParentPresentation presentation) {
            if (presentation == null) {
                return;
            }
            // A non-finite presentation changes nothing and asks for a re-read instead.
            if (!presentation.finite()) {
                presentationRefreshRequired = true;
                return;
            }
            confirmGain(presentation.gain());
            confirmAttenuation(
                    presentation.referenceDistance(),
                    presentation.maximumDistance(),
                    presentation.rolloffFactor());
            presentationRefreshRequired = false;
        }

        /**
         * Confirms everything from the direct reads at creation; the individual confirm calls
         * still skip non-finite floats.
         */
        private void confirmCreation(
                int buffer,
                int looping,
                float pitch,
                float gain,
                float reference,
                float maximum,
                float rolloff,
                int playbackState) {
            this.buffer = buffer;
            this.bufferConfirmed = true;
            this.looping = looping;
            this.loopingConfirmed = true;
            confirmPitch(pitch);
            confirmGain(gain);
            confirmAttenuation(reference, maximum, rolloff);
            confirmPlaybackState(playbackState);
            presentationRefreshRequired = false;
        }

        private void confirmPitch(float pitch) {
            if (!Float.isFinite(pitch)) {
                return;
            }
            this.pitchBits = Float.floatToRawIntBits(pitch);
            this.pitchConfirmed = true;
        }

        private void confirmGain(float gain) {
            if (!Float.isFinite(gain)) {
                return;
            }
            this.gainBits = Float.floatToRawIntBits(gain);
            this.gainConfirmed = true;
        }

        /**
         * Each component is stored on its own, so a non-finite maximum or rolloff is skipped while
         * the rest still update.
         */
        private void confirmAttenuation(
                float reference,
                float maximum,
                float rolloff) {
            confirmReferenceDistance(reference);
            if (Float.isFinite(maximum)) {
                this.maximumBits =
                        Float.floatToRawIntBits(maximum);
                this.maximumConfirmed = true;
            }
            if (Float.isFinite(rolloff)) {
                this.rolloffBits =
                        Float.floatToRawIntBits(rolloff);
                this.rolloffConfirmed = true;
            }
        }

        /**
         * All or nothing: any non-finite value flags a re-read and leaves all three values
         * untouched.
         */
        private void confirmAuthoritativeAttenuation(
                float reference,
                float maximum,
                float rolloff) {
            if (!Float.isFinite(reference)
                    || !Float.isFinite(maximum)
                    || !Float.isFinite(rolloff)) {
                presentationRefreshRequired = true;
                return;
            }
            confirmAttenuation(reference, maximum, rolloff);
            presentationRefreshRequired = false;
        }

        private void confirmReferenceDistance(float reference) {
            if (!Float.isFinite(reference)) {
                return;
            }
            this.referenceBits = Float.floatToRawIntBits(reference);
            this.referenceConfirmed = true;
        }

        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            this.playbackStateConfirmed = true;
        }

        /**
         * Buffer, looping and playback state aren't needed before presentation values can be
         * written.
         */
        private boolean presentationConfirmed() {
            return pitchConfirmed
                    && gainConfirmed
                    && referenceConfirmed
                    && maximumConfirmed
                    && rolloffConfirmed;
        }

        private boolean presentationRefreshRequired() {
            return presentationRefreshRequired;
        }

        private void requirePresentationRefresh() {
            presentationRefreshRequired = true;
        }

        private float pitch() {
            return Float.intBitsToFloat(pitchBits);
        }

        private float gain() {
            return Float.intBitsToFloat(gainBits);
        }

        private float referenceDistance() {
            return Float.intBitsToFloat(referenceBits);
        }

        private float maximumDistance() {
            return Float.intBitsToFloat(maximumBits);
        }

        private float rolloffFactor() {
            return Float.intBitsToFloat(rolloffBits);
        }

        /**
         * Counts as looping only when confirmed. An unconfirmed value reads as not looping, which
         * makes timed offsets fail.
         */
        private boolean looping() {
            return loopingConfirmed && looping == AL10.AL_TRUE;
        }
    }

    /**
     * Renderer-side state of one route. It holds the current and last target, the smoother, native
     * ids and allocation epoch, and drift and release bookkeeping. It also holds the last values
     * confirmed as written to OpenAL, as raw float bits, for the write-if-changed checks.
     */
    private static final class AuxiliaryState {
        /**
         * Changed on lineage handoff. It always matches the key under which the entry sits in its
         * parent's route map.
         */
        private String routeId;
        @Nullable private RendererTarget target;
        @Nullable private RendererTarget lastTarget;
        @Nullable private MultipathRouteSmoother.State smoother;
        private Vec3 previousPosition = Vec3.ZERO;
        /**
         * 0 when no native source is owned.
         */
        private int sourceId;
        private long allocationEpoch;
        private int bufferId;
        private long lastDriftCheckNanos;
        private int lastParentOffset;
        private int lastAuxOffset;
        private long resyncCount;
        private long routeTimingSeekCount;
        private int routeTimingBufferFrames;
        private int routeTimingBufferFrequency;
        private long createdNanos;
        /**
         * 0 while active. It is set once when release begins and cleared when the route is matched
         * again.
         */
        private long releaseStartedNanos;
        /**
         * Per-update flags: whether the auxiliary had a target when the update began, and whether
         * it was matched by exact id.
         */
        private boolean activeAtUpdate;
        private boolean exactLocked;
        @Nullable private String previousRouteId;
        @Nullable private String assignmentType;
        private boolean positionConfirmed;
        private int positionXBits;
        private int positionYBits;
        private int positionZBits;
        private boolean pitchConfirmed;
        private int pitchBits;
        private boolean gainConfirmed;
        private int gainBits;
        private boolean environmentConfirmed;
        private int environmentGainBits;
        private int environmentCutoffBits;
        private int environmentAirBits;
        private final int[] environmentSendGainBits = new int[4];
        private final int[] environmentSendCutoffBits = new int[4];
        private boolean playbackStateConfirmed;
        private int playbackState;
        @Nullable private RouteExcessDelayCursor timingCursor;
        @Nullable private RouteExcessDelayCursor.Update timingUpdate;

        private AuxiliaryState(String routeId, RendererTarget target) {
            this.routeId = routeId;
            this.target = target;
            this.lastTarget = target;
        }

        private boolean positionMatches(float x, float y, float z) {
            return positionConfirmed
                    && positionXBits == Float.floatToRawIntBits(x)
                    && positionYBits == Float.floatToRawIntBits(y)
                    && positionZBits == Float.floatToRawIntBits(z);
        }

        private void confirmPosition(Vec3 position) {
            confirmPosition(
                    (float) position.x,
                    (float) position.y,
                    (float) position.z);
        }

        private void confirmPosition(float x, float y, float z) {
            positionXBits = Float.floatToRawIntBits(x);
            positionYBits = Float.floatToRawIntBits(y);
            positionZBits = Float.floatToRawIntBits(z);
            positionConfirmed = true;
        }

        private boolean pitchMatches(float pitch) {
            return pitchConfirmed
                    && pitchBits == Float.floatToRawIntBits(pitch);
        }

        private void confirmPitch(float pitch) {
            pitchBits = Float.floatToRawIntBits(pitch);
            pitchConfirmed = true;
        }

        private boolean gainMatches(float gain) {
            return gainConfirmed
                    && gainBits == Float.floatToRawIntBits(gain);
        }

        private void confirmGain(float gain) {
            gainBits = Float.floatToRawIntBits(gain);
            gainConfirmed = true;
        }

        /**
         * Null arrays or arrays shorter than four never match, which forces a write.
         */
        private boolean environmentMatches(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs) {
            if (!environmentConfirmed
                    || environmentGainBits != Float.floatToRawIntBits(gain)
                    || environmentCutoffBits != Float.floatToRawIntBits(cutoff)
                    || environmentAirBits != Float.floatToRawIntBits(air)
                    || sendGains == null
                    || sendCutoffs == null
                    || sendGains.length < 4
                    || sendCutoffs.length < 4) {
                return false;
            }
            for (int index = 0; index < 4; index++) {
                if (environmentSendGainBits[index]
                        != Float.floatToRawIntBits(sendGains[index])
                        || environmentSendCutoffBits[index]
                        != Float.floatToRawIntBits(
                        sendCutoffs[index])) {
                    return false;
                }
            }
            return true;
        }

        private void confirmEnvironment(
                float gain,
                float cutoff,
                float air,
                float[] sendGains,
                float[] sendCutoffs) {
            environmentGainBits = Float.floatToRawIntBits(gain);
            environmentCutoffBits =
                    Float.floatToRawIntBits(cutoff);
            environmentAirBits = Float.floatToRawIntBits(air);
            for (int index = 0; index < 4; index++) {
                environmentSendGainBits[index] =
                        Float.floatToRawIntBits(sendGains[index]);
                environmentSendCutoffBits[index] =
                        Float.floatToRawIntBits(sendCutoffs[index]);
            }
            environmentConfirmed = true;
        }

        private void confirmPlaybackState(int playbackState) {
            this.playbackState = playbackState;
            playbackStateConfirmed = true;
        }
    }

    /**
     * One accepted orphan-to-target pairing, noting whether it matched as the same exterior
     * terminal.
     */
    private record LineageHandoff(
            AuxiliaryState auxiliary,
            RendererTarget target,
            boolean sameExteriorTerminal) {
    }

    static int pendingCleanupCountForTests() {
        synchronized (PENDING_CLEANUP) {
            return PENDING_CLEANUP.size();
        }
    }

    static void drainPendingCleanupForTests() {
        drainPendingCleanup(Integer.MAX_VALUE, audioBackend.contextEpoch());
    }
    /**
     * Identity of one queued deletion; the same id in another context or allocation is a separate
     * entry.
     */
    private record CleanupKey(
            long contextEpoch,
            int sourceId,
            long allocationEpoch) {
    }

    /**
     * committed separates deletions of confirmed auxiliaries, counted as DELETED, from rollbacks
     * of unfinished creations.
     */
    private static final class PendingCleanup {
        private final int parentSourceId;
        private final long parentGeneration;
        private final long contextEpoch;
        private final int sourceId;
        private final long allocationEpoch;
        private final boolean committed;
        private int attempts;

        private PendingCleanup(
                int parentSourceId,
                long parentGeneration,
                long contextEpoch,
                int sourceId,
                long allocationEpoch,
                boolean committed) {
            this.parentSourceId = parentSourceId;
            this.parentGeneration = parentGeneration;
            this.contextEpoch = contextEpoch;
            this.sourceId = sourceId;
            this.allocationEpoch = allocationEpoch;
            this.committed = committed;
        }
    }

    /**
     * A planned route as the renderer sees it, with values derived once per update. It holds the
     * exact id, the gain and energy from the plan, and the cutoff bounded by the spectral ceiling.
     * It also holds the arrival position, air absorption, the signatures used by lineage checks
     * and optional timing.
     */
    private record RendererTarget(
            String exactRouteId,
            MultipathRouteSearch.Candidate candidate,
            MultipathRouteSearch.RouteClass routeClass,
            String acousticSpaceId,
            double targetGain,
            double targetEnergy,
            double boundedTargetCutoff,
            Vec3 targetPosition,
            double targetRouteLength,
            double targetRouteAir,
            int bendCount,
            int materialCrossings,
            List<String> materials,
            @Nullable RendererTimingTarget routeTiming) {
        /**
         * Builds a target from a planned route. Air absorption uses the distance from the arrival
         * point to the listener, floored at 0.01. Timing is attached only when the plan has a
         * target for this candidate's stable id.
         */
        private static RendererTarget from(
                MultipathEngine.RenderRoute route,
                double baseAirAbsorption,
                double spectralCeiling,
                Vec3 listenerPosition,
                @Nullable MultipathRouteTimingPlan timingPlan) {
            MultipathRouteSearch.Candidate candidate =
                    route.candidate();
            Vec3 position = candidate.arrivalPosition();
            double routeAir = MultipathAudioRenderer.routeAirAbsorption(
                    baseAirAbsorption,
                    candidate.routeLength(),
                    Math.max(
                            0.01,
                            position.distanceTo(
                                    listenerPosition)));
            MultipathRouteTimingPlan.Target timingTarget =
                    timingPlan == null
                            ? null
                            : timingPlan.target(
                            candidate.stableId());
            RendererTimingTarget timing =
                    timingTarget == null
                            ? null
                            : new RendererTimingTarget(
                            timingPlan.voiceKey(),
                            timingTarget,
                            timingPlan.receiveTimeSeconds(),
                            timingPlan
                                    .directEmissionTimeSeconds());
            return new RendererTarget(
                    candidate.stableId(),
                    candidate,
                    candidate.routeClass(),
                    candidate.acousticSpaceId(),
                    route.gain(),
                    route.energy(),
                    MultipathAudioRenderer.boundedRouteCutoff(
                            candidate.cutoff(),
                            spectralCeiling),
                    position,
                    candidate.routeLength(),
                    routeAir,
                    candidate.bendCount(),
                    candidate.materialCrossings(),
                    candidate.materials(),
                    timing);
        }

        /**
         * True when every numeric field and the position are finite; routeTiming isn't checked.
         */
        private boolean finite() {
            return Double.isFinite(targetGain)
                    && Double.isFinite(targetEnergy)
                    && Double.isFinite(boundedTargetCutoff)
                    && Double.isFinite(targetRouteLength)
                    && Double.isFinite(targetRouteAir)
                    && targetPosition != null
                    && Double.isFinite(targetPosition.x)
                    && Double.isFinite(targetPosition.y)
                    && Double.isFinite(targetPosition.z);
        }
    }

    /**
     * Timing inputs for one route, passed to the cursor on activation or retarget.
     */
    private record RendererTimingTarget(
            AcousticVoiceKey voiceKey,
            MultipathRouteTimingPlan.Target target,
            double receiveTimeSeconds,
            double directEmissionTimeSeconds) {
    }
}
