/*
 * Exercises propeller sound on Sable craft through the host and through its parts. The first test
 * runs three phases in order on one host: a receding craft whose loop is heard through a delayed,
 * pitched proxy; a jet passing over at speed, whose sonic boom layers are collected tick by tick;
 * and a logout that must empty the integration's counters. Counters come from the diagnostics
 * summary through counter, and gains from the "sources" listing through line and value. The other
 * tests check PropellerInferredMotionTracker's rules on tick gaps, and the provider bridge and
 * per-owner voice counting on their own.
 */
package com.brivenia.soundphysics.integration.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.presentation.ManagedPropagatedLoopSound;
import com.brivenia.soundphysics.propeller.PropellerInferredMotionTracker;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;

import net.minecraft.world.phys.Vec3;

/**
 * Propeller loops on Sable craft played through the host: one flying away from the listener, one
 * passing over it faster than sound, then a logout.
 */
class SablePropellerPropagationTest {
    private static final String LOOP = "aeronautics:block.propeller_bearing.large_loop";

    @Test
    void aRecedingCraftIsHeardLateAndLowFromItsProxyAPassingJetBoomsOnceAndALogoutClearsEveryVoice() {
        // The craft starts 8 blocks east of the listener and moves away along +x at 20 blocks a
        // second; its loop plays delegated to that craft as its bearing.
        HostScript.run("listener 20000 64 0", "craft ship 20008 65.62 0", "craft_move ship 20008 65.62 0 vel=20,0,0",
                "play prop " + LOOP + " 20008 65.62 0 vel=20,0,0 loop delegate bearing=ship");
        double c = SoundPhysicsMod.CONFIG.acousticSpeedOfSound.get();
        // Game time is in ticks, 20 to a second.
        double start = HostScript.client().level.getGameTime() / 20.0;
        HostScript.run("tick 40");
        // Heard at t, the sound left the craft at t_e with 8 + 20 (t_e - start) = c (t - t_e).
        double heard = HostScript.client().level.getGameTime() / 20.0;
        // Solving 8 + 20 (t_e - start) = c (t - t_e) for t_e gives (c t - 8 + 20 start) / (c +
        // 20); for instance with c = 340 and t - start = 2 s, t_e - start = 672 / 360, about 1.87
        // s.
        double emitted = (c * heard - 8.0 + 20.0 * start) / (c + 20.0);
        // Takes the first propagated loop among the playing instances, so exactly one proxy is
        // expected at this point.
        ManagedPropagatedLoopSound proxy = (ManagedPropagatedLoopSound) HostScript.client().getSoundManager()
                .getSoundEngine().getInstanceToChannel().keySet().stream()
                .filter(ManagedPropagatedLoopSound.class::isInstance).findFirst().orElseThrow();
        List<String> sources = HostScript.run("sources");

        // The proxy must sit where the craft was when the sound left it, not where it is now.
        assertEquals(20008.0 + 20.0 * (emitted - start), proxy.getX(), 1.0E-6);
        // c / (c + 20) is the Doppler factor for a source receding at 20 blocks a second from a
        // still listener.
        assertEquals(c / (c + 20.0), proxy.getPitch(), 1.0E-5);
        // The proxy carries the full gain while the craft's own sound is muted to 0, so the loop
        // is heard only once.
        assertEquals(1.0F, value(line(sources, "source ManagedPropagatedLoopSound"), " gain="), 1.0E-6F);
        assertEquals(0.0F, value(line(sources, "source prop:"), " gain="), 1.0E-6F);

        // Boom arrivals are counted from here, so earlier arrivals in the host do not affect the
        // check.
        long arrivals = counter("boomArrivals=");
        // After 20 ticks at 200 blocks a second, the jet is replayed from x 19000 at 520 blocks a
        // second; at that speed it covers the 1000 blocks to the listener's x in about 38 ticks,
        // within the 80 ticks that follow.
        HostScript.run("stop prop", "craft jet 18800 164 0", "craft_move jet 18800 164 0 vel=200,0,0",
                "play jet " + LOOP + " 18800 164 0 vel=200,0,0 loop delegate bearing=jet", "tick 20", "stop jet",
                "craft_move jet 19000 164 0 vel=520,0,0",
                "play jet " + LOOP + " 19000 164 0 vel=520,0,0 loop delegate bearing=jet");
        Set<String> layers = new TreeSet<>();
        for (int tick = 0; tick < 80; tick++) {
            HostScript.run("tick");
            // Splitting on spaces and colons leaves the sound id's path at index 3 for a line of
            // the form "source ManagedSonicBoomSound namespace:path ...".
            HostScript.run("sources").stream().filter(text -> text.startsWith("source ManagedSonicBoomSound"))
                    .forEach(text -> layers.add(text.split("[ :]")[3]));
        }

        // The set holds each layer once however many ticks it was seen, so exactly these three
        // layers must appear.
        assertEquals(Set.of("sonic_boom_front_crack", "sonic_boom_rear_shock", "sonic_boom_pressure_body"), layers);
        // One pass must bring exactly one boom arrival.
        assertEquals(arrivals + 1, counter("boomArrivals="));

        HostScript.run("logout");
        try {
            assertEquals(0L, counter("voices="));
            assertEquals(0L, counter("routePresentations="));
            assertTrue(HostScript.run("sources").stream().noneMatch(text -> text.startsWith("source Managed")));
        } finally {
            // Runs even when an assertion fails, bringing back a world and listener for the
            // following tests.
            HostScript.run("world minecraft:overworld", "listener 0 64 0");
        }
    }

