package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * How a managed sound's owner propagates: its capabilities and, for owners that can produce a
 * sonic boom, their size.
 */
public record AcousticPropagationDescriptor(PhysicalAcousticOwnerKey owner, PropagationCapabilities capabilities,
                                            @Nullable SonicBoomProfile sonicBoomProfile) {
    /**
     * The boom profile may be null; owner and capabilities may not, and a null one throws at
     * construction.
     */
    public AcousticPropagationDescriptor {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(capabilities, "capabilities");
    }

    /**
     * For owners that cannot produce a boom; sonicBoomProfile() then returns null.
     */
    public AcousticPropagationDescriptor(PhysicalAcousticOwnerKey owner, PropagationCapabilities capabilities) {
        this(owner, capabilities, null);
    }

    /**
     * Propagation applies only to owners whose sound lags, continuously or per event.
     */
    public boolean enabled() {
        return capabilities.contains(PropagationCapability.CONTINUOUS_LAG)
                || capabilities.contains(PropagationCapability.EVENT_LAG);
    }
}
