package com.brivenia.soundphysics.propagation;

import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.longrange.ManagedDopplerMotion;

import java.util.Objects;

/**
 * A voice as the listener hears it at one receive time: the emission frame the arriving sound left
 * from, with the delay it took.
 *
 * <p>The arrival derivative is the rate of receive time per emission time, so the Doppler factor
 * the presentation implies is its inverse.</p>
 */
public record AcousticPresentation(AcousticVoiceKey voiceKey, AcousticEmissionFrame emissionFrame,
                                   double receiveTimeSeconds, double propagationDelaySeconds,
                                   double routeExcessDelaySeconds, int branchOrdinal, double equationResidual,
                                   double arrivalDerivative, boolean trusted) {
    public AcousticPresentation {
        Objects.requireNonNull(voiceKey, "voiceKey");
        Objects.requireNonNull(emissionFrame, "emissionFrame");
        // Times and delays must be non-negative, but the arrival derivative may have any finite
        // sign, since dopplerPitch handles zero and below.
        if (!Double.isFinite(receiveTimeSeconds) || receiveTimeSeconds < 0.0D
                || !Double.isFinite(propagationDelaySeconds) || propagationDelaySeconds < 0.0D
                || !Double.isFinite(routeExcessDelaySeconds) || routeExcessDelaySeconds < 0.0D
                || branchOrdinal < 0 || !Double.isFinite(equationResidual) || equationResidual < 0.0D
                || !Double.isFinite(arrivalDerivative)) {
            throw new IllegalArgumentException("Invalid acoustic presentation");
        }
    }

    public double totalDelaySeconds() {
        // Example: 0.5 s propagation plus 0.02 s route excess gives 0.52 s.
        return propagationDelaySeconds + routeExcessDelaySeconds;
    }

    public PlaybackState playbackState() {
        return emissionFrame.playbackState();
    }

    public LongRangeEmitterGeometry geometry() {
        return emissionFrame.geometry();
    }

    public float authoredAmplitude() {
        return emissionFrame.authoredAmplitude();
    }

    /**
     * The authored amplitude under the frame's envelope, so a stopped frame presents silence.
     */
    public float presentationAmplitude() {
        // An envelope of 0 gives 0 whatever the authored amplitude.
        return emissionFrame.authoredAmplitude() * emissionFrame.envelope();
    }

    public float authoredPitch() {
        return emissionFrame.authoredPitch();
    }

    /**
     * The authored pitch as the listener hears it, under the Doppler factor. A derivative that is
     * not positive (the sound of a supersonic approach arriving in reverse, or the tangent) gives
     * no factor, so the authored pitch stays.
     */
    public float dopplerPitch() {
        // Example: a derivative of 0.8 (arrivals compressed as the source nears) raises pitch 1.0
        // to 1.25; a derivative of 1 leaves it unchanged.
        return arrivalDerivative > 0.0D ? (float) (emissionFrame.authoredPitch() / arrivalDerivative)
                : emissionFrame.authoredPitch();
    }

    public ManagedDopplerMotion dopplerMotion() {
        // Velocity and epoch come from the emission frame, so they describe the emitter when the
        // sound left, not now.
        return new ManagedDopplerMotion(emissionFrame.velocity(), emissionFrame.motionEpoch(),
                emissionFrame.velocityReliable());
    }
}
