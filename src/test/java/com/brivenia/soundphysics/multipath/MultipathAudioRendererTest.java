/*
 * Checks that MultipathAudioRenderer plays a parent source's routes through auxiliary OpenAL
 * sources and tears them down again. plan builds a stone room with two doorways and runs route
 * search, evaluation and allocation into a RenderPlan. parentSource starts the looping parent and
 * reads its OpenAL source id, and update passes the plan to the renderer with fixed gains, sends
 * and cutoffs. The tests then read the renderer's snapshot through auxiliaries and query OpenAL
 * for buffers, positions, states and filters. The first test drives time through an injected
 * clock; clear resets it and the engine after each test.
 */
package com.brivenia.soundphysics.multipath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping parent plays behind the stone room of the engine test (both doorways open); its render
 * plan's two routes are presented by auxiliary sources on the real OpenAL device.
 */
class MultipathAudioRendererTest {
    /**
     * The listener stands inside the hollow room, which spans x 9000 to 9006 and z 0 to 6; the
     * source lies outside it at x 9010.5, z 10.5.
     */
    private static final Vec3 LISTENER = new Vec3(9001.5, 65.1, 1.5);
    private static final Vec3 SOURCE = new Vec3(9010.5, 65.0, 10.5);
    /**
     * The parent's gain for each of four effect sends.
     */
    private static final float[] SENDS = {0.6F, 0.4F, 0.2F, 0.1F};
    /**
     * The parent's high-frequency gain for each of the four sends.
     */
    private static final float[] SEND_CUTOFFS = {0.9F, 0.8F, 0.7F, 0.6F};
    /**
     * The fake clock counts nanoseconds and moves only when a test advances it, so the gain's rise
     * does not depend on real time.
     */
    private final AtomicLong now = new AtomicLong(1_000_000_000L);

    @AfterEach
    void clear() {
        // Stops the parent and clears the whole room region so the next test rebuilds it from
        // nothing.
        HostScript.run("stop parent", "fill 8999 63 -1 9007 67 7 minecraft:air");
        MultipathAudioRenderer.resetClockForTests();
        MultipathEngine.clear();
    }

