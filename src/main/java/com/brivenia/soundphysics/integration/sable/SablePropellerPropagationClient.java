/*
 * Replaces looping propeller sounds that the game already plays with delayed, propagated proxy
 * loops, and sonic booms, computed from how each emitter and its owning craft move relative to the
 * listener. Each client tick finds native candidates through the managed-instance registry, keeps
 * one candidate per voice, and records motion into per-voice and per-owner histories. For each
 * voice it then asks a presentation cursor for a delayed view and hands a projection of it to a
 * proxy controller. Voices that were not seen this tick get stopped tail frames until they drain.
 * The native loop is faded through the shared nativeGains map, which composeFinalVolume reads, and
 * every entry point shares the singleton's lock while lifecycle events wipe all state.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.AudioSourceGenerationCarrier;
import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SpraLifecycleCoordinator;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.mixin.ChannelAccessor;
import com.brivenia.soundphysics.mixin.SoundEngineAccessor;
import com.brivenia.soundphysics.mixin.SoundManagerAccessor;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticMotionEpochTracker;
import com.brivenia.soundphysics.propagation.AcousticOwnerFrame;
import com.brivenia.soundphysics.propagation.AcousticOwnerHistory;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.ListenerAcousticEpochTracker;
import com.brivenia.soundphysics.propagation.ListenerAttachmentDomain;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SonicBoomDetector;
import com.brivenia.soundphysics.propagation.SonicBoomProfile;
import com.brivenia.soundphysics.propagation.SoundEngineManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.ManagedSonicBoomSound;
import com.brivenia.soundphysics.propagation.presentation.PropagatedProxySound;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationBackend;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationController;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationResult;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationStatus;
import com.brivenia.soundphysics.propagation.runtime.ManagedAcousticPresentationRegistry;
import com.brivenia.soundphysics.propagation.runtime.ValidatedAcousticShadowPolicy;
import com.brivenia.soundphysics.propeller.PropellerAcousticIdentity;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservation;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservationResolver;
import com.brivenia.soundphysics.propeller.PropellerInferredMotionTracker;
import com.brivenia.soundphysics.propeller.PropellerLongRangeAudio;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.propeller.PropellerPropagationProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Every static entry point forwards to the single INSTANCE. The public callbacks are synchronized
 * on it, so ticks and audio-source events never touch the maps at the same time.
 */
final class SablePropellerPropagationClient implements PropellerPropagationBridge.Provider {
    /**
     * A voice that is no longer observed is removed once more than this many ticks have passed
     * since it was last seen. At the 20 ticks per second used for time below, that is about 6.35
     * seconds.
     */
    private static final int MAX_TAIL_TICKS = 127;
    /**
     * Speed limit handed to the continuity trackers when motion is inferred from successive
     * emitter centers rather than read from the snapshot's exact authority.
     */
    private static final double ROOT_MAX_INFERRED_SPEED = 350.0;
    /**
     * Speed limit for continuity checks when motion comes from exact authority, including dormant
     * owners.
     */
    private static final double EXACT_MAX_SPEED = 2000.0;
    private static final SablePropellerPropagationClient INSTANCE = new SablePropellerPropagationClient();

    /**
     * Receives bind and destroy events for proxy sources, and is told to forget native sounds that
     * lose their voice or are not selected.
     */
    private final SoundEngineManagedProxyBackend backend = new SoundEngineManagedProxyBackend();
    /**
     * Keyed state per voice. acquireVoice caps it at 64 by evicting the least recently observed
     * voice.
     */
    private final Map<AcousticVoiceKey, VoiceState> voices = new HashMap<>();
    /**
     * Keyed state per physical owner, capped at 32 in acquireOwner. The tick drops owners that
     * have no live voice left.
     */
    private final Map<PhysicalAcousticOwnerKey, OwnerState> owners = new HashMap<>();
    /**
     * Tracks voice insertions and removals per owner, so the end of the tick can tell which owners
     * still have voices.
     */
    private final SablePropellerOwnerVoiceReferences ownerVoiceReferences = new SablePropellerOwnerVoiceReferences();
    /**
     * Supplies the generation stamp that marks which voices and owners were observed during the
     * current tick.
     */
    private final SablePropellerObservationGeneration observations = new SablePropellerObservationGeneration();
    /**
     * Identity map, because sound instances are matched by reference. Only gains below 1.0 are
     * stored; a missing entry means the native sound plays at full volume.
     */
    private final IdentityHashMap<SoundInstance, Double> nativeGains = new IdentityHashMap<>();
    /**
     * Native candidate sounds registered by source id and generation, as reported through
     * onSourceBound and reconcile.
     */
    private final ManagedEmitterInstanceRegistry managedInstances = new ManagedEmitterInstanceRegistry();
    private final ListenerAcousticEpochTracker listenerTracker = new ListenerAcousticEpochTracker();
    /**
     * Boom arrivals are played and stopped through the game's sound manager by the nested backend.
     */
    private final SonicBoomPresentationController boomPresentation
            = new SonicBoomPresentationController(new MinecraftSonicBoomBackend());

    private ClientLevel observedLevel;
    /**
     * Long.MIN_VALUE means no tick has been seen yet, which turns off the time-rollback check.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Raw bits of the last speed of sound, so any change at all, however small, counts as a
     * change.
     */
    private long speedBits;
    /**
     * Guards the speed comparison until a first speed has been recorded.
     */
    private boolean speedObserved;
    /**
     * True once a tick has run with the feature on. A disabled tick uses it to decide whether a
     * clear is needed.
     */
    private boolean active;
    /**
     * The generation for the current tick. Voices and owners whose stamp matches it were observed
     * during this tick.
     */
    private long observationGeneration;
    /**
     * The fields from here down are counters read only by diagnostics().
     */
    private long voiceEvictions;
    private long ownerEvictions;
    private long duplicateNativeVoices;
    private long exactFrames;
    private long inferredFrames;
    private long fallbackFrames;
    private long listenerContextResets;
    private long boomArrivals;
    private long boomPresentationRejects;

    private SablePropellerPropagationClient() {
    }

    static void install() {
        PropellerPropagationBridge.installProvider(INSTANCE);
    }

    /**
     * Clears first so that voices, proxies and gains are released while this instance is still the
     * installed provider.
     */
    static void uninstall() {
        INSTANCE.clear("provider_uninstalled");
        PropellerPropagationBridge.clearProvider(INSTANCE);
    }

    /**
     * The event itself is not used; the tick reads everything from the Minecraft singleton.
     */
    static void onClientTick(ClientTickEvent.Post event) {
        INSTANCE.tick(Minecraft.getInstance());
    }

    static void resetForLifecycle(String reason) {
        INSTANCE.clear(reason);
    }

    static void onConfigChanged() {
        INSTANCE.clear("config_changed");
    }

    static String diagnosticsSummaryText() {
        return INSTANCE.diagnostics();
    }

    @Override
    public synchronized float composeFinalVolume(@Nullable SoundInstance sound, float existingVolume) {
        if (!enabled() || sound == null || !Float.isFinite(existingVolume)) {
            return existingVolume;
        }
        Double gain = nativeGains.get(sound);
        if (gain == null) {
            return existingVolume;
        }
        double composed = existingVolume * gain;
        return Double.isFinite(composed) ? (float) composed : existingVolume;
    }

