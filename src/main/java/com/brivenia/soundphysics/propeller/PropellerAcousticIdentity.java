/*
 * Maps a propeller observation to the owner key, voice key and propagation capabilities used for
 * acoustic propagation. The acoustic space id is parsed as a prefixed UUID. When it parses, the
 * owner is the craft and gets the full capability set. Otherwise the owner falls back to the
 * bearing token with only continuous lag and attached near field. The emitter key is always built
 * from the bearing token, and the large flag picks the voice layer.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.longrange.LongRangeEmitterKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.OwnerKind;
import com.brivenia.soundphysics.propagation.PhysicalAcousticOwnerKey;
import com.brivenia.soundphysics.propagation.PropagationCapabilities;
import com.brivenia.soundphysics.propagation.PropagationCapability;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

public final class PropellerAcousticIdentity {
   private static final String SABLE_PREFIX = "sable:";

   private PropellerAcousticIdentity() {
   }

   @Nullable
   public static Resolution resolve(PropellerEmitterObservation observation) {
      // Observations without a positive bearing token resolve to null, as do null observations.
      if (observation != null && observation.bearingOwnerToken() > 0L) {
         UUID craftId = parseSableUuid(observation.acousticSpaceId());
         boolean craftOwner = craftId != null;
         PhysicalAcousticOwnerKey owner = craftOwner
            ? new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_CRAFT, craftId.toString())
            : new PhysicalAcousticOwnerKey(OwnerKind.AERONAUTICS_BEARING_FALLBACK,
            Long.toUnsignedString(observation.bearingOwnerToken()));
         // Even under a craft owner, each bearing stays a distinct emitter inside that owner's
         // voice key.
         LongRangeEmitterKey emitter = LongRangeEmitterKey.of("aeronautics_propeller",
            "bearing:" + Long.toUnsignedString(observation.bearingOwnerToken()));
         String layer = observation.large() ? "large" : "small";
         // External shock and route excess delay are granted only with a craft owner, so
         // bearing-fallback voices never get them.
         PropagationCapabilities capabilities = craftOwner
            ? PropagationCapabilities.of(
               PropagationCapability.CONTINUOUS_LAG,
               PropagationCapability.ATTACHED_NEAR_FIELD,
               PropagationCapability.EXTERNAL_SHOCK,
               PropagationCapability.ROUTE_EXCESS_DELAY)
            : PropagationCapabilities.of(
               PropagationCapability.CONTINUOUS_LAG,
               PropagationCapability.ATTACHED_NEAR_FIELD);
         return new Resolution(owner, new AcousticVoiceKey(owner, emitter, layer), capabilities, craftOwner,
            observation.acousticSpaceId(), observation.bearingOwnerToken());
      } else {
         return null;
      }
   }

   @Nullable
   public static UUID parseSableUuid(String acousticSpaceId) {
      if (acousticSpaceId == null) {
         return null;
      }
      // Matching ignores case and surrounding whitespace, so " SABLE:<uuid> " parses the same as
      // "sable:<uuid>".
      String normalized = acousticSpaceId.trim().toLowerCase(Locale.ROOT);
      if (!normalized.startsWith(SABLE_PREFIX)) {
         return null;
      }
      try {
         // A malformed UUID after the prefix gives null rather than an exception.
         return UUID.fromString(normalized.substring(SABLE_PREFIX.length()));
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }

   public record Resolution(
      PhysicalAcousticOwnerKey ownerKey,
      AcousticVoiceKey voiceKey,
      PropagationCapabilities capabilities,
      boolean craftOwner,
      String acousticSpaceId,
      long bearingOwnerToken) {
   }
}
