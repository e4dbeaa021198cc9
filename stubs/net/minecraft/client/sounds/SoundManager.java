// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: resolves sound events to
// resources, as the sounds.json files on the classpath list them, and forwards playback to the
// sound engine.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brivenia.soundphysics.mixin.SoundManagerAccessor;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public final class SoundManager implements SoundManagerAccessor {
    private static final int DEFAULT_ATTENUATION_DISTANCE = 16;
    private final SoundEngine soundEngine = new SoundEngine(this);
    private final Map<ResourceLocation, Sound> registeredSounds = new HashMap<>();

    @Override
    public SoundEngine getSoundEngine() {
        return soundEngine;
    }

    /**
     * An event listed in the sounds.json of its namespace resolves to the first resource listed
     * there; every other event resolves to a resource of its own name, the dots of its path read
     * as folders (aeronautics:block.propeller_bearing.large_loop plays
     * aeronautics:block/propeller_bearing/large_loop).
     */
    public Sound resolveSound(ResourceLocation event) {
        // Stream is always false and distance always 16; Minecraft reads both from sounds.json.
        return registeredSounds.computeIfAbsent(event, id -> new Sound(listedResource(id), false, DEFAULT_ATTENUATION_DISTANCE));
    }

    private static ResourceLocation listedResource(ResourceLocation event) {
        try (InputStream listing = SoundManager.class.getResourceAsStream("/assets/" + event.getNamespace() + "/sounds.json")) {
            Matcher entry = Pattern.compile("\"" + Pattern.quote(event.getPath()) + "\"\\s*:\\s*\\{\\s*\"sounds\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                    .matcher(listing == null ? "" : new String(listing.readAllBytes(), StandardCharsets.UTF_8));
            return entry.find() ? ResourceLocation.tryParse(entry.group(1))
                    : ResourceLocation.fromNamespaceAndPath(event.getNamespace(), event.getPath().replace('.', '/'));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void loadLibrary() {
        soundEngine.loadLibrary();
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick() {
        soundEngine.tick();
    }

    public void stopAll() {
        soundEngine.stopAll();
    }

    /**
     * Closes the sound library and opens it again.
     */
    public void reload() {
        soundEngine.destroy();
        soundEngine.loadLibrary();
    }

    public void pause() {
        soundEngine.pause();
    }

    public void resume() {
        soundEngine.resume();
    }

    public void reloadAfterDeviceLoss() {
        soundEngine.reloadAfterDeviceLoss();
    }

    public void destroy() {
        soundEngine.destroy();
    }
}
