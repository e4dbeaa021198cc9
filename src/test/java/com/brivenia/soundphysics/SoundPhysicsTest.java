/*
 * Drives a live client through HostScript commands that build stone, place the listener and play
 * looping sounds. It then reads back the EFX lowpass gains and OpenAL positions the mod set on
 * each source. filters() flattens a source's filter ids into gain/gainHF pairs, with the direct
 * path first and each reverb send after it, and sends() adds up the send gains. clear() runs after
 * every test: it stops the named sounds, empties the scenery and deletes the config, so each test
 * starts from defaults.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds played through the host, their EFX filters read back from OpenAL. The scenery sits
 * around x 11000: a wall at z 4, a long room with a doorway at its far end, and a stone room
 * further east, closed or with an opening.
 */
class SoundPhysicsTest {
    @AfterEach
    void clear() throws IOException {
        // The fill box spans x 10996 to 11030 and z -2 to 12, which covers the wall, both rooms
        // and the long room. The water cell at the origin of the listener test is emptied as well.
        HostScript.run("stop a", "stop b", "stop c", "fluid 11000 65 0 empty", "fill 10996 63 -2 11030 69 12 minecraft:air",
                "listener 0 64 0");
        // deleteIfExists because most tests never write a config file.
        Files.deleteIfExists(config());
        // Reloading after the delete makes every key its default again.
        HostScript.run("reload");
    }

    @Test
    void aWallLowersTheDirectPathAndAClosedRoomFeedsTheReverb() {
        // a is the same bell as b, but it starts before the wall exists. The test relies on a
        // stationary sound keeping the filters it got at its start, so a gives the open reading
        // and b the walled one.
        HostScript.run("listener 11000.5 64 0.5", "play a minecraft:block.bell.use 11000.5 65 8.5 loop",
                "fill 10997 63 4 11004 68 4 minecraft:stone", "play b minecraft:block.bell.use 11000.5 65 8.5 loop",
                "fill 11020 63 -1 11028 68 7 minecraft:stone", "fill 11021 64 0 11027 67 6 minecraft:air",
                "listener 11022.5 64 1.5", "play c minecraft:block.bell.use 11025.5 65 4.5 loop");
        float[] open = filters("a");
        float[] walled = filters("b");
        float[] room = filters("c");

        // Index 1 is the direct path's high-frequency gain, and 1.0 means nothing muffles it.
        assertEquals(1.0F, open[1], 1.0E-6F);
        assertTrue(walled[1] < 0.5F && walled[0] < open[0], "behind the wall " + walled[0] + "/" + walled[1]);
        // The 0.01 floor keeps the bound meaningful when the open sends are zero. In that case the
        // room's summed sends must exceed 0.1.
        assertTrue(sends(room) > 10.0F * Math.max(0.01F, sends(open)), "room sends " + sends(room));
    }

    @Test
    void deniedSoundsAndMusicAreLeftAloneAndAListenerInWaterIsMuffled() throws IOException {
        Files.createDirectories(config().getParent());
        // Only the harp is on the denylist. The music sound is refused without any config entry.
        Files.writeString(config(), "sound_physics_sound_denylist=minecraft:block.note_block.harp\n");
        HostScript.run("reload", "listener 11000.5 64 0.5", "play a minecraft:block.note_block.harp 11000.5 65 8.5 loop",
                "play b minecraft:music.game 11000.5 65 8.5 loop category=music", "fluid 11000 65 0 minecraft:water",
                "play c minecraft:block.bell.use 11000.5 65 8.5 loop");

        // Null means the mod attached no environment filters to the source at all.
        assertNull(SoundPhysics.environmentFilters(source("a")));
        assertNull(SoundPhysics.environmentFilters(source("b")));
        // Water at the listener caps the direct high-frequency gain at 0.1, plus a small tolerance
        // for float rounding.
        assertTrue(filters("c")[1] <= 0.1F + 1.0E-6F);
    }

