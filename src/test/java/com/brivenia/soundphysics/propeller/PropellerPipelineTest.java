/*
 * Plays propeller loops through HostScript commands and reads back the host's "sources" listing.
 * In that listing, source lines carry cutoff and direct gain, and indented route lines describe
 * aperture paths. Some tests also call PropellerLoopIdentity, PropellerGroupControlEpoch and
 * PropellerLargeEmitterOcclusion directly with synthetic source ids. Each test must leave no loop
 * identity sources behind.
 */
package com.brivenia.soundphysics.propeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Propeller loops played through the host: in the open, outside a stone room with a doorway while
 * the listener stands inside, and the two loops of one bearing as one group; then a loop evaluated
 * with no captured basis, and a source id reused by another sound.
 */
class PropellerPipelineTest {
    @AfterEach
    void clear() {
        HostScript.run("stop open", "stop room", "fill 12020 63 -1 12028 68 7 minecraft:air", "listener 0 64 0");
    }

    @Test
    void aPropellerBehindAWallIsDullerThanInTheOpenAndHeardThroughTheDoorway() {
        // Baseline: the loop is 10 blocks east and 10 north of the listener, with nothing between
        // them.
        HostScript.run("listener 12000.5 64 0.5",
                "play open aeronautics:block.propeller_bearing.large_loop 12010.5 65 -9.5 loop", "tick 3");
        String open = line(HostScript.run("sources"), "source open:");
        // Builds a room with a two-block opening at x 12024 in its south wall. The listener stands
        // inside near the north-west corner and the loop is south of the room, so the wall lies
        // between them.
        HostScript.run("stop open", "fill 12020 63 -1 12028 68 7 minecraft:stone", "fill 12021 64 0 12027 67 6 minecraft:air",
                "fill 12024 64 7 12024 65 7 minecraft:air", "listener 12022.5 64 1.5",
                "play room aeronautics:block.propeller_bearing.large_loop 12027.5 65 14.5 loop", "tick 3");
        List<String> room = HostScript.run("sources");
        String door = room.stream().filter(text -> text.startsWith("  route ") && text.contains("aperture:"))
                .findFirst().orElseThrow(() -> new AssertionError("no aperture route in " + room));

        // The open loop stays at cutoff 1. Behind the wall, cutoff and gain both drop, and the
        // route passes the doorway cell centre at x 12024.5, z 7.5.
        assertEquals(1.0F, value(open, "cutoff="), 1.0E-3F);
        assertTrue(value(line(room, "source room:"), "cutoff=") < 0.6F);
        assertTrue(value(line(room, "source room:"), "direct gain=") < value(open, "direct gain="));
        assertTrue(door.contains("pos=(12024.50, 65.00, 7.50)"), door);

        HostScript.run("stop room");
        assertTrue(HostScript.run("sources").stream().noneMatch(text -> text.startsWith("  route")));
        assertTrue(PropellerLoopIdentity.diagnosticsSummaryText().startsWith("loopIdentitySources=0,"));
    }

    @Test
    void theLoopsOfOneBearingShareOneEvaluationPerTickUntilOneStops() throws IOException {
        // Same position and bearing=one, so the two loops form one group.
        HostScript.run("listener 13000.5 64 0.5",
                "play large aeronautics:block.propeller_bearing.large_loop 13010.5 65 0.5 loop bearing=one",
                "play small aeronautics:block.propeller_bearing.small_loop 13010.5 65 0.5 loop bearing=one", "tick 1");
        PropellerGroupControlEpoch.Stats before = PropellerGroupControlEpoch.statsForTests();
        // Recorder start prints its session directory last; that directory holds events.jsonl.
        Path session = Path.of(HostScript.run("command spr_aero recorder start").getLast()
                .replace("[chat] Flight recorder started: ", ""));
        HostScript.run("tick 4", "command spr_aero recorder stop");
        PropellerGroupControlEpoch.Stats after = PropellerGroupControlEpoch.statsForTests();

        assertTrue(PropellerLoopIdentity.diagnosticsSummaryText()
                .startsWith("loopIdentitySources=2, loopIdentityGroups=1, loopIdentityGroupedSources=2"));
        // Over four ticks, one evaluation is published per tick and the other loop reuses it each
        // time. That gives 4 epochs, 4 reuses and 4 logged sibling_reuse events.
        assertEquals(4L, after.epochsPublished() - before.epochsPublished());
        assertEquals(4L, after.siblingReuses() - before.siblingReuses());
        assertEquals(4L, Files.readAllLines(session.resolve("events.jsonl")).stream()
                .filter(event -> event.contains("\"event\":\"propeller_group\"")
                        && event.contains("\"decision\":\"sibling_reuse\""))
                .count());

        HostScript.run("stop small", "tick 1");
        // Alone, the large loop has no sibling, so the tick adds no reuse.
        assertEquals(after.siblingReuses() + 0L, PropellerGroupControlEpoch.statsForTests().siblingReuses());
        HostScript.run("stop large");
        assertTrue(PropellerLoopIdentity.diagnosticsSummaryText().startsWith("loopIdentitySources=0,"));
    }

