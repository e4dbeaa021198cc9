/*
 * Builds two stone rooms and a one-block craft through HostScript. It then checks
 * PropellerOutsideExposure and PropellerOpenFieldAuthorization at three listener places. Exposure
 * results are read through their raw value, ray counts and failure flags. Compensation is then
 * tested in each configured mode, with calls in rising game time because exposure state carries
 * between samples.
 */
package com.brivenia.soundphysics.propeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;
import com.brivenia.soundphysics.acoustic.AcousticWorldProviders;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Three places: open field, a roofed room with a wide doorway in its east wall, and a closed room.
 * A craft far above keeps the Sable scene in use (with no craft at all it falls back, and fails
 * closed).
 */
class PropellerOutsideExposureTest {
    /**
     * Ninety-five blocks south of the rooms, away from anything built here.
     */
    private static final Vec3 OPEN = new Vec3(7000.5, 65.5, 100.5);
    /**
     * Centre of the first room, whose doorway is three blocks tall at x 7008, z 3 to 5.
     */
    private static final Vec3 ROOFED = new Vec3(7004.5, 66.5, 4.5);
    /**
     * Centre of the second room, which has no opening.
     */
    private static final Vec3 CLOSED = new Vec3(7024.5, 66.5, 4.5);
    private static final SoundPhysicsSoundPolicy.SoundContext PROPELLER = SoundPhysicsSoundPolicy.SoundContext.of(
            SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE, SoundSource.BLOCKS);

    @BeforeAll
    static void build() {
        // Stone shells with air cores one block in from each face, giving one-block walls, floor
        // and roof. Only the first shell gets the doorway.
        HostScript.run("fill 7000 64 0 7008 70 8 minecraft:stone", "fill 7001 65 1 7007 69 7 minecraft:air",
                "fill 7008 65 3 7008 67 5 minecraft:air",
                "fill 7020 64 0 7028 70 8 minecraft:stone", "fill 7021 65 1 7027 69 7 minecraft:air",
                "craft anchor 7000 300 500", "craft_block anchor 0 0 0 minecraft:oak_planks", "tick");
    }

    @AfterAll
    static void clear() throws IOException {
        // Covers both rooms and the gap between them. The written config is then removed and
        // reloaded.
        HostScript.run("fill 7000 64 0 7028 70 8 minecraft:air");
        Files.deleteIfExists(config());
        HostScript.run("reload");
    }

    @Test
    void exposureFromTheListenerFollowsTheRaysThatEscape() {
        PropellerOutsideExposure.ExposureResult open = sample(OPEN, 1_000L);
        PropellerOutsideExposure.ExposureResult roofed = sample(ROOFED, 2_000L);
        PropellerOutsideExposure.ExposureResult closed = sample(CLOSED, 3_000L);

        // In the open every sample escapes directly, so raw is exactly 1. In the roofed room only
        // doorway rays escape. The closed room lets none out, and with no authority failure or
        // fail-closed flag, that zero comes from rays, not a failed scene.
        assertEquals(1.0, open.raw(), 1.0E-9);
        assertEquals(open.samples(), open.directSuccesses());
        assertTrue(roofed.raw() > 0.0 && roofed.raw() < 0.5, "roofed " + roofed.raw());
        assertTrue(roofed.successfulRays() > 0 && roofed.successfulRays() < roofed.samples());
        assertEquals(0.0, closed.raw());
        assertEquals(0, closed.successfulRays());
        assertEquals(0, closed.authorityFailures());
        assertFalse(closed.failClosed());
    }