    @Test
    void aMovingSoundIsEvaluatedAgainAndARecordIsNot() {
        // Both bells start at z -6.5, on the listener's side of the wall at z 4, and move along +z
        // past it. They differ only in their category.
        HostScript.run("listener 11000.5 64 0.5", "fill 10997 63 4 11004 68 4 minecraft:stone",
                "play a minecraft:block.bell.use 11000.5 65 -6.5 vel=0,0,40 loop",
                "play b minecraft:block.bell.use 11000.5 65 -6.5 vel=0,0,40 loop category=records");
        float[] before = filters("a");
        // Ten ticks move a behind the wall. It gets evaluated again, while the records-category
        // copy keeps its first filters.
        HostScript.run("tick 10");
        float[] after = filters("a");
        float[] record = filters("b");

        assertEquals(1.0F, before[1], 1.0E-6F);
        assertTrue(after[1] < 0.5F, "after moving behind the wall " + after[1]);
        assertEquals(1.0F, record[1], 1.0E-6F);
        // The id is kept before stopping, so the released source can still be checked afterwards.
        int released = source("a");
        HostScript.run("stop a");
        assertNull(SoundPhysics.environmentFilters(released));
    }

    @Test
    void aLoopPlayedOutOfRangeIsEvaluatedOnceTheListenerComesInRange() throws IOException {
        // With a limit of 32, the first listener position at z -25.5 is 40 blocks from the bell at
        // z 14.5, which is out of range. The second position at z 0.5 is 14 blocks away, which is
        // in range.
        configure("max_sound_processing_distance=32\n");
        HostScript.run("fill 10997 63 4 11004 68 4 minecraft:stone", "listener 11000.5 64 -25.5",
                "play a minecraft:block.bell.use 11000.5 65 14.5 loop", "tick");
        assertNull(SoundPhysics.environmentFilters(source("a")));

        HostScript.run("listener 11000.5 64 0.5", "tick", "play b minecraft:block.bell.use 11000.5 65 14.5 loop");
        // b is evaluated fresh in range. Matching it shows that a was evaluated once the listener
        // came close, not left bare.
        assertArrayEquals(filters("b"), filters("a"));
    }

    @Test
    void theAttenuationFactorFadesTheDirectSoundFasterWithDistance() throws IOException {
        float[][] filters = plainAndConfigured("attenuation_factor=1.2\n");
        float[] plain = filters[0];
        float[] faded = filters[1];

        // A factor of 1.2 must more than halve the direct gain. The high-frequency gain and the
        // sends stay exactly as before.
        assertTrue(faded[0] < 0.5F * plain[0], "direct gain " + plain[0] + " -> " + faded[0]);
        assertEquals(plain[1], faded[1]);
        assertEquals(sends(plain), sends(faded));
    }

    @Test
    void theReverbAttenuationDistanceFadesTheSendsOfFartherSounds() throws IOException {
        float[][] filters = plainAndConfigured("reverb_attenuation_distance=6\n");
        float[] plain = filters[0];
        float[] faded = filters[1];
        // The sends are scaled by the distance from the hidden bell to the player's eye. From the
        // listener at z 14.5 that is about 12 blocks, so a distance of 6 roughly halves them.
        double distance = new Vec3(11022.5, 65, 2.5).distanceTo(HostScript.client().player.getEyePosition());

        assertTrue(sends(plain) > 0.0F);
        // Expected sends are plain times 6 over the distance, while the direct gain is untouched.
        assertEquals(sends(plain) * 6.0D / distance, sends(faded), 1.0E-4D);
        assertEquals(plain[0], faded[0]);
    }

    @Test
    void soundDirectionEvaluationPlacesAnOccludedSoundWhereItsReflectionsArrive() throws IOException {
        // Only occluded sounds may be moved in this test.
        configure("sound_direction_evaluation=true\nredirect_non_occluded_sounds=false\n");
        HostScript.run(roomWithOpening("a", 11022.5));
        // b sits in line with the opening, so it is not occluded and must keep its own position.
        HostScript.run("play b minecraft:block.bell.use 11024.5 65 2.5 loop");
        Vec3 listener = HostScript.client().player.getEyePosition();
        Vec3 hidden = new Vec3(11022.5, 65, 2.5);

        Vec3 heard = position("a");
        // The hidden bell must move more than a block, shift in x toward the opening, and keep its
        // distance to the listener. So the redirection changes only the direction.
        assertTrue(heard.distanceTo(hidden) > 1.0D, "occluded sound heard at " + heard);
        assertTrue(Math.abs(heard.x - 11024.5) < Math.abs(hidden.x - 11024.5), "toward the opening: " + heard);
        assertEquals(hidden.distanceTo(listener), heard.distanceTo(listener), 1.0E-3D);
        assertEquals(new Vec3(11024.5, 65, 2.5), position("b"));
    }