    @Override
    public synchronized void onSourceBound(@Nullable SoundInstance sound, @Nullable SoundInstanceResolver.ResolvedSound resolved,
                                           int sourceId, long generation) {
        ManagedPropagatedLoopSound proxy = managedProxy(sound, resolved);
        if (proxy != null) {
            backend.observeSource(proxy, sourceId, generation);
            return;
        }
        if (managedNativeCandidate(sound, resolved)) {
            managedInstances.register(sound, sourceId, generation);
        }
    }

    @Override
    public synchronized void onSourceDestroyed(int sourceId, long generation) {
        managedInstances.unregister(sourceId, generation);
        backend.onSourceDestroyed(sourceId, generation);
        ManagedAcousticPresentationRegistry.remove(sourceId, generation);
        for (VoiceState state : voices.values()) {
            ManagedProxyTakeover.SourceIdentity nativeSource = state.nativeSource;
            if (nativeSource != null && nativeSource.sourceId() == sourceId
                    && (generation <= 0L || nativeSource.generation() == generation)) {
                releaseNative(state);
            }
            ManagedProxyTakeover.SourceIdentity proxySource = state.controller.takeover().proxySource();
            if (proxySource != null && proxySource.sourceId() == sourceId
                    && (generation <= 0L || proxySource.generation() == generation)) {
                state.controller.onSourceDestroyed(proxySource);
            }
        }
    }

    @Override
    public synchronized void onAudioContextLost() {
        invalidateAfterContextLoss();
    }

    @Override
    public synchronized void onAudioLibraryReset() {
        clear("audio_library_reset");
    }

    @Override
    public synchronized void onWorldChanged(SpraLifecycleCoordinator.WorldChangedContext context) {
        resetForLifecycle("world_changed: " + context.reason());
    }

    @Override
    public synchronized void onDisconnect(SpraLifecycleCoordinator.DisconnectContext context) {
        resetForLifecycle("disconnect: " + context.reason());
    }

    @Override
    public synchronized void onConfigurationReload(SpraLifecycleCoordinator.ConfigurationReloadContext context) {
        onConfigChanged();
    }

    /**
     * Runs one step in a fixed order: discover candidates, observe the selected ones, keep dormant
     * owners up to date, drain voices that were not seen, evaluate booms and shadows, advance boom
     * playback, then prune owners and gains.
     */
    private synchronized void tick(Minecraft minecraft) {
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (!enabled() || minecraft == null || level == null || minecraft.player == null) {
            // Clears only if something is still held, so a disabled feature does not clear again
            // on every tick.
            if (active || !voices.isEmpty() || !managedInstances.isEmpty()) {
                clear("feature_or_level_unavailable");
            }
            return;
        }

        long gameTick = level.getGameTime();
        long currentSpeedBits = Double.doubleToLongBits(speedOfSound());
        // A new level, game time moving backwards, or a changed speed of sound all make the stored
        // histories unusable. The reason recorded is the first that applies, in that order. The
        // very first tick never counts as a speed change because speedObserved is still false.
        boolean levelChanged = observedLevel != null && observedLevel != level;
        boolean timeRollback = lastTick != Long.MIN_VALUE && gameTick < lastTick;
        boolean speedChanged = speedObserved && speedBits != currentSpeedBits;
        if (levelChanged || timeRollback || speedChanged) {
            clear(levelChanged ? "level_changed" : timeRollback ? "time_rollback" : "speed_changed");
        }
        observedLevel = level;
        lastTick = gameTick;
        speedBits = currentSpeedBits;
        speedObserved = true;
        active = true;

        // begin returns this tick's generation. The callback it may run zeroes every voice and
        // owner stamp, so an old stamp cannot equal the new generation.
        observationGeneration = observations.begin(() -> {
            voices.values().forEach(voice -> voice.lastObservedGeneration = 0L);
            owners.values().forEach(owner -> owner.lastObservedGeneration = 0L);
        });
        // Exact authority is rebuilt each tick. observe ORs it in per voice, and
        // retainDormantOwnerAuthority sets it for owners with no voice seen this tick.
        owners.values().forEach(owner -> owner.exactAuthority = false);
        Vec3 listener = minecraft.gameRenderer.getMainCamera().getPosition();
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(level);
        String listenerSpace = SablePropellerMotionAuthority.listenerAcousticSpace(snapshot, listener);
        // The listener is tied to the camera entity when there is one, and otherwise to the
        // player.
        Object cameraOwner = minecraft.getCameraEntity() == null ? minecraft.player : minecraft.getCameraEntity();
        ListenerAcousticEpochTracker.Observation listenerObservation = listenerTracker.observe(
                gameTick,
                level.dimension(),
                cameraOwner,
                listener,
                listenerSpace
        );
        // Any listener reset other than the first one makes pending and playing booms invalid,
        // because they were computed against the old listener context.
        if (listenerObservation.reset()
                && listenerObservation.reason() != ListenerAcousticEpochTracker.ResetReason.INITIAL) {
            boomPresentation.clear();
            listenerContextResets += 1L;
        }

        List<Candidate> candidates = discover(minecraft, snapshot, gameTick);
        Map<AcousticVoiceKey, Candidate> selected = selectOnePerVoice(candidates);
        IdentityHashMap<SoundInstance, Boolean> selectedSounds = new IdentityHashMap<>();
        selected.values().forEach(candidate -> selectedSounds.put(candidate.sound, Boolean.TRUE));
        // Candidates that lost selection to another instance of the same voice are dropped from
        // the backend's tracking.
        candidates.stream()
                .filter(candidate -> !selectedSounds.containsKey(candidate.sound))
                .forEach(candidate -> backend.forget(candidate.sound));

        // Voices are observed in order of voice-key text, so capacity evictions and owner fields
        // written by the last voice come out the same on every run.
        for (Candidate candidate : selected.values().stream()
                .sorted(Comparator.comparing(value -> value.identity.voiceKey().toString())).toList()) {
            observe(candidate, listener, listenerSpace, gameTick);
        }
        retainDormantOwnerAuthority(snapshot, gameTick);

        // Keys are collected first and removed after the loop, because removeVoice changes the
        // voices map.
        ArrayList<AcousticVoiceKey> completed = new ArrayList<>();
        for (Map.Entry<AcousticVoiceKey, VoiceState> entry : voices.entrySet()) {
            VoiceState state = entry.getValue();
            if (state.lastObservedGeneration == observationGeneration) {
                continue;
            }
            // A voice that was not observed this tick has lost its native sound. It gets a stopped
            // frame and is resolved with nativePlaying false, so the proxy can play out the
            // remaining delayed tail.
            releaseNative(state);
            appendStoppedTail(state, gameTick);
            resolveAndApply(state, listener, null, gameTick, false);
            // The voice is dropped when its drain has finished, when it has gone unobserved for
            // more than MAX_TAIL_TICKS, or when it never held a proxy.
            if (state.tailComplete || gameTick - state.lastObservedTick > MAX_TAIL_TICKS
                    || state.controller.proxySound() == null) {
                completed.add(entry.getKey());
            }
        }
        completed.forEach(key -> removeVoice(key, "tail_complete"));
        // Booms are evaluated before shadows, because the shadow policy reads each owner's
        // lastBoomStatus from this tick.
        evaluateSonicBooms(listenerObservation, gameTick);
        applyValidatedAcousticShadows();
        boomPresentation.advance(gameTick);
        // Owners whose voices were all removed by tail completion or eviction are dropped here,
        // along with their histories and detectors.
        owners.entrySet().removeIf(entry -> !ownerVoiceReferences.hasLiveVoices(entry.getKey()));
        // Native gains survive only for sounds that are still among this tick's candidates, which
        // includes candidates that were not selected.
        nativeGains.keySet().removeIf(sound -> candidates.stream().noneMatch(candidate -> candidate.sound == sound));
    }

