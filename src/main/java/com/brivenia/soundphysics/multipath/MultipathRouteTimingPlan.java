package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * When the sound now arriving at the listener left a voice's emitter, and how much later than the
 * direct path each of its routes arrives.
 */
public record MultipathRouteTimingPlan(AcousticVoiceKey voiceKey, double receiveTimeSeconds,
                                       double directEmissionTimeSeconds, Map<String, Target> targets) {
    public MultipathRouteTimingPlan {
        // An unmodifiable copy, so later changes to the caller's map do not show here; a null key
        // or value throws.
        targets = Map.copyOf(targets);
    }

    /**
     * Null when the route is not timed.
     */
    @Nullable
    public Target target(String routeStableId) {
        return targets.get(routeStableId);
    }

    public record Target(String routeStableId, double excessDelaySeconds) {
    }
}
