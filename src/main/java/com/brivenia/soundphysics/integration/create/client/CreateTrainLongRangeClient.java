package com.brivenia.soundphysics.integration.create.client;

/**
 * Lifecycle owner of the Create long-range train body loops audio; this build holds none of that feature's code, so
 * its resets have nothing of their own to clear.
 */
public final class CreateTrainLongRangeClient {
    private CreateTrainLongRangeClient() {
    }

    public static void resetForLifecycle() {
    }

    public static void resetAudioPresentationForLifecycle() {
    }
}
