/*
 * Drives the delayed, distance-lagged presentation of Create train body and wheel loops on the
 * client. Each tick, beginTick opens a window and a new observation generation. Each observe call
 * records one emission frame per segment component into that voice's history, then resolves what
 * the listener should hear now. The native loop's gain is set from a managed proxy takeover, and
 * the proxy plays the delayed sound. finishTick gives every voice left unobserved a stopped tail
 * frame and removes it once the tail ends or times out. All state is static, and each call after
 * beginTick is ignored unless it carries the tick that beginTick opened.
 */
package com.brivenia.soundphysics.integration.create.client;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.longrange.propagation.TrainBodyPropagationProjection;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.SampleQuality;
import com.brivenia.soundphysics.propagation.SoundEngineManagedProxyBackend;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationResult;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state shared by the whole client. A tick must run beginTick, then any number
 * of observe calls, then finishTick, all with the same game tick. Otherwise the later calls return
 * early.
 */
final class CreateTrainBodyPropagationClient {
    /**
     * Sound resource played by a body-loop proxy. Any other role gets WHEEL_RESOURCE.
     */
    private static final ResourceLocation BODY_RESOURCE = ResourceLocation.fromNamespaceAndPath("create", "train");
    private static final ResourceLocation WHEEL_RESOURCE = ResourceLocation.fromNamespaceAndPath("create", "train2");
    /**
     * finishTick drops a voice that has gone unobserved for more than this many ticks, about 6.35
     * s at 20 ticks per second.
     */
    private static final int MAX_TAIL_TICKS = 127;
    private static final SoundEngineManagedProxyBackend BACKEND = new SoundEngineManagedProxyBackend();
    /**
     * One entry per segment and role. acquire caps it at 64 voices and 32 distinct trains.
     */
    private static final Map<AcousticVoiceKey, VoiceState> VOICES = new HashMap<>();
    private static final CreateTrainBodyObservationGeneration OBSERVATIONS = new CreateTrainBodyObservationGeneration();

    /**
     * Kept even while disabled, so the next enabled beginTick can detect a level switch.
     */
    private static ClientLevel observedLevel;
    /**
     * The only tick that observe and finishTick accept while the tick is open.
     */
    private static long activeTick = Long.MIN_VALUE;
    /**
     * Used to detect the game time moving backwards between beginTick calls.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * Raw bits of the last speed of sound. Any change, however small, counts as a change and
     * clears all voices.
     */
    private static long speedBits;
    private static boolean speedObserved;
    private static boolean tickOpen;
    /**
     * Stamp that observe writes on each voice it touches. finishTick treats a voice with any other
     * stamp as unobserved this tick.
     */
    private static long observationGeneration;
    /**
     * Cumulative count of owner and voice evictions. It is only reported by diagnosticsLines.
     */
    private static long capacityEvictions;

    private CreateTrainBodyPropagationClient() {
    }

    /**
     * A disabled feature, null level or negative tick clears every voice and leaves the tick
     * closed. observe and finishTick then do nothing until a valid beginTick.
     */
    static void beginTick(ClientLevel level, long gameTick) {
        if (!enabled() || level == null || gameTick < 0L) {
            clear("feature_disabled");
            observedLevel = level;
            tickOpen = false;
            return;
        }
        double soundSpeed = speedOfSound();
        long speedBitsValue = Double.doubleToLongBits(soundSpeed);
        boolean levelChanged = observedLevel != null && observedLevel != level;
        boolean timeRollback = lastTick != Long.MIN_VALUE && gameTick < lastTick;
        boolean speedChanged = speedObserved && speedBitsValue != speedBits;
        // Histories recorded in another level, at a later game time or under another sound speed
        // can't be resolved consistently, so all voices are discarded. The reason names the first
        // condition that holds, in the order level, rollback, speed.
        if (levelChanged || timeRollback || speedChanged) {
            clear(levelChanged ? "level_changed" : timeRollback ? "time_rollback" : "speed_changed");
        }
        observedLevel = level;
        activeTick = gameTick;
        lastTick = gameTick;
        speedBits = speedBitsValue;
        speedObserved = true;
        tickOpen = true;
        // If the generation source runs this callback, it zeroes every voice's stamp, so no
        // leftover stamp can equal the new generation.
        observationGeneration = OBSERVATIONS.begin(() ->
                VOICES.values().forEach(state -> state.lastObservedGeneration = 0L));
    }