    @Test
    void redirectNonOccludedSoundsPlacesAClearSoundWhereItsReflectionsArrive() throws IOException {
        configure("sound_direction_evaluation=true\nredirect_non_occluded_sounds=true\n");
        HostScript.run(roomWithOpening("a", 11024.5));
        Vec3 listener = HostScript.client().player.getEyePosition();
        Vec3 clear = new Vec3(11024.5, 65, 2.5);

        Vec3 heard = position("a");
        // With redirect_non_occluded_sounds on, even the clear bell in line with the opening is
        // moved, but again at the same distance.
        assertTrue(heard.distanceTo(clear) > 0.1D, "clear sound heard at " + heard);
        assertEquals(clear.distanceTo(listener), heard.distanceTo(listener), 1.0E-3D);
    }

    @Test
    void aCraftPropellersDoorwayRoutePlaysBehindItsDirectSoundByTheRoutesExtraLength() {
        // A hollow stone room spans x 11004 to 11018 and z 5 to 11, with a doorway two blocks high
        // at x 11016 in its z 4 wall. The listener is inside, and the propeller is outside the
        // wall at z 2.5. a belongs to the timed craft, and b names a bearing with no craft.
        HostScript.run("fill 11003 63 4 11019 68 12 minecraft:stone", "fill 11004 64 5 11018 67 11 minecraft:air",
                "fill 11016 64 4 11016 65 4 minecraft:air", "listener 11005.5 64 6.5", "craft timed 11005 65 2",
                "craft_block timed 0 -2 0 minecraft:oak_planks", "tick",
                "play a aeronautics:block.propeller_bearing.large_loop 11005.5 65 2.5 loop delegate bearing=timed",
                "play b aeronautics:block.propeller_bearing.large_loop 11005.5 65 2.5 loop bearing=untimed", "tick 3");
        MultipathAudioRenderer.AuxiliarySnapshot timed = route(source("a"));
        MultipathAudioRenderer.AuxiliarySnapshot untimed = route(source("b"));

        // The doorway route: 13 cells from the listener's cell (its eye 0.12 above the cell's
        // center) to the doorway, then straight to the propeller.
        double route = 13.12 + Math.sqrt(11.0 * 11.0 + 2.0 * 2.0);
        // Route = 13.12 + sqrt(125) ≈ 24.300, and direct = sqrt(16.3844) ≈ 4.048. The excess is
        // 20.252, and divided by 343 it gives a delay of about 0.05905 s.
        double direct = Math.sqrt(4.0 * 4.0 + 0.62 * 0.62);
        // The route timing key is the failure message, so a wrong route shows which timing it
        // used.
        assertEquals((route - direct) / 343.0, timed.desiredExcessDelaySeconds(), 1.0E-9, timed.routeTimingKey());
        assertEquals("none", untimed.routeTimingKey());
    }

    @Test
    void thePolicyDeniesBeforeItAllowsAndNeedsAPositionalSound() {
        HostScript.client();
        var config = SoundPhysicsMod.CONFIG;
        assertNotNull(config);
        // of() builds the usual context for a positional bell. relative keeps the same id and
        // source but sets the context's flags directly, and it must be refused.
        SoundPhysicsSoundPolicy.SoundContext bell = SoundPhysicsSoundPolicy.SoundContext.of(
                ResourceLocation.tryParse("minecraft:block.bell.use"), SoundSource.BLOCKS);
        SoundPhysicsSoundPolicy.SoundContext relative = new SoundPhysicsSoundPolicy.SoundContext(bell.soundId(),
                SoundSource.BLOCKS, null, true, false, false, true, false);

        assertTrue(SoundPhysicsSoundPolicy.admits(bell, config));
        assertFalse(SoundPhysicsSoundPolicy.admits(relative, config));
        // Music is refused under the default config, with an empty denylist.
        assertFalse(SoundPhysicsSoundPolicy.admits(SoundPhysicsSoundPolicy.SoundContext.of(
                ResourceLocation.tryParse("minecraft:music.game"), SoundSource.MUSIC), config));
    }

