/*
 * Builds the group-scoped environmental context for a propeller loop from a callback's source id.
 * It looks up the loop's identity snapshot and swaps in the group's canonical sound and position
 * where they exist. It then asks PropellerLargeEmitterOcclusion for the canonical source's emitter
 * authority and wraps the canonical id, emitter centre, listener position, category and sound into
 * an AcousticSceneContext. Returns null when the source is not groupable or the authority is
 * incomplete.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.SoundPhysicsSoundPolicy.SoundContext;
import com.brivenia.soundphysics.acoustic.AcousticSceneContext;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Validated bridge from callback dispatch inputs to the group-scoped acoustic scene context. */
public record PropellerGroupEnvironmentalContext(
        PropellerLoopIdentity.Snapshot identity,
        SoundContext soundContext,
        PropellerGroupControlEpoch.EmitterAuthority emitterAuthority,
        AcousticSceneContext sceneContext
) {
    @Nullable
    public static PropellerGroupEnvironmentalContext resolve(
            int sourceId,
            SoundContext callbackContext,
            Vec3 callbackSourcePosition,
            Vec3 listenerPosition
    ) {
        // Null arguments fail here with a NullPointerException, before any lookup runs.
        Objects.requireNonNull(callbackContext, "callbackContext");
        Objects.requireNonNull(callbackSourcePosition, "callbackSourcePosition");
        Objects.requireNonNull(listenerPosition, "listenerPosition");

        PropellerLoopIdentity.Snapshot identity = PropellerLoopIdentity.snapshotFor(sourceId);
        // Sources outside a group get no context.
        if (!identity.groupable()) {
            return null;
        }

        // The canonical sound is preferred. The callback's id only fills in when the snapshot has
        // none.
        ResourceLocation canonicalSound = identity.canonicalSound() == null
                ? callbackContext.soundId()
                : identity.canonicalSound();
        // Built only from the sound id and the group's category, so no other property of the
        // callback context carries over.
        SoundContext canonicalContext = SoundContext.of(
                canonicalSound, identity.groupKey().category());
        // A missing or non-finite canonical position falls back to the callback's position.
        Vec3 canonicalSourcePosition = finite(identity.canonicalSourcePosition())
                ? identity.canonicalSourcePosition()
                : callbackSourcePosition;
        PropellerGroupControlEpoch.EmitterAuthority observed =
                PropellerLargeEmitterOcclusion.emitterAuthorityForEvaluation(
                        identity.canonicalSourceId(),
                        canonicalContext,
                        canonicalSourcePosition,
                        listenerPosition);
        // observed.center() is passed for both of the first two components, and every other value
        // is copied unchanged.
        PropellerGroupControlEpoch.EmitterAuthority emitter =
                new PropellerGroupControlEpoch.EmitterAuthority(
                        observed.center(),
                        observed.center(),
                        observed.axis(),
                        observed.radius(),
                        observed.largeEmitter(),
                        observed.basisFallback(),
                        observed.rpm(),
                        observed.acousticSpaceId(),
                        observed.physicalOwnerToken(),
                        observed.directSamples(),
                        observed.routeSampleLimit(),
                        observed.centerWeight(),
                        observed.innerRadiusFactor(),
                        observed.outerRadiusFactor(),
                        observed.angularPhase());
        // An incomplete authority yields no context rather than a partial one.
        if (!emitter.complete()) {
            return null;
        }

        return new PropellerGroupEnvironmentalContext(
                identity,
                canonicalContext,
                emitter,
                new AcousticSceneContext(
                        identity.canonicalSourceId(),
                        emitter.center(),
                        listenerPosition,
                        canonicalContext.category(),
                        canonicalSound));
    }

    /**
     * Null-safe even though the parameter carries no annotation. Null counts as not finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
