/*
 * Records whether cadence state can be relied on, with a domain identity, topology version and
 * relative pose signature, or else a reason it is unavailable.
 */
package com.brivenia.soundphysics.acoustic;

public record AcousticCadenceAuthority(
        boolean available,
        int domainIdentity,
        long topologyVersion,
        long relativePoseSignature,
        String reason
) {
    public AcousticCadenceAuthority {
        // A null or blank reason becomes "unknown", so reason is never empty.
        reason = reason == null || reason.isBlank() ? "unknown" : reason;
    }

    public static AcousticCadenceAuthority available(
            Object domain,
            long topologyVersion,
            long relativePoseSignature
    ) {
        return new AcousticCadenceAuthority(
                true,
                System.identityHashCode(domain),
                topologyVersion,
                relativePoseSignature,
                "available"
        );
    }

    public static AcousticCadenceAuthority unavailable(String reason) {
        return new AcousticCadenceAuthority(false, 0, -1L, Long.MIN_VALUE, reason);
    }
}