    /**
     * Builds one Candidate per registered native loop that still resolves, qualifies, yields an
     * observation and has an acoustic identity. Snapshot authority may be null, in which case
     * motion is later inferred. Any throw while resolving a sound skips only that sound.
     */
    private List<Candidate> discover(Minecraft minecraft, @Nullable SableAcousticSnapshot snapshot, long gameTick) {
        ArrayList<Candidate> candidates = new ArrayList<>();
        // The registry takes its snapshot for this tick and may first call reconcile against the
        // engine's live channel map.
        List<ManagedEmitterInstanceRegistry.Registration> registrations = managedInstances.snapshotForTick(
                gameTick,
                registry -> reconcile(minecraft, registry)
        );
        for (ManagedEmitterInstanceRegistry.Registration registration : registrations) {
            SoundInstance sound = registration.sound();
            try {
                SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
                if (!managedNativeCandidate(sound, resolved)) {
                    continue;
                }
                SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.fromResolved(
                        resolved, sound, sound.getSource(), false, false);
                PropellerEmitterObservationResolver.Resolution observationResult
                        = PropellerEmitterObservationResolver.resolve(sound, context);
                if (!observationResult.resolved()) {
                    continue;
                }
                PropellerEmitterObservation observation = observationResult.observation();
                PropellerAcousticIdentity.Resolution identity = PropellerAcousticIdentity.resolve(observation);
                if (identity == null) {
                    continue;
                }
                ManagedProxyTakeover.SourceIdentity source = new ManagedProxyTakeover.SourceIdentity(
                        registration.sourceId(), registration.generation());
                SablePropellerMotionAuthority.Authority exact
                        = SablePropellerMotionAuthority.resolve(snapshot, observation);
                SoundInstance.Attenuation attenuation;
                try {
                    attenuation = sound.getAttenuation();
                } catch (RuntimeException ignored) {
                    // If the attenuation cannot be read, the proxy falls back to linear
                    // attenuation.
                    attenuation = SoundInstance.Attenuation.LINEAR;
                }
                // Clamped to at least 1.0, so a zero or negative distance cannot reach the
                // projection.
                double processingDistance = PropellerLongRangeAudio.processingDistanceFor(source.sourceId(), context);
                candidates.add(new Candidate(
                        sound,
                        observation,
                        identity,
                        source,
                        exact,
                        attenuation,
                        Math.max(1.0, processingDistance)
                ));
            } catch (Throwable ignored) {
                // Sounds that fail to resolve are skipped.
            }
        }
        return candidates;
    }

    /**
     * Brings the registry in line with the sound engine. Registrations whose instance is no longer
     * in the engine's instance-to-channel map are dropped. Each live proxy or native candidate is
     * then reported through the bridge again, with its OpenAL source id and generation.
     */
    private void reconcile(Minecraft minecraft, ManagedEmitterInstanceRegistry registry) {
        SoundEngine engine = ((SoundManagerAccessor) minecraft.getSoundManager()).getSoundEngine();
        Map<SoundInstance, ChannelAccess.ChannelHandle> active
                = ((SoundEngineAccessor) engine).getInstanceToChannel();
        IdentityHashMap<SoundInstance, Boolean> activeIdentities = new IdentityHashMap<>();
        active.keySet().forEach(activeSound -> activeIdentities.put(activeSound, Boolean.TRUE));
        registry.retainActive(activeIdentities);
        for (Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry : active.entrySet()) {
            SoundInstance sound = entry.getKey();
            if (sound == null) {
                continue;
            }
            SoundInstanceResolver.ResolvedSound resolved;
            try {
                resolved = SoundInstanceResolver.resolve(sound);
                // Only managed proxies and native propeller loops are reported again; other sounds
                // are skipped, as are sounds whose resolution throws.
                if (managedProxy(sound, resolved) == null && !managedNativeCandidate(sound, resolved)) {
                    continue;
                }
            } catch (Throwable ignored) {
                continue;
            }
            entry.getValue().execute(channel -> {
                // Channels that lack the accessor or the generation-carrier mixin cannot supply a
                // source identity, so nothing is reported for them.
                if (channel instanceof ChannelAccessor accessor
                        && channel instanceof AudioSourceGenerationCarrier carrier) {
                    PropellerPropagationBridge.onSourceBound(
                            sound,
                            resolved,
                            accessor.getSource(),
                            carrier.spra$sourceGeneration()
                    );
                }
            });
        }
    }

    @Nullable
    private static ManagedPropagatedLoopSound managedProxy(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved
    ) {
        if (sound instanceof ManagedPropagatedLoopSound proxy) {
            return proxy;
        }
        return resolved != null && resolved.effective() instanceof ManagedPropagatedLoopSound effectiveProxy
                ? effectiveProxy : null;
    }

    private static boolean managedNativeCandidate(
            @Nullable SoundInstance sound,
            @Nullable SoundInstanceResolver.ResolvedSound resolved
    ) {
        if (sound == null || resolved == null || sound instanceof PropagatedProxySound) {
            return false;
        }
        SoundInstance effective = resolved.effective();
        return !(effective instanceof PropagatedProxySound)
                && PropellerLoopIdentity.isAeronauticsLoop(resolved.soundId())
                && resolved.underlyingLooping();
    }

    /**
     * Keeps one candidate per voice key. Candidates are sorted by key text, then source id (a null
     * source sorts last), then identity hash, and the first one for each key is kept. A later
     * candidate replaces it only when it is the instance already bound to that voice. Example: A
     * with source 5 and B with source 9 share a key, and the voice is bound to B. A is taken
     * first, then B replaces it, and duplicateNativeVoices rises by one. Either way each extra
     * candidate adds one to the counter.
     */
    private Map<AcousticVoiceKey, Candidate> selectOnePerVoice(List<Candidate> candidates) {
        HashMap<AcousticVoiceKey, Candidate> selected = new HashMap<>();
        candidates.stream()
                .sorted(Comparator
                        .comparing((Candidate candidate) -> candidate.identity.voiceKey().toString())
                        .thenComparingInt(candidate -> candidate.source == null ? Integer.MAX_VALUE
                                : candidate.source.sourceId())
                        .thenComparingInt(candidate -> System.identityHashCode(candidate.sound)))
                .forEach(candidate -> {
                    Candidate existing = selected.get(candidate.identity.voiceKey());
                    VoiceState state = voices.get(candidate.identity.voiceKey());
                    if (existing != null && (state == null || state.nativeSound != candidate.sound)) {
                        duplicateNativeVoices += 1L;
                    } else {
                        if (existing != null) {
                            duplicateNativeVoices += 1L;
                        }
                        selected.put(candidate.identity.voiceKey(), candidate);
                    }
                });
        return selected;
    }

