/*
 * Holds an owner's propagation effects as an unmodifiable set, built from varargs through an
 * EnumSet and queried one effect at a time.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The set of propagation effects an owner's voices may be presented with.
 */
public record PropagationCapabilities(Set<PropagationCapability> capabilities) {
    public PropagationCapabilities {
        // Set.copyOf throws on a null set or element, and later changes to the caller's set never
        // reach this record.
        capabilities = Set.copyOf(capabilities);
    }

    public static PropagationCapabilities of(PropagationCapability... capabilities) {
        EnumSet<PropagationCapability> set = EnumSet.noneOf(PropagationCapability.class);
        // Duplicate arguments become one entry, and no arguments give an empty set.
        Collections.addAll(set, capabilities);
        return new PropagationCapabilities(set);
    }

    public boolean contains(PropagationCapability capability) {
        return capabilities.contains(capability);
    }

    public boolean externalShock() {
        return contains(PropagationCapability.EXTERNAL_SHOCK);
    }
}