    /**
     * Called once per component of each visible train segment during an open tick. It records the
     * frame and immediately applies the resulting gains.
     */
    static void observe(
            LongRangeSegmentKey segmentKey,
            TrainBodySegment sample,
            TrainBodyNativeExteriorMix.Component component,
            double logicalAmplitude,
            boolean currentPlaying,
            @Nullable TrainBodyManagedSound nativeSound,
            SampleQuality sampleQuality,
            long effectiveMotionEpoch,
            Vec3 listenerPosition,
            long gameTick
    ) {
        // A native sound seen while the tick is closed or the feature is off is returned to full
        // gain, so no earlier attenuation lingers on it.
        if (nativeSound != null && (!tickOpen || !enabled())) {
            nativeSound.applyPropagationGain(1.0);
        }
        // Samples from another tick or another dimension are dropped without touching any voice
        // state.
        if (
                !tickOpen
                        || observedLevel == null
                        || segmentKey == null
                        || sample == null
                        || component == null
                        || listenerPosition == null
                        || gameTick != activeTick
                        || !segmentKey.dimension().equals(observedLevel.dimension().location())
        ) {
            return;
        }
        // The key combines segment and role, so a segment's body and wheel loops are separate
        // voices with separate histories.
        AcousticVoiceKey voiceKey = voiceKey(segmentKey, component.role());
        // This may evict other voices, and with them their native gain overrides, before the new
        // voice is created.
        VoiceState state = acquire(voiceKey, segmentKey, gameTick);
        state.lastObservedGeneration = observationGeneration;
        state.lastObservedTick = gameTick;
        // Reopens a voice whose tail had finished, because it is sounding again.
        state.tailComplete = false;
        bindNativeInstance(state, nativeSound);
        PlaybackState playbackState = currentPlaying ? PlaybackState.PLAYING : PlaybackState.STOPPED;
        // NaN, infinite or negative amplitudes become 0.
        float authoredAmplitude = (float) finiteNonNegative(logicalAmplitude);
        // Converts a power share to an amplitude gain by square root after clamping to [0, 1]. For
        // example, 0.25 gives 0.5. A stopped component gets 0.
        float simulationGain = currentPlaying
                ? (float) Math.sqrt(Math.max(0.0D, Math.min(1.0D, component.powerFraction())))
                : 0.0F;
        // An unreliable velocity always yields UNRELIABLE. Otherwise the caller's quality is used,
        // or UNKNOWN when none is given.
        SampleQuality effectiveQuality = sample.velocityReliable()
                ? sampleQuality == null ? SampleQuality.UNKNOWN : sampleQuality
                : SampleQuality.UNRELIABLE;
        AcousticCapsule capsule = sample.capsule();
        // An unreliable sample is recorded at rest: a stop tail must not extrapolate along its
        // velocity, and a non-finite one would get the frame rejected.
        AcousticEmissionFrame frame = new AcousticEmissionFrame(
                gameTick / 20.0D,
                gameTick,
                observedLevel.dimension(),
                Math.max(0L, effectiveMotionEpoch),
                state.controlEpoch(playbackState),
                capsule.midpoint(),
                sample.velocityReliable() ? sample.authoritativeVelocity() : Vec3.ZERO,
                sample.velocityReliable(),
                new LongRangeEmitterGeometry.Capsule(capsule),
                (float) component.basePitch(),
                authoredAmplitude,
                simulationGain,
                playbackState,
                "root",
                effectiveQuality
        );
        var append = state.history.append(frame);
        // A rejected frame hands the sound back to the native loop at full gain and skips
        // resolution for this tick.
        if (!append.accepted()) {
            state.lastStatus = CoherentDelayedPresentationStatus.INVALID_INPUT;
            restoreNative(state, "history_append_rejected");
            return;
        }
        // A history reset invalidates the cursor's position and any takeover built on the old
        // frames. The native source is forgotten, so the next poll reports it afresh.
        if (append.reset()) {
            state.cursor.reset();
            state.controller.reset("history_epoch_reset");
            state.nativeSource = null;
            if (nativeSound != null) {
                nativeSound.applyPropagationGain(1.0D);
            }
        }
        // Lets the first unobserved tick after this one extrapolate a stop position again.
        state.stopFrameStarted = false;
        resolveAndApply(state, listenerPosition, nativeSound, currentPlaying, gameTick);
    }