    /**
     * Stamps the voice as observed, binds its native instance, and checks owner motion and voice
     * motion for continuity. It then appends an emission frame and resolves the delayed
     * presentation. A rejected owner sample or a rejected frame restores the native sound and ends
     * the step early.
     */
    private void observe(Candidate candidate, Vec3 listener, @Nullable String listenerSpace, long gameTick) {
        VoiceState state = acquireVoice(candidate.identity.voiceKey(), gameTick);
        OwnerState owner = acquireOwner(candidate.identity.ownerKey(), gameTick);
        state.lastObservedGeneration = observationGeneration;
        state.lastObservedTick = gameTick;
        state.tailComplete = false;
        state.stopFrameStarted = false;
        bindNative(state, candidate);

        MotionSample motion = motion(candidate, state, gameTick);
        // The speed limit depends on whether this sample came from exact authority or from
        // inference.
        AcousticMotionEpochTracker.Observation ownerContinuity = owner.continuity.observe(
                gameTick,
                motion.ownerPosition,
                motion.ownerVelocity,
                motion.ownerReliable,
                motion.exact ? EXACT_MAX_SPEED : ROOT_MAX_INFERRED_SPEED
        );
        // The voice stays stamped as observed, so it is not drained, but the owner is not stamped
        // or updated for this sample.
        if (!ownerContinuity.accepted()) {
            fallbackFrames += 1L;
            restoreNative(state, "invalid_owner_motion");
            return;
        }
        // A jump in owner motion invalidates every voice of that owner as well as its boom
        // detector. The first observation is excluded because it is not a jump.
        if (ownerContinuity.reset()
                && ownerContinuity.reason() != AcousticMotionEpochTracker.ResetReason.INITIAL) {
            resetOwnerVoices(owner.key, "owner_motion_discontinuity");
            owner.detector.reset();
        }
        owner.lastObservedGeneration = observationGeneration;
        owner.lastObservedTick = gameTick;
        // OR-ed across all voices of one owner this tick, so a single exact, reliable sample is
        // enough.
        owner.exactAuthority |= motion.exact && motion.ownerReliable;
        owner.externalShockCapable |= candidate.identity.capabilities().externalShock();
        // When several voices share an owner, the last one observed in key order sets the space.
        owner.acousticSpaceId = candidate.observation.acousticSpaceId();
        if (motion.exact && motion.ownerReliable) {
            owner.boomProfile = new SonicBoomProfile(motion.effectiveLength, motion.effectiveRadius);
        }
        // Adds at most one owner frame per tick. Time is ticks divided by 20, so tick 100 is 5.0
        // s; a second voice of the same owner at tick 100 finds the newest frame at 5.0, which is
        // not below 5.0, and skips.
        if (owner.history.isEmpty() || owner.history.newestSourceTimeSeconds() < gameTick / 20.0) {
            AcousticOwnerHistory.AppendResult ownerAppend = owner.history.append(new AcousticOwnerFrame(
                    gameTick / 20.0,
                    observedLevel.dimension(),
                    ownerContinuity.epoch(),
                    motion.ownerPosition,
                    motion.ownerVelocity,
                    motion.ownerReliable,
                    motion.effectiveLength,
                    motion.effectiveRadius,
                    ListenerAttachmentDomain.EXTERNAL
            ));
            if (ownerAppend.reset()) {
                owner.detector.reset();
            }
        }
        AcousticMotionEpochTracker.Observation voiceContinuity = state.continuity.observe(
                gameTick,
                candidate.observation.center(),
                motion.sourceVelocity,
                motion.sourceReliable,
                motion.exact ? EXACT_MAX_SPEED : ROOT_MAX_INFERRED_SPEED
        );
        // A discontinuity in the emitter's own position discards this voice's history and falls
        // back to the native sound until new history builds up.
        if (voiceContinuity.reset()
                && voiceContinuity.reason() != AcousticMotionEpochTracker.ResetReason.INITIAL) {
            state.resetHistory("source_discontinuity");
        }
        // Velocity is trusted only if both the motion source and the continuity tracker accept it.
        // Otherwise the frame carries zero velocity and UNRELIABLE quality.
        boolean reliable = motion.sourceReliable && voiceContinuity.velocityReliable();
        // Playing frames carry 1.0 in the slot where stopped tail frames carry 0.0. Pitch and
        // volume below zero are clamped to zero.
        AcousticEmissionFrame frame = new AcousticEmissionFrame(
                gameTick / 20.0,
                gameTick,
                observedLevel.dimension(),
                ownerContinuity.epoch(),
                state.controlEpoch(PlaybackState.PLAYING),
                candidate.observation.center(),
                reliable ? motion.sourceVelocity : Vec3.ZERO,
                reliable,
                new LongRangeEmitterGeometry.Disc(
                        candidate.observation.center(),
                        candidate.observation.axis(),
                        candidate.observation.radius()
                ),
                Math.max(0.0F, candidate.observation.authoredPitch()),
                Math.max(0.0F, candidate.observation.authoredVolume()),
                1.0F,
                PlaybackState.PLAYING,
                candidate.observation.acousticSpaceId(),
                reliable ? SampleQuality.INTERPOLATED : SampleQuality.UNRELIABLE
        );
        AcousticEmissionHistory.AppendResult append = state.history.append(frame);
        if (!append.accepted()) {
            restoreNative(state, "history_append_rejected");
            return;
        }

        state.lastObservation = candidate.observation;
        state.processingDistance = candidate.processingDistance;
        state.descriptor = descriptor(candidate.identity, motion);
        // The listener counts as riding the same craft when the identity is craft-owned and the
        // emitter's acoustic space equals the listener's. Such voices skip propagation in
        // resolveAndApply.
        state.sameOwnerAttached = candidate.identity.craftOwner()
                && candidate.observation.acousticSpaceId().equals(listenerSpace);
        // Exact frames need exact authority and reliable velocity. Reliable frames without exact
        // authority count as inferred, and everything else counts as fallback.
        if (motion.exact && reliable) {
            exactFrames += 1L;
        } else if (reliable) {
            inferredFrames += 1L;
        } else {
            fallbackFrames += 1L;
        }
        resolveAndApply(state, listener, candidate, gameTick, true);
    }

