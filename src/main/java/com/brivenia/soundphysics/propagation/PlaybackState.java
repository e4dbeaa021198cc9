package com.brivenia.soundphysics.propagation;

/**
 * Whether an emitter was sounding when a frame was recorded.
 */
public enum PlaybackState {
    PLAYING,
    STOPPED;

    public boolean active() {
        // Only PLAYING counts as active; every other state is inactive.
        return this == PLAYING;
    }
}
