/*
 * Boots the host once in a static initializer: FMLLoader gets a fresh temporary game directory,
 * then the setup lines run, so every test shares one client. run feeds script lines to that host
 * while capturing System.out, and sound builds a looping instance that tests can play and stop.
 */
package com.brivenia.soundphysics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLLoader;

/**
 * The host example, booted once per test run in a temporary game directory: tests drive it with
 * script lines and read what it printed.
 */
public final class HostScript {
    private static final Path GAME_DIRECTORY;
    private static final Main HOST = new Main();

    static {
        try {
            // A new temporary directory per run keeps the config files that tests write out of any
            // existing game directory.
            GAME_DIRECTORY = Files.createTempDirectory("spra-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // The game path is set before any script line runs, so every path the host resolves falls
        // under the temporary directory.
        FMLLoader.setGamePath(GAME_DIRECTORY);
        // These setup lines run once, before any test touches the host.
        run("mod sable", "mod create", "listener 0 64 0");
    }

    private HostScript() {
    }

    public static Minecraft client() {
        return Minecraft.getInstance();
    }

    public static Path gameDirectory() {
        return GAME_DIRECTORY;
    }

    /**
     * Runs the lines and returns every line printed meanwhile.
     */
    public static synchronized List<String> run(String... lines) {
        // The method is synchronized because System.out is swapped for the whole process;
        // concurrent runs would capture each other's output or restore the wrong stream.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so each printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                HOST.run(line);
            }
        } catch (Exception exception) {
            // Wrapping the failure spares callers a throws clause and stops the remaining lines
            // from running.
            throw new IllegalStateException(exception);
        } finally {
            // Restoring System.out in finally keeps it intact even when a line fails.
            System.setOut(original);
        }
        // Output is split into whole lines so tests can match exact entries such as "[chat] ...".
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }

    public static TestSound sound(String id, Vec3 position) {
        return new TestSound(ResourceLocation.tryParse(id), position);
    }

    public static final class TestSound extends AbstractTickableSoundInstance {
        TestSound(ResourceLocation id, Vec3 position) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
            // Looping keeps the sound playing, so its channel stays bound until a test stops it.
            this.looping = true;
        }

        /**
         * Nothing changes per tick; the sound stays where it was created.
         */
        @Override
        public void tick() {
        }
    }
}