    /**
     * Ignored unless it matches the tick opened by beginTick. It always closes that tick when it
     * does run.
     */
    static void finishTick(Vec3 listenerPosition, long gameTick) {
        if (!tickOpen || observedLevel == null || listenerPosition == null || gameTick != activeTick) {
            return;
        }
        ArrayList<AcousticVoiceKey> completed = new ArrayList<>();
        // Voices not observed this tick keep playing their delayed tail until it ends or times out.
        for (Map.Entry<AcousticVoiceKey, VoiceState> entry : VOICES.entrySet()) {
            VoiceState state = entry.getValue();
            if (state.lastObservedGeneration == observationGeneration) {
                continue;
            }
            // An unobserved voice has no live native loop, so its instance and source are released
            // at full gain first.
            endNativeInstance(state);
            appendStoppedTail(state, gameTick);
            resolveAndApply(state, listenerPosition, null, false, gameTick);
            // A voice ends when its tail is complete, when it has been unobserved for more than
            // 127 ticks, or when it has no proxy. For example, a voice last observed at tick 1000
            // is removed at tick 1128 at the latest.
            if (state.tailComplete || gameTick - state.lastObservedTick > MAX_TAIL_TICKS
                    || state.controller.proxySound() == null) {
                completed.add(entry.getKey());
            }
        }
        // Removal waits until after the loop, because remove changes VOICES while it is being
        // iterated.
        completed.forEach(key -> remove(key, "tail_complete"));
        tickOpen = false;
    }

    /**
     * Resets the tick window but keeps observedLevel and the last speed, so the next beginTick can
     * still detect changes against them.
     */
    static void clear(String reason) {
        String normalizedReason = reason == null || reason.isBlank() ? "clear" : reason;
        // Copies the keys first, because remove deletes from VOICES. Each voice's native gain and
        // runtime state are released one by one.
        VOICES.keySet().stream().toList().forEach(key -> remove(key, normalizedReason));
        VOICES.clear();
        BACKEND.clear();
        activeTick = Long.MIN_VALUE;
        lastTick = Long.MIN_VALUE;
        tickOpen = false;
        // Zeroes the stamp, so no surviving reference can match a live generation.
        observationGeneration = 0L;
        OBSERVATIONS.clear();
    }

    /**
     * Runs where the engine binds a channel to a sound: a native train loop is watched from its
     * first binding, and a proxy this client started fills the entry its play left pending.
     */
    static void onSourceBound(SoundInstance sound, int sourceId, long generation) {
        // Only train loops are registered with the backend. Every bound sound is still reported,
        // so pending proxy entries can be filled.
        if (sound instanceof TrainBodyManagedSound) {
            BACKEND.watch(sound);
        }
        BACKEND.observeSource(sound, sourceId, generation);
    }

