package com.brivenia.soundphysics.propagation;

import java.util.Locale;

/**
 * The physical body that emits, such as one craft or one train.
 */
public record PhysicalAcousticOwnerKey(OwnerKind kind, String id) {
    @Override
    public String toString() {
        // The root locale keeps this text the same under every default locale.
        return kind.name().toLowerCase(Locale.ROOT) + ":" + id;
    }
}
