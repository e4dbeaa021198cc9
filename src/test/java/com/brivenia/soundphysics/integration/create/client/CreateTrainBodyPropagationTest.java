/*
 * Tests sound propagation for Create train bodies in three ways through the shared test host. The
 * first plays a receding two-carriage train and reads the host's "sources" listing through loops
 * and the SOURCE pattern. It then compares each carriage's proxy loop with its native loop in
 * position and gain, and checks that a world change stops them. The second feeds three ticks of
 * body samples straight into CreateTrainBodyPropagationClient, calling beginTick, observe and
 * finishTick in that order, and reads its diagnostics. The third builds presentations through
 * project and checks where TrainBodyPropagationProjection places them.
 */
package com.brivenia.soundphysics.integration.create.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeSegmentKey;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.longrange.TrainBodySegment;
import com.brivenia.soundphysics.longrange.propagation.TrainBodyPropagationProjection;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PlaybackState;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;
import com.brivenia.soundphysics.propagation.SampleQuality;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A Create train of two carriages leaving the listener, heard through the host, and the rules the
 * body propagation rests on: what is stored of an unreliable sample, and what a delayed
 * presentation is heard from.
 */
class CreateTrainBodyPropagationTest {
    /**
     * Group 1 takes the gain and group 2 the first coordinate of the position, up to its comma;
     * for "gain=0.5 pitch=1.0 pos=(12.3,65.0,0.0)" it yields 0.5 and 12.3. The gain group has no
     * minus sign, so a line with a negative gain would not match.
     */
    private static final Pattern SOURCE = Pattern.compile("gain=([\\d.]+) pitch=[\\d.]+ pos=\\(([-\\d.]+),");

    /**
     * The host outlives each test and the first test moves to the nether, so the next test must
     * start again in the overworld with the listener at the origin.
     */
    @AfterEach
    void clear() {
        HostScript.run("world minecraft:overworld", "listener 0 64 0");
    }

    @Test
    void eachCarriageOfARecedingTrainIsHeardLateThroughItsProxyUntilAWorldChangeStopsEveryLoop() {
        // At 20 ticks a second, 36 ticks are 1.8 s, in which a train at 15 blocks a second along x
        // covers 27 blocks.
        HostScript.run("listener 0 64 0", "train receding 8 65 4 2 vel=15,0,0", "tick 36");
        List<String> sources = HostScript.run("sources");
        // The two lists are told apart only by the sound class named in each line; both use the
        // order of the listing.
        List<double[]> proxies = loops(sources, "ManagedPropagatedLoopSound sound_physics_remastered:create_train_body_loop");
        List<double[]> natives = loops(sources, "TrainBodyManagedSound sound_physics_remastered:create_train_body_loop");

        assertEquals(2, proxies.size(), sources.toString());
        assertEquals(2, natives.size(), sources.toString());
        // Proxy and native are paired by index, so both lists must name the carriages in the same
        // order.
        for (int carriage = 0; carriage < 2; carriage++) {
            double[] proxy = proxies.get(carriage);
            double[] heardNatively = natives.get(carriage);
            // Some 20 to 30 blocks out, sound takes 60 to 90 ms, in which the train runs 0.9 to
            // 1.4 blocks; the power of the loop is shared between native and proxy.
            double lag = heardNatively[1] - proxy[1];
            // Native x minus proxy x is positive when the proxy sits at an older, smaller x than
            // the moving native loop.
            assertTrue(lag > 0.9 && lag < 1.4, "carriage " + carriage + " heard " + lag + " blocks behind");
            // Gains add as power, so the sum of their squares stays at 0.75 however the loop is
            // split; a native gain of 0 leaves the proxy at about 0.866.
            assertEquals(0.75, proxy[0] * proxy[0] + heardNatively[0] * heardNatively[0], 2.0E-3);
        }
        // Going by the order loops describes, the last entry is the front carriage.
        assertTrue(natives.getLast()[0] < 0.01, "the front carriage is heard through its proxy alone");

        HostScript.run("world minecraft:the_nether");
        // No line may name create_train afterwards, so both the proxies and the native loops must
        // have stopped.
        assertTrue(HostScript.run("sources").stream().noneMatch(line -> line.contains("create_train")));
    }

