/*
 * Checks that reloading the client config reads the sound physics properties file and applies the
 * keys it holds. An unparsable value and any missing keys fall back to their defaults, and the
 * reload generation counter goes up.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

class NeoForgeSoundPhysicsModTest {
    @Test
    void theStartAndAReloadReadThePropertiesFileAndDefaultWhatItLacks() throws IOException {
        HostScript.client();
        SoundPhysicsConfig defaults = SoundPhysicsMod.CONFIG;
        // The generation is taken before the reload, so the final assertion proves this reload
        // raised it.
        long generation = SoundPhysicsConfig.clientReloadGeneration();
        Path file = HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
        Files.createDirectories(file.getParent());
        // 'oops' cannot be read as a number, yet the other two keys still apply. So one bad line
        // keeps only its own default.
        Files.writeString(file, "enabled=false\nmultipath_route_attack_ms=40\nmultipath_max_search_distance=oops\n");
        try {
            HostScript.run("reload");
            SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;

            assertTrue(defaults.enabled.get());
            assertFalse(config.enabled.get());
            assertEquals(40, config.multipathRouteAttackMs.get());
            assertEquals(defaults.multipathMaxSearchDistance.get(), config.multipathMaxSearchDistance.get());
            assertEquals(defaults.multipathRouteReleaseMs.get(), config.multipathRouteReleaseMs.get());
            assertTrue(SoundPhysicsConfig.clientReloadGeneration() > generation);
        } finally {
            // Removing the file and reloading puts the defaults back for the tests that run after
            // this one.
            Files.delete(file);
            HostScript.run("reload");
        }
    }
}
