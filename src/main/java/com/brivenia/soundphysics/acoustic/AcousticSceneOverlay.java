/*
 * Hook layered over a base scene. It may wrap the scene, merge its own cadence authority into the
 * base one, and decide when a dynamic sound's acoustic update is due.
 */
package com.brivenia.soundphysics.acoustic;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

public interface AcousticSceneOverlay {
    @Nullable
    AcousticScene wrapScene(Minecraft client, AcousticSceneContext scene_context, AcousticScene base_scene);

    AcousticCadenceAuthority combineCadenceAuthority(
            Minecraft client,
            AcousticSceneContext scene_context,
            AcousticCadenceAuthority base_authority
    );

    boolean dynamicAcousticUpdateDue(Minecraft client, DynamicAcousticUpdateContext update_context);

    default void forgetDynamicSound(Object sound) {
    }

    default void reset() {
    }

    default void onFailure(String stage, Throwable throwable) {
    }
}
