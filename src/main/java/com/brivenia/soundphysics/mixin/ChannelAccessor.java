package com.brivenia.soundphysics.mixin;

/**
 * Accessor mixed into the audio channel: its OpenAL source id.
 */
public interface ChannelAccessor {
    /**
     * The OpenAL source id behind the channel's playback.
     */
    int getSource();
}
