package com.brivenia.soundphysics.propeller;

/**
 * What a propeller loop tells of its propeller: its rpm, and its size from 0 (small) to 1
 * (large), with where the size came from.
 */
record PropellerAudioProfile(double rpm, String sizeSource, double sizeFactor) {
}
