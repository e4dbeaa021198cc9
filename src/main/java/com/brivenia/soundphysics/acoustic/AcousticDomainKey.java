/*
 * Identifies an acoustic domain by the object it is rooted in, with a name kept only for
 * diagnostics.
 */
package com.brivenia.soundphysics.acoustic;

import java.util.Objects;

public record AcousticDomainKey(Object rootIdentity, String diagnosticName) {
    /**
     * Shared key for a domain with no root, returned by of() whenever rootIdentity is null.
     */
    private static final AcousticDomainKey UNKNOWN = new AcousticDomainKey(null, "unknown");

    public AcousticDomainKey {
        diagnosticName = diagnosticName == null || diagnosticName.isBlank() ? "unknown" : diagnosticName;
    }

    public static AcousticDomainKey unknown() {
        return UNKNOWN;
    }

    public static AcousticDomainKey of(Object rootIdentity, String diagnosticName) {
        return rootIdentity == null ? unknown() : new AcousticDomainKey(rootIdentity, diagnosticName);
    }

    public boolean known() {
        return this.rootIdentity != null;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing use rootIdentity alone, so keys with the same root but different
        // diagnostic names are equal and collide in hashed collections.
        return this == other
                || other instanceof AcousticDomainKey key
                && Objects.equals(this.rootIdentity, key.rootIdentity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.rootIdentity);
    }
}
