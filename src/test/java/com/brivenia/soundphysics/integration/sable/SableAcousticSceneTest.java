/*
 * Checks how acoustic scenes built by AcousticWorldProviders resolve rays and points against the
 * plain level and against Sable craft spaces. Each test first sets up blocks or craft through the
 * shared host, then builds a scene with scene. That helper fixes the listener and sound and varies
 * only the source position. Ray hits report the block, its space, the distance, the position and
 * the face normal. The tests check these before and after a craft moves and turns, and origin
 * turns a craft-space hit back into a block offset. The last test drives the provider's fallback
 * reasons by switching dimension and rewriting the config file, reloading after each change.
 */
package com.brivenia.soundphysics.integration.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;
import com.brivenia.soundphysics.acoustic.RootAcousticSpace;
import com.brivenia.soundphysics.propeller.PropellerEmitterOrientation;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

class SableAcousticSceneTest {
    /**
     * Tolerance for distances and normal components, which come from floating-point transforms.
     */
    private static final double EPSILON = 1.0E-6D;

    @Test
    void rootRaysStopAtTheFirstWallBlockAndPassTheDoorway() {
        // Three stones at y 64 and two at y 65 form a wall at z 5 that leaves (301, 65, 5) open as
        // a doorway.
        HostScript.run("block 300 64 5 minecraft:stone", "block 301 64 5 minecraft:stone", "block 302 64 5 minecraft:stone",
                "block 300 65 5 minecraft:stone", "block 302 65 5 minecraft:stone", "tick");
        try {
            AcousticScene scene = scene(new Vec3(301.5, 64.5, 10.5));
            // The ray starts at z 0.5 and meets the wall's face at z 5, which is 4.5 along; the
            // normal points back toward the start.
            AcousticRayHit wall = scene.rayCast(new Vec3(300.5, 64.5, 0.5), new Vec3(300.5, 64.5, 10.5), null);
            // The doorway ray passes the open cell, and a miss reports the full segment length of
            // 10.
            AcousticRayHit doorway = scene.rayCast(new Vec3(301.5, 65.5, 0.5), new Vec3(301.5, 65.5, 10.5), null);
            AcousticBlockRef start = scene.blockAt(new Vec3(300.5, 64.5, 5.5));
            // Passing the starting block as the third argument keeps the block the ray begins in
            // from counting as a hit.
            AcousticRayHit fromInsideTheWall = scene.rayCast(new Vec3(300.5, 64.5, 5.5), new Vec3(300.5, 64.5, 10.5), start);

            assertEquals(new BlockPos(300, 64, 5), wall.block().pos());
            assertEquals(4.5, wall.distance(), EPSILON);
            assertEquals(new Vec3(300.5, 64.5, 5.0), wall.position());
            assertEquals(new Vec3(0, 0, -1), wall.normal());
            assertFalse(doorway.hit());
            assertEquals(10.0, doorway.distance(), EPSILON);
            assertFalse(fromInsideTheWall.hit());
        } finally {
            // The wall is removed even when an assertion fails, so later tests in the same host
            // see open air.
            HostScript.run("block 300 64 5 minecraft:air", "block 301 64 5 minecraft:air", "block 302 64 5 minecraft:air",
                    "block 300 65 5 minecraft:air", "block 302 65 5 minecraft:air");
        }
    }

    @Test
    void raysHitTheCraftInItsOwnFrameAlsoAfterItMovesAndTurns() {
        // The raft's two planks sit at craft offsets (0,0,0) and (1,0,0) from its placement at
        // (400, 70, 0).
        HostScript.run("craft raft 400 70 0", "craft_block raft 0 0 0 minecraft:oak_planks",
                "craft_block raft 1 0 0 minecraft:oak_planks", "tick");
        AcousticScene before = scene(new Vec3(400.5, 75, 0.5));
        // Falling from y 75, the ray meets the plank's top at y 71, 4 blocks down, with an upward
        // normal.
        AcousticRayHit down = before.rayCast(new Vec3(400.5, 75, 0.5), new Vec3(400.5, 65, 0.5), null);

        assertEquals(AcousticSceneInfo.sable(), before.sceneInfo());
        assertTrue(down.block().space() instanceof SableAcousticSpace);
        assertEquals(4.0, down.distance(), EPSILON);
        assertEquals(new Vec3(0, 1, 0), down.normal());
        // Converting a point to the block's local frame and back must give the same world point.
        assertEquals(new Vec3(400.5, 71, 0.5), before.toWorldPosition(down.block(),
                before.toLocalPosition(down.block(), new Vec3(400.5, 71, 0.5))));

        HostScript.run("craft_move raft 410 70 0 yaw=90", "tick");
        AcousticScene after = scene(new Vec3(410.5, 75, 0.5));
        // After the move nothing remains under the old spot, so the ray that hit before must miss.
        AcousticRayHit oldPlace = after.rayCast(new Vec3(400.5, 75, 0.5), new Vec3(400.5, 65, 0.5), null);
        // Turned a quarter about Y, the craft's +X runs along world -Z: the second plank lies at z -2..-1.
        AcousticRayHit side = after.rayCast(new Vec3(405.5, 70.5, -1.5), new Vec3(416.5, 70.5, -1.5), null);

        assertFalse(oldPlace.hit());
        // Subtracting the block that holds the craft's rotation point from the hit block gives
        // (1,0,0), the second plank's placement offset.
        assertEquals(new BlockPos(1, 0, 0), side.block().pos().offset(-origin(side).getX(), -origin(side).getY(),
                -origin(side).getZ()));
        assertEquals(4.5, side.distance(), EPSILON);
        assertEquals(-1.0, side.normal().x, EPSILON);
        assertEquals(0.0, side.normal().z, EPSILON);
    }