    @Test
    void twoRoutesPlayTheParentsBufferAtTheirArrivalsAndFollowIt() {
        MultipathAudioRenderer.setClockForTests(now::get);
        MultipathEngine.RenderPlan plan = plan();
        int parent = parentSource();
        // The generation ties each update to this playing of the source id.
        long generation = AudioSourceLifecycle.generationFor(parent);

        update(parent, generation, plan, null);
        List<MultipathAudioRenderer.AuxiliarySnapshot> started = auxiliaries(parent);
        // 40 ms is within the 75 ms attack, so the next update should find the gain still rising.
        now.addAndGet(40_000_000L);
        update(parent, generation, plan, null);
        double attacking = auxiliaries(parent).getFirst().smoothedGain();
        // After another 500 ms the attack is over and the gain should equal its allocation.
        now.addAndGet(500_000_000L);
        update(parent, generation, plan, null);
        double settled = auxiliaries(parent).getFirst().smoothedGain();

        assertEquals(2, started.size());
        for (MultipathAudioRenderer.AuxiliarySnapshot auxiliary : started) {
            int source = auxiliary.sourceId();
            // Each auxiliary plays the same buffer the parent has bound.
            assertEquals(AL10.alGetSourcei(parent, AL10.AL_BUFFER), AL10.alGetSourcei(source, AL10.AL_BUFFER));
            assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
            // Each auxiliary is matched to its route by stable id.
            MultipathRouteSearch.Candidate route = plan.routes().stream()
                    .map(MultipathEngine.RenderRoute::candidate)
                    .filter(candidate -> candidate.stableId().equals(auxiliary.routeId())).findFirst().orElseThrow();
            float[] x = new float[1];
            float[] y = new float[1];
            float[] z = new float[1];
            AL10.alGetSource3f(source, AL10.AL_POSITION, x, y, z);
            assertEquals(route.arrivalPosition().x, x[0], 1.0E-3);
            assertEquals(route.arrivalPosition().z, z[0], 1.0E-3);
        }
        // Each auxiliary has a direct filter and four send filters; the sends carry the parent's
        // send gains scaled by the route gain, under the route's cutoff.
        List<Integer> filters = liveLowPassFilters();
        // Two auxiliaries with one direct and four send filters each make 10 live low-pass
        // filters.
        assertEquals(10, filters.size());
        assertTrue(filters.stream().anyMatch(filter -> EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF) > 0.0F
                && EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAIN) > 0.0F));
        double maximumCutoff = plan.routes().stream().mapToDouble(route -> route.candidate().cutoff()).max().orElseThrow();
        assertTrue(filters.stream().allMatch(filter ->
                EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF) <= maximumCutoff + 1.0E-6));
        // The route gain rises over the configured attack time (75 ms) toward its allocation.
        assertTrue(attacking > 0.0D && attacking < settled, attacking + " then " + settled);
        assertEquals(auxiliaries(parent).getFirst().allocatedGain(), settled, 1.0E-3);

        // Sets the parent's pitch to 1.5, then pauses; the auxiliary must take on both the paused
        // state and the pitch.
        ChannelAccess.ChannelHandle handle = handle();
        handle.execute(channel -> channel.setPitch(1.5F));
        HostScript.run("pause");
        int paused = AL10.alGetSourcei(started.getFirst().sourceId(), AL10.AL_SOURCE_STATE);
        float pitch = AL10.alGetSourcef(started.getFirst().sourceId(), AL10.AL_PITCH);
        // Stopping the parent must remove its auxiliaries, delete their sources and free every
        // low-pass filter.
        HostScript.run("resume", "stop parent");

        assertEquals(AL10.AL_PAUSED, paused);
        assertEquals(1.5F, pitch, 1.0E-6F);
        assertTrue(auxiliaries(parent).isEmpty());
        assertFalse(AL10.alIsSource(started.getFirst().sourceId()));
        assertTrue(liveLowPassFilters().isEmpty());
    }

    /**
     * OpenAL hands filter ids out from 1; the live ones are read back through the filter API.
     */
    private static List<Integer> liveLowPassFilters() {
        // Only ids 1 to 256 are probed, so a filter with a higher id would not be counted.
        return java.util.stream.IntStream.rangeClosed(1, 256)
                .filter(EXTEfx::alIsFilter)
                .filter(filter -> EXTEfx.alGetFilteri(filter, EXTEfx.AL_FILTER_TYPE) == EXTEfx.AL_FILTER_LOWPASS)
                .boxed().toList();
    }

    @Test
    void aTimedRouteIsDelayedAndALibraryResetLeavesNoSourceBehind() {
        MultipathEngine.RenderPlan plan = plan();
        int parent = parentSource();
        long generation = AudioSourceLifecycle.generationFor(parent);
        // The first route of the plan gets an excess delay of 0.05 s in the timing plan.
        String timed = plan.routes().getFirst().candidate().stableId();
        MultipathRouteTimingPlan timing = new MultipathRouteTimingPlan(new AcousticVoiceKey(
                new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, "test"),
                LongRangeEmitterKey.of("test", "parent"), "large"), 30.0D, 29.9D,
                Map.of(timed, new MultipathRouteTimingPlan.Target(timed, 0.05D)));

        update(parent, generation, plan, timing);
        MultipathAudioRenderer.AuxiliarySnapshot delayed = auxiliaries(parent).stream()
                .filter(auxiliary -> auxiliary.routeId().equals(timed)).findFirst().orElseThrow();
        // The source ids are taken before the reset, because the reset empties the snapshot.
        List<Integer> sources = auxiliaries(parent).stream().map(MultipathAudioRenderer.AuxiliarySnapshot::sourceId).toList();
        MultipathAudioRenderer.onAudioLibraryReset();

        assertEquals(0.05D, delayed.desiredExcessDelaySeconds(), 1.0E-9);
        assertTrue(auxiliaries(parent).isEmpty());
        // After a library reset none of the auxiliary ids may still name an OpenAL source.
        assertTrue(sources.stream().noneMatch(AL10::alIsSource));
    }

    private static void update(int parent, long generation, MultipathEngine.RenderPlan plan,
                               MultipathRouteTimingPlan timing) {
        MultipathAudioRenderer.update(parent, generation, "renderer-test", plan, SOURCE, LISTENER, 0.5F, 1.0F,
                SENDS, SEND_CUTOFFS, null, timing, null, SoundSource.BLOCKS,
                ResourceLocation.tryParse("minecraft:block.bell.use"));
    }

    private static List<MultipathAudioRenderer.AuxiliarySnapshot> auxiliaries(int parent) {
        return MultipathAudioRenderer.snapshot().parents().stream()
                .filter(snapshot -> snapshot.parentSourceId() == parent)
                .flatMap(snapshot -> snapshot.auxiliaries().stream())
                .toList();
    }

    private static int parentSource() {
        HostScript.run("play parent minecraft:block.bell.use 9010.5 65 10.5 loop");
        int[] source = new int[1];
        // The lambda stores the id into a one-element array, as it cannot assign a local variable.
        handle().execute(channel -> source[0] = channel.source());
        return source[0];
    }

    private static ChannelAccess.ChannelHandle handle() {
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels =
                HostScript.client().getSoundManager().getSoundEngine().getInstanceToChannel();
        // Keeps the last handle the map iterates over; the tests take it to be the parent's
        // channel.
        return channels.values().stream().reduce((first, second) -> second).orElseThrow();
    }

    private static MultipathEngine.RenderPlan plan() {
        // Stone fills 8999 to 9007 by 63 to 67 by -1 to 7, the inside is hollowed to air, and two
        // doorways open at x 9003 in the z 7 wall and at z 3 in the x 9007 wall.
        HostScript.run("fill 8999 63 -1 9007 67 7 minecraft:stone", "fill 9000 64 0 9006 66 6 minecraft:air",
                "fill 9003 64 7 9003 65 7 minecraft:air", "fill 9007 64 3 9007 65 3 minecraft:air");
        AcousticScene scene = AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, SOURCE,
                LISTENER, SoundSource.BLOCKS, ResourceLocation.tryParse("minecraft:block.bell.use")));
        // Rays through the scene are sampled with the sampler that MultipathEngineTest provides.
        MultipathRouteSearch.PathSampler sampler = MultipathEngineTest.raySampler(scene);
        MultipathRouteSearch.Request search = new MultipathRouteSearch.Request(scene, SOURCE, LISTENER, List.of(SOURCE),
                false, true, false, new MultipathRouteSearch.Settings(12.0D, 2048, 16, 3, 0.25D, true, true, 1.0D, 0.5D,
                0.05D, 0.5D, 0.5D, 0.5D, 0.8D), sampler, List.of(), List.of(1.0D), false,
                MultipathRouteSearch.QualificationMode.PRODUCTION, new MultipathRouteSearch.ExteriorApertureContext(true,
                AcousticDomainKey.unknown(), 0, "root", "root",
                new MultipathRouteSearch.ListenerEnclosureContext(false, false, 0.0D, "test")));
        MultipathEngine.Evaluation evaluation = MultipathEngine.evaluate(new MultipathEngine.Request(
                MultipathEligibilityPolicy.eligible("renderer-test"), search, 0L, 0L, SOURCE, LISTENER, 0L, 0L, 200));
        // Allocation turns the evaluated routes into the plan whose routes and gains the renderer
        // plays.
        return MultipathEngine.allocate(evaluation, 0.2D, 1.0D, 0.25D);
    }
}
