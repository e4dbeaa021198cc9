// Stand-in for Sable's dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate: a sound that plays
// another sound from a moving sub-level, forwarding everything to the wrapped instance.
package dev.ryanhcode.sable.sound;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public final class MovingSoundInstanceDelegate implements TickableSoundInstance {
    private final SoundInstance instance;

    public MovingSoundInstanceDelegate(SoundInstance instance) {
        this.instance = instance;
    }

    @Override
    public boolean isStopped() {
        return instance instanceof TickableSoundInstance tickable && tickable.isStopped();
    }

    @Override
    public void tick() {
        if (instance instanceof TickableSoundInstance tickable) {
            tickable.tick();
        }
    }

    @Override
    public ResourceLocation getLocation() {
        return instance.getLocation();
    }

    @Override
    public Sound resolve(SoundManager manager) {
        return instance.resolve(manager);
    }

    @Override
    public Sound getSound() {
        return instance.getSound();
    }

    @Override
    public SoundSource getSource() {
        return instance.getSource();
    }

    @Override
    public boolean isLooping() {
        return instance.isLooping();
    }

    @Override
    public boolean isRelative() {
        return instance.isRelative();
    }

    @Override
    public int getDelay() {
        return instance.getDelay();
    }

    @Override
    public float getVolume() {
        return instance.getVolume();
    }

    @Override
    public float getPitch() {
        return instance.getPitch();
    }

    @Override
    public double getX() {
        return instance.getX();
    }

    @Override
    public double getY() {
        return instance.getY();
    }

    @Override
    public double getZ() {
        return instance.getZ();
    }

    @Override
    public Attenuation getAttenuation() {
        return instance.getAttenuation();
    }

    @Override
    public boolean canStartSilent() {
        return instance.canStartSilent();
    }

    @Override
    public boolean canPlaySound() {
        return instance.canPlaySound();
    }
}
