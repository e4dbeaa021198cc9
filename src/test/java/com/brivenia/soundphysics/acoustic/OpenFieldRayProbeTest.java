/*
 * Runs OpenFieldRayProbe on scenes built from the live client world around x 5000, y 100, with
 * blocks placed and removed through HostScript. A probe casts a first leg from the origin and,
 * after a hit, reflects up to the settings' depth. The Result tells whether a leg cleared the
 * required distance, at which depth, the weight credited for that depth, and evidence about the
 * first leg. Each scene is built after its blocks are placed, and a later level change leaves that
 * scene stale.
 */
package com.brivenia.soundphysics.acoustic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

class OpenFieldRayProbeTest {
    private static final double LEG = 64.0D;
    /**
     * Legs of 64 must run 48 clear, with up to two reflections. Depths 0, 1 and 2 are credited
     * 1.0, 0.7 and 0.49.
     */
    private static final OpenFieldRayProbe.Settings SETTINGS = new OpenFieldRayProbe.Settings(
            LEG, OpenFieldRayProbe.boundedRequiredClearDistance(LEG), 2, new double[] {1.0D, 0.7D, 0.49D}, 0.02D, 0.3D);

    @Test
    void requiredClearDistanceIsThreeQuartersOfTheLegAndNeverMoreThanTheLeg() {
        // 64 × 0.75 = 48. For 1.2 the expected value is 1.0 rather than 0.9, and for 0.5 it is the
        // whole leg.
        assertEquals(48.0D, OpenFieldRayProbe.boundedRequiredClearDistance(LEG), 1.0E-9D);
        assertEquals(1.0D, OpenFieldRayProbe.boundedRequiredClearDistance(1.2D), 1.0E-9D);
        assertEquals(0.5D, OpenFieldRayProbe.boundedRequiredClearDistance(0.5D), 1.0E-9D);
        // Zero, negative, NaN and infinite lengths must still give a requirement in (0, 1].
        for (double invalid : new double[] {0.0D, -4.0D, Double.NaN, Double.POSITIVE_INFINITY}) {
            double required = OpenFieldRayProbe.boundedRequiredClearDistance(invalid);
            assertTrue(required > 0.0D && required <= 1.0D, "for " + invalid);
        }
    }

    @Test
    void openSkySucceedsDirectlyAndAStaleSceneFailsClosed() {
        Vec3 origin = new Vec3(5000.5D, 100.5D, 5000.5D);
        AcousticScene scene = scene(origin);

        OpenFieldRayProbe.Result open =
                OpenFieldRayProbe.probe(scene, origin, new Vec3(0.0D, 2.0D, 0.0D), SETTINGS, 7L);

        assertTrue(open.successful());
        assertEquals(0, open.successfulDepth());
        assertEquals(1.0D, open.contribution(), 1.0E-9D);
        assertEquals(LEG, open.clearDistance(), 1.0E-9D);
        assertEquals(1, open.legsCast());
        assertEquals(0, open.authorityFailures());
        assertEquals(new OpenFieldRayProbe.InitialLegEvidence(true, true, false, LEG), open.initialLeg());

        // A new level makes the old scene stale: the same open leg is cast but never credited.
        HostScript.run("world minecraft:overworld", "listener 0 64 0");
        OpenFieldRayProbe.Result stale =
                OpenFieldRayProbe.probe(scene, origin, new Vec3(0.0D, 1.0D, 0.0D), SETTINGS, 7L);

        // The stale leg counts as an authority failure and earns nothing, though its evidence
        // still shows no hit over the full leg.
        assertFalse(stale.successful());
        assertEquals(-1, stale.successfulDepth());
        assertEquals(0.0D, stale.contribution());
        assertEquals(1, stale.authorityFailures());
        assertEquals(new OpenFieldRayProbe.InitialLegEvidence(true, false, false, LEG), stale.initialLeg());
    }

    @Test
    void aWallInFrontReflectsOnceIntoTheOpenSpaceBehind() {
        // A 3×3 stone patch at x 5003 faces the origin at x 5000.5, so its near face is 2.5 away.
        List<BlockPos> wall = new ArrayList<>();
        for (int y = 99; y <= 101; y++) {
            for (int z = 5019; z <= 5021; z++) {
                wall.add(new BlockPos(5003, y, z));
            }
        }
        Vec3 origin = new Vec3(5000.5D, 100.5D, 5020.5D);
        place(wall, "minecraft:stone");
        try {
            AcousticScene scene = scene(origin);
            // All four seeds must give the same single-reflection success.
            for (long seed = 0L; seed < 4L; seed++) {
                OpenFieldRayProbe.Result result =
                        OpenFieldRayProbe.probe(scene, origin, new Vec3(1.0D, 0.0D, 0.0D), SETTINGS, seed);

                assertTrue(result.successful());
                assertEquals(1, result.successfulDepth());
                // Success at depth 1 is credited the second weight, 0.7, after two legs: the hit
                // and the reflection.
                assertEquals(0.7D, result.contribution(), 1.0E-9D);
                assertEquals(LEG, result.clearDistance(), 1.0E-9D);
                assertEquals(2, result.legsCast());
                assertEquals(0, result.authorityFailures());
                OpenFieldRayProbe.InitialLegEvidence initial = result.initialLeg();
                assertTrue(initial.available() && initial.authoritative() && initial.hit());
                assertEquals(2.5D, initial.clearDistance(), 1.0E-9D);
            }
        } finally {
            place(wall, "minecraft:air");
        }
    }

