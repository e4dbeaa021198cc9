package com.brivenia.soundphysics.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;

/**
 * Accessor mixed into the sound engine: the channel of each playing sound.
 */
public interface SoundEngineAccessor {
    /**
     * The engine's map from each playing sound to its channel handle.
     */
    Map<SoundInstance, ChannelAccess.ChannelHandle> getInstanceToChannel();
}