    @Test
    void anUnreliableVelocityIsStoredAsRestSoItsFramesStayInTheHistory() {
        ClientLevel level = HostScript.client().level;
        // A random UUID gives a segment key that no other segment in the level shares.
        LongRangeSegmentKey key = new LongRangeSegmentKey(level.dimension().location(), UUID.randomUUID(), 0);
        // The capsule runs from x 40 to x 34 at y 65 with radius 1.5.
        AcousticCapsule capsule = new AcousticCapsule(new Vec3(40.0, 65.0, 0.0), new Vec3(34.0, 65.0, 0.0), 1.5);
        Vec3 listener = new Vec3(0.0, 65.6, 0.0);
        long start = level.getGameTime() + 1000L;
        // Three ticks are observed, so exactly three frames are expected in the history.
        for (long tick = start; tick < start + 3L; tick++) {
            CreateTrainBodyPropagationClient.beginTick(level, tick);
            // The velocity is NaN and the segment's flag is false; such a sample must still add a
            // frame rather than be dropped.
            CreateTrainBodyPropagationClient.observe(key,
                    new TrainBodySegment(capsule, new Vec3(Double.NaN, 0.0, 0.0), false),
                    TrainBodyNativeExteriorMix.at(15.0).getFirst(), 1.0, true, null, SampleQuality.INTERPOLATED, 1L,
                    listener, tick);
            CreateTrainBodyPropagationClient.finishTick(listener, tick);
        }

        // The trailing space keeps "history=3 " from matching a larger count such as "history=30".
        assertTrue(CreateTrainBodyPropagationClient.diagnosticsLines().stream().anyMatch(line -> line.contains("history=3 ")),
                CreateTrainBodyPropagationClient.diagnosticsLines().toString());
        // Clearing the client keeps this segment's history from carrying into later tests.
        CreateTrainBodyPropagationClient.clear("test_done");
    }

    @Test
    void aPresentationIsHeardFromTheClosestPointOfItsDelayedGeometryAndAStoppedOneAsSilence() {
        AcousticCapsule capsule = new AcousticCapsule(new Vec3(40.0, 65.0, 0.0), new Vec3(34.0, 65.0, 0.0), 1.5);
        Vec3 listener = new Vec3(0.0, 65.0, 0.0);

        // The same capsule is projected twice: whole and PLAYING, and as its midpoint alone and
        // STOPPED.
        TrainBodyPropagationProjection.Projection body = project(new LongRangeEmitterGeometry.Capsule(capsule), PlaybackState.PLAYING, listener);
        TrainBodyPropagationProjection.Projection point = project(new LongRangeEmitterGeometry.Point(capsule.midpoint()),
                PlaybackState.STOPPED, listener);

        // The listener lies on the capsule's axis line at x 0, so the nearest axis point is the
        // end at x 34, and moving the radius 1.5 toward the listener gives the surface at 32.5.
        assertEquals(32.5, body.audiblePosition().x, 1.0E-9);
        assertEquals(capsule, body.metadata().bodyCapsule());
        assertEquals(0.4F, body.markerVolume(), 1.0E-6F);
        // The stopped point is heard at (37, 65, 0), the midpoint of (40, 65, 0) and (34, 65, 0).
        assertEquals(capsule.midpoint(), point.audiblePosition());
        assertEquals(0.0F, point.markerVolume());
        // The delay matches the 0.1 given to the presentation in project.
        assertEquals(0.1, point.delaySeconds(), 1.0E-12);
    }

    private static TrainBodyPropagationProjection.Projection project(LongRangeEmitterGeometry geometry, PlaybackState state,
                                                                   Vec3 listener) {
        PhysicalAcousticOwnerKey owner = new PhysicalAcousticOwnerKey(OwnerKind.CREATE_TRAIN, "train");
        AcousticVoiceKey voice = new AcousticVoiceKey(owner, LongRangeEmitterKey.of("create_train_body", "segment"), "body_loop");
        // The frame sits at the capsule's midpoint and moves at 15 blocks a second along x; its
        // third float is 0.5 while the state is active and 0 otherwise.
        AcousticEmissionFrame frame = new AcousticEmissionFrame(1.0, 20L, HostScript.client().level.dimension(), 1L, 1L,
                new Vec3(37.0, 65.0, 0.0), new Vec3(15.0, 0.0, 0.0), true, geometry, 1.0F, 0.8F,
                state.active() ? 0.5F : 0.0F, state, "root", SampleQuality.INTERPOLATED);
        // The descriptor grants only CONTINUOUS_LAG among the capabilities.
        return TrainBodyPropagationProjection.project(new AcousticPresentation(voice, frame, 1.1, 0.1, 0.0, 0, 0.0, 1.0, true),
                listener, "segment", TrainBodyNativeExteriorMix.ComponentRole.BODY_LOOP,
                new AcousticPropagationDescriptor(owner, PropagationCapabilities.of(PropagationCapability.CONTINUOUS_LAG)));
    }

    /**
     * Gain and x of each loop of the kind, from the rear carriage to the front.
     */
    private static List<double[]> loops(List<String> sources, String kind) {
        // Lines that name the kind but do not match the pattern are dropped, so a malformed line
        // shows up only as a wrong count in the caller.
        return sources.stream().filter(line -> line.contains(kind)).map(SOURCE::matcher).filter(Matcher::find)
                .map(match -> new double[] {Double.parseDouble(match.group(1)), Double.parseDouble(match.group(2))})
                .toList();
    }
}