    @Test
    void aPointWithinACraftsBoxBelongsToTheCraftOnlyInItsBlocks() {
        // The craft has a single plank at (600, 70, 0); the bell is set in the world at (603, 70,
        // 0).
        HostScript.run("craft skiff 600 70 0", "craft_block skiff 0 0 0 minecraft:oak_planks", "block 603 70 0 minecraft:bell",
                "tick");
        AcousticScene scene = scene(new Vec3(603.5, 70.5, 0.5));
        AcousticBlockRef bell = scene.blockAt(new Vec3(603.5, 70.5, 0.5));

        assertTrue(scene.blockAt(new Vec3(600.5, 70.5, 0.5)).space() instanceof SableAcousticSpace);
        // The bell's point resolves to the root space with its world position, not to the craft.
        assertEquals(RootAcousticSpace.ID, bell.space().acousticId());
        assertEquals(new BlockPos(603, 70, 0), bell.pos());
    }

    @Test
    void thePropellerAxisOnTheCraftTurnsWithIt() {
        HostScript.run("craft kite 500 70 0 yaw=90", "craft_block kite 0 0 0 minecraft:oak_planks", "tick");
        SableAcousticSnapshot snapshot = SableAcousticSnapshotManager.currentForLevel(HostScript.client().level);
        // Takes the first candidate space for the plank's point, which the test expects to be the
        // kite.
        SableAcousticSpace kite = snapshot.candidatesForPoint(new Vec3(500.5, 70.5, -0.5)).getFirst();

        // At a yaw of 90 the craft's +X runs along world -Z, so the local axis (1,0,0) comes out
        // as (0,0,-1).
        PropellerEmitterOrientation.Frame frame = PropellerEmitterOrientation.resolveFrame(new Vec3(500.5, 70.5, -0.5),
                kite.toLocal(new Vec3(500.5, 70.5, -0.5)), new Vec3(1, 0, 0));
        // A point in open air, with matching world and local positions, resolves to the root space
        // id.
        PropellerEmitterOrientation.Frame open = PropellerEmitterOrientation.resolveFrame(new Vec3(500.5, 90, 30),
                new Vec3(500.5, 90, 30), new Vec3(1, 0, 0));

        assertEquals(kite.acousticId(), frame.acousticSpaceId());
        assertEquals(0.0, frame.worldAxis().x, EPSILON);
        assertEquals(-1.0, frame.worldAxis().z, EPSILON);
        assertEquals(PropellerEmitterOrientation.ROOT_ACOUSTIC_SPACE_ID, open.acousticSpaceId());
    }

    @Test
    void theProviderFallsBackToTheLevelWithItsReason() throws IOException {
        // The provider reads this file on reload, so writing it and running "reload" changes the
        // settings under test.
        Path config = HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
        Files.createDirectories(config.getParent());
        try {
            HostScript.run("world minecraft:the_end");
            // The End has no Sable snapshot, so with no snapshot given the reason is
            // no_sable_snapshot, and the scene falls back with no_sable_spaces.
            assertEquals("no_sable_snapshot", SableAcousticWorldProvider.fallbackReason(HostScript.client().level, null));
            assertEquals(AcousticSceneInfo.fallbackRoot("no_sable_spaces"), scene(Vec3.ZERO).sceneInfo());
            // Once the setting is disabled and reloaded, the fallback reason changes and the
            // manager keeps no snapshot for the level.
            Files.writeString(config, "sable_acoustics_enabled=false\n");
            HostScript.run("reload");
            assertEquals(AcousticSceneInfo.fallbackRoot("sable_acoustics_disabled"), scene(Vec3.ZERO).sceneInfo());
            assertNull(SableAcousticSnapshotManager.currentForLevel(HostScript.client().level));
            // writeString replaces the whole file, so the earlier disabled setting is gone and
            // only the forcing flag remains.
            Files.writeString(config, "force_root_acoustic_provider=true\n");
            HostScript.run("reload");
            assertEquals(AcousticSceneInfo.fallbackRoot("force_root_acoustic_provider"), scene(Vec3.ZERO).sceneInfo());
            // A snapshot made for a new overworld ClientLevel does not belong to the current level
            // and is reported as stale.
            assertEquals("stale_sable_snapshot", SableAcousticWorldProvider.fallbackReason(HostScript.client().level,
                    new SableAcousticSnapshot(new net.minecraft.client.multiplayer.ClientLevel(
                            ResourceLocation.tryParse("minecraft:overworld")), java.util.List.of(), 0L, 0L)));
        } finally {
            // Deleting the file and reloading restores the default settings for the other tests in
            // the host.
            Files.deleteIfExists(config);
            HostScript.run("reload", "world minecraft:overworld", "listener 0 64 0", "tick");
        }
    }

    private static BlockPos origin(AcousticRayHit hit) {
        SableAcousticSpace space = (SableAcousticSpace) hit.block().space();
        // BlockPos.containing floors each coordinate of the rotation point to give the block that
        // holds it.
        return BlockPos.containing(space.pose().rotationPoint());
    }

    private static AcousticScene scene(Vec3 source) {
        // Every scene uses the same listener, sound source and sound id; only the source position
        // changes between calls.
        return AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, source,
                new Vec3(0, 65.62, 0), SoundSource.NEUTRAL, ResourceLocation.tryParse("minecraft:block.bell.use")));
    }
}
