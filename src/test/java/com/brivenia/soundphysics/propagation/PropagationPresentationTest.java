/*
 * Drives the delayed-sound presentation path one tick at a time. In the first test, emission
 * frames go into a history, a cursor resolves what the listener hears after the travel delay, and
 * a ManagedProxyController crossfades from the native loop to a managed proxy carrying that
 * delayed state. Other tests exercise ManagedProxyTakeover alone as a state machine, rebinding a
 * proxy after its engine source is destroyed and recreated, and SonicBoomDetector feeding a
 * SonicBoomPresentationController. ManagedProxyRuntimeState is static and is cleared after each
 * test, together with the config override and listener placement made by the first test.
 */
package com.brivenia.soundphysics.propagation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyController;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyTakeover;
import com.brivenia.soundphysics.propagation.presentation.ManagedSonicBoomSound;
import com.brivenia.soundphysics.propagation.presentation.NativeProxyPowerHandoff;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationBackend;
import com.brivenia.soundphysics.propagation.presentation.SonicBoomPresentationController;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationCursor;
import com.brivenia.soundphysics.propagation.runtime.CoherentDelayedPresentationResult;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Owner frames fed tick by tick, as the clients feed them: a train loop receding from the listener
 * at x 14000, a loop stopped while its proxy still carries its delayed tail, a proxy whose channel
 * the engine replaces, and a craft passing over the listener faster than sound.
 */
class PropagationPresentationTest {
    /**
     * The same loop id serves as the native sound and as its managed proxy.
     */
    private static final ResourceLocation LOOP = ResourceLocation.fromNamespaceAndPath("create", "train");

    @AfterEach
    void clear() throws IOException {
        // The override file is deleted before the reload, so the reload falls back to the
        // configured defaults for later tests.
        Files.deleteIfExists(config());
        HostScript.run("reload", "listener 0 64 0");
        ManagedProxyRuntimeState.clearForTests();
    }

    @Test
    void aRecedingLoopIsHeardLateAtItsDopplerPitchWhileItsProxyTakesOverWithEqualPower() throws IOException {
        Files.createDirectories(config().getParent());
        // Sets a slow speed of sound so that delays and Doppler ratios are large enough to check;
        // the reload on the next line applies it.
        Files.writeString(config(), "acoustic_speed_of_sound_blocks_per_second=200\n");
        HostScript.run("reload", "listener 14000.5 64 0.5");
        double c = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        SoundManager sounds = HostScript.client().getSoundManager();
        ResourceKey<Level> dimension = HostScript.client().level.dimension();
        Vec3 listener = new Vec3(14000.5, 65.6, 0.5);
        // Starts 2 blocks east of the listener and moves away at 10 blocks/s, so the delay grows
        // every tick.
        Vec3 start = listener.add(new Vec3(2.0, 0.0, 0.0));
        Vec3 velocity = new Vec3(10.0, 0.0, 0.0);
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, "receding");
        AcousticVoiceKey voice = new AcousticVoiceKey(owner, LongRangeEmitterKey.of("create_train_body", "receding"), "body_loop");
        HostScript.TestSound nativeLoop = HostScript.sound(LOOP.toString(), start);
        sounds.play(nativeLoop);
        // Reads the native loop's engine source id and generation so the controller can track that
        // source.
        ManagedProxyTakeover.SourceIdentity nativeSource = source(sounds, nativeLoop);
        SoundEngineManagedProxyBackend backend = new SoundEngineManagedProxyBackend();
        // The runtime state is acquired for this voice and is released when the proxy stops at the
        // end.
        ManagedProxyController controller = new ManagedProxyController(backend, ManagedProxyRuntimeState.acquire(voice, 0L),
                ManagedProxyController.DEFAULT_READINESS_TIMEOUT_POLLS);
        AcousticEmissionHistory history = new AcousticEmissionHistory();
        AcousticMotionEpochTracker continuity = new AcousticMotionEpochTracker();
        CoherentDelayedPresentationCursor cursor = new CoherentDelayedPresentationCursor();
        List<double[]> gains = new ArrayList<>();
        CoherentDelayedPresentationResult result = null;
        // Runs 41 ticks at 20 per second, covering listener times 0 to 2 s.
        for (long tick = 0; tick <= 40; tick++) {
            Vec3 position = start.add(velocity.scale(tick / 20.0));
            // An epoch is tracked for the motion and stored with each frame, and the cursor is
            // given the history's current epoch.
            long epoch = continuity.observe(tick, position, velocity, true, 350.0).epoch();
            history.append(new AcousticEmissionFrame(tick / 20.0, tick, dimension, epoch, 0L, position, velocity, true,
                    new LongRangeEmitterGeometry.Point(position), 1.0F, 0.8F, 1.0F, PlaybackState.PLAYING, "root",
                    SampleQuality.INTERPOLATED));
            result = cursor.resolve(voice, history, listener, tick / 20.0, c, dimension, history.motionEpoch());
            // Until the first emission has travelled to the listener, nothing is heard yet; this
            // is allowed only up to tick 10 (0.5 s).
            if (!result.propagated()) {
                assertTrue(tick <= 10, "propagated from 7 blocks, 35 ms at 200 blocks/s; tick " + tick + " " + result.status());
                continue;
            }
            AcousticPresentation presentation = result.presentation();
            Vec3 heard = presentation.emissionFrame().position();
            ManagedLongRangeEmitterMetadata metadata = new ManagedLongRangeEmitterMetadata(voice.logicalEmitter(),
                    LongRangeEmitterFamily.GENERAL, presentation.geometry(), LongRangeEmitterProfile.point("test", 2048.0, 768.0),
                    null, null, presentation.authoredAmplitude(), new AcousticPropagationDescriptor(owner,
                    PropagationCapabilities.of(PropagationCapability.CONTINUOUS_LAG)));
            ManagedPropagatedLoopSound proxy = controller.proxySound();
            if (proxy == null) {
                // Made on the first propagated tick at the heard position, and primed with a gain
                // of 0 before the takeover begins, so the proxy enters silent.
                proxy = new ManagedPropagatedLoopSound(LOOP, SoundSource.NEUTRAL, SoundInstance.Attenuation.LINEAR, heard,
                        presentation.dopplerMotion(), metadata);
                proxy.update(heard, presentation.presentationAmplitude(), presentation.authoredPitch(), 0.0F,
                        presentation.dopplerMotion(), metadata);
                controller.begin(nativeSource, proxy);
                // Binds the proxy's own engine channel to the backend so the backend can report on
                // its source.
                ManagedProxyTakeover.SourceIdentity bound = source(sounds, proxy);
                backend.observeSource(proxy, bound.sourceId(), bound.generation());
            }
            // Keeps the gain the controller last gave the proxy, while position, amplitude, pitch
            // and motion follow the new presentation.
            proxy.update(heard, presentation.presentationAmplitude(), presentation.authoredPitch(), proxy.proxyGain(),
                    presentation.dopplerMotion(), metadata);
            // Each tick's native/proxy gain pair is recorded for the equal-power and crossfade
            // checks.
            ManagedProxyTakeover.Update update = controller.tick(presentation.totalDelaySeconds(), true);
            gains.add(new double[] {update.gains().nativeGain(), update.gains().proxyGain()});
        }