    /**
     * The one route the renderer presents for a source.
     */
    private static MultipathAudioRenderer.AuxiliarySnapshot route(int source) {
        // Fails if the renderer has no parent for the source, or if it has more or fewer than one
        // auxiliary route for it.
        for (MultipathAudioRenderer.ParentSnapshot parent : MultipathAudioRenderer.snapshot().parents()) {
            if (parent.parentSourceId() == source) {
                assertEquals(1, parent.auxiliaries().size());
                return parent.auxiliaries().getFirst();
            }
        }
        throw new AssertionError("no routes for source " + source);
    }

    private static float[] filters(String name) {
        int[] filters = SoundPhysics.environmentFilters(source(name));
        assertNotNull(filters, name + " has no environment");
        // The array is sized for the direct path plus SEND_COUNT sends, whatever the source
        // returned. Any missing pairs stay 0.
        float[] values = new float[2 + 2 * SoundPhysics.SEND_COUNT];
        for (int i = 0; i < filters.length; i++) {
            // Filter i fills slot 2i with its gain and slot 2i+1 with its high-frequency gain.
            values[2 * i] = EXTEfx.alGetFilterf(filters[i], EXTEfx.AL_LOWPASS_GAIN);
            values[2 * i + 1] = EXTEfx.alGetFilterf(filters[i], EXTEfx.AL_LOWPASS_GAINHF);
        }
        return values;
    }

    /**
     * A stone room with an opening in its south wall at x 11024, the listener 12 blocks south of
     * it outside, and a bell played inside the room at that x.
     */
    private static String[] roomWithOpening(String name, double x) {
        // The shell spans x 11020 to 11028 and z -1 to 7, hollowed inside, with a two-block
        // opening at x 11024 in the z 7 wall. x 11024.5 puts the bell in line with the opening,
        // and 11022.5 puts it behind the wall.
        return new String[] {"fill 11020 63 -1 11028 68 7 minecraft:stone", "fill 11021 64 0 11027 67 6 minecraft:air",
                "fill 11024 64 7 11024 65 7 minecraft:air", "listener 11024.5 64 14.5",
                "play " + name + " minecraft:block.bell.use " + x + " 65 2.5 loop"};
    }

    /**
     * The filters of a bell hidden in the room with an opening under the default config, then of
     * the same bell played again under these properties.
     */
    private static float[][] plainAndConfigured(String properties) throws IOException {
        HostScript.run(roomWithOpening("a", 11022.5));
        float[] plain = filters("a");
        // The config changes only after a has started, so a keeps its default-config filters while
        // b at the same spot picks up the new ones.
        configure(properties);
        HostScript.run("play b minecraft:block.bell.use 11022.5 65 2.5 loop");
        return new float[][] {plain, filters("b")};
    }

    /**
     * Writes the config and reloads it.
     */
    private static void configure(String properties) throws IOException {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), properties);
        HostScript.run("reload");
    }

    /**
     * The sound's OpenAL source position.
     */
    private static Vec3 position(String name) {
        float[] x = new float[1];
        float[] y = new float[1];
        float[] z = new float[1];
        // alGetSource3f writes each coordinate into its own one-element array.
        AL10.alGetSource3f(source(name), AL10.AL_POSITION, x, y, z);
        return new Vec3(x[0], y[0], z[0]);
    }

    private static float sends(float[] filters) {
        float total = 0.0F;
        // Starting at i = 1 skips the direct pair. With two sends it adds values[2] and values[4],
        // each send's plain gain.
        for (int i = 1; i <= SoundPhysics.SEND_COUNT; i++) {
            total += filters[2 * i];
        }
        return total;
    }

    /**
     * The OpenAL source the host printed for the sound it played under that name.
     */
    private static int source(String name) {
        for (String line : HostScript.run("sources")) {
            if (line.startsWith("source " + name + ": id=")) {
                // Takes the digits after "id=" up to the next space, so "source a: id=7 ..." gives
                // 7.
                return Integer.parseInt(line.substring(("source " + name + ": id=").length()).split(" ")[0]);
            }
        }
        throw new AssertionError("no source " + name);
    }

    private static Path config() {
        return HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
    }
}
