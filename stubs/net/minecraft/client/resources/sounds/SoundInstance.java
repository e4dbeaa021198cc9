// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    /**
     * Resolves the event to the resource that plays; null when the event has none.
     */
    @Nullable
    Sound resolve(SoundManager manager);

    /**
     * Here resolve returns this Sound itself, while Minecraft's resolve returns the event's
     * WeighedSoundEvents.
     */
    @Nullable
    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    default boolean canStartSilent() {
        return false;
    }

    default boolean canPlaySound() {
        return true;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
