package com.brivenia.soundphysics.propagation;

/**
 * One propagation effect an owner's voices may be presented with.
 */
public enum PropagationCapability {
    /**
     * Only CONTINUOUS_LAG and EVENT_LAG enable propagation for a descriptor.
     */
    CONTINUOUS_LAG,
    ATTACHED_NEAR_FIELD,
    EXTERNAL_SHOCK,
    ROUTE_EXCESS_DELAY,
    EVENT_LAG
}
