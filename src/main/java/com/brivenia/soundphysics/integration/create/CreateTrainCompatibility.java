package com.brivenia.soundphysics.integration.create;

import net.neoforged.fml.ModList;

/**
 * Gate for the Create train integration: the train clients run only while Create is loaded.
 */
public final class CreateTrainCompatibility {
    private static final String MOD_ID = "create";

    private CreateTrainCompatibility() {
    }

    public static boolean supported() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
