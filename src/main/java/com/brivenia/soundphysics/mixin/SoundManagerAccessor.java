package com.brivenia.soundphysics.mixin;

import net.minecraft.client.sounds.SoundEngine;

/**
 * Accessor mixed into the sound manager: its sound engine.
 */
public interface SoundManagerAccessor {
    /**
     * The sound engine that the sound manager holds.
     */
    SoundEngine getSoundEngine();
}
