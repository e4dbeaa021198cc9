package com.brivenia.soundphysics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticCadenceAuthority;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;
import com.brivenia.soundphysics.acoustic.DynamicAcousticSoundPolicy;
import com.brivenia.soundphysics.acoustic.DynamicAcousticUpdateContext;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderHooks;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterResolver;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.multipath.MultipathEngine;
import com.brivenia.soundphysics.multipath.MultipathRouteSearch;
import com.brivenia.soundphysics.multipath.MultipathRouteTimingPlan;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propeller.ManagedPropellerEmitterSound;
import com.brivenia.soundphysics.propeller.PropellerAcousticIdentity;
import com.brivenia.soundphysics.propeller.PropellerEmitterObservationResolver;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerGroupEnvironmentalContext;
import com.brivenia.soundphysics.propeller.PropellerGroupTransportControl;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;
import com.brivenia.soundphysics.propeller.PropellerLoopIdentity;
import com.brivenia.soundphysics.propeller.PropellerObstructedPath;
import com.brivenia.soundphysics.propeller.PropellerOutsideExposure;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterAudio;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterOcclusion;
import com.brivenia.soundphysics.thruster.CreatePropulsionThrusterPortalTransport;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Evaluates each admitted sound in its acoustic scene and applies the result through EFX. A sound
 * is evaluated when its channel starts playing, and again while it moves when a dynamic update is
 * due: the direct path's occlusion by the blocks between source and listener, the reverb the
 * source excites around it, and the underwater filter. The EFX environment is four reverb
 * auxiliary slots shared by all sources, and per source a low-pass direct filter and four
 * low-pass send filters; it is built when the audio library opens a context and released before
 * the library closes it. Multipath auxiliary sources get the same environment per route.
 */
public final class SoundPhysics {
    /**
     * Four reverb slots and four sends. EnvironmentalReflectionField's three path bounds feed
     * slots 0 to 3, so this must stay one more than the number of those bounds.
     */
    static final int SEND_COUNT = 4;
    /**
     * Occlusion added by each solid block on the direct path, and how fast it removes high
     * frequencies: the direct cutoff is exp(-occlusion x absorption), the direct gain its square
     * root.
     */
    private static final double OCCLUSION_PER_BLOCK = 1.0D;
    private static final double ABSORPTION_COEFFICIENT = 1.0D;
    /**
     * How far each reflection cast may reach from its start, in blocks.
     */
    private static final double REFLECTION_DISTANCE = 256.0D;
    /**
     * Each walk steps this far past a hit before the next cast, so it never stops on the same
     * surface. A path shorter than this counts as unoccluded.
     */
    private static final double RAY_NUDGE = 1.0E-4D;
    /**
     * Applied on top of the occlusion when the listener filter applies. Example: a clear direct
     * path ends at cutoff 0.1 and gain 0.7, before the distance fade.
     */
    private static final float UNDERWATER_CUTOFF = 0.1F;
    private static final float UNDERWATER_GAIN = 0.7F;
    /**
     * Air absorption factor written to every source; applyMultipathEnvironment clamps it to 0 to
     * 10.
     */
    private static final float AIR_ABSORPTION = 1.0F;
    /**
     * A moving sound is re-evaluated at most this often, and sooner when its scene's cadence
     * authority changes.
     */
    static final int DYNAMIC_UPDATE_INTERVAL_TICKS = 5;
    /**
     * Guarded by LOCK, as are ENVIRONMENTS, slots, effects and environmentEpoch.
     */
    private static final Map<Integer, SourceState> SOURCES = new HashMap<>();
    /**
     * Reverb decay times of the four slots, from a small room to a large hall, in seconds.
     */
    private static final float[] SLOT_DECAY_SECONDS = {0.3F, 0.8F, 1.6F, 3.2F};
    private static final Object LOCK = new Object();

    /**
     * Empty while EFX is missing or its setup failed; a length of SEND_COUNT marks the environment
     * as built.
     */
    private static int[] slots = new int[0];
    private static int[] effects = new int[0];
    /**
     * The context epoch the slots were built in. Slots and filters are used or deleted only while
     * it is still current.
     */
    private static long environmentEpoch;
    /**
     * One entry per source id, for the allocation applied last.
     */
    private static final Map<Integer, Environment> ENVIRONMENTS = new HashMap<>();

    private SoundPhysics() {
    }

