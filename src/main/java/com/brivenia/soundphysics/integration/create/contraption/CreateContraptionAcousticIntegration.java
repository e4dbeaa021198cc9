package com.brivenia.soundphysics.integration.create.contraption;

/**
 * Lifecycle owner of Create contraption acoustics; this build holds none of that feature's code,
 * so its reset has nothing of its own to clear.
 */
public final class CreateContraptionAcousticIntegration {
    private CreateContraptionAcousticIntegration() {
    }

    /**
     * Nothing is held here, so this reset leaves no state to clear.
     */
    public static void resetForLifecycle() {
    }
}
