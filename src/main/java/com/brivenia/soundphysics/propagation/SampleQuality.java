package com.brivenia.soundphysics.propagation;

/**
 * How a frame's motion was obtained. The order matters: a higher ordinal is worse quality.
 */
public enum SampleQuality {
    /**
     * Best first; reordering changes which frames compare as worse.
     */
    INTERPOLATED,
    EXTRAPOLATED,
    UNKNOWN,
    UNRELIABLE
}
