/*
 * Lets a sound expose its propeller observation, or null when none.
 */
package com.brivenia.soundphysics.propeller;

import javax.annotation.Nullable;

public interface ManagedPropellerEmitterSound {
   @Nullable
   PropellerEmitterObservation spra$managedPropellerObservation();
}
