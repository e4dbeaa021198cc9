/*
 * Holds one validated snapshot of a propeller emitter: where it is, its spin axis and size, its
 * speed, the sound it plays, and the bearing and acoustic space it belongs to. The compact
 * constructor rejects null references, non-finite numbers, a near-zero axis, a non-positive radius
 * and a negative bearing token, and stores the axis normalized. matches decides whether another
 * sound context refers to the same kind of aeronautics loop. withCenter builds a moved copy
 * through the same checks.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record PropellerEmitterObservation(
   SoundPhysicsSoundPolicy.SoundContext context,
   ResourceLocation soundId,
   Vec3 center,
   Vec3 axis,
   double radius,
   boolean large,
   boolean basisFallback,
   double rpm,
   float authoredPitch,
   float authoredVolume,
   String acousticSpaceId,
   long bearingOwnerToken,
   boolean sableDelegated) {
   public PropellerEmitterObservation {
      Objects.requireNonNull(context, "context");
      Objects.requireNonNull(soundId, "soundId");
      Objects.requireNonNull(center, "center");
      Objects.requireNonNull(axis, "axis");
      Objects.requireNonNull(acousticSpaceId, "acousticSpaceId");
      // An axis with squared length at or below 1e-8 has no usable direction and is rejected
      // before normalization.
      if (!finite(center) || !finite(axis) || axis.lengthSqr() <= 1.0E-8D) {
         throw new IllegalArgumentException("Invalid propeller emitter observation");
      }
      if (!Double.isFinite(radius) || radius <= 0.0D || !Double.isFinite(rpm)
         || !Float.isFinite(authoredPitch) || !Float.isFinite(authoredVolume) || bearingOwnerToken < 0L) {
         throw new IllegalArgumentException("Invalid propeller emitter observation");
      }
      // Reassigning the parameter in a compact constructor sets the stored field, so every
      // instance holds a unit axis.
      axis = axis.normalize();
   }

   public boolean matches(SoundPhysicsSoundPolicy.SoundContext other) {
      // The other context must be an aeronautics loop. Its sound id, category and class name are
      // then compared only where both sides have them, so a missing value never causes a mismatch.
      if (other == null || !PropellerLoopIdentity.isAeronauticsLoop(other.soundId())) {
         return false;
      }
      if (this.context.soundId() != null && other.soundId() != null
         && !this.context.soundId().equals(other.soundId())) {
         return false;
      }
      if (this.context.category() != null && other.category() != null
         && this.context.category() != other.category()) {
         return false;
      }
      // Because && binds tighter than ||, differing class names still match when both contexts are
      // aeronautics propellers.
      return this.context.soundInstanceClassName() == null || other.soundInstanceClassName() == null
         || this.context.soundInstanceClassName().equals(other.soundInstanceClassName())
         || SoundPhysicsSoundPolicy.isAeronauticsPropeller(this.context)
         && SoundPhysicsSoundPolicy.isAeronauticsPropeller(other);
   }

   public PropellerEmitterObservation withCenter(Vec3 newCenter) {
      // Goes through the canonical constructor, so the new center is validated as well.
      return new PropellerEmitterObservation(this.context, this.soundId, newCenter, this.axis, this.radius,
         this.large, this.basisFallback, this.rpm, this.authoredPitch, this.authoredVolume,
         this.acousticSpaceId, this.bearingOwnerToken, this.sableDelegated);
   }

   private static boolean finite(Vec3 value) {
      return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
   }
}
