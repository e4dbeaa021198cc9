/*
 * Creates the acoustic scene for a sound. A provider that does not override cadenceAuthority
 * reports it as unavailable, with a fixed reason.
 */
package com.brivenia.soundphysics.acoustic;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

public interface AcousticWorldProvider {
    default AcousticCadenceAuthority cadenceAuthority(Minecraft client, AcousticSceneContext scene_context) {
        return AcousticCadenceAuthority.unavailable("provider_does_not_expose_cadence_authority");
    }

    @Nullable
    AcousticScene createScene(Minecraft client, AcousticSceneContext scene_context);
}
