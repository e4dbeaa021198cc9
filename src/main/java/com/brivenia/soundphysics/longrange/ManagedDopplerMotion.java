package com.brivenia.soundphysics.longrange;

import net.minecraft.world.phys.Vec3;

/**
 * The emitter velocity a managed sound's Doppler shift is taken from; an unreliable velocity gives
 * no shift.
 */
public record ManagedDopplerMotion(Vec3 velocity, long motionEpoch, boolean reliable) {
}
