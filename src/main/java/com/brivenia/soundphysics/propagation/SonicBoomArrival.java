/*
 * Holds one sonic-boom arrival for a listener and refuses to exist unless its values are
 * consistent: emission at or before receipt, a supersonic Mach number, positive size, non-negative
 * distance and residual, a rear-shock delay within SonicBoomTiming's bounds and one or two roots.
 * Any violation throws IllegalArgumentException from the compact constructor, and a null key or
 * vector throws NullPointerException, so any instance that exists has passed these checks.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Validated sonic-boom arrival for one listener receive time. */
public record SonicBoomArrival(SonicBoomEventKey key, double receiveTimeSeconds, double emissionTimeSeconds,
							   Vec3 tangentPosition, Vec3 emissionVelocity, double machNumber,
							   double effectiveLength, double effectiveRadius, double distanceToTangent,
							   double equationResidual, double rearShockDelaySeconds, int rootCount,
							   boolean tangentRoot) {
	public SonicBoomArrival {
		key = Objects.requireNonNull(key, "key");
		tangentPosition = requireFinite(tangentPosition, "tangentPosition");
		emissionVelocity = requireFinite(emissionVelocity, "emissionVelocity");
		// Mach must be strictly above 1; a value of exactly 1.0 fails. tangentRoot is not checked.
		if (!Double.isFinite(receiveTimeSeconds) || receiveTimeSeconds < 0.0D
				|| !Double.isFinite(emissionTimeSeconds) || emissionTimeSeconds < 0.0D
				|| emissionTimeSeconds > receiveTimeSeconds || !Double.isFinite(machNumber) || machNumber <= 1.0D
				|| !Double.isFinite(effectiveLength) || effectiveLength <= 0.0D
				|| !Double.isFinite(effectiveRadius) || effectiveRadius <= 0.0D
				|| !Double.isFinite(distanceToTangent) || distanceToTangent < 0.0D
				|| !Double.isFinite(equationResidual) || equationResidual < 0.0D
				|| !Double.isFinite(rearShockDelaySeconds)
				|| rearShockDelaySeconds < SonicBoomTiming.MINIMUM_REAR_SHOCK_DELAY_SECONDS
				|| rearShockDelaySeconds > SonicBoomTiming.MAXIMUM_REAR_SHOCK_DELAY_SECONDS
				|| rootCount < 1 || rootCount > 2) {
			throw new IllegalArgumentException("Invalid sonic-boom arrival");
		}
	}

	/**
	 * Throws NullPointerException with the field name for null, and IllegalArgumentException if
	 * any component is NaN or infinite.
	 */
	private static Vec3 requireFinite(Vec3 value, String name) {
		Objects.requireNonNull(value, name);
		if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
			throw new IllegalArgumentException(name + " must be finite");
		}
		return value;
	}
}