    @Test
    void aClosedBoxFailsAuthoritativelyAfterEveryReflectionAndRepeatsPerSeed() {
        List<BlockPos> shell = new ArrayList<>();
        // Only cells on a face of the 5×5×5 cube become stone, leaving 3×3×3 of air around the
        // origin. Every leg therefore hits a wall within 3 blocks.
        for (int x = 4998; x <= 5002; x++) {
            for (int y = 98; y <= 102; y++) {
                for (int z = 5038; z <= 5042; z++) {
                    if (x == 4998 || x == 5002 || y == 98 || y == 102 || z == 5038 || z == 5042) {
                        shell.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        Vec3 origin = new Vec3(5000.5D, 100.5D, 5040.5D);
        place(shell, "minecraft:stone");
        try {
            AcousticScene scene = scene(origin);
            Vec3[] directions = {new Vec3(0.3D, 0.5D, 0.8D), new Vec3(-1.0D, 0.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.2D)};
            for (int index = 0; index < directions.length; index++) {
                OpenFieldRayProbe.Result result =
                        OpenFieldRayProbe.probe(scene, origin, directions[index], SETTINGS, 31L * index);

                assertFalse(result.successful());
                assertEquals(-1, result.successfulDepth());
                assertEquals(0.0D, result.contribution());
                assertEquals(0.0D, result.clearDistance());
                assertEquals(0, result.authorityFailures());
                // The first leg plus two reflections, all blocked. A blocked result is not an
                // authority failure.
                assertEquals(SETTINGS.maxReflectionDepth() + 1, result.legsCast());
                assertTrue(result.initialLeg().hit());
                assertTrue(result.initialLeg().clearDistance() < 3.0D);
                // Results are compared as whole records, so the same seed must reproduce every
                // field.
                assertEquals(result,
                        OpenFieldRayProbe.probe(scene, origin, directions[index], SETTINGS, 31L * index));
            }
        } finally {
            place(shell, "minecraft:air");
        }
    }

    @Test
    void transparentBlocksLetTheRayLeaveTheOriginsOwnBody() {
        // Three stone cells in a row start at the origin's own cell and run east.
        List<BlockPos> body = List.of(new BlockPos(5000, 100, 5060), new BlockPos(5001, 100, 5060),
                new BlockPos(5002, 100, 5060));
        Set<BlockPos> bodyCells = Set.copyOf(body);
        Vec3 origin = new Vec3(5000.5D, 100.5D, 5060.5D);
        Vec3 east = new Vec3(1.0D, 0.0D, 0.0D);
        // These settings allow one reflection, weighted 1.0 then 0.70.
        OpenFieldRayProbe.Settings settings = new OpenFieldRayProbe.Settings(
                LEG, OpenFieldRayProbe.boundedRequiredClearDistance(LEG), 1, new double[] {1.0D, 0.70D}, 0.02D, 0.30D);
        place(body, "minecraft:stone");
        try {
            AcousticScene scene = scene(origin);

            // The origin's own block is ignored, so the first counted hit is the next body block.
            OpenFieldRayProbe.Result opaque = OpenFieldRayProbe.probe(scene, origin, east, settings, 3L);
            assertFalse(opaque.successful());
            // The east face of the origin's block is at x 5001, 0.5 from the origin at 5000.5.
            assertEquals(new OpenFieldRayProbe.InitialLegEvidence(true, true, true, 0.5D), opaque.initialLeg());

            // The predicate marks body cells as passable, with up to two passes, so the leg
            // crosses 5001 and 5002 and clears 64.
            OpenFieldRayProbe.Result passed = OpenFieldRayProbe.probe(scene, origin, east, settings, 3L,
                    ref -> bodyCells.contains(ref.pos()), 2);
            assertTrue(passed.successful());
            assertEquals(0, passed.successfulDepth());
            assertEquals(LEG, passed.clearDistance(), 1.0E-9D);
            assertEquals(3, passed.legsCast());
            assertEquals(new OpenFieldRayProbe.InitialLegEvidence(true, true, false, LEG), passed.initialLeg());

            // With one pass allowed, the last body block counts as a hit again.
            OpenFieldRayProbe.Result limited = OpenFieldRayProbe.probe(scene, origin, east, settings, 3L,
                    ref -> bodyCells.contains(ref.pos()), 1);
            assertFalse(limited.successful());
            assertTrue(limited.initialLeg().hit());
            // After passing 5001, the leg stops at 5002, which is 1.5 from the origin.
            assertEquals(1.5D, limited.initialLeg().clearDistance(), 1.0E-9D);
        } finally {
            place(body, "minecraft:air");
        }
    }

    private static AcousticScene scene(Vec3 listener) {
        // The listener position is passed for both positions of the context, with a fixed id and a
        // neutral bell.
        return AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, listener,
                listener, SoundSource.NEUTRAL, ResourceLocation.tryParse("minecraft:block.bell.use")));
    }

    private static void place(List<BlockPos> cells, String block) {
        // One block command per cell, all sent in a single run.
        HostScript.run(cells.stream()
                .map(pos -> "block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block)
                .toArray(String[]::new));
    }
}
