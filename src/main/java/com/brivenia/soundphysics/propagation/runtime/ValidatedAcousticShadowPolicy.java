/*
 * Grants an acoustic shadow only when the owner is exact and reliable, can shock externally, is
 * not attached, and both the owner topology and the voice presentation report no causal root.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.propagation.SonicBoomDetector;

public final class ValidatedAcousticShadowPolicy {
   private ValidatedAcousticShadowPolicy() {
   }

   public static boolean authorize(boolean exactReliableOwner, boolean externalShockCapability,
                                   boolean sameOwnerAttached, SonicBoomDetector.Status ownerTopologyStatus,
                                   CoherentDelayedPresentationStatus voicePresentationStatus) {
      return exactReliableOwner
         && externalShockCapability
         && !sameOwnerAttached
         && ownerTopologyStatus == SonicBoomDetector.Status.NO_ROOT
         && voicePresentationStatus == CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT;
   }
}
