package com.brivenia.soundphysics.longrange;

/**
 * How far a managed emitter is processed: up to the processing distance at all, and in full detail
 * up to the detail distance, which never exceeds it.
 */
public record LongRangeEmitterProfile(String profileId, double processingDistance, double detailDistance) {
    public LongRangeEmitterProfile {
        // Rejected are a null id, a non-finite distance, a processing distance of 0 or less, and a
        // detail distance below 0 or above the processing distance. A detail distance of 0 is
        // allowed.
        if (profileId == null || !Double.isFinite(processingDistance) || processingDistance <= 0.0D
                || !Double.isFinite(detailDistance) || detailDistance < 0.0D || detailDistance > processingDistance) {
            throw new IllegalArgumentException("Invalid long-range emitter profile");
        }
    }

    /**
     * A profile for an emitter heard as one point.
     */
    public static LongRangeEmitterProfile point(String profileId, double processingDistance, double detailDistance) {
        return new LongRangeEmitterProfile(profileId, processingDistance, detailDistance);
    }
}
