package com.brivenia.soundphysics.integration.dh;

/**
 * One ray through Distant Horizons' terrain: a failure with its reason, a miss, or a hit at a
 * distance from the ray's origin.
 */
record DistantHorizonsRaycast(Outcome outcome, String reason, String message, String dimension, double hitDistance,
                              byte detailLevel) {
    /**
     * Failures and misses carry a NaN distance. Every comparison against NaN is false, so neither
     * can read as a near hit.
     */
    static DistantHorizonsRaycast failure(String reason, String message) {
        return new DistantHorizonsRaycast(Outcome.FAILURE, reason, message, "unknown", Double.NaN, (byte) 0);
    }

    static DistantHorizonsRaycast miss(String dimension, String reason, String message) {
        return new DistantHorizonsRaycast(Outcome.MISS, reason, message, dimension, Double.NaN, (byte) 0);
    }

    /**
     * A hit's reason is always "ray_hit" and its message is empty.
     */
    static DistantHorizonsRaycast hit(String dimension, double hitDistance, byte detailLevel) {
        return new DistantHorizonsRaycast(Outcome.HIT, "ray_hit", "", dimension, hitDistance, detailLevel);
    }

    enum Outcome {
        FAILURE,
        MISS,
        HIT
    }
}
