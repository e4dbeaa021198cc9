package com.brivenia.soundphysics.integration.create.client;

/**
 * Lifecycle owner of the Create train whistle audio; this build holds none of that feature's code, so
 * its resets have nothing of their own to clear.
 */
public final class CreateTrainWhistleClient {
    private CreateTrainWhistleClient() {
    }

    public static void resetForLifecycle() {
    }

    public static void resetAudioPresentationForLifecycle() {
    }
}