        // Sound heard at t left the source at t_e with 2 + 10 t_e = c (t - t_e).
        double receive = 2.0, emission = (c * receive - 2.0) / (c + 10.0);
        // With c = 200: emission = (400 − 2) / 210 ≈ 1.8952 s, when the source is at ≈ 20.952
        // blocks, so the delay is 20.952 / 200 ≈ 0.1048 s = 2 − 1.8952.
        AcousticPresentation presentation = result.presentation();
        assertEquals(200.0, c);
        assertEquals(receive - emission, presentation.totalDelaySeconds(), 1.0E-9);
        assertEquals(start.x + 10.0 * emission, presentation.emissionFrame().position().x, 1.0E-7);
        // Receive time advances by (c + 10) / c = 1.05 per unit of emission time, so the receding
        // loop is heard at 200/210 ≈ 0.952 of its pitch.
        assertEquals(c / (c + 10.0), 1.0 / presentation.arrivalDerivative(), 1.0E-9);
        assertEquals(velocity, presentation.dopplerMotion().velocity());
        // Every tick keeps native² + proxy² = 1, for example 0.6 and 0.8, so total power never
        // changes during the handoff.
        assertTrue(gains.stream().allMatch(pair -> Math.abs(pair[0] * pair[0] + pair[1] * pair[1] - 1.0) < 1.0E-9));
        // At least five ticks must sit strictly between mostly-native and mostly-proxy, so the
        // proxy does not switch in a single step.
        assertTrue(gains.stream().filter(pair -> pair[1] > 0.1 && pair[1] < 0.9).count() >= 5, "a gradual crossfade");
        assertEquals(ManagedProxyTakeover.Phase.PROXY_AUTHORITY, controller.takeover().phase());
        assertEquals(0.8F, controller.proxySound().getVolume(), 1.0E-6F);
        assertNotNull(backend.pollSource(controller.proxySound()));