    /**
     * Called where the channel starts playing, with the start identity the channel consumed.
     */
    public static void onPlaySound(int sourceId, long generation, SoundStartOwnership.Resolution start, Vec3 position) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        SoundPhysicsSoundPolicy.SoundContext context = start.identity().context();
        // A propeller loop's emitter metadata is captured from its sound and bound to its source.
        PropellerLargeEmitterOcclusion.captureSoundInstance(start.identity().originalSoundInstance(), context);
        // Bound before the admission check, so a propeller loop's emitter is known even for a
        // sound that is not evaluated.
        PropellerLargeEmitterOcclusion.associateSource(sourceId, generation, position, context);
        if (!SoundPhysicsSoundPolicy.admits(context, config)) {
            return;
        }
        // The spraOwned flag is true only when the start identity was bound to the channel.
        evaluate(sourceId, generation, start.identity().originalSoundInstance(), context,
                start.path() == SoundStartOwnership.ResolutionPath.CHANNEL_BOUND, position, config);
    }

    /**
     * Called each tick for a playing tickable sound, after its channel took the sound's new
     * position. The sound is evaluated again when dynamic updates admit it and one is due.
     */
    public static void onSourceUpdate(SoundInstance sound, int sourceId, long generation, Vec3 position) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        SourceState state;
        // The lock covers only the lookup; evaluation runs outside it.
        synchronized (LOCK) {
            state = SOURCES.get(sourceId);
        }
        // A state from an earlier generation of a reused id is ignored. A sound never admitted at
        // start has no state and is skipped.
        if (config == null || state == null || state.generation() != generation) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (state.heardFrom() != null && minecraft.player != null) {
            // The channel took the sound's own position; until the next evaluation it is heard
            // from where its reflections arrived.
            place(sourceId, position, minecraft.player.getEyePosition(), state.heardFrom());
        }
        SoundPhysicsSoundPolicy.SoundContext context = state.context();
        // Propellers and thrusters follow their own pipeline, every tick, instead of the dynamic
        // updates.
        if (SoundPhysicsSoundPolicy.isKnownPropeller(context)) {
            PropellerLargeEmitterOcclusion.updateSource(sourceId, generation, sound, context);
        }
        if (SoundPhysicsSoundPolicy.isKnownPropeller(context)
                || SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context)) {
            evaluate(sourceId, generation, sound, context, state.spraOwned(), position, config);
            return;
        }
        // The dynamic policy is asked afresh each tick, including whether the acoustic policy
        // still admits the sound under the current config.
        SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
        DynamicAcousticSoundPolicy.Decision decision = DynamicAcousticSoundPolicy.evaluate(new DynamicAcousticSoundPolicy.Input(
                resolved.resolved(), !resolved.relative() && !resolved.noAttenuation(), resolved.underlyingTickable(),
                state.spraOwned(), false, context.category() == SoundSource.RECORDS, resolved.relative(),
                resolved.noAttenuation(), context.managedEmitterFamily() != null, false, false,
                SoundPhysicsSoundPolicy.isKnownPropeller(context),
                SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(context))
                .withAcousticPolicyAdmitted(SoundPhysicsSoundPolicy.admits(context, config)));
        if (!decision.admitted()) {
            return;
        }
        // Without a level or player there is no listener. The state stays as it was, so a later
        // tick tries again.
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        AcousticSceneContext sceneContext = new AcousticSceneContext(sourceId, position,
                minecraft.player.getEyePosition(), context.category(), context.soundId());
        DynamicAcousticUpdateContext update = new DynamicAcousticUpdateContext(sound, sceneContext,
                minecraft.level.getGameTime(), DYNAMIC_UPDATE_INTERVAL_TICKS);
        AcousticCadenceAuthority cadence = AcousticWorldProviders.cadenceAuthority(minecraft, sceneContext);
        // Due once the interval has passed, for example evaluated at tick 100 and due again at
        // 105, or at once when the cadence authority differs. A state stored out of range holds
        // none, and by the equals contract it is due on the next tick.
        boolean due = update.gameTime() - state.evaluatedTick() >= update.intervalTicks()
                || !cadence.equals(state.cadence());
        if (due) {
            evaluate(sourceId, generation, sound, context, state.spraOwned(), position, config);
        }
    }

    /**
     * Once per client tick: forgets the propeller groups that no member evaluated for a while.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        PropellerGroupControlEpoch.prune();
    }

    /**
     * Called before a source's generation retires: drops its evaluation and frees its filters.
     */
    public static void onSourceDestroyed(int sourceId, long generation) {
        // Each owner drops its state for this generation. The generation is still registered while
        // these run.
        PropellerLoopIdentity.removeSource(sourceId, generation);
        DistantHorizonsAudioBridge.onSourceDestroyed(sourceId);
        PropellerLargeEmitterOcclusion.onSourceDestroyed(sourceId, generation);
        PropellerReflectionFieldCache.onSourceDestroyed(sourceId, generation);
        CreatePropulsionThrusterPortalTransport.onSourceDestroyed(sourceId, generation);
        CreatePropulsionThrusterAudio.onSourceDestroyed(sourceId, generation);
        ManagedProxyRuntimeState.onSourceDestroyed(sourceId, generation);
        PropellerPropagationBridge.onSourceDestroyed(sourceId, generation);
        // Only the state of this generation is removed; a newer source reusing the id keeps its
        // own.
        synchronized (LOCK) {
            SourceState state = SOURCES.get(sourceId);
            if (state != null && state.generation() == generation) {
                SOURCES.remove(sourceId);
            }
            // Frees the filters only when they were applied under this generation. They are not
            // detached, since the source itself is going away.
            release(sourceId, generation, false);
        }
    }

    /**
     * The filters applied to a source, direct filter first, then one per reverb slot; null when
     * the source has no environment.
     */
    @Nullable
    public static int[] environmentFilters(int sourceId) {
        synchronized (LOCK) {
            Environment environment = ENVIRONMENTS.get(sourceId);
            if (environment == null) {
                return null;
            }
            // A fresh array on each call. Index 0 is the direct filter; indexes 1 to 4 are the
            // sends of slots 0 to 3.
            int[] filters = new int[SEND_COUNT + 1];
            filters[0] = environment.directFilter();
            System.arraycopy(environment.sendFilters(), 0, filters, 1, SEND_COUNT);
            return filters;
        }
    }

    /**
     * The order of steps is: block occlusion, propeller or thruster overrides, reflection field,
     * reverb fade, underwater filter, distance fade, redirection, routes, EFX, then the recorded
     * state. With no level, player or scene it returns without recording anything.
     */
    private static void evaluate(int sourceId, long generation, SoundInstance sound,
                                 SoundPhysicsSoundPolicy.SoundContext context, boolean spraOwned, Vec3 position,
                                 SoundPhysicsConfig config) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }
        Vec3 listener = minecraft.player.getEyePosition();
        double distance = position.distanceTo(listener);
        if (distance > config.maxSoundProcessingDistance.get()) {
            // Out of range, the sound keeps its state unevaluated, so its next update in range
            // evaluates it.
            synchronized (LOCK) {
                SOURCES.put(sourceId, new SourceState(generation, context, spraOwned, level.getGameTime(), null, null));
            }
            return;
        }
        AcousticSceneContext sceneContext = new AcousticSceneContext(sourceId, position, listener, context.category(),
                context.soundId());
        AcousticScene scene = AcousticWorldProviders.createScene(minecraft, sceneContext);
        // With no scene, nothing is applied and no state is recorded for this call.
        if (scene == null) {
            return;
        }
        long gameTime = level.getGameTime();
        // Counted in blocks and capped at the configured maximum.
        double occlusion = directOcclusion(scene, position, listener, config.maxOcclusion.get());
        UnderwaterAcoustics.State underwater = UnderwaterAcoustics.classify(inWater(level, listener),
                inWater(level, position));
        // Example: occlusion 3 gives transmission e^-3 ≈ 0.050, so a cutoff of 0.050 and a gain of
        // about 0.22.
        double transmission = Math.exp(-occlusion * ABSORPTION_COEFFICIENT);
        float directCutoff = (float) transmission;
        float directGain = (float) Math.sqrt(transmission);
        MultipathEngine.Evaluation routes = null;
        // Only a thruster loop resolves a thruster view; a null view leaves the sound on the plain
        // path.
        CreatePropulsionThrusterAudio.ThrusterView thruster = SoundPhysicsSoundPolicy.isCreatePropulsionThrusterLoop(
                context) ? ManagedLongRangeEmitterResolver.resolveThruster(SoundInstanceResolver.resolve(sound).effective())
                : null;
        // The propeller check comes first, so a sound that matches both is evaluated as a
        // propeller.
        EmitterDirect propeller = SoundPhysicsSoundPolicy.isKnownPropeller(context)
                ? propellerDirect(sourceId, generation, context, scene, position, listener, occlusion, gameTime,
                underwater, config)
                : thruster != null ? thrusterDirect(sourceId, generation, context, scene, thruster, listener, gameTime,
                underwater) : null;
        // The emitter's result replaces the block count's cutoff and gain; the block count still
        // decides redirection below.
        if (propeller != null) {
            directCutoff = propeller.cutoff();
            directGain = propeller.gain();
            routes = propeller.routes();
        }
        // Every evaluation takes its share of the tick's reflection budget, including a grouped
        // propeller whose field may come from the cache.
        EnvironmentalReflectionField field = reflectionField(sourceId, scene, position, listener, context.soundId(),
                propeller == null ? null : propeller.group(), AdaptiveReflectionBudget.next(config, gameTime),
                gameTime);
        double reverbDistance = config.reverbAttenuationDistance.get();
        // Past the configured reverb distance, the sends fade with the inverse of distance: at
        // twice that distance they are halved. A setting of 0 or less turns the fade off.
        if (reverbDistance > 0.0D && distance > reverbDistance) {
            field = field.faded((float) (reverbDistance / distance));
        }
        // Cloned because the underwater step scales it in place, and the field may be shared.
        float[] sendCutoffs = field.sendCutoffs().clone();
        if (underwater.applyListenerFilter()) {
            directCutoff *= UNDERWATER_CUTOFF;
            directGain *= UNDERWATER_GAIN;
            for (int i = 0; i < SEND_COUNT; i++) {
                sendCutoffs[i] *= UNDERWATER_CUTOFF;
            }
        }
        // With a factor of 1 the fade is 1. The product is capped at 1.
        directGain = Math.min(1.0F, directGain * distanceFade(sourceId, distance, config.attenuationFactor.get()));
        Vec3 heardFrom = null;
        // With direction evaluation off, the source is not moved and no direction is recorded. A
        // zero arrival also leaves it unredirected.
        if (config.soundDirectionEvaluation.get()) {
            // An occluded sound, or with redirect_non_occluded_sounds any sound, is heard from
            // where its reflections reach the listener.
            heardFrom = (occlusion > 0.0D || config.redirectNonOccludedSounds.get())
                    && field.arrival().lengthSqr() > 0.0D ? field.arrival().normalize() : null;
            place(sourceId, position, listener, heardFrom);
        }
        if (propeller != null && propeller.control() != null) {
            // A group's members present the routes of its one shared transport control.
            PropellerGroupTransportControl control = propeller.control();
            MultipathAudioRenderer.update(sourceId, generation, propeller.groupId(), control.renderPlan(), position,
                    listener, control.airAbsorption(), 1.0F, field.sendGains(), sendCutoffs, null,
                    routeTiming(sound, context, control.renderPlan(), propeller.group().center(), listener, gameTime,
                            config),
                    control.groupPresentation(), context.category(), context.soundId());
        } else if (routes != null) {
            // A single sound's routes share energy beside its direct gain, within the configured
            // cap and minimum direct share.
            MultipathEngine.RenderPlan plan = MultipathEngine.allocate(routes, directGain,
                    config.multipathEnergyCap.get(), config.multipathDirectMinEnergyShare.get());
            MultipathAudioRenderer.update(sourceId, generation, routes.eligibility().groupId(), plan, position,
                    listener, AIR_ABSORPTION, 1.0F, field.sendGains(), sendCutoffs, null,
                    routeTiming(sound, context, plan, position, listener, gameTime, config), context.category(),
                    context.soundId());
        }
        // The direct filter and sends are applied in every case, including when the renderer
        // presents routes. The allocation epoch is the source's generation; the result only goes
        // to the log.
        boolean applied = applyMultipathEnvironment(sourceId, generation, directGain, directCutoff, AIR_ABSORPTION,
                field.sendGains(), sendCutoffs);
        // Recorded last, with the current cadence authority, so the next update compares against
        // this evaluation.
        synchronized (LOCK) {
            SOURCES.put(sourceId, new SourceState(generation, context, spraOwned, gameTime,
                    AcousticWorldProviders.cadenceAuthority(minecraft, sceneContext), heardFrom));
        }
        Loggers.logEnvironment("Sound {} source {}: occlusion={} direct gain={} cutoff={} sends={} send cutoffs={} "
                        + "underwater={} applied={}", context.soundId(), sourceId, occlusion, directGain, directCutoff,
                Arrays.toString(field.sendGains()), Arrays.toString(sendCutoffs), underwater.applyListenerFilter(),
                applied);
    }

    /**
     * attenuation_factor scales how fast the sound fades with distance: the source's own
     * attenuation with its rolloff scaled by the factor, over that attenuation, as a direct gain.
     * A sound its attenuation silences is left as it is.
     */
    private static float distanceFade(int sourceId, double distance, double factor) {
        // Reads the source's OpenAL settings, so it needs the source's context current.
        float reference = AL10.alGetSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE);
        float maximum = AL10.alGetSourcef(sourceId, AL10.AL_MAX_DISTANCE);
        float rolloff = AL10.alGetSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR);
        double own = MultipathAudioRenderer.linearAttenuation(distance, reference, maximum, rolloff);
        return own > 0.0D ? (float) (MultipathAudioRenderer.linearAttenuation(distance, reference, maximum,
                rolloff * factor) / own) : 1.0F;
    }

    /**
     * Puts the source at its own distance from the listener in the direction it is heard from, or
     * at its own position when there is none.
     */
    private static void place(int sourceId, Vec3 position, Vec3 listener, @Nullable Vec3 heardFrom) {
        // Example: a source 10 blocks away, heard from direction (0, 0, 1), is put 10 blocks from
        // the listener along +z.
        Vec3 heard = heardFrom == null ? position : listener.add(heardFrom.scale(position.distanceTo(listener)));
        AL10.alSource3f(sourceId, AL10.AL_POSITION, (float) heard.x, (float) heard.y, (float) heard.z);
    }

    /**
     * A propeller loop is heard from its whole disk: the disk samples' occlusion, the routes around
     * what blocks it, its near field and heavy-obstruction floors, smoothing, the distant terrain
     * when it is far, and the listener's outside exposure. The propellers of one craft form a
     * group that shares one evaluation of its emitter per tick and one transport of its routes.
     */
    private static EmitterDirect propellerDirect(int sourceId, long generation,
                                                   SoundPhysicsSoundPolicy.SoundContext context, AcousticScene scene,
                                                   Vec3 position, Vec3 listener, double centerOcclusion, long gameTime,
                                                   UnderwaterAcoustics.State underwater, SoundPhysicsConfig config) {
        boolean submerged = underwater.propellerUnderwaterGuard();
        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        // A groupable loop takes its group's id. Any other loop gets an id built from its own
        // source id, so it never joins another group.
        String groupId = identity.groupable() ? "propeller:" + identity.groupKey().stableId() : "propeller:" + sourceId;
        GroupShare group = groupShare(sourceId, generation, context, position, listener, gameTime, underwater, groupId,
                config);
        PropellerEvidence evidence;
        // A group member takes the evidence its group published instead of sampling again. Without
        // a group, the source samples its own exposure and evidence.
        if (group != null) {
            evidence = group.evidence();
        } else {
            PropellerOutsideExposure.ExposureResult exposure =
                    PropellerOutsideExposure.sampleExposureForSharedConsumer(scene, listener, gameTime);
            evidence = evidence(sourceId, groupId, context, scene, position, listener, heardCenterOcclusion(sourceId,
                    context, scene, position, listener, centerOcclusion, exposure, gameTime, submerged), exposure,
                    gameTime, submerged, null);
        }
        PropellerObstructedPath.RouteResult route = evidence.route();
        // Routes the renderer presents are heard through their own sources, so the direct path
        // keeps its occlusion; without the renderer, the routes' transmission stands in for it.
        PropellerLargeEmitterOcclusion.Result direct = multipathEnvironmentReady()
                ? PropellerLargeEmitterOcclusion.attachMultipathRoute(evidence.direct(), route)
                : PropellerLargeEmitterOcclusion.applyObstructedPath(evidence.direct(), route, ABSORPTION_COEFFICIENT);
        // The near-field step starts from cutoff equal to the transmission and gain equal to its
        // square root, as for a plain sound.
        float cutoff = (float) direct.transmission();
        PropellerLargeEmitterOcclusion.DirectSound sound = PropellerLargeEmitterOcclusion.applyNearField(sourceId,
                context, direct, position, listener, gameTime, cutoff, (float) Math.sqrt(cutoff), false, submerged,
                context.category(), context.soundId(),
                PropellerOutsideExposure.computeShelter(evidence.exposure(), position.distanceTo(listener),
                        direct.radius()));
        // The steps run in this order: near field, heavy-obstruction floor, smoothing, then the
        // distant-terrain multipliers and the outside-exposure compensation.
        sound = PropellerLargeEmitterOcclusion.applyHeavyObstructionFloor(context, sound.result(), sound.directCutoff(),
                sound.directGain(), false, submerged);
        sound = PropellerLargeEmitterOcclusion.smoothFinalDirect(sourceId, context, sound.result(), position, listener,
                gameTime, sound.directCutoff(), sound.directGain());
        DistantHorizonsAudioBridge.FarOcclusion far = DistantHorizonsAudioBridge.farPropellerOcclusion(sourceId,
                Minecraft.getInstance().level, listener, position, gameTime);
        // The distant-terrain multipliers are applied to the cutoff and gain passed in, and are
        // also passed separately with their strength.
        PropellerOutsideExposure.DirectSound compensated = PropellerOutsideExposure.applyDirectCompensation(sourceId,
                context, scene, listener, gameTime, sound.directCutoff() * far.cutoffMultiplier(),
                sound.directGain() * far.gainMultiplier(), false, submerged, context.soundId(), true, 1.0F, 1.0F,
                far.gainMultiplier(), far.cutoffMultiplier(), far.strength(), evidence.exposure());
        // A final local for the supplier below, since sound is reassigned above.
        PropellerLargeEmitterOcclusion.Result finalDirect = sound.result();
        PropellerGroupTransportControl control = null;
        if (group != null) {
            // The draft is passed as a supplier, so it is built only if acquireTransportControl
            // calls it.
            PropellerGroupControlEpoch.TransportLease transport = PropellerGroupControlEpoch.acquireTransportControl(
                    group.snapshot(), () -> transportDraft(finalDirect, route, evidence.exposure(), compensated, far,
                            config));
            control = transport.control();
            // Telemetry uses the transport's snapshot when the transport returned one, otherwise
            // the group lease as acquired.
            SpraFlightRecorderHooks.propellerGroup(PropellerGroupControlEpoch.Telemetry.from(
                    transport.snapshot() == null ? group.lease() : group.lease().withSnapshot(transport.snapshot()),
                    group.request()), control);
        }
        // Cutoff and gain come from the compensated result. The routes are the route search's
        // evaluation, which may be null.
        return new EmitterDirect(compensated.directCutoff(), compensated.directGain(), route.engineEvaluation(),
                groupId, group, control);
    }

    /**
     * The disk occlusion of a propeller's direct path, the listener's outside exposure, and the
     * obstructed paths around what blocks the disk.
     */
    private static PropellerEvidence evidence(int sourceId, String groupId,
                                              SoundPhysicsSoundPolicy.SoundContext context, AcousticScene scene,
                                              Vec3 position, Vec3 listener, double centerOcclusion,
                                              PropellerOutsideExposure.ExposureResult exposure, long gameTime,
                                              boolean underwater,
                                              @Nullable PropellerLargeEmitterOcclusion.DirectCacheAuthority cache) {
        PropellerLargeEmitterOcclusion.Result direct = PropellerLargeEmitterOcclusion.effectiveDirectOcclusionDetailed(
                sourceId, context, position, listener, centerOcclusion, ABSORPTION_COEFFICIENT, gameTime,
                context.soundId(), cache, point -> sample(scene, point, listener, null));
        PropellerObstructedPath.RouteResult route = PropellerObstructedPath.evaluate(sourceId, groupId, context, scene,
                direct, position, listener, ABSORPTION_COEFFICIENT, gameTime, exposure, underwater,
                pathSampler(scene));
        return new PropellerEvidence(direct, exposure, route);
    }

    /**
     * The occlusion of the straight path to a propeller's center as the listener's place hears it:
     * more when the listener is sheltered far from the disk, less where the outside exposure
     * reduces occlusion.
     */
    private static double heardCenterOcclusion(int sourceId, SoundPhysicsSoundPolicy.SoundContext context,
                                               AcousticScene scene, Vec3 position, Vec3 listener, double occlusion,
                                               PropellerOutsideExposure.ExposureResult exposure, long gameTime,
                                               boolean underwater) {
        double radius = PropellerLargeEmitterOcclusion.emitterAuthorityForEvaluation(sourceId, context, position,
                listener).radius();
        // Shelter applies first; the exposure reduction starts from the sheltered occlusion.
        double sheltered = PropellerOutsideExposure.applyShelterOcclusion(sourceId, context,
                PropellerOutsideExposure.computeShelter(exposure, position.distanceTo(listener), radius), occlusion,
                false, underwater, context.soundId(), gameTime);
        return PropellerOutsideExposure.applyOcclusionReduction(sourceId, context, scene, listener, gameTime,
                sheltered, false, underwater, context.soundId(), exposure).directOcclusion();
    }

    /**
     * A Create Propulsion thruster loop is heard from its whole body, and through the openings
     * around what blocks it; with the renderer, the routes play through their own sources.
     */
    private static EmitterDirect thrusterDirect(int sourceId, long generation,
                                                SoundPhysicsSoundPolicy.SoundContext context, AcousticScene scene,
                                                CreatePropulsionThrusterAudio.ThrusterView thruster, Vec3 listener,
                                                long gameTime, UnderwaterAcoustics.State underwater) {
        CreatePropulsionThrusterAudio.RouteAuthority authority = CreatePropulsionThrusterAudio.routeAuthority(sourceId,
                generation, thruster);
        Vec3 center = authority.sphere().center();
        PropellerObstructedPath.PathSampler sampler = pathSampler(scene);
        CreatePropulsionThrusterOcclusion.Result direct = CreatePropulsionThrusterOcclusion.evaluate(authority,
                scene.blockAt(center).space().acousticId(), listener, ABSORPTION_COEFFICIENT, sampler);
        PropellerObstructedPath.RouteResult route = CreatePropulsionThrusterPortalTransport.evaluate(context, authority,
                direct, scene, center, listener, ABSORPTION_COEFFICIENT, gameTime,
                PropellerOutsideExposure.sampleExposureForSharedConsumer(scene, listener, gameTime),
                underwater.propellerUnderwaterGuard(), sampler);
        // With the renderer ready, or with no routes evaluated, the direct path keeps its average
        // transmission. Otherwise the routes' effective transmission stands in for it. Example:
        // 0.25 gives a gain of 0.5.
        float transmission = (float) (multipathEnvironmentReady() || !route.evaluated()
                ? direct.averageTransmission() : route.effectiveTransmission());
        // No group id, group or control: a thruster never shares a transport.
        return new EmitterDirect(transmission, (float) Math.sqrt(transmission), route.engineEvaluation(), null, null,
                null);
    }

    /**
     * Both overloads walk the same scene; the second skips the given block.
     */
    private static PropellerObstructedPath.PathSampler pathSampler(AcousticScene scene) {
        return new PropellerObstructedPath.PathSampler() {
            @Override
            public PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to) {
                return SoundPhysics.sample(scene, from, to, null);
            }

            @Override
            public PropellerLargeEmitterOcclusion.SampleResult sample(Vec3 from, Vec3 to,
                                                                      @Nullable AcousticBlockRef ignored) {
                return SoundPhysics.sample(scene, from, to, ignored);
            }
        };
    }

    /**
     * The group's shared evaluation for this tick: the first member to ask publishes an epoch
     * from its group's canonical emitter, the siblings reuse it. Null for a source in no group,
     * or when the epoch could not be published.
     */
    @Nullable
    private static GroupShare groupShare(int sourceId, long generation, SoundPhysicsSoundPolicy.SoundContext context,
                                         Vec3 position, Vec3 listener, long gameTime,
                                         UnderwaterAcoustics.State underwater, String groupId,
                                         SoundPhysicsConfig config) {
        PropellerGroupEnvironmentalContext group = PropellerGroupEnvironmentalContext.resolve(sourceId, context,
                position, listener);
        // With no group context, or no scene for it, nothing is shared and the source evaluates on
        // its own.
        AcousticScene scene = group == null ? null
                : AcousticWorldProviders.createScene(Minecraft.getInstance(), group.sceneContext());
        if (scene == null) {
            return null;
        }
        PropellerLoopIdentity.Snapshot identity = group.identity();
        PropellerGroupControlEpoch.EmitterAuthority emitter = group.emitterAuthority();
        Vec3 center = emitter.center();
        // Every path below starts at the emitter's center in the group's scene, not at this
        // member's position.
        AcousticBlockRef sourceBlock = scene.blockAt(center);
        AcousticBlockRef listenerBlock = scene.blockAt(listener);
        PropellerOutsideExposure.ExposureResult exposure =
                PropellerOutsideExposure.sampleExposureForSharedConsumer(scene, listener, gameTime);
        // Measured from the emitter center, under the canonical source's id and context, not this
        // member's.
        double centerOcclusion = heardCenterOcclusion(identity.canonicalSourceId(), group.soundContext(), scene,
                center, listener, directOcclusion(scene, center, listener, config.maxOcclusion.get()), exposure,
                gameTime, underwater.propellerUnderwaterGuard());
        // When source and listener lie in different acoustic spaces, their relative pose is
        // required as part of the authority.
        boolean relativePoseRequired = !sourceBlock.space().acousticId().equals(listenerBlock.space().acousticId());
        long relativePose = scene.relativePoseSignature(List.of(sourceBlock.space().acousticId(),
                listenerBlock.space().acousticId()));
        PropellerLargeEmitterOcclusion.DirectCacheAuthority direct = PropellerLargeEmitterOcclusion.directCacheAuthority(
                identity.canonicalSourceId(), identity, group.soundContext(), center, listener, centerOcclusion,
                ABSORPTION_COEFFICIENT, scene.acousticDomainKey(), scene.geometryCacheIdentity(), scene.sceneInfo(),
                scene.acousticVersion(), scene.acousticTopologyVersion(), relativePose, relativePoseRequired,
                PropellerLargeEmitterOcclusion.DirectGeometryBucket.of(center, sourceBlock),
                PropellerLargeEmitterOcclusion.DirectGeometryBucket.of(listener, listenerBlock),
                underwater.sourceUnderwater(), underwater.listenerUnderwater());
        // Each member is keyed with its current generation, so a reused source id makes a
        // different key.
        List<PropellerGroupControlEpoch.MemberKey> members = identity.memberSourceIds().stream()
                .map(member -> new PropellerGroupControlEpoch.MemberKey(member,
                        AudioSourceLifecycle.generationFor(member),
                        PropellerLoopIdentity.loopKind(PropellerLoopIdentity.soundFor(member))))
                .toList();
        PropellerGroupControlEpoch.EpochAuthority authority = new PropellerGroupControlEpoch.EpochAuthority(
                identity.groupKey().stableId(), identity.membershipRevision(), identity.canonicalSourceId(),
                identity.canonicalLoopKind(), identity.canonicalSound(), members, direct.acousticDomain(),
                direct.scene(), direct.scenePoseVersion(), direct.sceneTopologyVersion(), relativePose,
                relativePoseRequired, center, scene.toLocalPosition(sourceBlock, center), direct.sourceGeometry(),
                listener, scene.toLocalPosition(listenerBlock, listener), direct.listenerGeometry(), emitter,
                identity.physicalOwnerToken(), identity.acousticSpaceId(), underwater.sourceUnderwater(),
                underwater.listenerUnderwater(), direct.configurationGeneration());
        PropellerGroupControlEpoch.EpochRequest request = new PropellerGroupControlEpoch.EpochRequest(groupId,
                sourceId, generation, identity.loopKind(), identity.canonicalSourceId(), identity.canonicalLoopKind(),
                identity.canonicalSound(), members, gameTime, System.nanoTime(),
                direct.acousticDomain().diagnosticName(), identity.physicalOwnerToken(), identity.acousticSpaceId(),
                underwater.propellerUnderwaterGuard(), authority, groupId);
        // The supplier runs only if acquire calls it. It evaluates for the canonical source and
        // reuses the direct cache authority built above.
        PropellerGroupControlEpoch.ControlLease lease = PropellerGroupControlEpoch.acquire(request, () -> {
            PropellerEvidence evidence = evidence(identity.canonicalSourceId(), groupId, group.soundContext(), scene,
                    center, listener, centerOcclusion, exposure, gameTime, underwater.propellerUnderwaterGuard(),
                    direct);
            // The baseline is as for a plain sound. Example: center occlusion 2 gives transmission
            // 0.135 and gain 0.368.
            double transmission = Math.exp(-centerOcclusion * ABSORPTION_COEFFICIENT);
            return new PropellerGroupControlEpoch.SharedInputs(listener, anchor(evidence.route(), listener),
                    scene.acousticVersion(), scene.acousticTopologyVersion(), relativePose,
                    PropellerLargeEmitterOcclusion.geometryForEvaluation(emitter), centerOcclusion,
                    evidence.direct().effectiveOcclusion(),
                    PropellerGroupControlEpoch.sanitizeExposure(evidence.exposure()),
                    PropellerOutsideExposure.computeShelter(evidence.exposure(), center.distanceTo(listener),
                            evidence.direct().radius()),
                    group.soundContext().category(),
                    new PropellerGroupControlEpoch.EnvironmentalDirectBaseline((float) transmission,
                            (float) Math.sqrt(transmission)),
                    evidence.direct(), evidence.route());
        });
        // A lease without a snapshot means no epoch was published, and the member then evaluates
        // alone.
        return lease.snapshot() == null ? null : new GroupShare(authority, center, lease, request);
    }

    /**
     * Where the route search anchored the listener in the scene's geometry.
     */
    private static PropellerGroupControlEpoch.ListenerAnchorEvidence anchor(PropellerObstructedPath.RouteResult route,
                                                                          Vec3 listener) {
        if (route.engineEvaluation() == null) {
            return PropellerGroupControlEpoch.ListenerAnchorEvidence.unavailable("routes_not_evaluated", listener);
        }
        MultipathEngine.CacheDiagnostics anchor = route.engineEvaluation().cacheDiagnostics();
        // The anchor counts as valid when the exact seed held or a fallback was used.
        return new PropellerGroupControlEpoch.ListenerAnchorEvidence(anchor.exactSeedValid() || anchor.fallbackUsed(),
                anchor.trueListenerWorldPosition(), anchor.resolvedAnchorWorldPosition(),
                anchor.resolvedAnchorLocalPosition(), anchor.resolvedAnchorSpaceId(),
                anchor.resolvedAnchorBlockPosition(), anchor.resolvedComponentId(), anchor.exactSeedValid(),
                anchor.fallbackUsed(), anchor.anchorReason(), anchor.anchorDisplacement());
    }

    /**
     * When a propeller's routes arrive: the sound heard now left its emitter the direct path's
     * travel time ago, and each route arrives later by its extra length over the speed of sound.
     * Null for a sound without a propeller voice that may delay its routes, a thruster's among
     * them, whose routes play in step with its direct sound.
     */
    @Nullable
    private static MultipathRouteTimingPlan routeTiming(SoundInstance sound,
                                                        SoundPhysicsSoundPolicy.SoundContext context,
                                                        MultipathEngine.RenderPlan plan, Vec3 emitter, Vec3 listener,
                                                        long gameTime, SoundPhysicsConfig config) {
        // A managed propeller sound carries its own observation; any other sound is resolved from
        // its instance and context.
        PropellerAcousticIdentity.Resolution identity = PropellerAcousticIdentity.resolve(
                sound instanceof ManagedPropellerEmitterSound managed ? managed.spra$managedPropellerObservation()
                        : PropellerEmitterObservationResolver.resolve(sound, context).observation());
        if (identity == null || !identity.capabilities().contains(PropagationCapability.ROUTE_EXCESS_DELAY)) {
            return null;
        }
        // Example at a speed of 343 blocks per second: a route 34.3 blocks longer than a 100-block
        // direct path arrives 0.1 s later. The sound heard now left the emitter about 0.29 s ago.
        double speed = config.acousticSpeedOfSound.get();
        double direct = emitter.distanceTo(listener);
        Map<String, MultipathRouteTimingPlan.Target> targets = new HashMap<>();
        for (MultipathEngine.RenderRoute route : plan.routes()) {
            MultipathRouteSearch.Candidate candidate = route.candidate();
            // Keyed by stable id, so a later route with the same id replaces an earlier one.
            targets.put(candidate.stableId(), new MultipathRouteTimingPlan.Target(candidate.stableId(),
                    (candidate.routeLength() - direct) / speed));
        }
        // Ticks to seconds, 20 to a second: tick 200 gives 10.0.
        double receive = gameTime / 20.0D;
        return new MultipathRouteTimingPlan(identity.voiceKey(), receive, receive - direct / speed, targets);
    }

    /**
     * The group's transport of its routes: the listener's effective exposure through the selected
     * routes, the power the blocked direct path should recover, and how that power is split between
     * the direct path and the routes the renderer plays.
     */
    private static PropellerGroupTransportControl.Draft transportDraft(PropellerLargeEmitterOcclusion.Result direct,
                                                                     PropellerObstructedPath.RouteResult route,
                                                                     @Nullable PropellerOutsideExposure.ExposureResult exposure,
                                                                     PropellerOutsideExposure.DirectSound compensated,
                                                                     DistantHorizonsAudioBridge.FarOcclusion far,
                                                                     SoundPhysicsConfig config) {
        // With no route evaluation, no routes are selected.
        List<MultipathRouteSearch.Candidate> selected = route.engineEvaluation() == null ? List.of()
                : route.engineEvaluation().selectedRoutes();
        PropellerOutsideExposure.EnclosureEvidence enclosure = exposure == null ? null : exposure.enclosure();
        // A missing exposure counts as 0. Enclosure confidence counts only when the enclosure is
        // authorized.
        PropellerExposureRecovery.RecoveryExposureResolution resolution =
                PropellerExposureRecovery.resolveEffectiveExposure(exposure == null ? 0.0D : exposure.smoothed(),
                        enclosure != null && enclosure.authorized() ? enclosure.smoothedConfidence() : 0.0D, selected);
        float blocked = (float) direct.transmission();
        // The blocked direct path enters as its transmission for the cutoff and the square root of
        // that for the gain.
        PropellerExposureRecovery.RecoveryTarget target = PropellerExposureRecovery.computeTarget(
                (float) Math.sqrt(blocked), blocked, direct.effectiveOcclusion(), (float) ABSORPTION_COEFFICIENT,
                resolution.effectiveExposure(), 1.0F, 1.0F, far.gainMultiplier(), far.cutoffMultiplier(),
                far.strength(), config);
        PropellerExposureRecovery.RecoveryAllocation allocation = PropellerExposureRecovery.allocate(target, selected,
                compensated.applied(), config.multipathEnergyCap.get(), config.multipathDirectMinEnergyShare.get());
        // Recovery that funds routes gives them their power itself; otherwise the routes share the
        // energy beside the direct path as they do for a single sound.
        MultipathEngine.RenderPlan plan = !allocation.routes().isEmpty()
                ? MultipathEngine.allocateExteriorRecovery(route.engineEvaluation(), allocation, 1.0D)
                : MultipathEngine.allocate(route.engineEvaluation(), compensated.directGain(),
                        config.multipathEnergyCap.get(), config.multipathDirectMinEnergyShare.get());
        return new PropellerGroupTransportControl.Draft(resolution, target, allocation, plan, selected, direct,
                compensated.directGain(), compensated.directCutoff(), 1.0F, 1.0F, far.gainMultiplier(),
                far.cutoffMultiplier(), far.strength(), AIR_ABSORPTION);
    }

    /**
     * The reverb a sound excites around it. The members of a propeller group share one field,
     * traced from their emitter's center once a tick; any other sound traces its own.
     */
    private static EnvironmentalReflectionField reflectionField(int sourceId, AcousticScene scene, Vec3 position,
                                                                Vec3 listener, ResourceLocation sound,
                                                                @Nullable GroupShare group,
                                                                AdaptiveReflectionBudget.Budget budget, long gameTime) {
        // Whether the field may be reused across ticks depends on the scene, and the flag travels
        // with the field.
        boolean exact = scene.supportsExactCrossTickReflectionReuse();
        // Outside a group, or where sharing is not allowed for its member count, each sound traces
        // its own field from its own position.
        if (group == null || !PropellerReflectionFieldCache.sharingAllowed(true, group.snapshot().members().size(),
                false, false, false)) {
            return EnvironmentalReflectionField.trace(scene, position, listener, budget, REFLECTION_DISTANCE, exact);
        }
        // The last float is 1 / (rays x bounces): 1/128 for the full 32 rays and 4 bounces, 1/16
        // for the reduced 8 and 2.
        PropellerReflectionFieldCache.Authority authority = PropellerReflectionFieldCache.authority(group.authority(),
                scene.blockAt(group.center()), sound, budget, budget.rays(), budget.bounces(),
                (float) REFLECTION_DISTANCE, 1.0F / (budget.rays() * budget.bounces()), false,
                group.snapshot().centerOcclusion(), (float) ABSORPTION_COEFFICIENT, exact);
        // The shared field is traced from the group center, not this member's position, and only
        // when the cache calls the supplier.
        return PropellerReflectionFieldCache.acquire(sourceId, gameTime, authority, () -> EnvironmentalReflectionField
                .trace(scene, group.center(), listener, budget, REFLECTION_DISTANCE, exact)).field();
    }

    /**
     * The occlusion of one straight path, block by block, with the blocks that make it.
     */
    static PropellerLargeEmitterOcclusion.SampleResult sample(AcousticScene scene, Vec3 from, Vec3 to,
                                                             @Nullable AcousticBlockRef ignoredBlocker) {
        // Paths shorter than RAY_NUDGE count as clear, with no blockers.
        double length = from.distanceTo(to);
        List<String> blocks = new ArrayList<>();
        List<PropellerLargeEmitterOcclusion.BlockerHit> hits = new ArrayList<>();
        if (length >= RAY_NUDGE) {
            Vec3 direction = to.subtract(from).scale(1.0D / length);
            // A block hit twice is counted once. The given blocker is never counted, even when a
            // later cast hits it.
            Set<AcousticBlockRef> seen = new HashSet<>();
            AcousticBlockRef ignored = ignoredBlocker;
            double travelled = 0.0D;
            while (travelled < length) {
                AcousticRayHit hit = scene.rayCast(from.add(direction.scale(travelled)), to, ignored);
                if (!hit.hit()) {
                    break;
                }
                if (hit.block() != null && seen.add(hit.block()) && !hit.block().equals(ignoredBlocker)) {
                    String material = hit.block().blockState().block().toString();
                    blocks.add(material);
                    hits.add(new PropellerLargeEmitterOcclusion.BlockerHit(hit.block(), material, OCCLUSION_PER_BLOCK,
                            scene.toWorldPosition(hit.block(), hit.position())));
                }
                // Hit distances are measured from each cast's start. Each cast resumes RAY_NUDGE
                // past the last hit and ignores the block just hit, so the walk always advances.
                travelled += hit.distance() + RAY_NUDGE;
                ignored = hit.block();
            }
        }
        // One unit per distinct block: three blockers give occlusion 3.
        double occlusion = hits.size() * OCCLUSION_PER_BLOCK;
        return new PropellerLargeEmitterOcclusion.SampleResult(occlusion, occlusion, 0, hits.size(), 0.0D,
                hits.isEmpty(), !hits.isEmpty(), blocks, hits.size(), hits.size(), hits.size(), hits.size(), occlusion,
                occlusion, occlusion, List.of(), hits);
    }

    /**
     * Every solid block the straight path from source to listener passes through adds occlusion
     * once; the block the source sits in does not. Each cast resumes just past the last hit, so
     * the walk always moves on toward the listener.
     */
    static double directOcclusion(AcousticScene scene, Vec3 source, Vec3 listener, double maxOcclusion) {
        double length = source.distanceTo(listener);
        if (length < RAY_NUDGE) {
            return 0.0D;
        }
        Vec3 direction = listener.subtract(source).scale(1.0D / length);
        Set<AcousticBlockRef> blocks = new HashSet<>();
        AcousticBlockRef ignored = scene.blockAt(source);
        double travelled = 0.0D;
        // Stops once the count reaches the maximum. Example: with a maximum of 10 it stops after
        // the 10th distinct block. A maximum of 0 casts nothing and returns 0.
        while (travelled < length && blocks.size() * OCCLUSION_PER_BLOCK < maxOcclusion) {
            AcousticRayHit hit = scene.rayCast(source.add(direction.scale(travelled)), listener, ignored);
            if (!hit.hit()) {
                break;
            }
            blocks.add(hit.block());
            travelled += hit.distance() + RAY_NUDGE;
            ignored = hit.block();
        }
        return Math.min(blocks.size() * OCCLUSION_PER_BLOCK, maxOcclusion);
    }

    private static boolean inWater(ClientLevel level, Vec3 position) {
        ResourceLocation fluid = level.getFluidState(BlockPos.containing(position)).fluid();
        // Matched by name: any fluid whose id path contains "water" counts.
        return fluid != null && fluid.getPath().contains("water");
    }

    /**
     * Called by the audio library once its context is current: starts a new context epoch and
     * builds the reverb slots when the device offers EFX.
     */
    public static void init() {
        synchronized (LOCK) {
            // A new epoch comes first, so everything recorded under the old context is stale
            // before the maps are cleared.
            OpenAlContextLifecycle.onContextCreated();
            // Old entries are dropped without deleting anything, since their ids belong to the
            // previous context.
            ENVIRONMENTS.clear();
            SOURCES.clear();
            slots = new int[0];
            effects = new int[0];
            long device = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
            // Without a device or EFX, the slots stay empty, so multipathEnvironmentReady and
            // applyMultipathEnvironment report false.
            if (device == 0L || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
                Loggers.warn("EFX is not available; sound physics environment disabled");
                return;
            }
            int[] newSlots = new int[SEND_COUNT];
            int[] newEffects = new int[SEND_COUNT];
            // Slot i gets a reverb with decay SLOT_DECAY_SECONDS[i], at full slot gain.
            for (int i = 0; i < SEND_COUNT; i++) {
                newSlots[i] = EXTEfx.alGenAuxiliaryEffectSlots();
                newEffects[i] = EXTEfx.alGenEffects();
                EXTEfx.alEffecti(newEffects[i], EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                EXTEfx.alEffectf(newEffects[i], EXTEfx.AL_REVERB_DECAY_TIME, SLOT_DECAY_SECONDS[i]);
                EXTEfx.alAuxiliaryEffectSloti(newSlots[i], EXTEfx.AL_EFFECTSLOT_EFFECT, newEffects[i]);
                EXTEfx.alAuxiliaryEffectSlotf(newSlots[i], EXTEfx.AL_EFFECTSLOT_GAIN, 1.0F);
            }
            // One error check covers every allocation and setting above. On failure the arrays
            // stay empty, so the environment counts as not built.
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                Loggers.warn("EFX setup failed with OpenAL error {}; sound physics environment disabled", error);
                return;
            }
            slots = newSlots;
            effects = newEffects;
            // Recorded last, after the slots and effects are in place.
            environmentEpoch = OpenAlContextLifecycle.epoch();
            Loggers.log("EFX environment ready with {} reverb slots", SEND_COUNT);
        }
    }

    /**
     * Called before the audio library closes its context: frees every filter, slot and effect, and
     * ends the context epoch.
     */
    public static void releaseEnvironment() {
        synchronized (LOCK) {
            // Native ids are deleted only while their context is still current; otherwise they are
            // just forgotten.
            if (OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
                // Iterates over a copy of the keys because release removes entries.
                for (Integer sourceId : ENVIRONMENTS.keySet().toArray(Integer[]::new)) {
                    // Each source is detached before its filters are deleted.
                    release(sourceId, ENVIRONMENTS.get(sourceId).allocationEpoch(), true);
                }
                for (int i = 0; i < slots.length; i++) {
                    // The effect is taken out of the slot before the slot and the effect are
                    // deleted.
                    EXTEfx.alAuxiliaryEffectSloti(slots[i], EXTEfx.AL_EFFECTSLOT_EFFECT, EXTEfx.AL_EFFECT_NULL);
                    EXTEfx.alDeleteAuxiliaryEffectSlots(slots[i]);
                    EXTEfx.alDeleteEffects(effects[i]);
                }
            }
            ENVIRONMENTS.clear();
            SOURCES.clear();
            slots = new int[0];
            effects = new int[0];
            environmentEpoch = 0L;
            // The epoch ends last, after the deletions that need it current.
            OpenAlContextLifecycle.onContextDestroyed();
        }
    }

    /**
     * True while the reverb slots exist in the current context and multipath is enabled.
     */
    public static boolean multipathEnvironmentReady() {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        synchronized (LOCK) {
            // A null config counts as multipath enabled.
            return slots.length == SEND_COUNT && OpenAlContextLifecycle.isCurrent(environmentEpoch)
                    && (config == null || config.multipathEnabled.get());
        }
    }

    /**
     * True when the last environment applied to this allocation of the source, in this context,
     * had exactly these values.
     */
    public static boolean multipathEnvironmentConfirmed(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                        float airAbsorption, float[] sendGains, float[] sendCutoffs) {
        synchronized (LOCK) {
            Environment applied = ENVIRONMENTS.get(sourceId);
            // Confirms only within the context it was applied in, and only while that context is
            // still current.
            return applied != null && applied.allocationEpoch() == allocationEpoch
                    && applied.contextEpoch() == environmentEpoch
                    && OpenAlContextLifecycle.isCurrent(environmentEpoch)
                    && applied.sameValues(gain, cutoff, airAbsorption, sendGains, sendCutoffs);
        }
    }

    /**
     * Allocation epoch 0, for callers that track none.
     */
    public static boolean applyMultipathEnvironment(int sourceId, float gain, float cutoff, float airAbsorption,
                                                    float[] sendGains, float[] sendCutoffs) {
        return applyMultipathEnvironment(sourceId, 0L, gain, cutoff, airAbsorption, sendGains, sendCutoffs);
    }

    /**
     * Writes the route's direct low-pass (gain and high-frequency gain), its air absorption, and
     * one low-pass send into each reverb slot. The filters belong to this allocation of the source
     * id; another allocation's filters are freed first.
     */
    public static boolean applyMultipathEnvironment(int sourceId, long allocationEpoch, float gain, float cutoff,
                                                    float airAbsorption, float[] sendGains, float[] sendCutoffs) {
        synchronized (LOCK) {
            // With no built environment or a stale context, nothing is written and nothing is
            // recorded.
            if (slots.length != SEND_COUNT || !OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
                return false;
            }
            Environment current = ENVIRONMENTS.get(sourceId);
            // An entry from another allocation of this id is freed without detaching; the new
            // filters replace it on the source below.
            if (current != null && current.allocationEpoch() != allocationEpoch) {
                release(sourceId, current.allocationEpoch(), false);
                current = null;
            }
            // The same allocation reuses its filters; only a new allocation generates them.
            int directFilter = current == null ? EXTEfx.alGenFilters() : current.directFilter();
            int[] sendFilters = current == null ? new int[SEND_COUNT] : current.sendFilters();
            if (current == null) {
                for (int i = 0; i < SEND_COUNT; i++) {
                    sendFilters[i] = EXTEfx.alGenFilters();
                }
            }
            // Clears any earlier error, so the check below judges only these writes.
            AL10.alGetError();
            // Gain and cutoff are clamped to 0 to 1, and non-finite values become 0.
            lowPass(directFilter, unit(gain), unit(cutoff));
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, directFilter);
            AL10.alSourcef(sourceId, EXTEfx.AL_AIR_ABSORPTION_FACTOR, Math.max(0.0F, Math.min(10.0F, finite(airAbsorption))));
            for (int i = 0; i < SEND_COUNT; i++) {
                // Missing entries mean no send (gain 0) and no dulling (cutoff 1).
                lowPass(sendFilters[i], unit(at(sendGains, i, 0.0F)), unit(at(sendCutoffs, i, 1.0F)));
                // Send i feeds slot i.
                AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, slots[i], i, sendFilters[i]);
            }
            boolean success = AL10.alGetError() == AL10.AL_NO_ERROR;
            // Recorded even on failure, so the filters can still be released later; only the gain
            // becomes NaN. The caller's arrays are copied, and a null becomes empty.
            ENVIRONMENTS.put(sourceId, new Environment(allocationEpoch, environmentEpoch, directFilter,
                    sendFilters, success ? gain : Float.NaN, cutoff, airAbsorption, copy(sendGains), copy(sendCutoffs)));
            return success;
        }
    }

    public static void releaseMultipathEnvironment(int sourceId) {
        synchronized (LOCK) {
            // Releases whatever allocation is recorded and detaches it from the source.
            Environment current = ENVIRONMENTS.get(sourceId);
            if (current != null) {
                release(sourceId, current.allocationEpoch(), true);
            }
        }
    }

    /**
     * Frees this allocation's filters, detaching them from the source first when asked. A newer
     * allocation of the same id is left alone.
     */
    public static void releaseMultipathEnvironment(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        synchronized (LOCK) {
            release(sourceId, allocationEpoch, detachCurrentSource);
        }
    }

    private static void release(int sourceId, long allocationEpoch, boolean detachCurrentSource) {
        Environment current = ENVIRONMENTS.get(sourceId);
        // Only the allocation recorded for the id is released; a call naming another epoch does
        // nothing.
        if (current == null || current.allocationEpoch() != allocationEpoch) {
            return;
        }
        // The entry is removed even when the ids cannot be deleted, so filters from a stale
        // context are forgotten, not deleted.
        ENVIRONMENTS.remove(sourceId);
        if (current.contextEpoch() != environmentEpoch || !OpenAlContextLifecycle.isCurrent(environmentEpoch)) {
            return;
        }
        // alIsSource keeps the detach from touching an id the library no longer knows.
        if (detachCurrentSource && AL10.alIsSource(sourceId)) {
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
            for (int i = 0; i < SEND_COUNT; i++) {
                AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, i,
                        EXTEfx.AL_FILTER_NULL);
            }
        }
        EXTEfx.alDeleteFilters(current.directFilter());
        EXTEfx.alDeleteFilters(current.sendFilters());
        // Clears any error from the deletes, so the next checked call does not read it.
        AL10.alGetError();
    }

    private static void lowPass(int filter, float gain, float gainHighFrequency) {
        EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, gain);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, gainHighFrequency);
    }

    /**
     * A null or short array yields the fallback.
     */
    private static float at(float[] values, int index, float fallback) {
        return values != null && index < values.length ? values[index] : fallback;
    }

    /**
     * NaN and infinities become 0 before clamping.
     */
    private static float unit(float value) {
        return Math.max(0.0F, Math.min(1.0F, finite(value)));
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static float[] copy(float[] values) {
        return values == null ? new float[0] : values.clone();
    }

    /**
     * group and control are null for thrusters and for propellers outside a group.
     */
    private record EmitterDirect(float cutoff, float gain, @Nullable MultipathEngine.Evaluation routes,
                                   String groupId, @Nullable GroupShare group,
                                   @Nullable PropellerGroupTransportControl control) {
    }

    /**
     * The same shape whether sampled by this source or rebuilt from a group snapshot.
     */
    private record PropellerEvidence(PropellerLargeEmitterOcclusion.Result direct,
                                     PropellerOutsideExposure.ExposureResult exposure,
                                     PropellerObstructedPath.RouteResult route) {
    }

    /**
     * A group's published epoch as this member acquired it, with the authority it was published
     * under and its emitter's center.
     */
    private record GroupShare(PropellerGroupControlEpoch.EpochAuthority authority, Vec3 center,
                              PropellerGroupControlEpoch.ControlLease lease,
                              PropellerGroupControlEpoch.EpochRequest request) {
        PropellerGroupControlEpoch.ControlSnapshot snapshot() {
            return lease.snapshot();
        }

        /**
         * Rebuilt from the snapshot on every call.
         */
        PropellerEvidence evidence() {
            return new PropellerEvidence(snapshot().directVisibility(), snapshot().listenerExposure(),
                    snapshot().rawRouteEvidence());
        }
    }

    /**
     * The last evaluation of a source: what it plays, whether its start identity was bound to its
     * channel, when it was evaluated, the cadence authority its scene had then (none while it was
     * out of range), and the direction it is heard from, if redirected.
     */
    private record SourceState(long generation, SoundPhysicsSoundPolicy.SoundContext context, boolean spraOwned,
                               long evaluatedTick, @Nullable AcousticCadenceAuthority cadence,
                               @Nullable Vec3 heardFrom) {
    }

    /**
     * The filters and values last applied to one allocation of a source; a failed apply records a
     * NaN gain, so it never confirms.
     */
    private record Environment(long allocationEpoch, long contextEpoch, int directFilter, int[] sendFilters,
                               float gain, float cutoff, float airAbsorption, float[] sendGains,
                               float[] sendCutoffs) {
        /**
         * Values compare bit for bit, so 0.0 and -0.0 differ. The arrays compare the same way
         * through Arrays.equals.
         */
        boolean sameValues(float otherGain, float otherCutoff, float otherAir, float[] otherSendGains,
                           float[] otherSendCutoffs) {
            return Float.floatToIntBits(gain) == Float.floatToIntBits(otherGain)
                    && Float.floatToIntBits(cutoff) == Float.floatToIntBits(otherCutoff)
                    && Float.floatToIntBits(airAbsorption) == Float.floatToIntBits(otherAir)
                    && Arrays.equals(sendGains, otherSendGains) && Arrays.equals(sendCutoffs, otherSendCutoffs);
        }
    }
}
