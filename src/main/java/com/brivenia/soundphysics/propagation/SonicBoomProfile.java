package com.brivenia.soundphysics.propagation;

/**
 * The size of an owner that can produce a sonic boom, in blocks.
 */
public record SonicBoomProfile(double effectiveLength, double effectiveRadius) {
}
