/*
 * Caches traced reflection fields per propeller group, keyed by the group's stableGroupId, so
 * members with identical acoustic authority can reuse one trace. Callers first build an Authority
 * through authority(), then call acquire(). On a miss the tracer runs, and the result is published
 * when the authority is complete for that source. A hit is either a sibling reuse within the same
 * tick or an exact reuse across ticks. ENTRIES is shared static state guarded by LOCK, capped at
 * 256 groups, and pruned by onSourceDestroyed() or cleared by clear().
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.integration.voicechat.AudioChannel;
import com.brivenia.soundphysics.propeller.PropellerGroupControlEpoch;
import com.brivenia.soundphysics.propeller.PropellerLargeEmitterOcclusion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Shares one reflection field among the members of a propeller group whose acoustic authority
 * (source block, budget, distances, attenuation, configuration and group geometry) is identical.
 */
final class PropellerReflectionFieldCache {
    /**
     * Cap on cached groups. Re-putting an existing key keeps its insertion position in a
     * LinkedHashMap, so eviction drops the group that was first inserted, not the one used least
     * recently.
     */
    private static final int MAX_ENTRIES = 256;
    /**
     * Guards ENTRIES and every write to Entry.lastTouchedGameTick.
     */
    private static final Object LOCK = new Object();
    private static final Map<Long, Entry> ENTRIES = new LinkedHashMap<>();

    private PropellerReflectionFieldCache() {
    }

    /**
     * All five conditions must hold; for example, a single-member group (memberCount 1) or a
     * source that skips reverb never shares.
     */
    static boolean sharingAllowed(
        final boolean controlEpochEligible,
        final int memberCount,
        final boolean skipReverb,
        final boolean extremeRayEvidence,
        final boolean bounceRendering
    ) {
        return controlEpochEligible && memberCount > 1 && !skipReverb && !extremeRayEvidence && !bounceRendering;
    }

    /**
     * Uses a cached field if lookup accepts one; otherwise calls the tracer outside the lock. Two
     * sources may therefore trace concurrently, and the later publish replaces the earlier entry.
     * A null tracer result throws.
     */
    static Lease acquire(
        final int sourceId,
        final long gameTick,
        final @Nullable Authority authority,
        final Supplier<EnvironmentalReflectionField> tracer
    ) {
        Objects.requireNonNull(tracer, "tracer");
        final Entry cached = lookup(sourceId, gameTick, authority);
        if (cached != null) {
            // A field published this very tick by another member counts as a sibling reuse; an
            // older one is a cross-tick reuse.
            final ReuseKind reuseKind = cached.publicationGameTick == gameTick
                ? ReuseKind.SAME_TICK_SIBLING
                : ReuseKind.CROSS_TICK_EXACT;
            SoundPhysicsPerfDiagnostics.recordReflectionFieldReuse(
                reuseKind == ReuseKind.SAME_TICK_SIBLING
            );
            return new Lease(cached.field, reuseKind);
        }
        // The fresh field is always returned, even when publish declines to cache it because the
        // authority is null or incomplete.
        final EnvironmentalReflectionField traced = Objects.requireNonNull(tracer.get(), "traced field");
        SoundPhysicsPerfDiagnostics.recordReflectionFieldFreshTrace();
        publish(sourceId, gameTick, authority, traced);
        return new Lease(traced, ReuseKind.FRESH_TRACE);
    }

