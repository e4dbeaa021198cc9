/*
 * Converts an acoustic presentation for a propeller into a Projection for a delayed proxy voice.
 * Input is rejected unless the geometry is a disc, the bearing token is positive and the
 * processing distance is finite and positive. Long-range metadata and a managed observation are
 * built from the disc and the presentation. They are then packed with the Doppler pitch, the
 * authored volume, the motion and the total delay.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.longrange.LongRangeEmitterFamily;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.LongRangeEmitterProfile;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;
import com.brivenia.soundphysics.longrange.ManagedLongRangeEmitterMetadata;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticPropagationDescriptor;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class PropellerPropagationProjection {
    private PropellerPropagationProjection() { }

    public static Projection project(AcousticPresentation presentation,
                                     PropellerEmitterObservation nativeObservation,
                                     AcousticPropagationDescriptor propagationDescriptor,
                                     long managedBearingToken,
                                     double processingDistance) {
        Objects.requireNonNull(presentation, "presentation");
        Objects.requireNonNull(nativeObservation, "nativeObservation");
        Objects.requireNonNull(propagationDescriptor, "propagationDescriptor");
        // Both a zero bearing token and a NaN or non-positive distance fail here with the same
        // exception.
        if (!(presentation.geometry() instanceof LongRangeEmitterGeometry.Disc disc)
                || managedBearingToken <= 0L || !Double.isFinite(processingDistance)
                || processingDistance <= 0.0d) {
            throw new IllegalArgumentException("Propeller projection requires delayed disc authority");
        }
        float authoredVolume = presentation.presentationAmplitude();
        ManagedDopplerMotion motion = presentation.dopplerMotion();
        // The point profile gets the processing distance, and its second distance is capped at
        // 384: 500 gives 384 and 200 gives 200.
        ManagedLongRangeEmitterMetadata metadata = new ManagedLongRangeEmitterMetadata(
                presentation.voiceKey().logicalEmitter(),
                LongRangeEmitterFamily.AERONAUTICS_PROPELLER,
                disc,
                LongRangeEmitterProfile.point(
                        "propagated_propeller_disc_v1",
                        processingDistance,
                        Math.min(384.0d, processingDistance)),
                null, null,
                presentation.authoredAmplitude(), propagationDescriptor);
        // The context, sound id and large flag come from the native observation, and the position,
        // axis and radius come from the disc. The final flag is true for any acoustic space id
        // other than "root", including null.
        PropellerEmitterObservation managedObservation = new PropellerEmitterObservation(
                nativeObservation.context(), nativeObservation.soundId(),
                disc.center(), disc.axis(), disc.radius(),
                nativeObservation.large(), false, 0.0d,
                presentation.authoredPitch(), authoredVolume,
                presentation.emissionFrame().acousticSpaceId(), managedBearingToken,
                !"root".equals(presentation.emissionFrame().acousticSpaceId()));
        // The proxy plays at the pitch the listener hears; the managed observation keeps the authored one.
        return new Projection(disc.center(), presentation.dopplerPitch(), authoredVolume, motion,
                metadata, managedObservation, presentation.totalDelaySeconds());
    }

    public record Projection(Vec3 position, float authoredPitch, float authoredVolume,
                             ManagedDopplerMotion motion,
                             ManagedLongRangeEmitterMetadata metadata,
                             PropellerEmitterObservation managedObservation,
                             double delaySeconds) {
        /**
         * Rejects null object components. Pitch, volume and delay are primitives and are not
         * range-checked.
         */
        public Projection {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(motion, "motion");
            Objects.requireNonNull(metadata, "metadata");
            Objects.requireNonNull(managedObservation, "managedObservation");
        }
    }
}