    @Test
    void inferredVelocityIsTheCentresChangePerSecondOnlyBetweenCloseSuccessiveTicks() {
        PropellerInferredMotionTracker tracker = new PropellerInferredMotionTracker();

        // The first sample has no earlier one to compare with, so it reports zero velocity and is
        // unreliable.
        assertEquals(new PropellerInferredMotionTracker.Sample(Vec3.ZERO, false), tracker.observe(10, new Vec3(0, 0, 0)));
        // One tick is a twentieth of a second, so a move of (1, 0, -0.5) gives (20, 0, -10) per
        // second.
        assertEquals(new PropellerInferredMotionTracker.Sample(new Vec3(20, 0, -10), true), tracker.observe(11, new Vec3(1, 0, -0.5)));
        // Two ticks, or 0.1 s, for a move of 1 along x give 10 blocks a second.
        assertEquals(new Vec3(10, 0, 0), tracker.observe(13, new Vec3(2, 0, -0.5)).velocity());
        assertFalse(tracker.observe(13, new Vec3(3, 0, 0)).reliable(), "no tick passed");
        assertFalse(tracker.observe(19, new Vec3(4, 0, 0)).reliable(), "a gap of 6 ticks");
        // Even the unreliable sample at tick 19 is kept as the previous one, so one tick later the
        // velocity is reliable again.
        assertTrue(tracker.observe(20, new Vec3(5, 0, 0)).reliable());
        tracker.clear();
        // After clear there is no previous sample, so the next one is unreliable as at the start.
        assertFalse(tracker.observe(21, new Vec3(6, 0, 0)).reliable());
    }

    @Test
    void anUninstalledClientLeavesItsSuccessorAndAnOwnerLivesWhileOneOfItsVoicesDoes() {
        // A dynamic proxy stands in for the provider: composeFinalVolume returns its second
        // argument halved, and every other method returns null.
        PropellerPropagationBridge.Provider halving = (PropellerPropagationBridge.Provider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PropellerPropagationBridge.Provider.class},
                (proxy, method, args) -> "composeFinalVolume".equals(method.getName()) ? (Float) args[1] / 2.0F : null);
        PropellerPropagationBridge.installProvider(halving);
        try {
            // Uninstalling the Sable client must leave a provider installed after it in place, as
            // the halved volume shows.
            SablePropellerPropagationClient.uninstall();
            assertEquals(0.5F, PropellerPropagationBridge.composeFinalVolume(null, 1.0F));
            // Clearing with the same provider instance removes it, and the volume then passes
            // through unchanged.
            PropellerPropagationBridge.clearProvider(halving);
            assertEquals(1.0F, PropellerPropagationBridge.composeFinalVolume(null, 1.0F));
        } finally {
            // The Sable client is installed again even when an assertion fails, so later tests
            // have their provider back.
            SablePropellerPropagationClient.install();
        }

        SablePropellerOwnerVoiceReferences references = new SablePropellerOwnerVoiceReferences();
        PhysicalAcousticOwnerKey craft = new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, "craft");
        LongRangeEmitterKey bearing = LongRangeEmitterKey.of("aeronautics_propeller", "bearing:1");
        AcousticVoiceKey large = new AcousticVoiceKey(craft, bearing, "large");
        AcousticVoiceKey small = new AcousticVoiceKey(craft, bearing, "small");
        references.voiceInserted(large);
        references.voiceInserted(small);
        references.voiceRemoved(large);
        // An owner stays live while any of its voices remains inserted.
        assertTrue(references.hasLiveVoices(craft));
        references.voiceRemoved(small);
        // The second removal of small is one too many; the assertions that follow show the count
        // does not go below zero.
        references.voiceRemoved(small);
        assertFalse(references.hasLiveVoices(craft));
        references.voiceInserted(large);
        assertTrue(references.hasLiveVoices(craft), "an extra removal does not count below zero");
    }

    private static long counter(String key) {
        String text = SableAcousticIntegration.diagnosticsSummaryText();
        // Finds the key after a space and reads the digits up to the next space or slash; for "
        // voices=3/8" the result is 3.
        return Long.parseLong(text.substring(text.indexOf(" " + key) + key.length() + 1).split("[ /]")[0]);
    }

    private static String line(List<String> lines, String prefix) {
        return lines.stream().filter(text -> text.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " in " + lines));
    }

    private static float value(String line, String key) {
        // Reads the token that directly follows the key, up to the next space.
        return Float.parseFloat(line.substring(line.indexOf(key) + key.length()).split(" ")[0]);
    }
}
