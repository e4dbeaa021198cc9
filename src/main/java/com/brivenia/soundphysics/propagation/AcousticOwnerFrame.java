package com.brivenia.soundphysics.propagation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The physical owner, such as a craft, as it was at one source time.
 */
public record AcousticOwnerFrame(double sourceTimeSeconds, ResourceKey<Level> dimension, long motionEpoch,
                                 Vec3 referencePosition, Vec3 velocity, boolean velocityReliable,
                                 double effectiveLength, double effectiveRadius,
                                 ListenerAttachmentDomain attachmentDomain) {
    /**
     * Size and reliability are judged by the readers; only a time or motion that cannot be stored
     * is rejected.
     */
    public AcousticOwnerFrame {
        // Throws, unlike emission frames, which the history refuses quietly. Any motion epoch
        // passes, as do zero or negative sizes.
        if (dimension == null || attachmentDomain == null || !Double.isFinite(sourceTimeSeconds)
                || !finite(referencePosition) || !finite(velocity)
                || !Double.isFinite(effectiveLength) || !Double.isFinite(effectiveRadius)) {
            throw new IllegalArgumentException("Invalid acoustic owner frame");
        }
    }

    /**
     * A null vector fails this check, so it raises the IllegalArgumentException rather than a
     * NullPointerException.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
