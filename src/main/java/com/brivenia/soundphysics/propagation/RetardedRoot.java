package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * One emission whose sound reaches the listener at the receive time.
 *
 * <p>The arrival derivative is 1 - (v · n) / c, with n the unit direction from the emission to the
 * listener: positive while the source approaches slower than sound or recedes, negative on the
 * image of a supersonic approach, and zero at a tangent (double) root. The branch ordinal counts
 * the roots of one solve in emission order, from 0.</p>
 */
public record RetardedRoot(int segmentIndex, double emissionTime, Vec3 emissionPosition, double delaySeconds,
                           Vec3 sourceVelocity, double arrivalDerivative, double equationResidual, boolean tangent,
                           int branchOrdinal) {
}
