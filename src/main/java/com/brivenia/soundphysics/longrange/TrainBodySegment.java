package com.brivenia.soundphysics.longrange;

import net.minecraft.world.phys.Vec3;

/**
 * One carriage of a train as its body loops are heard from it: the body it occupies and the
 * velocity the train reports for it, which is unreliable across a jump or a stall of the tick.
 */
public record TrainBodySegment(AcousticCapsule capsule, Vec3 authoritativeVelocity, boolean velocityReliable) {
}
