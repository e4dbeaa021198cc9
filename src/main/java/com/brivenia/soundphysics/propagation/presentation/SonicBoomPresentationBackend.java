package com.brivenia.soundphysics.propagation.presentation;

/** Backend boundary through which sonic-boom layers reach the sound engine. */
public interface SonicBoomPresentationBackend {
    /**
     * Starts one managed sonic-boom layer through the sound engine; stop ends that same layer.
     */
    void play(ManagedSonicBoomSound sound);

    void stop(ManagedSonicBoomSound sound);
}