    /**
     * One summary line, then at most 16 voices sorted by key text, so the listing is stable
     * between calls.
     */
    static List<String> diagnosticsLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Train propagation: enabled=" + enabled()
                + ", voices=" + VOICES.size() + "/64"
                + ", capacityEvictions=" + capacityEvictions);
        VOICES.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .limit(16L)
                .forEach(entry -> {
                    VoiceState state = entry.getValue();
                    lines.add("trainPropagation voice=" + entry.getKey()
                            + " status=" + state.lastStatus.diagnosticName()
                            + " history=" + state.history.size()
                            + " coverage=" + format(state.history.coverageSeconds())
                            + " delay=" + format(state.lastDelaySeconds)
                            + " roots=" + state.lastRootCount
                            + " phase=" + state.controller.takeover().phase()
                            + " native=" + state.nativeSource
                            + " proxy=" + state.controller.takeover().proxySource()
                            + " observed=" + (state.lastObservedGeneration == observationGeneration));
                });
        // Returns an unmodifiable copy, so callers can't alter the list.
        return List.copyOf(lines);
    }

    static int trackedVoiceCount() {
        return VOICES.size();
    }

    /**
     * Gain a freshly started native loop should begin with. It is the takeover's current native
     * gain when a voice exists, and 1.0 otherwise.
     */
    static double initialNativeGain(LongRangeSegmentKey segmentKey, TrainBodyNativeExteriorMix.ComponentRole role) {
        if (!enabled() || segmentKey == null || role == null) {
            return 1.0D;
        }
        VoiceState state = VOICES.get(voiceKey(segmentKey, role));
        return state == null ? 1.0D : state.controller.nativeGain();
    }

    /**
     * With propagation on, the presentation follows the propagation epoch instead of the native
     * one.
     */
    static long presentationMotionEpoch(long nativeEpoch, long effectivePropagationEpoch) {
        return enabled() ? effectivePropagationEpoch : nativeEpoch;
    }

    /**
     * Resolves one voice for the current tick and applies the outcome to the proxy and the native
     * loop. A null nativeSound means the voice is being played as a tail.
     */
    private static void resolveAndApply(
            VoiceState state,
            Vec3 listenerPosition,
            @Nullable TrainBodyManagedSound nativeSound,
            boolean currentPlaying,
            long gameTick
    ) {
        // The cursor finds which past frame the listener hears now, given travel time at the
        // configured speed of sound. The time uses 20 ticks per second, so tick 100 is 5.0 s.
        CoherentDelayedPresentationResult result = state.cursor.resolve(
                state.voiceKey,
                state.history,
                listenerPosition,
                gameTick / 20.0D,
                speedOfSound(),
                observedLevel.dimension(),
                state.history.motionEpoch()
        );
        state.lastStatus = result.status();
        state.lastRootCount = result.rootCount();
        // NaN when nothing was resolved. diagnosticsLines prints it as "none".
        state.lastDelaySeconds = result.presentation() == null ? Double.NaN : result.presentation().totalDelaySeconds();
        // If nothing could be propagated, the native loop plays unmodified this tick.
        if (!result.propagated()) {
            restoreNative(state, result.status().diagnosticName());
            return;
        }
        // The role is recovered from the key's layer text. Any layer except "wheel_loop" counts as
        // a body loop.
        TrainBodyNativeExteriorMix.ComponentRole role = role(state.voiceKey.layer());
        TrainBodyPropagationProjection.Projection projection = TrainBodyPropagationProjection.project(
                result.presentation(),
                listenerPosition,
                state.segmentKey.toString(),
                role,
                propagationDescriptor(state.segmentKey)
        );
        state.lastProjection = projection;
        ManagedProxyTakeover.SourceIdentity nativeSource = pollNativeSource(state, nativeSound);
        ManagedPropagatedLoopSound proxy = state.controller.proxySound();
        // A proxy is created only when a native source is known, because the takeover starts from
        // that source.
        if (proxy == null && nativeSource != null) {
            proxy = createProxy(role, projection);
            state.controller.begin(nativeSource, proxy);
        }
        // Read again so the update reaches whatever proxy the controller holds after begin.
        proxy = state.controller.proxySound();
        if (proxy != null) {
            updateProxy(proxy, projection);
        }
        // With nothing left to present and no native loop, any proxy is drained and the voice is
        // marked complete for finishTick to remove.
        if (!projection.playbackState().active() && nativeSound == null && !currentPlaying) {
            if (proxy != null) {
                state.controller.completeDrain();
            }
            state.tailComplete = true;
            return;
        }
        // Without a proxy, the native loop carries the sound alone at full gain.
        if (proxy == null) {
            if (nativeSound != null) {
                nativeSound.applyPropagationGain(1.0D);
            }
            return;
        }
        ManagedProxyTakeover.Phase phase = state.controller.takeover().phase();
        // In these phases the proxy is not in charge, so control goes back to the native loop.
        if (
                phase == ManagedProxyTakeover.Phase.NATIVE_ONLY
                        || phase == ManagedProxyTakeover.Phase.FAILED_NATIVE_RESTORED
                        || phase == ManagedProxyTakeover.Phase.DISABLED
                        || phase == ManagedProxyTakeover.Phase.STOPPED
        ) {
            restoreNative(state, "invalid_proxy_phase");
            return;
        }
        // Advances the takeover by the current delay. The native gain it returns is applied to the
        // live loop.
        ManagedProxyTakeover.Update update = state.controller.tick(
                projection.delaySeconds(),
                nativeSource != null
        );
        if (nativeSound != null) {
            nativeSound.applyPropagationGain(update.gains().nativeGain());
        }
    }

    private static ManagedPropagatedLoopSound createProxy(
            TrainBodyNativeExteriorMix.ComponentRole role,
            TrainBodyPropagationProjection.Projection projection
    ) {
        // Marker event and sound resource both follow the role: body-loop values for BODY_LOOP,
        // wheel values for every other role.
        ResourceLocation event = role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
                ? TrainBodyManagedSound.BODY_LOOP_MARKER_ID
                : TrainBodyManagedSound.WHEEL_LOOP_MARKER_ID;
        ResourceLocation resource = role == TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP
                ? BODY_RESOURCE
                : WHEEL_RESOURCE;
        ManagedPropagatedLoopSound proxy = new ManagedPropagatedLoopSound(
                event,
                resource,
                SoundSource.NEUTRAL,
                SoundInstance.Attenuation.LINEAR,
                projection.audiblePosition(),
                projection.dopplerMotion(),
                projection.metadata()
        );
        // The first update gives the proxy a gain of 0. updateProxy later passes the proxy's own
        // gain back, so neither of them changes it.
        proxy.update(
                projection.audiblePosition(),
                projection.markerVolume(),
                projection.authoredPitch(),
                0.0F,
                projection.dopplerMotion(),
                projection.metadata()
        );
        return proxy;
    }

    private static void updateProxy(
            ManagedPropagatedLoopSound proxy,
            TrainBodyPropagationProjection.Projection projection
    ) {
        proxy.update(
                projection.audiblePosition(),
                projection.markerVolume(),
                projection.authoredPitch(),
                proxy.proxyGain(),
                projection.dopplerMotion(),
                projection.metadata()
        );
    }

    /**
     * Returns the native source the takeover should follow. It reports any change of identity or
     * loss of the source to the controller.
     */
    private static @Nullable ManagedProxyTakeover.SourceIdentity pollNativeSource(
            VoiceState state,
            @Nullable TrainBodyManagedSound nativeSound
    ) {
        if (nativeSound == null) {
            endNativeInstance(state);
            return null;
        }
        ManagedProxyTakeover.SourceIdentity observed = BACKEND.pollSource(nativeSound);
        // If the backend reports nothing this tick but the stored source is still the live
        // generation of its id, the stored source is kept.
        if (
                observed == null
                        && state.nativeSource != null
                        && AudioSourceLifecycle.isCurrentGeneration(state.nativeSource.sourceId(), state.nativeSource.generation())
        ) {
            return state.nativeSource;
        }
        // Otherwise a missing source is treated as destroyed. A different identity replaces the
        // old one and is announced with observeNative.
        if (observed == null) {
            if (state.nativeSource != null) {
                state.controller.onSourceDestroyed(state.nativeSource);
            }
            state.nativeSource = null;
        } else if (!observed.equals(state.nativeSource)) {
            state.controller.observeNative(observed);
            state.nativeSource = observed;
        }
        return observed;
    }

    /**
     * Binding the same instance again is a no-op. Going from none to an instance just stores it.
     */
    private static void bindNativeInstance(VoiceState state, @Nullable TrainBodyManagedSound sound) {
        if (state.nativeSound == sound) {
            return;
        }
        // The old loop has gone away, so it gets full gain back and is released from the backend.
        if (state.nativeSound != null && sound == null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
        }
        // A replaced loop also resets the takeover, because it was tied to the old instance's
        // source.
        if (state.nativeSound != null && sound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
            state.controller.reset("native_instance_replaced");
            state.nativeSource = null;
        }
        state.nativeSound = sound;
    }

    private static void endNativeInstance(VoiceState state) {
        if (state.nativeSound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
            BACKEND.forget(state.nativeSound);
            state.nativeSound = null;
        }
        if (state.nativeSource != null) {
            state.controller.onSourceDestroyed(state.nativeSource);
            state.nativeSource = null;
        }
    }

    /**
     * Adds a STOPPED frame for an unobserved voice, so the cursor can present the delayed end of
     * the sound.
     */
    private static void appendStoppedTail(VoiceState state, long gameTick) {
        AcousticEmissionFrame newest = state.history.newestFrame();
        // Skipped without history, or when a frame already exists for this tick or later.
        if (newest == null || newest.sourceTick() >= gameTick) {
            return;
        }
        Vec3 position = newest.position();
        LongRangeEmitterGeometry geometry = newest.geometry();
        Vec3 velocity = Vec3.ZERO;
        // Only the first stop frame extrapolates, along the last velocity for at most 0.5 s. At 20
        // blocks/s, a gap of 0.3 s moves it 6 blocks, and a gap of 1.2 s is capped at 10 blocks.
        // Later frames copy that position with zero velocity.
        if (!state.stopFrameStarted) {
            double dt = Math.max(0.0D, (gameTick / 20.0D) - newest.sourceTimeSeconds());
            Vec3 displacement = newest.velocity().scale(Math.min(0.5D, dt));
            position = position.add(displacement);
            geometry = translate(geometry, displacement);
            state.stopFrameStarted = true;
        }
        // A stop frame has no velocity and zero simulation gain. It keeps the newest frame's
        // epoch, pitch, amplitude and space.
        AcousticEmissionFrame stopped = new AcousticEmissionFrame(
                gameTick / 20.0D,
                gameTick,
                newest.dimension(),
                newest.motionEpoch(),
                state.controlEpoch(PlaybackState.STOPPED),
                position,
                velocity,
                true,
                geometry,
                newest.authoredPitch(),
                newest.authoredAmplitude(),
                0.0F,
                PlaybackState.STOPPED,
                newest.acousticSpaceId(),
                SampleQuality.INTERPOLATED
        );
        var append = state.history.append(stopped);
        // A reset history leaves the cursor pointing at discarded frames, so the cursor restarts.
        if (append.reset()) {
            state.cursor.reset();
        }
    }

    /**
     * Shifts point, sphere and capsule shapes by the displacement. Any other geometry is returned
     * unchanged.
     */
    private static LongRangeEmitterGeometry translate(LongRangeEmitterGeometry geometry, Vec3 displacement) {
        if (geometry instanceof LongRangeEmitterGeometry.Point point) {
            return new LongRangeEmitterGeometry.Point(point.position().add(displacement));
        }
        if (geometry instanceof LongRangeEmitterGeometry.Sphere sphere) {
            return new LongRangeEmitterGeometry.Sphere(sphere.center().add(displacement), sphere.radius());
        }
        if (geometry instanceof LongRangeEmitterGeometry.Capsule capsule) {
            return new LongRangeEmitterGeometry.Capsule(capsule.capsule().translate(displacement));
        }
        return geometry;
    }

    /**
     * Returns an existing voice, or creates one after enforcing the limits of 32 distinct owners
     * and 64 voices.
     */
    private static VoiceState acquire(AcousticVoiceKey key, LongRangeSegmentKey segmentKey, long gameTick) {
        VoiceState existing = VOICES.get(key);
        if (existing != null) {
            return existing;
        }
        // A new owner arriving at 32 owners evicts every voice of the owner whose voice has the
        // oldest lastObservedTick, with ties broken by owner text.
        boolean ownerPresent = VOICES.keySet().stream().anyMatch(candidate -> candidate.owner().equals(key.owner()));
        long ownerCount = VOICES.keySet().stream().map(AcousticVoiceKey::owner).distinct().count();
        if (!ownerPresent && ownerCount >= 32L) {
            PhysicalAcousticOwnerKey oldestOwner = VOICES.entrySet().stream()
                    .min(
                            Comparator.<Map.Entry<AcousticVoiceKey, VoiceState>>comparingLong(entry -> entry.getValue().lastObservedTick)
                                    .thenComparing(entry -> entry.getKey().owner().toString())
                    )
                    .map(entry -> entry.getKey().owner())
                    .orElse(null);
            if (oldestOwner != null) {
                VOICES.keySet().stream()
                        .filter(candidate -> candidate.owner().equals(oldestOwner))
                        .toList()
                        .forEach(candidate -> remove(candidate, "owner_capacity_evicted"));
                capacityEvictions++;
            }
        }
        // Then, at 64 voices, the single oldest voice is evicted, with ties broken by key text.
        // One call can therefore add two to capacityEvictions.
        if (VOICES.size() >= 64) {
            VOICES.entrySet().stream()
                    .min(
                            Comparator.<Map.Entry<AcousticVoiceKey, VoiceState>>comparingLong(entry -> entry.getValue().lastObservedTick)
                                    .thenComparing(entry -> entry.getKey().toString())
                    )
                    .ifPresent(entry -> remove(entry.getKey(), "capacity_evicted"));
            capacityEvictions++;
        }
        VoiceState created = new VoiceState(key, segmentKey, gameTick);
        VOICES.put(key, created);
        return created;
    }

    /**
     * Unknown keys are ignored. A removed voice hands its native loop back at full gain and drops
     * its takeover and runtime state.
     */
    private static void remove(AcousticVoiceKey key, String reason) {
        VoiceState removed = VOICES.remove(key);
        if (removed == null) {
            return;
        }
        if (removed.nativeSound != null) {
            removed.nativeSound.applyPropagationGain(1.0D);
        }
        BACKEND.forget(removed.nativeSound);
        removed.controller.reset(reason);
        ManagedProxyRuntimeState.remove(key, reason);
    }

    /**
     * Keeps the native instance bound but clears its source, so the next poll announces it again
     * through observeNative.
     */
    private static void restoreNative(VoiceState state, String reason) {
        state.controller.reset(reason);
        if (state.nativeSound != null) {
            state.nativeSound.applyPropagationGain(1.0D);
        }
        state.nativeSource = null;
    }

    /**
     * The owner is the train id, so every segment of one train shares an owner under the 32-owner
     * limit. The layer is the lower-case role name that role() maps back.
     */
    private static AcousticVoiceKey voiceKey(LongRangeSegmentKey segmentKey, TrainBodyNativeExteriorMix.ComponentRole role) {
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(
                OwnerKind.CREATE_TRAIN,
                segmentKey.trainId().toString()
        );
        return new AcousticVoiceKey(
                owner,
                LongRangeEmitterKey.of("create_train_body", segmentKey.toString()),
                role.name().toLowerCase(Locale.ROOT)
        );
    }

    private static AcousticPropagationDescriptor propagationDescriptor(LongRangeSegmentKey segmentKey) {
        return new AcousticPropagationDescriptor(
                new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, segmentKey.trainId().toString()),
                PropagationCapabilities.of(
                        PropagationCapability.CONTINUOUS_LAG,
                        PropagationCapability.ATTACHED_NEAR_FIELD
                )
        );
    }

    /**
     * Inverse of the layer naming in voiceKey.
     */
    private static TrainBodyNativeExteriorMix.ComponentRole role(String layer) {
        return "wheel_loop".equals(layer)
                ? TrainBodyNativeExteriorMix.ComponentRole.WHEEL_LOOP
                : TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP;
    }

    /**
     * False until the config is loaded.
     */
    private static boolean enabled() {
        return SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.acousticPropagationEnabled.get();
    }

    /**
     * Falls back to 343 when the config is absent, or when the value is not finite or not
     * positive.
     */
    private static double speedOfSound() {
        if (SoundPhysicsMod.CONFIG == null) {
            return 343.0D;
        }
        double value = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        return Double.isFinite(value) && value > 0.0D ? value : 343.0D;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * Four decimals, or "none" for NaN and infinities.
     */
    private static String format(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.4f", value) : "none";
    }

    /**
     * Per-voice history, cursor, takeover and native binding. Only the static methods above change
     * it.
     */
    private static final class VoiceState {
        private final AcousticVoiceKey voiceKey;
        private final LongRangeSegmentKey segmentKey;
        private final AcousticEmissionHistory history = new AcousticEmissionHistory();
        private final CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();
        private final ManagedProxyController controller;
        /**
         * Drives both the tail timeout and the eviction order.
         */
        private long lastObservedTick;
        private long controlEpoch;
        private PlaybackState lastPlaybackState;
        private long lastObservedGeneration;
        /**
         * True once this run of unobserved ticks has made its one extrapolated stop frame.
         */
        private boolean stopFrameStarted;
        /**
         * Set by resolveAndApply when the tail has fully played. observe clears it.
         */
        private boolean tailComplete;
        private @Nullable TrainBodyManagedSound nativeSound;
        /**
         * Last native source identity given to the controller, or null when none is known.
         */
        private @Nullable ManagedProxyTakeover.SourceIdentity nativeSource;
        private @Nullable TrainBodyPropagationProjection.Projection lastProjection;
        /**
         * Shown in diagnostics until the first resolution replaces it.
         */
        private CoherentDelayedPresentationStatus lastStatus = CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY;
        private double lastDelaySeconds = Double.NaN;
        private int lastRootCount;

        /**
         * Shares one runtime state per key through ManagedProxyRuntimeState. remove releases it
         * again.
         */
        private VoiceState(AcousticVoiceKey voiceKey, LongRangeSegmentKey segmentKey, long gameTick) {
            this.voiceKey = voiceKey;
            this.segmentKey = segmentKey;
            this.lastObservedTick = gameTick;
            this.controller = new ManagedProxyController(
                    BACKEND,
                    ManagedProxyRuntimeState.acquire(voiceKey, gameTick),
                    40
            );
        }

        // Bumps the epoch whenever the playback state flips, wrapping back to 1.
        private long controlEpoch(PlaybackState playbackState) {
            // The first call always bumps, because no state has been seen yet. For example,
            // PLAYING, PLAYING, STOPPED returns 1, 1, 2.
            if (lastPlaybackState != playbackState) {
                controlEpoch = controlEpoch == Long.MAX_VALUE ? 1L : controlEpoch + 1L;
                lastPlaybackState = playbackState;
            }
            return Math.max(0L, controlEpoch);
        }
    }
}
