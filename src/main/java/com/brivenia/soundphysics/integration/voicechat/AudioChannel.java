package com.brivenia.soundphysics.integration.voicechat;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Voice chat audio: a player's voice is not a world sound whose reverb may be shared.
 */
public final class AudioChannel {
    private static final String NAMESPACE = "voicechat";

    private AudioChannel() {
    }

    public static boolean isVoicechatSound(@Nullable ResourceLocation sound) {
        // A null sound is never voice chat. Only the namespace is compared, whatever the path is.
        return sound != null && NAMESPACE.equals(sound.getNamespace());
    }
}