        // Through the source-destroyed join: the native's source going away leaves the proxy in
        // authority, the proxy's own then releases the voice.
        sounds.stop(nativeLoop);
        assertEquals(ManagedProxyTakeover.Phase.PROXY_AUTHORITY, controller.takeover().phase());
        sounds.stop(controller.proxySound());
        assertEquals(ManagedProxyTakeover.Phase.NATIVE_ONLY, controller.takeover().phase());
        // Once the proxy's source is gone, no voice is left tracked in the static runtime state.
        assertEquals(0, ManagedProxyRuntimeState.trackedVoiceCount());
        controller.reset("test_done");
    }

    @Test
    void aProxyWhoseNativeEndsKeepsPlayingAtFullGainUntilItsTailDrains() {
        // No sound engine is used here; source identities are plain (id, generation) pairs.
        ManagedProxyTakeover takeover = new ManagedProxyTakeover();
        takeover.observeNative(new ManagedProxyTakeover.SourceIdentity(1, 1L));
        takeover.requestProxy();
        // All seven readiness flags are true, so the next update starts the crossfade.
        takeover.confirmProxy(new ManagedProxyTakeover.SourceIdentity(2, 1L),
                new ManagedProxyTakeover.Readiness(true, true, true, true, true, true, true));
        assertEquals(ManagedProxyTakeover.Phase.CROSSFADING, takeover.update(0.05, true, true).phase());

        // The native loop stops mid-crossfade 122 blocks away: its sound is still in flight for
        // about 0.36 s, so the proxy takes full gain and plays on, tick after tick.
        for (int tick = 0; tick < 7; tick++) {
            // With the native reported gone and 0.356 s of delay still pending, each update keeps
            // the proxy alone at full gain on its confirmed source, without stopping it.
            ManagedProxyTakeover.Update update = takeover.update(0.356, false, true);
            assertFalse(update.stopProxy(), "tick " + tick);
            assertEquals(ManagedProxyTakeover.Phase.PROXY_AUTHORITY, update.phase());
            assertEquals(NativeProxyPowerHandoff.Gains.PROXY_ONLY, update.gains());
            assertEquals(new ManagedProxyTakeover.SourceIdentity(2, 1L), update.proxySource());
        }
        // Once the delayed presentation goes inactive the client drains it, which stops the proxy.
        assertTrue(takeover.completeDrain().stopProxy());
        assertEquals(ManagedProxyTakeover.Phase.STOPPED, takeover.phase());
    }

    @Test
    void aManagedProxyWhoseChannelTheEngineReplacesBindsToItsNewChannel() {
        HostScript.run("listener 14000.5 64 0.5");
        Vec3 position = new Vec3(14004.5, 65.0, 0.5);
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, "rebound");
        ManagedLongRangeEmitterMetadata metadata = new ManagedLongRangeEmitterMetadata(
                LongRangeEmitterKey.of("create_train_body", "rebound"), LongRangeEmitterFamily.GENERAL,
                new LongRangeEmitterGeometry.Point(position), LongRangeEmitterProfile.point("test", 2048.0, 768.0), null, null,
                1.0F, new AcousticPropagationDescriptor(owner, PropagationCapabilities.of(PropagationCapability.CONTINUOUS_LAG)));
        ManagedPropagatedLoopSound proxy = new ManagedPropagatedLoopSound(LOOP, SoundSource.NEUTRAL,
                SoundInstance.Attenuation.LINEAR, position, new ManagedDopplerMotion(Vec3.ZERO, 0L, false), metadata);
        SoundEngineManagedProxyBackend backend = new SoundEngineManagedProxyBackend();
        // Plays the proxy directly through the backend, without a controller or a native loop.
        backend.play(proxy);
        ManagedProxyTakeover.SourceIdentity first = source(HostScript.client().getSoundManager(), proxy);
        backend.observeSource(proxy, first.sourceId(), first.generation());

        // Destroying the observed source clears the backend's binding for the proxy.
        backend.onSourceDestroyed(first.sourceId(), first.generation());
        assertNull(backend.pollSource(proxy));
        // The same source id comes back with a new generation, and observing that pair rebinds the
        // proxy to it.
        long regenerated = AudioSourceLifecycle.onSourceCreated(first.sourceId());
        backend.observeSource(proxy, first.sourceId(), regenerated);
        assertEquals(new ManagedProxyTakeover.SourceIdentity(first.sourceId(), regenerated), backend.pollSource(proxy));
        backend.stop(proxy);
    }

    @Test
    void aCraftPassingOverheadFasterThanSoundBoomsOnceWithThreeLayersAtTheBudgetsGains() {
        // Uses the configured default speed, since the override written by the first test is
        // deleted after it.
        double c = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        double speed = 1.5 * c, height = 60.0;
        ResourceKey<Level> dimension = HostScript.client().level.dimension();
        Vec3 listener = new Vec3(0.5, 65.6, 0.5);
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, "overhead");
        SonicBoomDetector detector = new SonicBoomDetector(owner);
        AcousticOwnerHistory history = new AcousticOwnerHistory();
        List<ManagedSonicBoomSound> played = new ArrayList<>();
        List<Long> playTicks = new ArrayList<>();
        // A one-element array lets the anonymous backend record the current tick whenever a layer
        // plays.
        long[] now = new long[1];
        SonicBoomPresentationController booms = new SonicBoomPresentationController(new SonicBoomPresentationBackend() {
            @Override
            public void play(ManagedSonicBoomSound sound) {
                played.add(sound);
                playTicks.add(now[0]);
            }

            @Override
            public void stop(ManagedSonicBoomSound sound) {
            }
        });
        List<SonicBoomArrival> arrivals = new ArrayList<>();
        SonicBoomPresentationController.OfferResult offer = null;
        // Five subsonic ticks at 100 blocks/s give the baseline, then the craft flies at Mach 1.5
        // and passes over the listener at x 0.5 at 0.25 + 575 / speed seconds.
        for (long tick = 0; tick <= 45; tick++) {
            now[0] = tick;
            // Ticks 0–5 move 5 blocks per tick (100 blocks/s) from x −599.5 to −574.5; after that
            // the craft moves at speed / 20 blocks per tick, and both branches give −574.5 at tick
            // 5.
            double x = tick <= 5 ? -599.5 + 5.0 * tick : -574.5 + speed * (tick - 5) / 20.0;
            // Tick 5 already reports the supersonic velocity, while its position still follows the
            // subsonic run.
            Vec3 velocity = new Vec3(tick < 5 ? 100.0 : speed, 0.0, 0.0);
            history.append(new AcousticOwnerFrame(tick / 20.0, dimension, 1L, new Vec3(x, listener.y + height, 0.5),
                    velocity, true, 40.0, 6.0, ListenerAttachmentDomain.EXTERNAL));
            SonicBoomDetector.Detection detection = detector.update(history,
                    new SonicBoomDetector.ListenerSample(tick / 20.0, listener, dimension, 1L), c, true, false);
            if (detection.emitted()) {
                arrivals.add(detection.arrival());
                // Offering the same arrival a second time on the same tick must be rejected as a
                // duplicate.
                offer = booms.offer(detection.arrival(), tick);
                assertEquals(SonicBoomPresentationController.OfferStatus.DUPLICATE_REJECTED,
                        booms.offer(detection.arrival(), tick).status());
            }
            // Advanced every tick so that layers held back until a later tick get played.
            booms.advance(tick);
        }

        assertEquals(1, arrivals.size());
        SonicBoomArrival arrival = arrivals.getFirst();
        double mach = speed / c;
        // The boom arrives after the craft passes overhead, lagging by h·√(M² − 1)/V. At M 1.5,
        // √1.25 ≈ 1.118, so the lag is about 67.1 / speed seconds.
        assertEquals(0.25 + 575.0 / speed + height * Math.sqrt(mach * mach - 1.0) / speed, arrival.receiveTimeSeconds(), 1.0E-5);
        assertEquals(1.5, arrival.machNumber(), 1.0E-9);
        assertEquals(SonicBoomTiming.rearShockDelaySeconds(40.0, speed), arrival.rearShockDelaySeconds());
        SonicBoomEnergyBudget budget = SonicBoomEnergyBudget.allocate(arrival);
        assertEquals(budget, offer.budget());
        // Three layers play in a fixed order, each at the gain the energy budget gives for this
        // arrival.
        assertEquals(List.of(ManagedSonicBoomSound.Layer.FRONT_CRACK, ManagedSonicBoomSound.Layer.PRESSURE_BODY,
                ManagedSonicBoomSound.Layer.REAR_SHOCK), played.stream().map(ManagedSonicBoomSound::layer).toList());
        assertEquals(List.of(budget.frontCrackGain(), budget.pressureBodyGain(), budget.rearShockGain()),
                played.stream().map(ManagedSonicBoomSound::authoredGain).toList());
        long offered = playTicks.getFirst();
        // The rear shock plays last, delayed by its shock delay rounded up to whole ticks; for
        // example, a delay of 0.12 s gives ceil(2.4) = 3 ticks.
        assertEquals(offered + (long) Math.ceil(arrival.rearShockDelaySeconds() * 20.0), playTicks.getLast());
    }

    private static ManagedProxyTakeover.SourceIdentity source(SoundManager sounds, SoundInstance sound) {
        // A one-element array carries the identity out of the lambda run on the sound's channel.
        ManagedProxyTakeover.SourceIdentity[] identity = new ManagedProxyTakeover.SourceIdentity[1];
        sounds.getSoundEngine().getInstanceToChannel().get(sound)
                .execute(channel -> identity[0] = new ManagedProxyTakeover.SourceIdentity(channel.source(), channel.generation()));
        return identity[0];
    }

    private static Path config() {
        // The properties file the mod reads its settings from, resolved under the game directory.
        return HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
    }
}