    @Test
    void aPropellerWithNoCapturedBasisTurnsItsRingToTheListenerOnEveryEvaluation() {
        HostScript.run("tick 1");
        SoundPhysicsSoundPolicy.SoundContext context = SoundPhysicsSoundPolicy.SoundContext.of(
                SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE, SoundSource.NEUTRAL);
        Vec3 center = new Vec3(14000.5, 80.0, 0.5);
        // Listeners 20 blocks east, then 20 south. With a null basis every ring point must sit in
        // the plane through the centre facing that listener, so each offset has zero component
        // along the facing direction.
        for (Vec3 listener : List.of(center.add(new Vec3(20.0, 0.0, 0.0)), center.add(new Vec3(0.0, 0.0, 20.0)))) {
            Vec3 facing = listener.subtract(center).normalize();
            List<Vec3> ring = new ArrayList<>();
            PropellerLargeEmitterOcclusion.effectiveDirectOcclusionDetailed(900_001, context, center, listener, 0.0, 1.0,
                    0L, null, point -> {
                        ring.add(point);
                        return new PropellerLargeEmitterOcclusion.SampleResult(0.0, 0.0, 0, 0, 0.0, true, false);
                    });
            assertTrue(!ring.isEmpty() && ring.stream().allMatch(point -> Math.abs(point.subtract(center).dot(facing)) < 1.0E-9),
                    "ring across the line to " + listener + ": " + ring);
        }
        PropellerLargeEmitterOcclusion.onSourceDestroyed(900_001, 0L);
    }

    @Test
    void aReusedSourceIdPlayingAnotherSoundLeavesThePropellerGroupOfItsOlderGeneration() {
        Vec3 position = new Vec3(15000.5, 65.0, 0.5);
        // The first generation of id 900002 plays the large propeller and is groupable.
        AudioSourceLifecycle.onSourceCreated(900_002);
        PropellerLoopIdentity.observeSource(900_002, SoundPhysicsSoundPolicy.SoundContext.of(
                SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE, SoundSource.NEUTRAL), position, "root", 0L);
        assertTrue(PropellerLoopIdentity.snapshotFor(900_002).groupable());

        // Recreating the id starts a new generation. Playing a bell, it stops being groupable and
        // the older propeller entry is dropped.
        AudioSourceLifecycle.onSourceCreated(900_002);
        PropellerLoopIdentity.observeSource(900_002, SoundPhysicsSoundPolicy.SoundContext.of(
                ResourceLocation.fromNamespaceAndPath("minecraft", "block.bell.use"), SoundSource.BLOCKS), position, "root", 0L);
        assertFalse(PropellerLoopIdentity.snapshotFor(900_002).groupable());
        assertTrue(PropellerLoopIdentity.diagnosticsSummaryText().startsWith("loopIdentitySources=0,"));
        AudioSourceLifecycle.onSourceDestroyed(900_002);
    }

    private static String line(List<String> lines, String prefix) {
        return lines.stream().filter(text -> text.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " in " + lines));
    }

    private static float value(String line, String key) {
        // Reads the text after the key up to the next space: "cutoff=0.512 x" with key "cutoff="
        // gives 0.512.
        return Float.parseFloat(line.substring(line.indexOf(key) + key.length()).split(" ")[0]);
    }
}
