package com.brivenia.soundphysics.longrange.propagation;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.longrange.TrainBodyNativeExteriorMix;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;
import com.brivenia.soundphysics.propagation.PlaybackState;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * Presents a train body or wheel loop from where its delayed presentation puts the segment: the
 * point of the delayed body nearest the listener, at the pitch the listener hears, with the
 * presentation's motion and level.
 */
public final class TrainBodyPropagationProjection {
    /**
     * Train bodies are processed up to 1024 blocks away, in full detail up to 384.
     */
    private static final double PROCESSING_DISTANCE = 1024.0D;
    private static final double DETAIL_DISTANCE = 384.0D;

    private TrainBodyPropagationProjection() {
    }

    /**
     * Accepts any geometry a presentation carries: a segment's capsule is kept as the body in the
     * metadata, and any other geometry is heard from its closest point with no body.
     */
    public static Projection project(AcousticPresentation presentation, Vec3 listener, String segmentId,
                                     TrainBodyNativeExteriorMix.ComponentRole role,
                                     AcousticPropagationDescriptor propagationDescriptor) {
        LongRangeEmitterGeometry geometry = presentation.geometry();
        // Only a capsule geometry gives the metadata a body. A point, sphere or disc leaves it
        // null.
        AcousticCapsule body = geometry instanceof LongRangeEmitterGeometry.Capsule capsule ? capsule.capsule() : null;
        // The attached owner is always null here. The profile id carries the role in lower case,
        // for example propagated_train_wheel_loop_v1 for a wheel loop.
        ManagedLongRangeEmitterMetadata metadata = new ManagedLongRangeEmitterMetadata(
                LongRangeEmitterKey.of("create_train_body", segmentId),
                LongRangeEmitterFamily.GENERAL,
                geometry,
                LongRangeEmitterProfile.point("propagated_train_" + role.name().toLowerCase(Locale.ROOT) + "_v1",
                        PROCESSING_DISTANCE, DETAIL_DISTANCE),
                body, null,
                presentation.authoredAmplitude(), propagationDescriptor);
        // The audible position is taken from the listener on each call, so it follows the listener
        // along the delayed body. The presentation amplitude becomes the marker volume, and the
        // Doppler pitch becomes the authored pitch.
        return new Projection(geometry.closestPoint(listener), presentation.dopplerMotion(), metadata,
                presentation.presentationAmplitude(), presentation.dopplerPitch(), presentation.playbackState(),
                presentation.totalDelaySeconds());
    }

    public record Projection(Vec3 audiblePosition, ManagedDopplerMotion dopplerMotion,
                             ManagedLongRangeEmitterMetadata metadata, float markerVolume, float authoredPitch,
                             PlaybackState playbackState, double delaySeconds) {
    }
}