    /**
     * Exact authority supplies all motion fields directly. Otherwise the voice's own tracker
     * infers velocity from successive centers, and the emitter also stands in for its owner. Its
     * size is derived from the disc radius: radius 0.75 gives length max(2.0, 1.5) = 2.0 and
     * radius max(1.0, 0.75) = 1.0.
     */
    private MotionSample motion(Candidate candidate, VoiceState state, long gameTick) {
        if (candidate.exact != null) {
            SablePropellerMotionAuthority.Authority exact = candidate.exact;
            return new MotionSample(
                    exact.sourceVelocity(),
                    exact.sourceVelocityReliable(),
                    exact.ownerPosition(),
                    exact.ownerVelocity(),
                    exact.ownerVelocityReliable(),
                    exact.effectiveLength(),
                    exact.effectiveRadius(),
                    true
            );
        }
        PropellerInferredMotionTracker.Sample inferred = state.inferred.observe(
                gameTick, candidate.observation.center());
        return new MotionSample(
                inferred.velocity(),
                inferred.reliable(),
                candidate.observation.center(),
                inferred.velocity(),
                inferred.reliable(),
                Math.max(2.0, candidate.observation.radius() * 2.0),
                Math.max(1.0, candidate.observation.radius()),
                false
        );
    }

    /**
     * Keeps owner history and boom eligibility current for owners that had no voice observed this
     * tick but whose acoustic space the snapshot can still resolve. A rejected or missing owner
     * authority leaves the owner untouched.
     */
    private void retainDormantOwnerAuthority(@Nullable SableAcousticSnapshot snapshot, long gameTick) {
        for (OwnerState owner : owners.values().stream()
                .sorted(Comparator.comparing(value -> value.key.toString())).toList()) {
            // Owners already updated through observe this tick are skipped, as are owners with no
            // known space.
            if (owner.lastObservedGeneration == observationGeneration || owner.acousticSpaceId == null) {
                continue;
            }
            SablePropellerMotionAuthority.OwnerAuthority authority = SablePropellerMotionAuthority
                    .resolveOwner(snapshot, owner.acousticSpaceId);
            if (authority == null) {
                continue;
            }
            AcousticMotionEpochTracker.Observation continuity = owner.continuity.observe(
                    gameTick,
                    authority.ownerPosition(),
                    authority.ownerVelocity(),
                    authority.ownerVelocityReliable(),
                    EXACT_MAX_SPEED
            );
            if (!continuity.accepted()) {
                continue;
            }
            if (continuity.reset()
                    && continuity.reason() != AcousticMotionEpochTracker.ResetReason.INITIAL) {
                resetOwnerVoices(owner.key, "dormant_owner_motion_discontinuity");
                owner.detector.reset();
            }
            owner.lastObservedGeneration = observationGeneration;
            owner.lastObservedTick = gameTick;
            // Unlike observe, this overwrites exactAuthority and the boom profile. An unreliable
            // velocity clears both.
            owner.exactAuthority = authority.ownerVelocityReliable();
            owner.boomProfile = authority.ownerVelocityReliable()
                    ? new SonicBoomProfile(authority.effectiveLength(), authority.effectiveRadius())
                    : null;
            // Same once-per-tick rule as in observe: a frame is appended only when the history is
            // empty or its newest time is earlier than now.
            if (!owner.history.isEmpty() && !(owner.history.newestSourceTimeSeconds() < gameTick / 20.0)) {
                continue;
            }
            AcousticOwnerHistory.AppendResult append = owner.history.append(new AcousticOwnerFrame(
                    gameTick / 20.0,
                    observedLevel.dimension(),
                    continuity.epoch(),
                    authority.ownerPosition(),
                    authority.ownerVelocityReliable() ? authority.ownerVelocity() : Vec3.ZERO,
                    authority.ownerVelocityReliable(),
                    authority.effectiveLength(),
                    authority.effectiveRadius(),
                    ListenerAttachmentDomain.EXTERNAL
            ));
            if (append.reset()) {
                owner.detector.reset();
            }
        }
    }

    /**
     * Feeds each owner's history and the current listener sample to that owner's detector. It
     * records the resulting status for the shadow policy and offers any arrival to the boom
     * presentation. Nothing runs when the listener observation was not accepted or there is no
     * level.
     */
    private void evaluateSonicBooms(ListenerAcousticEpochTracker.Observation listener, long gameTick) {
        if (!listener.accepted() || observedLevel == null) {
            return;
        }
        SonicBoomDetector.ListenerSample sample = new SonicBoomDetector.ListenerSample(
                gameTick / 20.0,
                listener.position(),
                observedLevel.dimension(),
                listener.epoch()
        );
        for (OwnerState owner : owners.values().stream()
                .sorted(Comparator.comparing(value -> value.key.toString())).toList()) {
            // The detector is told when the listener is inside the owner's acoustic space.
            boolean sameOwner = owner.acousticSpaceId != null
                    && owner.acousticSpaceId.equals(listener.acousticSpaceId());
            // Only owners with exact authority, external-shock capability and a boom profile may
            // produce a boom. The detector is still updated for the others, so their status stays
            // current.
            boolean eligible = owner.exactAuthority && owner.externalShockCapable && owner.boomProfile != null;
            SonicBoomDetector.Detection detection = owner.detector.update(
                    owner.history,
                    sample,
                    speedOfSound(),
                    eligible,
                    sameOwner
            );
            owner.lastBoomStatus = detection.status();
            owner.lastBoomRootCount = detection.rootCount();
            if (detection.arrival() == null) {
                continue;
            }
            boomArrivals += 1L;
            SonicBoomPresentationController.OfferResult offered = boomPresentation.offer(
                    detection.arrival(),
                    gameTick
            );
            if (!offered.accepted()) {
                boomPresentationRejects += 1L;
            }
        }
    }

    /**
     * When the policy grants a shadow, the voice is silenced completely. Its proxy binding and
     * controller are reset and the native gain is set to 0, which composeFinalVolume then applies.
     * Voices without an owner entry are never shadowed.
     */
    private void applyValidatedAcousticShadows() {
        for (VoiceState voice : voices.values()) {
            OwnerState owner = owners.get(voice.key.owner());
            boolean shadow = owner != null && ValidatedAcousticShadowPolicy.authorize(
                    owner.exactAuthority,
                    owner.externalShockCapable,
                    voice.sameOwnerAttached,
                    owner.lastBoomStatus,
                    voice.lastStatus
            );
            voice.validatedAcousticShadow = shadow;
            if (!shadow) {
                continue;
            }
            removePresentationBinding(voice);
            voice.controller.reset("validated_acoustic_shadow");
            voice.nativeSource = null;
            setNativeGain(voice, 0.0);
        }
    }

    /**
     * A boom profile is attached only for craft-owned identities with exact, reliable owner
     * motion. All other voices get a null profile.
     */
    private AcousticPropagationDescriptor descriptor(
            PropellerAcousticIdentity.Resolution identity,
            MotionSample motion
    ) {
        SonicBoomProfile profile = identity.craftOwner() && motion.exact && motion.ownerReliable
                ? new SonicBoomProfile(motion.effectiveLength, motion.effectiveRadius)
                : null;
        return new AcousticPropagationDescriptor(
                identity.ownerKey(),
                identity.capabilities(),
                profile
        );
    }

