package com.brivenia.soundphysics.integration.create;

import net.neoforged.fml.ModList;

/**
 * Gate for the Create train integration: the train clients run only while Create is loaded and the
 * train classes they read resolve.
 */
public final class CreateTrainCompatibility {
    private static final String MOD_ID = "create";
    private static final String TRAIN_CLASS = "com.simibubi.create.trains.Train";

    private CreateTrainCompatibility() {
    }

    public static boolean supported() {
        if (!ModList.get().isLoaded(MOD_ID)) {
            return false;
        }
        try {
            // Only checks that the class resolves, without initializing it; any failure, including
            // linkage errors, fails closed.
            Class.forName(TRAIN_CLASS, false, CreateTrainCompatibility.class.getClassLoader());
            return true;
        } catch (Throwable error) {
            return false;
        }
    }
}
