package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;

class NeoForgeSoundPhysicsModTest {
    @Test
    void startLoadsThePropertiesFileAndDefaultsWhatItLacks(@TempDir Path gameDirectory) throws IOException {
        SoundPhysicsConfig defaults = start(gameDirectory);
        long firstGeneration = SoundPhysicsConfig.clientReloadGeneration();
        Path file = gameDirectory.resolve("config/sound_physics_remastered/soundphysics.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "enabled=false\nmultipath_route_attack_ms=40\nmultipath_max_search_distance=oops\n");

        SoundPhysicsConfig config = start(gameDirectory);

        assertTrue(defaults.enabled.get());
        assertFalse(config.enabled.get());
        assertEquals(40, config.multipathRouteAttackMs.get());
        assertEquals(defaults.multipathMaxSearchDistance.get(), config.multipathMaxSearchDistance.get());
        assertEquals(defaults.multipathRouteReleaseMs.get(), config.multipathRouteReleaseMs.get());
        assertTrue(SoundPhysicsConfig.clientReloadGeneration() > firstGeneration);
    }

    private static SoundPhysicsConfig start(Path gameDirectory) {
        FMLLoader.setGamePath(gameDirectory);
        new NeoForgeSoundPhysicsMod(BusBuilder.builder().build(), new ModContainer(SoundPhysicsMod.MODID));
        return SoundPhysicsMod.CONFIG;
    }
}
