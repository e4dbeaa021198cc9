package com.brivenia.soundphysics;

/**
 * Mixed into the audio channel: the generation that AudioSourceLifecycle issued when the channel
 * created its source.
 */
public interface AudioSourceGenerationCarrier {
    /**
     * The value onSourceCreated returned; issued generations start at 1.
     */
    long spra$sourceGeneration();
}