    @Test
    void anEmitterIsAuthorizedOnlyWhenItsRaysReachOpenField() {
        // Emitter points one block east and west of each place.
        PropellerOpenFieldAuthorization.OpenFieldAuthorization open = PropellerOpenFieldAuthorization.evaluate(
                "open", scene(OPEN), OPEN, List.of(OPEN.add(new Vec3(1, 0, 0)), OPEN.add(new Vec3(-1, 0, 0))), 1_000L);
        PropellerOpenFieldAuthorization.OpenFieldAuthorization closed = PropellerOpenFieldAuthorization.evaluate(
                "closed", scene(CLOSED), CLOSED, List.of(CLOSED.add(new Vec3(1, 0, 0)), CLOSED.add(new Vec3(-1, 0, 0))), 1_000L);

        assertTrue(open.authorized());
        assertEquals(0, open.successfulDepth());
        assertFalse(closed.authorized());
    }

    @Test
    void compensationFollowsTheConfiguredMode() throws IOException {
        // Exposure is smoothed over samples taken every few ticks, so it settles first.
        for (long gameTime = 4_000L; gameTime < 4_100L; gameTime += 5L) {
            PropellerOutsideExposure.sampleExposure(scene(OPEN), OPEN, gameTime);
        }
        // As the assertions show, 0.2 and 0.05 are the incoming cutoff and gain. Before the file
        // is written, direct compensation raises the gain and keeps the cutoff. A bell is skipped,
        // and occlusion 2.0 is left alone.
        PropellerOutsideExposure.DirectSound floor = PropellerOutsideExposure.applyDirectCompensation(1, PROPELLER,
                scene(OPEN), OPEN, 4_100L, 0.2F, 0.05F, false, false, PROPELLER.soundId());
        PropellerOutsideExposure.DirectSound notPropeller = PropellerOutsideExposure.applyDirectCompensation(2,
                SoundPhysicsSoundPolicy.SoundContext.of(ResourceLocation.tryParse("minecraft:block.bell.use"), SoundSource.BLOCKS),
                scene(OPEN), OPEN, 4_100L, 0.2F, 0.05F, false, false, null);
        PropellerOutsideExposure.OcclusionResult untouched = PropellerOutsideExposure.applyOcclusionReduction(1,
                PROPELLER, scene(OPEN), OPEN, 4_100L, 2.0D, false, false, PROPELLER.soundId());

        Files.createDirectories(config().getParent());
        // In occlusion_reduction mode the roles swap: occlusion drops below 2.0, and direct
        // compensation leaves the gain at 0.05.
        Files.writeString(config(), "propeller_outside_compensation_mode=occlusion_reduction\n");
        HostScript.run("reload");
        PropellerOutsideExposure.OcclusionResult reduced = PropellerOutsideExposure.applyOcclusionReduction(1,
                PROPELLER, scene(OPEN), OPEN, 4_105L, 2.0D, false, false, PROPELLER.soundId());
        PropellerOutsideExposure.DirectSound direct = PropellerOutsideExposure.applyDirectCompensation(1, PROPELLER,
                scene(OPEN), OPEN, 4_105L, 0.2F, 0.05F, false, false, PROPELLER.soundId());

        assertTrue(floor.applied(), floor.skipReason());
        assertTrue(floor.directGain() > 0.05F && floor.directCutoff() >= 0.2F, floor.toString());
        assertEquals("non_prop", notPropeller.skipReason());
        assertEquals(2.0D, untouched.directOcclusion());
        assertTrue(reduced.applied() && reduced.directOcclusion() < 2.0D, reduced.toString());
        assertFalse(direct.applied());
        assertEquals(0.05F, direct.directGain());
    }

    private static PropellerOutsideExposure.ExposureResult sample(Vec3 listener, long gameTime) {
        // Drops the kept state so each place is measured afresh.
        PropellerOutsideExposure.clearForTests();
        return PropellerOutsideExposure.sampleExposure(scene(listener), listener, gameTime);
    }

    private static AcousticScene scene(Vec3 listener) {
        return AcousticWorldProviders.createScene(HostScript.client(), new AcousticSceneContext(1, listener, listener,
                SoundSource.BLOCKS, SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE));
    }

    private static Path config() {
        return HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
    }
}