    /**
     * Turns the voice's history into a delayed presentation and drives the proxy takeover. The
     * paths are: same-owner attachment, no propagated result, invalid projection, or a disabled
     * descriptor each restore the native sound; an inactive presentation with no native playing
     * finishes the drain; otherwise the controller sets native and proxy gains for this delay.
     */
    private void resolveAndApply(
            VoiceState state,
            Vec3 listener,
            @Nullable Candidate candidate,
            long gameTick,
            boolean nativePlaying
    ) {
        // The listener is on the emitting craft, so the native loop plays unchanged and no delay
        // is applied.
        if (state.sameOwnerAttached) {
            restoreNative(state, "same_owner_attached");
            state.lastStatus = CoherentDelayedPresentationStatus.CURRENT_NATIVE;
            return;
        }
        CoherentDelayedPresentationResult result = state.cursor.resolve(
                state.key,
                state.history,
                listener,
                gameTick / 20.0,
                speedOfSound(),
                observedLevel.dimension(),
                state.history.motionEpoch()
        );
        state.lastStatus = result.status();
        state.lastRootCount = result.rootCount();
        // NaN marks that there was no presentation to measure a delay from.
        state.lastDelaySeconds = result.presentation() == null
                ? Double.NaN : result.presentation().totalDelaySeconds();
        if (!result.propagated() || state.lastObservation == null || state.descriptor == null) {
            restoreNative(state, result.status().diagnosticName());
            return;
        }
        // Each owner and emitter pair keeps a stable token for as long as the owner entry lives.
        long managedBearingToken = proxyBearingToken(state.key.owner(), state.key.logicalEmitter());
        PropellerPropagationProjection.Projection projection;
        try {
            projection = PropellerPropagationProjection.project(
                    result.presentation(),
                    state.lastObservation,
                    state.descriptor,
                    managedBearingToken,
                    state.processingDistance
            );
        } catch (IllegalArgumentException exception) {
            restoreNative(state, "projection_invalid");
            return;
        }

        ManagedProxyTakeover.SourceIdentity nativeSource = state.nativeSource;
        // A native source whose generation is no longer current has been replaced or destroyed, so
        // it is released before any takeover decision.
        if (nativeSource != null
                && !AudioSourceLifecycle.isCurrentGeneration(nativeSource.sourceId(), nativeSource.generation())) {
            releaseNative(state);
            nativeSource = null;
        }
        ManagedPropagatedLoopSound proxy = state.controller.proxySound();
        // A new proxy is started only while a current native source exists and a candidate was
        // observed this tick. The tail path, with a null candidate, therefore never starts a
        // proxy. The proxy starts at gain 0, and the controller fades it in.
        if (proxy == null && nativeSource != null && candidate != null) {
            proxy = new ManagedPropagatedLoopSound(
                    state.lastObservation.soundId(),
                    state.lastObservation.context().category(),
                    candidate.attenuation,
                    projection.position(),
                    projection.motion(),
                    projection.metadata()
            );
            proxy.update(
                    projection.position(),
                    projection.authoredVolume(),
                    projection.authoredPitch(),
                    0.0F,
                    projection.motion(),
                    projection.metadata()
            );
            proxy.updatePropellerObservation(projection.managedObservation());
            state.controller.begin(nativeSource, proxy);
        }
        // Read again because begin may or may not have attached the new proxy. Without a proxy the
        // native loop stays at full volume.
        proxy = state.controller.proxySound();
        if (proxy == null) {
            setNativeGain(state, 1.0);
            return;
        }
        // Keeps the gain the controller last set and refreshes only position, volume, pitch,
        // motion and metadata.
        proxy.update(
                projection.position(),
                projection.authoredVolume(),
                projection.authoredPitch(),
                proxy.proxyGain(),
                projection.motion(),
                projection.metadata()
        );
        proxy.updatePropellerObservation(projection.managedObservation());
        if (!projection.metadata().propagationDescriptor().enabled()) {
            restoreNative(state, "descriptor_disabled");
            return;
        }
        // The delayed signal has stopped and no native sound is playing any more, so the drain is
        // finished. tailComplete then lets the tick remove the voice.
        if (!result.presentation().playbackState().active() && !nativePlaying) {
            removePresentationBinding(state);
            state.controller.completeDrain();
            state.tailComplete = true;
            return;
        }
        // The controller crossfades based on the projected delay and on whether a native source
        // still exists. Its native gain becomes the stored gain that composeFinalVolume applies.
        ManagedProxyTakeover.Update update = state.controller.tick(
                projection.delaySeconds(), nativeSource != null);
        setNativeGain(state, update.gains().nativeGain());
        ManagedProxyTakeover.SourceIdentity proxySource = state.controller.takeover().proxySource();
        // The route presentation is registered only for a proxy source whose generation is still
        // current.
        if (proxySource != null && AudioSourceLifecycle.isCurrentGeneration(
                proxySource.sourceId(), proxySource.generation())) {
            ManagedAcousticPresentationRegistry.observe(
                    proxySource.sourceId(),
                    proxySource.generation(),
                    result.presentation(),
                    gameTick
            );
        }
    }

    /**
     * Adds at most one STOPPED frame per tick for a voice that has lost its native sound. The
     * first stop frame moves the last playing position forward by its velocity for up to 0.5 s.
     * Example: newest frame at 5.0 s with velocity (10, 0, 0), now tick 104 (5.2 s), gives an
     * offset of (2, 0, 0). Later stop frames copy that shifted position with zero velocity.
     */
    private void appendStoppedTail(VoiceState state, long gameTick) {
        AcousticEmissionFrame newest = state.history.newestFrame();
        if (newest == null || newest.sourceTick() >= gameTick) {
            return;
        }
        Vec3 position = newest.position();
        LongRangeEmitterGeometry geometry = newest.geometry();
        if (!state.stopFrameStarted) {
            double elapsed = Math.max(0.0, gameTick / 20.0 - newest.sourceTimeSeconds());
            Vec3 delta = newest.velocity().scale(Math.min(0.5, elapsed));
            position = position.add(delta);
            if (geometry instanceof LongRangeEmitterGeometry.Disc disc) {
                geometry = new LongRangeEmitterGeometry.Disc(
                        disc.center().add(delta),
                        disc.axis(),
                        disc.radius()
                );
            }
            state.stopFrameStarted = true;
        }
        AcousticEmissionFrame stopped = new AcousticEmissionFrame(
                gameTick / 20.0,
                gameTick,
                newest.dimension(),
                newest.motionEpoch(),
                state.controlEpoch(PlaybackState.STOPPED),
                position,
                Vec3.ZERO,
                true,
                geometry,
                newest.authoredPitch(),
                newest.authoredAmplitude(),
                0.0F,
                PlaybackState.STOPPED,
                newest.acousticSpaceId(),
                SampleQuality.INTERPOLATED
        );
        AcousticEmissionHistory.AppendResult append = state.history.append(stopped);
        // A history reset invalidates the cursor's position in it.
        if (append.reset()) {
            state.cursor.reset();
        }
    }