    static @Nullable Authority authority(
        final @Nullable PropellerGroupControlEpoch.EpochAuthority physicalEmitter,
        final AcousticBlockRef sourceBlock,
        final ResourceLocation sound,
        final AdaptiveReflectionBudget.Budget budget,
        final int effectiveRays,
        final int effectiveBounces,
        final float maxDistance,
        final float reciprocalTotalRays,
        final boolean skipReverb,
        final double centerOcclusion,
        final float absorptionCoefficient,
        final boolean exactCrossTickSceneAuthority
    ) {
        final SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        // Any missing input, including an unloaded config, yields null, which lookup records as
        // unavailable and publish skips.
        if (physicalEmitter == null || sourceBlock == null || budget == null || config == null) {
            return null;
        }
        // Floats and doubles are stored as raw bits, so record equality compares exact bit
        // patterns (0.0f and -0.0f differ). Config values are snapshotted here, so a later config
        // change makes authorities unequal. Any throwable, such as SourceBlockAuthority rejecting
        // a null position, yields null.
        try {
            return new Authority(
                physicalEmitter,
                new SourceBlockAuthority(
                    sourceBlock.space().acousticId(),
                    sourceBlock.pos(),
                    sourceBlock.blockState(),
                    sourceBlock.fluidState()
                ),
                budget,
                effectiveRays,
                effectiveBounces,
                Float.floatToRawIntBits(maxDistance),
                Float.floatToRawIntBits(reciprocalTotalRays),
                skipReverb,
                Double.doubleToRawLongBits(centerOcclusion),
                Float.floatToRawIntBits(absorptionCoefficient),
                Float.floatToRawIntBits(config.reverbAttenuationDistance.get().floatValue()),
                Double.doubleToRawLongBits(config.maxSoundProcessingDistance.get().doubleValue()),
                Float.floatToRawIntBits(config.attenuationFactor.get().floatValue()),
                config.soundDirectionEvaluation.get(),
                config.redirectNonOccludedSounds.get(),
                AudioChannel.isVoicechatSound(sound),
                SoundPhysicsMod.REFLECTIVITY_CONFIG,
                SoundPhysicsConfig.clientReloadGeneration(),
                exactCrossTickSceneAuthority
            );
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Drops every group listing this source. A generation of 0 or less matches any generation of
     * that source id.
     */
    static void onSourceDestroyed(final int sourceId, final long sourceGeneration) {
        synchronized (LOCK) {
            ENTRIES.entrySet().removeIf(entry ->
                entry.getValue().authority.containsMember(sourceId, sourceGeneration)
            );
        }
    }

    static void clear() {
        synchronized (LOCK) {
            ENTRIES.clear();
        }
    }

    static void resetForTests() {
        clear();
    }

    static int entryCountForTests() {
        synchronized (LOCK) {
            return ENTRIES.size();
        }
    }

    private static @Nullable Entry lookup(
        final int sourceId,
        final long gameTick,
        final @Nullable Authority authority
    ) {
        // Checks run in this order: complete authority, existing entry, no tick rollback, equal
        // authority, not self-published this tick, and cross-tick eligibility.
        if (authority == null || !authority.completeFor(sourceId)) {
            SoundPhysicsPerfDiagnostics.recordReflectionFieldUnavailableAuthority();
            return null;
        }
        synchronized (LOCK) {
            final Entry entry = ENTRIES.get(authority.physicalEmitter().stableGroupId());
            if (entry == null) {
                return null;
            }
            // The tick went backwards (for example, last touched at 120 and now 118), so the entry
            // is discarded as stale rather than reused.
            if (gameTick < entry.lastTouchedGameTick) {
                ENTRIES.remove(authority.physicalEmitter().stableGroupId());
                SoundPhysicsPerfDiagnostics.recordReflectionFieldRollbackInvalidation();
                return null;
            }
            // The mismatching entry stays in place; the caller's fresh trace will then replace it
            // through publish.
            if (!entry.authority.equals(authority)) {
                SoundPhysicsPerfDiagnostics.recordReflectionFieldAuthorityMismatch();
                return null;
            }
            // The caller then traces again, but publish sees its own equal entry for this tick and
            // keeps the older field.
            if (entry.publicationGameTick == gameTick && entry.publisherSourceId == sourceId) {
                // Published by this same source during this tick; that is not a sibling reuse.
                return null;
            }
            if (entry.publicationGameTick != gameTick
                && (!authority.exactCrossTickSceneAuthority() || !entry.field.exactCrossTickReusable())) {
                // Reuse across ticks also needs exact scene authority and a field marked reusable across ticks.
                SoundPhysicsPerfDiagnostics.recordReflectionFieldUnavailableAuthority();
                return null;
            }
            // Only hits advance the touch tick; publication tick never changes.
            entry.lastTouchedGameTick = gameTick;
            return entry;
        }
    }

    private static void publish(
        final int sourceId,
        final long gameTick,
        final @Nullable Authority authority,
        final EnvironmentalReflectionField field
    ) {
        if (authority == null || !authority.completeFor(sourceId)) {
            return;
        }
        synchronized (LOCK) {
            final long stableGroupId = authority.physicalEmitter().stableGroupId();
            final Entry existing = ENTRIES.get(stableGroupId);
            // Keeps the first field when the same source republishes equal authority in the same
            // tick, so siblings keep seeing one field.
            if (existing != null && existing.publicationGameTick == gameTick
                && existing.publisherSourceId == sourceId && existing.authority.equals(authority)) {
                // This source already published an equal entry this tick; keep the existing one.
                return;
            }
            // Replaces any entry for the group; the new entry starts with publication and touch
            // ticks equal.
            ENTRIES.put(stableGroupId, new Entry(
                sourceId,
                authority,
                field,
                gameTick,
                gameTick
            ));
            // Removes from the head of insertion order until the size is back at the cap.
            while (ENTRIES.size() > MAX_ENTRIES) {
                ENTRIES.remove(ENTRIES.keySet().iterator().next());
            }
        }
    }

    static int maximumEntriesForTests() {
        return MAX_ENTRIES;
    }

    record Lease(EnvironmentalReflectionField field, ReuseKind reuseKind) {
        /**
         * True for both reuse kinds; false only when this caller traced the field itself.
         */
        boolean shared() {
            return reuseKind != ReuseKind.FRESH_TRACE;
        }
    }

    enum ReuseKind {
        FRESH_TRACE,
        SAME_TICK_SIBLING,
        CROSS_TICK_EXACT
    }

    /** Evidence that must match exactly for a cached reflection field to be reused. */
    record Authority(
        PropellerGroupControlEpoch.EpochAuthority physicalEmitter,
        SourceBlockAuthority sourceBlock,
        AdaptiveReflectionBudget.Budget budget,
        int effectiveRays,
        int effectiveBounces,
        int maxDistanceBits,
        int reciprocalTotalRaysBits,
        boolean skipReverb,
        long centerOcclusionBits,
        int absorptionCoefficientBits,
        int reverbAttenuationDistanceBits,
        long maxSoundProcessingDistanceBits,
        int attenuationFactorBits,
        boolean soundDirectionEvaluation,
        boolean redirectNonOccludedSounds,
        boolean voicechatSound,
        @Nullable Object reflectivityConfiguration,
        long configurationGeneration,
        boolean exactCrossTickSceneAuthority
    ) {
        /**
         * Besides field validity, the authority's configuration generation must equal both the
         * emitter's tuning generation and the current client reload generation. The reciprocal ray
         * count must match bit for bit: for example, 32 rays and 4 bounces need exactly the bits
         * of 1.0f/128.
         */
        boolean completeFor(final int sourceId) {
            // Skipped reverb, voice chat sounds, stale configuration or incomplete group geometry never qualify.
            if (skipReverb || voicechatSound || physicalEmitter == null || sourceBlock == null
                || budget == null
                || reflectivityConfiguration == null || effectiveRays <= 0 || effectiveBounces <= 0
                || budget.rays() != effectiveRays || budget.bounces() != effectiveBounces
                || configurationGeneration <= 0L
                || configurationGeneration != physicalEmitter.tuningGeneration()
                || configurationGeneration != SoundPhysicsConfig.clientReloadGeneration()
                || !finite(Float.intBitsToFloat(maxDistanceBits))
                || Float.intBitsToFloat(maxDistanceBits) <= 0.0f
                || reciprocalTotalRaysBits != Float.floatToRawIntBits(1.0f / (effectiveRays * effectiveBounces))
                || !finite(Double.longBitsToDouble(centerOcclusionBits))
                || !finite(Float.intBitsToFloat(absorptionCoefficientBits))
                || !finite(Float.intBitsToFloat(reverbAttenuationDistanceBits))
                || !finite(Double.longBitsToDouble(maxSoundProcessingDistanceBits))
                || !finite(Float.intBitsToFloat(attenuationFactorBits)) || physicalEmitter.stableGroupId() <= 0L
                || physicalEmitter.membershipRevision() <= 0L
                || physicalEmitter.canonicalSourceId() <= 0
                || physicalEmitter.canonicalLoopKind() == null
                || physicalEmitter.members().size() < 2
                || physicalEmitter.acousticDomain() == null || !physicalEmitter.acousticDomain().known()
                || physicalEmitter.scene() == null
                || physicalEmitter.scene().geometryIdentity() == null
                || physicalEmitter.relativePoseRequired()
                    && physicalEmitter.relativePoseSignature() == Long.MIN_VALUE
                || !finite(physicalEmitter.sourceWorldPosition())
                || !finite(physicalEmitter.sourceLocalPosition())
                || !complete(physicalEmitter.sourceGeometry())
                || !finite(physicalEmitter.listenerWorldPosition())
                || !finite(physicalEmitter.listenerLocalPosition())
                || !complete(physicalEmitter.listenerGeometry())
                || physicalEmitter.emitter() == null || !complete(physicalEmitter.emitter())
                || physicalEmitter.physicalOwnerToken() <= 0L
                || unknown(physicalEmitter.sourceAcousticSpaceId())) {
                return false;
            }
            // The source block and emitter must agree with the group's source geometry and owner.
            if (!Objects.equals(sourceBlock.acousticSpaceId(),
                physicalEmitter.sourceGeometry().acousticSpaceId())
                || !Objects.equals(sourceBlock.localPosition(),
                physicalEmitter.sourceGeometry().localBlock())
                || physicalEmitter.emitter().physicalOwnerToken() != physicalEmitter.physicalOwnerToken()
                || !Objects.equals(physicalEmitter.emitter().acousticSpaceId(),
                    physicalEmitter.sourceAcousticSpaceId())) {
                return false;
            }
            // Every member must still be at its registered generation, and the calling source must
            // appear with its current generation. A generation of 0 or less never counts as
            // membership.
            final long currentGeneration = AudioSourceLifecycle.generationFor(sourceId);
            boolean currentSourceIsMember = false;
            for (int index = 0; index < physicalEmitter.members().size(); index++) {
                final PropellerGroupControlEpoch.MemberKey member = physicalEmitter.members().get(index);
                if (member.sourceGeneration() <= 0L
                    || !AudioSourceLifecycle.isCurrentGeneration(
                        member.sourceId(), member.sourceGeneration())) {
                    return false;
                }
                if (currentGeneration > 0L && member.sourceId() == sourceId
                    && member.sourceGeneration() == currentGeneration) {
                    currentSourceIsMember = true;
                }
            }
            return currentSourceIsMember;
        }

        /**
         * Used for eviction on source destruction; a null emitter matches nothing.
         */
        boolean containsMember(final int sourceId, final long sourceGeneration) {
            if (physicalEmitter == null) {
                return false;
            }
            for (int index = 0; index < physicalEmitter.members().size(); index++) {
                final PropellerGroupControlEpoch.MemberKey member = physicalEmitter.members().get(index);
                if (member.sourceId() == sourceId
                    && (sourceGeneration <= 0L || member.sourceGeneration() == sourceGeneration)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean complete(
            final PropellerLargeEmitterOcclusion.DirectGeometryBucket geometry
        ) {
            // Rejects a missing bucket, missing block positions, or an unknown space id.
            return geometry != null && geometry.worldBlock() != null && geometry.localBlock() != null
                && !unknown(geometry.acousticSpaceId());
        }

        private static boolean complete(
            final PropellerGroupControlEpoch.EmitterAuthority emitter
        ) {
            // The axis must be finite and non-zero (squared length above 1e-12), the radius
            // positive, and the sample limits positive.
            return finite(emitter.center())
                && finite(emitter.sampleCenter())
                && finite(emitter.axis())
                && emitter.axis().lengthSqr() > 1.0e-12D && finite(emitter.radius())
                && emitter.radius() > 0.0D && finite(emitter.rpm())
                && emitter.directSamples() > 0
                && emitter.routeSampleLimit() > 0
                && finite(emitter.centerWeight())
                && finite(emitter.innerRadiusFactor())
                && finite(emitter.outerRadiusFactor())
                && finite(emitter.angularPhase()) && !unknown(emitter.acousticSpaceId());
        }

        private static boolean unknown(final @Nullable String value) {
            // Treats null, blank and the literal "unknown" alike, matching the default that
            // SourceBlockAuthority substitutes.
            return value == null || value.isBlank()
                || "unknown".equals(value);
        }

        private static boolean finite(final Vec3 value) {
            return value != null && finite(value.x) && finite(value.y) && finite(value.z);
        }

        private static boolean finite(final double value) {
            return Double.isFinite(value);
        }
    }

    record SourceBlockAuthority(
        String acousticSpaceId,
        BlockPos localPosition,
        BlockState blockState,
        FluidState fluidState
    ) {
        /**
         * A null space id becomes "unknown" instead of failing; position, block state and fluid
         * state must be present.
         */
        SourceBlockAuthority {
            acousticSpaceId = acousticSpaceId == null
                ? "unknown"
                : acousticSpaceId;
            Objects.requireNonNull(localPosition, "localPosition");
            Objects.requireNonNull(blockState, "blockState");
            Objects.requireNonNull(fluidState, "fluidState");
        }
    }

    /**
     * One cached field per group. Publisher and publication tick decide same-tick sibling reuse;
     * lastTouchedGameTick detects rollbacks and changes only under LOCK.
     */
    private static final class Entry {
        private final int publisherSourceId;
        private final Authority authority;
        private final EnvironmentalReflectionField field;
        private final long publicationGameTick;
        private long lastTouchedGameTick;

        private Entry(
            final int publisherSourceId,
            final Authority authority,
            final EnvironmentalReflectionField field,
            final long publicationGameTick,
            final long lastTouchedGameTick
        ) {
            this.publisherSourceId = publisherSourceId;
            this.authority = authority;
            this.field = field;
            this.publicationGameTick = publicationGameTick;
            this.lastTouchedGameTick = lastTouchedGameTick;
        }
    }
}
