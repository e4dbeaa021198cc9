// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: resolves sound events to
// resources and forwards playback to the sound engine.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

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
     * Every event resolves to a resource of its own name, the dots of its path read as folders
     * (aeronautics:block.propeller_bearing.large_loop plays aeronautics:block/propeller_bearing/large_loop).
     */
    public Sound resolveSound(ResourceLocation event) {
        return registeredSounds.computeIfAbsent(event, id -> new Sound(ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), id.getPath().replace('.', '/')), false, DEFAULT_ATTENUATION_DISTANCE));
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