    /**
     * Returns the existing voice, or creates one. At 64 voices the least recently observed one is
     * evicted first, with ties broken by key text.
     */
    private VoiceState acquireVoice(AcousticVoiceKey key, long gameTick) {
        VoiceState existing = voices.get(key);
        if (existing != null) {
            return existing;
        }
        if (voices.size() >= 64) {
            voices.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<AcousticVoiceKey, VoiceState> entry)
                            -> entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().toString()))
                    .ifPresent(entry -> removeVoice(entry.getKey(), "voice_capacity_evicted"));
            voiceEvictions += 1L;
        }
        VoiceState created = new VoiceState(key, gameTick);
        voices.put(key, created);
        ownerVoiceReferences.voiceInserted(key);
        return created;
    }

    /**
     * Returns the existing owner, or creates one. At 32 owners the least recently observed owner
     * is evicted together with all of its voices.
     */
    private OwnerState acquireOwner(PhysicalAcousticOwnerKey key, long gameTick) {
        OwnerState existing = owners.get(key);
        if (existing != null) {
            return existing;
        }
        if (owners.size() >= 32) {
            owners.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<PhysicalAcousticOwnerKey, OwnerState> entry)
                            -> entry.getValue().lastObservedTick)
                            .thenComparing(entry -> entry.getKey().toString()))
                    .ifPresent(entry -> removeOwner(entry.getKey(), "owner_capacity_evicted"));
            ownerEvictions += 1L;
        }
        OwnerState created = new OwnerState(key, gameTick);
        owners.put(key, created);
        return created;
    }

    /**
     * A different instance or a different source identity means the native loop was restarted. The
     * old binding is released and the history reset, so frames from the two generations never mix.
     */
    private void bindNative(VoiceState state, Candidate candidate) {
        boolean instanceChanged = state.nativeSound != null && state.nativeSound != candidate.sound;
        boolean sourceChanged = state.nativeSource != null && candidate.source != null
                && !state.nativeSource.equals(candidate.source);
        if (instanceChanged || sourceChanged) {
            releaseNative(state);
            state.resetHistory("native_generation_replaced");
        }
        state.nativeSound = candidate.sound;
        // The controller hears about a native source only when it actually changes, not on every
        // tick.
        if (candidate.source != null && !candidate.source.equals(state.nativeSource)) {
            state.controller.observeNative(candidate.source);
            state.nativeSource = candidate.source;
        }
    }

    /**
     * Drops the native instance's gain entry and backend tracking, and tells the controller that
     * its native source is gone.
     */
    private void releaseNative(VoiceState state) {
        if (state.nativeSound != null) {
            nativeGains.remove(state.nativeSound);
            backend.forget(state.nativeSound);
            state.nativeSound = null;
        }
        if (state.nativeSource != null) {
            state.controller.onSourceDestroyed(state.nativeSource);
            state.nativeSource = null;
        }
    }

    /**
     * Returns control to the native sound at full volume. nativeSound stays bound, so a later
     * takeover can fade it again.
     */
    private void restoreNative(VoiceState state, String reason) {
        removePresentationBinding(state);
        state.controller.reset(reason);
        setNativeGain(state, 1.0);
        state.nativeSource = null;
    }

    /**
     * Clamps the gain to [0, 1], and a non-finite gain becomes 1.0. Values of 1.0 remove the entry
     * instead of storing it. Example: 1.3 removes the entry, NaN removes it, and 0.4 stores 0.4.
     */
    private void setNativeGain(VoiceState state, double gain) {
        if (state.nativeSound == null) {
            return;
        }
        double safe = Double.isFinite(gain) ? Math.max(0.0, Math.min(1.0, gain)) : 1.0;
        if (safe >= 1.0) {
            nativeGains.remove(state.nativeSound);
        } else {
            nativeGains.put(state.nativeSound, safe);
        }
    }

    /**
     * Used when owner motion jumps. Every voice of that owner drops its history and falls back to
     * the native sound.
     */
    private void resetOwnerVoices(PhysicalAcousticOwnerKey owner, String reason) {
        voices.values().stream().filter(state -> state.key.owner().equals(owner))
                .forEach(state -> state.resetHistory(reason));
    }

    /**
     * Voice keys are copied to a list first, because removeVoice changes the voices map.
     */
    private void removeOwner(PhysicalAcousticOwnerKey owner, String reason) {
        voices.keySet().stream().filter(key -> key.owner().equals(owner)).toList()
                .forEach(key -> removeVoice(key, reason));
        OwnerState removed = owners.remove(owner);
        if (removed != null) {
            removed.detector.reset();
        }
    }

    /**
     * Removing a voice unregisters it from its owner, releases the native sound, unbinds the
     * presentation, resets the controller and drops its shared runtime state.
     */
    private void removeVoice(AcousticVoiceKey key, String reason) {
        VoiceState removed = voices.remove(key);
        if (removed == null) {
            return;
        }
        ownerVoiceReferences.voiceRemoved(key);
        releaseNative(removed);
        removePresentationBinding(removed);
        removed.controller.reset(reason);
        ManagedProxyRuntimeState.remove(key, reason);
    }

    /**
     * Returns 0 when the owner is unknown. Otherwise it derives a token from a marker object
     * created once per emitter, so a new owner entry yields new tokens.
     */
    private long proxyBearingToken(PhysicalAcousticOwnerKey owner, LongRangeEmitterKey emitter) {
        OwnerState state = owners.get(owner);
        if (state == null) {
            return 0L;
        }
        Object marker = state.proxyBearingMarkers.computeIfAbsent(emitter, ignored -> new Object());
        return PropellerLoopIdentity.physicalOwnerToken(marker);
    }

    /**
     * Removes each voice one by one first, so that proxies and native gains are released properly,
     * and only then empties the maps and resets the tick bookkeeping.
     */
    private synchronized void clear(String reason) {
        String safeReason = reason == null || reason.isBlank() ? "clear" : reason;
        boomPresentation.clear();
        voices.keySet().stream().toList().forEach(key -> removeVoice(key, safeReason));
        voices.clear();
        owners.clear();
        ownerVoiceReferences.clear();
        nativeGains.clear();
        managedInstances.clear();
        backend.clear();
        resetRuntimeState();
    }

    private synchronized void invalidateAfterContextLoss() {
        boomPresentation.invalidate();
        voices.clear();
        owners.clear();
        ownerVoiceReferences.clear();
        nativeGains.clear();
        managedInstances.clear();
        backend.invalidate();
        resetRuntimeState();
    }

    /**
     * Puts the tick bookkeeping back to the state before the first tick. The next tick then
     * behaves like the first one: no rollback or speed-change checks.
     */
    private void resetRuntimeState() {
        observedLevel = null;
        lastTick = Long.MIN_VALUE;
        speedBits = 0L;
        speedObserved = false;
        active = false;
        observationGeneration = 0L;
        observations.clear();
        listenerTracker.clear();
    }

    /**
     * The /64, /32 and /2 in the text are fixed labels and are not read from the code's limits.
     */
    private synchronized String diagnostics() {
        long attached = voices.values().stream().filter(state -> state.sameOwnerAttached).count();
        long shadowed = voices.values().stream().filter(state -> state.validatedAcousticShadow).count();
        long exactOwners = owners.values().stream().filter(state -> state.exactAuthority).count();
        SonicBoomPresentationController.Diagnostics boomDiagnostics = boomPresentation.diagnostics();
        return "propellerPropagation enabled=" + enabled()
                + " voices=" + voices.size() + "/64"
                + " owners=" + owners.size() + "/32"
                + " exactOwners=" + exactOwners
                + " attached=" + attached
                + " acousticShadowVoices=" + shadowed
                + " routePresentations=" + ManagedAcousticPresentationRegistry.size()
                + " managedInstances=" + managedInstances.size()
                + " nativeSuppressed=" + nativeGains.size()
                + " voiceEvictions=" + voiceEvictions
                + " ownerEvictions=" + ownerEvictions
                + " duplicateNativeVoices=" + duplicateNativeVoices
                + " exactFrames=" + exactFrames
                + " inferredFrames=" + inferredFrames
                + " fallbackFrames=" + fallbackFrames
                + " listenerContextResets=" + listenerContextResets
                + " boomArrivals=" + boomArrivals
                + " boomPresentationRejects=" + boomPresentationRejects
                + " boomActiveOwners=" + boomDiagnostics.activeOwners() + "/2"
                + " boomPendingLayers=" + boomDiagnostics.pendingLayers()
                + " boomBackendFailures=" + boomDiagnostics.backendFailures();
    }

    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null
                && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get();
    }

    /**
     * Falls back to 343.0 when the config is missing or its value is non-finite, zero or negative.
     */
    private static double speedOfSound() {
        if (SoundPhysicsMod.CONFIG == null) {
            return 343.0;
        }
        double value = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        return Double.isFinite(value) && value > 0.0
                ? value : 343.0;
    }

    /**
     * Unregisters the route presentation of the voice's current proxy source, if it has one.
     */
    private static void removePresentationBinding(VoiceState state) {
        ManagedProxyTakeover.SourceIdentity proxySource = state.controller.takeover().proxySource();
        if (proxySource != null) {
            ManagedAcousticPresentationRegistry.remove(proxySource.sourceId(), proxySource.generation());
        }
    }

    /**
     * One qualifying native instance this tick. A null exact means the snapshot had no authority
     * for it and motion is inferred.
     */
    private record Candidate(
            SoundInstance sound,
            PropellerEmitterObservation observation,
            PropellerAcousticIdentity.Resolution identity,
            @Nullable ManagedProxyTakeover.SourceIdentity source,
            @Nullable SablePropellerMotionAuthority.Authority exact,
            SoundInstance.Attenuation attenuation,
            double processingDistance
    ) {
    }

    /**
     * Source and owner motion for one sample. exact tells which speed limit and which frame
     * counter apply.
     */
    private record MotionSample(
            Vec3 sourceVelocity,
            boolean sourceReliable,
            Vec3 ownerPosition,
            Vec3 ownerVelocity,
            boolean ownerReliable,
            double effectiveLength,
            double effectiveRadius,
            boolean exact
    ) {
    }

    private static final class MinecraftSonicBoomBackend implements SonicBoomPresentationBackend {
        @Override
        public void play(ManagedSonicBoomSound sound) {
            Minecraft.getInstance().getSoundManager().play(sound);
        }

        @Override
        public void stop(ManagedSonicBoomSound sound) {
            // Marks the sound finished before asking the sound manager to stop it.
            sound.finish();
            Minecraft.getInstance().getSoundManager().stop(sound);
        }
    }

    /**
     * Per-voice state. It is an inner class so that resetHistory can reach the provider's gain and
     * backend state.
     */
    private final class VoiceState {
        private final AcousticVoiceKey key;
        private final AcousticEmissionHistory history = new AcousticEmissionHistory();
        private final CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();
        private final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        private final PropellerInferredMotionTracker inferred = new PropellerInferredMotionTracker();
        private final ManagedProxyController controller;
        private long lastObservedTick;
        private long controlEpoch;
        private PlaybackState lastPlaybackState;
        private long lastObservedGeneration;
        private boolean stopFrameStarted;
        private boolean tailComplete;
        private boolean sameOwnerAttached;
        private boolean validatedAcousticShadow;
        /**
         * Used until the first observation supplies a real processing distance.
         */
        private double processingDistance = 1024.0;
        @Nullable
        private SoundInstance nativeSound;
        @Nullable
        private ManagedProxyTakeover.SourceIdentity nativeSource;
        @Nullable
        private PropellerEmitterObservation lastObservation;
        @Nullable
        private AcousticPropagationDescriptor descriptor;
        /**
         * Stays INSUFFICIENT_HISTORY until the first resolve, and feeds the shadow policy.
         */
        private CoherentDelayedPresentationStatus lastStatus
                = CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY;
        private double lastDelaySeconds = Double.NaN;
        private int lastRootCount;

        private VoiceState(AcousticVoiceKey key, long gameTick) {
            this.key = key;
            this.lastObservedTick = gameTick;
            this.controller = new ManagedProxyController(backend,
                    ManagedProxyRuntimeState.acquire(key, gameTick),
                    40);
        }

        /**
         * Advances the epoch each time the playback state changes, and wraps from Long.MAX_VALUE
         * to 1. Example: the first PLAYING frame gives 1, later PLAYING frames keep 1, the first
         * STOPPED frame gives 2, and PLAYING again gives 3.
         */
        private long controlEpoch(PlaybackState state) {
            if (lastPlaybackState != state) {
                controlEpoch = controlEpoch == Long.MAX_VALUE ? 1L : controlEpoch + 1L;
                lastPlaybackState = state;
            }
            return Math.max(0L, controlEpoch);
        }

        /**
         * Discards history, cursor, inference, tail flags and the proxy binding, and gives the
         * native sound back at full volume.
         */
        private void resetHistory(String reason) {
            history.clear();
            cursor.reset();
            inferred.clear();
            stopFrameStarted = false;
            tailComplete = false;
            removePresentationBinding(this);
            controller.reset(reason);
            setNativeGain(this, 1.0);
        }
    }

    /**
     * Per-owner state shared by all of that owner's voices: owner motion history, continuity, boom
     * detector and boom eligibility.
     */
    private static final class OwnerState {
        private final PhysicalAcousticOwnerKey key;
        private final AcousticOwnerHistory history = new AcousticOwnerHistory();
        private final AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        private final SonicBoomDetector detector;
        private final Map<LongRangeEmitterKey, Object> proxyBearingMarkers = new HashMap<>();
        private long lastObservedTick;
        private long lastObservedGeneration;
        private boolean exactAuthority;
        private boolean externalShockCapable;
        /**
         * Starts as "unknown" rather than null, so the dormant-owner pass tries a freshly created
         * owner until its first voice replaces this value.
         */
        private String acousticSpaceId = "unknown";
        @Nullable
        private SonicBoomProfile boomProfile;
        /**
         * Stays INVALID_INPUT until evaluateSonicBooms first runs for this owner.
         */
        private SonicBoomDetector.Status lastBoomStatus = SonicBoomDetector.Status.INVALID_INPUT;
        private int lastBoomRootCount;

        private OwnerState(PhysicalAcousticOwnerKey key, long gameTick) {
            this.key = key;
            this.detector = new SonicBoomDetector(key);
            this.lastObservedTick = gameTick;
        }
    }
}
