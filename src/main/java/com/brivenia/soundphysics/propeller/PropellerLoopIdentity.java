/*
 * Groups looping propeller sound sources that share a positive physical owner token and a sound
 * category, and picks one canonical member per group. The canonical member is the one with the
 * highest loop priority, then the latest observation, then the highest source id. observeSource
 * records or refreshes an entry in SOURCES and finds or creates its group in GROUPS, looking it up
 * through the OWNER_GROUPS index by owner and category. It then returns a Snapshot that is cached
 * on the entry until the group's revision or the canonical position changes. Owner objects become
 * numeric tokens through identity-based weak references, and their table entries are dropped once
 * the queue reports them. Removals and generation changes are forwarded to
 * PropellerGroupControlEpoch.
 */
package com.brivenia.soundphysics.propeller;

import com.brivenia.soundphysics.AudioSourceLifecycle;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy;
import com.brivenia.soundphysics.SoundPhysicsSoundPolicy.SoundContext;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PropellerLoopIdentity {
    /**
     * Used when no acoustic space, or a blank one, is supplied, and reported by ungrouped
     * snapshots.
     */
    public static final String ROOT_ACOUSTIC_SPACE_ID = "root";

    /**
     * Candidates are ranked as the maximum, not the minimum. For example, SMALL id 5 seen at 100ns
     * and LARGE id 3 seen at 50ns gives LARGE 3, because priority 2 beats 1. Two LARGE members
     * seen at the same instant with ids 3 and 7 give 7.
     */
    private static final Comparator<SourceEntry> CANONICAL_ORDER = Comparator
            .comparingInt((SourceEntry candidate) -> candidate.loopKind().priority())
            .thenComparingLong(SourceEntry::lastObservedNanos)
            .thenComparingInt(SourceEntry::sourceId);

    /**
     * Each source id maps to the same SourceEntry object stored in its group's members map. Any
     * code that replaces an entry must put it in both maps.
     */
    private static final Map<Integer, SourceEntry> SOURCES = new HashMap<>();
    /**
     * Groups are keyed by stable id and dropped once their last member is removed. Stable ids are
     * not handed out again until clear resets the counter.
     */
    private static final Map<Long, GroupState> GROUPS = new HashMap<>();
    /**
     * Only groups whose owner token is positive appear here. When two groups share owner and
     * category, the lowest stable id is kept.
     */
    private static final Map<OwnerCategoryKey, Long> OWNER_GROUPS = new HashMap<>();
    /**
     * The three counters start at 1, so 0 can mean no group id, no revision (ungrouped snapshots)
     * or no owner.
     */
    private static final AtomicLong NEXT_GROUP_ID = new AtomicLong(1L);
    /**
     * Revisions come from one global counter, so no two revise calls between clears hand out the
     * same number, across all groups.
     */
    private static final AtomicLong NEXT_GROUP_REVISION = new AtomicLong(1L);
    private static final AtomicLong NEXT_OWNER_TOKEN = new AtomicLong(1L);

    /**
     * References to collected owners arrive here and are drained by drainOwnerQueue.
     */
    private static final ReferenceQueue<Object> OWNER_QUEUE = new ReferenceQueue<>();
    /**
     * Forward and reverse token tables. Both are updated together on insert and when the queue is
     * drained.
     */
    private static final Map<IdentityWeakReference, Long> OWNER_TOKENS = new HashMap<>();
    private static final Map<Long, IdentityWeakReference> OWNER_REFERENCES_BY_TOKEN = new HashMap<>();

    private PropellerLoopIdentity() {
    }

    /**
     * Keeps the acoustic space and owner of the source's current group. If the stored entry
     * belongs to an older generation, it falls back to root and no owner, so a reused source id
     * does not inherit stale grouping.
     */
    public static synchronized Snapshot observeSource(int sourceId, @Nullable SoundContext context,
            @Nullable Vec3 sourcePosition) {
        SourceEntry existing = currentGenerationEntry(sourceId);
        GroupState existingGroup = groupFor(existing);
        String acousticSpaceId = existingGroup == null
                ? ROOT_ACOUSTIC_SPACE_ID
                : existingGroup.groupKey.acousticSpaceId();
        long ownerToken = existingGroup == null ? 0L : existingGroup.groupKey.physicalOwnerToken();
        return observeSourceLocked(sourceId, context, sourcePosition, acousticSpaceId, ownerToken,
                AudioSourceLifecycle.generationFor(sourceId), System.nanoTime());
    }

    /**
     * Takes the acoustic space from the caller but keeps the owner of the current-generation
     * group, or 0 if there is none.
     */
    public static synchronized Snapshot observeSource(int sourceId, @Nullable SoundContext context,
            @Nullable Vec3 sourcePosition, @Nullable String acousticSpaceId) {
        SourceEntry existing = currentGenerationEntry(sourceId);
        GroupState existingGroup = groupFor(existing);
        long ownerToken = existingGroup == null ? 0L : existingGroup.groupKey.physicalOwnerToken();
        return observeSourceLocked(sourceId, context, sourcePosition, acousticSpaceId, ownerToken,
                AudioSourceLifecycle.generationFor(sourceId), System.nanoTime());
    }

    /**
     * Passing 0 or a negative owner token still falls back to the existing group's owner inside
     * observeSourceLocked.
     */
    public static synchronized Snapshot observeSource(int sourceId, @Nullable SoundContext context,
            @Nullable Vec3 sourcePosition, @Nullable String acousticSpaceId, long physicalOwnerToken) {
        return observeSourceLocked(sourceId, context, sourcePosition, acousticSpaceId, physicalOwnerToken,
                AudioSourceLifecycle.generationFor(sourceId), System.nanoTime());
    }

    /**
     * Lets tests supply the observation time so canonical ordering by recency is deterministic.
     */
    static synchronized Snapshot observeSourceAtForTests(int sourceId, @Nullable SoundContext context,
            @Nullable Vec3 sourcePosition, @Nullable String acousticSpaceId, long physicalOwnerToken,
            long observedNanos) {
        return observeSourceLocked(sourceId, context, sourcePosition, acousticSpaceId, physicalOwnerToken,
                AudioSourceLifecycle.generationFor(sourceId), observedNanos);
    }

    /**
     * The caller must hold the class lock. It returns the source's snapshot after placing it in a
     * group. The fast path keeps it in its current group, merging it into the owner's group if
     * needed. The slow path moves it to the owner's group or a new one.
     */
    private static Snapshot observeSourceLocked(int sourceId, @Nullable SoundContext context,
            @Nullable Vec3 sourcePosition, @Nullable String acousticSpaceId, long physicalOwnerToken,
            long sourceGeneration, long observedNanos) {
        // Anything that is not a propeller loop with a category and a finite position is dropped
        // from tracking. A position with NaN or an infinite coordinate counts as invalid.
        if (context == null
                || !isAeronauticsLoop(context.soundId())
                || context.category() == null
                || !isFinite(sourcePosition)) {
            removeSourceLocked(sourceId, sourceGeneration);
            return Snapshot.ungrouped(sourceId);
        }

        SourceEntry existing = SOURCES.get(sourceId);
        // The same source id with a new generation is a different audio source. The old entry is
        // removed and its generation reported destroyed before any grouping is reused.
        if (existing != null && existing.sourceGeneration() != sourceGeneration) {
            long displacedGeneration = existing.sourceGeneration();
            removeEntry(existing);
            PropellerGroupControlEpoch.onSourceDestroyed(sourceId, displacedGeneration);
            existing = null;
        }
        GroupState existingGroup = groupFor(existing);
        LoopKind loopKind = loopKind(context.soundId());
        String normalizedSpace = normalizeAcousticSpaceId(acousticSpaceId);
        // Positions are floored to block coordinates, so x = -0.5 gives block -1, not 0.
        int blockX = Mth.floor(sourcePosition.x);
        int blockY = Mth.floor(sourcePosition.y);
        int blockZ = Mth.floor(sourcePosition.z);
        // A positive token from the caller wins. Otherwise the existing group's owner is kept, so
        // observing without an owner does not detach a source from its owner group.
        long normalizedOwner = physicalOwnerToken > 0L
                ? physicalOwnerToken
                : existingGroup == null ? 0L : existingGroup.groupKey.physicalOwnerToken();

        // The fast path applies only when the entry and its group survive and the category is
        // unchanged. A category change goes to the slow path because the owner index is keyed by
        // category.
        if (existing != null && existingGroup != null
                && existingGroup.groupKey.category() == context.category()) {
            // A merge happens only when the owner's indexed group is a different group from the
            // one this source already sits in.
            GroupState ownerGroup = groupForOwner(normalizedOwner, context.category());
            boolean merged = normalizedOwner > 0L && ownerGroup != null && ownerGroup != existingGroup;
            GroupState targetGroup = merged
                    ? mergeGroups(existingGroup, ownerGroup,
                            descriptor(0L, blockX, blockY, blockZ, context.category(), normalizedSpace,
                                    normalizedOwner))
                    : existingGroup;
            // Merging rebuilds every member with a new group id, so the entry has to be fetched
            // again from the surviving group.
            SourceEntry targetExisting = merged ? targetGroup.members.get(sourceId) : existing;
            if (targetExisting == null) {
                throw new IllegalStateException("Merged propeller group lost source " + sourceId);
            }

            // MIN_VALUE stands for no previous canonical member, so any canonical member found
            // later counts as replaced.
            int previousCanonicalSourceId = targetGroup.canonical == null
                    ? Integer.MIN_VALUE
                    : targetGroup.canonical.sourceId();
            // After a merge, updateDescriptor is skipped, because mergeGroups already installed
            // the requested descriptor.
            boolean groupChanged = merged
                    || updateDescriptor(targetGroup, blockX, blockY, blockZ, context.category(),
                            normalizedSpace, normalizedOwner);
            // The identity fields of SourceEntry are final, so a change to sound, loop kind or
            // group id needs a fresh entry rather than an in-place update.
            boolean memberChanged = targetExisting.sourceGeneration() != sourceGeneration
                    || !Objects.equals(targetExisting.soundId(), context.soundId())
                    || targetExisting.loopKind() != loopKind
                    || targetExisting.stableGroupId() != targetGroup.groupKey.stableId();
            SourceEntry targetMember;
            boolean canonicalReplaced;
            // Membership is unchanged, so only the canonical member is recomputed and the sorted
            // id list is left as it is.
            if (memberChanged) {
                targetMember = new SourceEntry(sourceId, sourceGeneration, targetGroup.groupKey.stableId(),
                        context.soundId(), loopKind,
                        sourcePosition, observedNanos);
                targetGroup.members.put(sourceId, targetMember);
                SOURCES.put(sourceId, targetMember);
                targetGroup.rebuildCanonical();
                canonicalReplaced = targetGroup.canonical != null
                        && targetGroup.canonical.sourceId() != previousCanonicalSourceId;
            } else {
                // Time and position are updated in place. The cached snapshot stays valid only
                // while the revision and the canonical position both match, which snapshotFor
                // checks.
                long previousObservedNanos = targetExisting.lastObservedNanos();
                targetExisting.lastObservedNanos = observedNanos;
                targetExisting.sourcePosition = sourcePosition;
                targetMember = targetExisting;
                canonicalReplaced = updateCanonicalAfterObservation(targetGroup, targetMember,
                        previousObservedNanos);
            }
            boolean changed = groupChanged || memberChanged || canonicalReplaced;
            // mergeGroups has already revised the survivor, so revising it here would only burn
            // another number.
            if (!merged && changed) {
                revise(targetGroup);
            }
            return snapshotFor(targetMember);
        }
        // Reached for a new source, one whose group has vanished, or one that changed category.
        // The owner group is looked up under the new category.
        GroupState ownerGroup = groupForOwner(normalizedOwner, context.category());

        // Leaving the old group first lets it be discarded or revised before the source joins
        // another.
        if (existing != null) {
            removeEntry(existing);
        }

        GroupKey requestedDescriptor = descriptor(0L, blockX, blockY, blockZ, context.category(),
                normalizedSpace, normalizedOwner);
        GroupState targetGroup;
        // Joining an owner group leaves that group's descriptor untouched. The requested
        // descriptor is used only for a newly created group.
        if (ownerGroup != null) {
            targetGroup = ownerGroup;
        } else {
            long stableId = NEXT_GROUP_ID.getAndIncrement();
            targetGroup = new GroupState(withStableId(requestedDescriptor, stableId));
            GROUPS.put(stableId, targetGroup);
            indexGroup(targetGroup);
        }

        SourceEntry targetMember = new SourceEntry(
                sourceId,
                sourceGeneration,
                targetGroup.groupKey.stableId(),
                context.soundId(),
                loopKind,
                sourcePosition,
                observedNanos);
        targetGroup.members.put(sourceId, targetMember);
        SOURCES.put(sourceId, targetMember);
        // Membership changed, so both the canonical member and the sorted id list are rebuilt
        // before the revision bump, which invalidates every member's cached snapshot.
        targetGroup.rebuildMembershipDerived();
        revise(targetGroup);
        return snapshotFor(targetMember);
    }

    /**
     * Untracked ids get an ungrouped snapshot that names the source as its own canonical member.
     */
    public static synchronized Snapshot snapshotFor(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry == null ? Snapshot.ungrouped(sourceId) : snapshotFor(entry);
    }

    /**
     * Generation 0 disables the staleness check in removeSourceLocked, so this removes whatever
     * entry is present.
     */
    public static synchronized void removeSource(int sourceId) {
        removeSourceLocked(sourceId, 0L);
    }

    public static synchronized void removeSource(int sourceId, long sourceGeneration) {
        removeSourceLocked(sourceId, sourceGeneration);
    }

    /**
     * A positive generation older than the stored one is ignored. For example, with an entry at
     * generation 5, removing generation 4 does nothing and notifies nothing, while generation 5 or
     * 6 removes it.
     */
    private static void removeSourceLocked(int sourceId, long sourceGeneration) {
        SourceEntry entry = SOURCES.get(sourceId);
        if (entry != null && sourceGeneration > 0L && entry.sourceGeneration() > sourceGeneration) {
            return;
        }
        if (entry != null) {
            removeEntry(entry);
        }
        // The epoch is notified even when no entry existed, with the generation exactly as passed,
        // which may be 0.
        PropellerGroupControlEpoch.onSourceDestroyed(sourceId, sourceGeneration);
    }

    @Nullable
    public static synchronized ResourceLocation soundFor(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry == null ? null : entry.soundId();
    }

    /**
     * Resets every table and counter, including owner tokens. It also switches the test work
     * counters off.
     */
    public static synchronized void clear() {
        SOURCES.clear();
        GROUPS.clear();
        OWNER_GROUPS.clear();
        PropellerGroupControlEpoch.clear();
        NEXT_GROUP_ID.set(1L);
        NEXT_GROUP_REVISION.set(1L);
        OWNER_TOKENS.clear();
        OWNER_REFERENCES_BY_TOKEN.clear();
        // Discards pending references so later drains do not process owners from before the reset.
        while (OWNER_QUEUE.poll() != null) {
        }
        NEXT_OWNER_TOKEN.set(1L);
        workCountersForTests = null;
    }

    /**
     * Returns the same token for the same object by identity, not by equals. Null means no owner
     * (0), and a source with no owner is not indexed by owner.
     */
    public static synchronized long physicalOwnerToken(@Nullable Object owner) {
        if (owner == null) {
            return 0L;
        }
        // Collected owners are purged first, so their tokens are gone before the lookup.
        long drainedReferences = drainOwnerQueue();
        // This probe is not registered with the queue, so it is never enqueued. It is used only
        // for its identity hash and its referent comparison.
        IdentityWeakReference lookup = new IdentityWeakReference(owner);
        Long existing = OWNER_TOKENS.get(lookup);
        // Counts the drained references plus the one lookup as entries scanned.
        SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(drainedReferences + 1L);
        if (existing != null) {
            return existing;
        }
        // Tokens only increase until clear, so a collected owner's token is not handed to another
        // object.
        long token = NEXT_OWNER_TOKEN.getAndIncrement();
        IdentityWeakReference reference = new IdentityWeakReference(owner, OWNER_QUEUE);
        OWNER_TOKENS.put(reference, token);
        OWNER_REFERENCES_BY_TOKEN.put(token, reference);
        return token;
    }

    /**
     * Only the small and large propeller sounds count. A null id returns false.
     */
    public static boolean isAeronauticsLoop(@Nullable ResourceLocation soundId) {
        return SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)
                || SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId);
    }

    /**
     * A null or unknown sound gives NONE, which has the lowest priority.
     */
    public static LoopKind loopKind(@Nullable ResourceLocation soundId) {
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_LARGE.equals(soundId)) {
            return LoopKind.LARGE;
        }
        if (SoundPhysicsSoundPolicy.AERONAUTICS_PROPELLER_SMALL.equals(soundId)) {
            return LoopKind.SMALL;
        }
        return LoopKind.NONE;
    }

    /**
     * Grouped sources counts only members of groups with two or more members. Singleton groups
     * appear in the group count but not here.
     */
    public static synchronized String diagnosticsSummaryText() {
        long members = 0L;
        for (GroupState group : GROUPS.values()) {
            if (group.members.size() > 1) {
                members += group.members.size();
            }
        }
        SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(GROUPS.size());
        return "loopIdentitySources=" + SOURCES.size()
                + ", loopIdentityGroups=" + GROUPS.size()
                + ", loopIdentityGroupedSources=" + members;
    }

    public static synchronized String diagnosticsFields(int sourceId) {
        Snapshot snapshot = snapshotFor(sourceId);
        return " propellerGroupId=" + snapshot.groupIdText()
                + " propellerAcousticSpaceId=" + snapshot.acousticSpaceId()
                + " propellerGroupMembers=" + snapshot.memberCount()
                + " propellerGroupCanonicalSource=" + snapshot.canonicalSourceId()
                + " propellerGroupCanonicalLoop=" + snapshot.canonicalLoopKind()
                + " propellerGroupCanonicalSound="
                + (snapshot.canonicalSound() == null ? "none" : snapshot.canonicalSound())
                + " propellerGroupMemberIds=" + snapshot.memberSourceIds();
    }

    /**
     * A missing group or a group with no canonical member yields an ungrouped snapshot.
     */
    private static Snapshot snapshotFor(SourceEntry entry) {
        GroupState group = GROUPS.get(entry.stableGroupId());
        if (group == null || group.canonical == null) {
            return Snapshot.ungrouped(entry.sourceId());
        }
        // The revision catches membership and canonical changes. The position check catches the
        // canonical member moving in place, which does not bump the revision.
        if (entry.cachedSnapshot != null
                && entry.cachedSnapshotRevision == group.membershipRevision
                && entry.cachedSnapshot.canonicalSourcePosition().equals(group.canonical.sourcePosition())) {
            recordSnapshotReuse();
            return entry.cachedSnapshot;
        }
        // The member id list is the group's immutable list, shared between snapshots rather than
        // copied.
        Snapshot snapshot = new Snapshot(
                entry.sourceId(),
                group.groupKey,
                group.canonical.sourceId(),
                group.canonical.sourcePosition(),
                group.canonical.soundId(),
                entry.loopKind(),
                group.canonical.loopKind(),
                group.memberSourceIds,
                group.membershipRevision);
        entry.cachedSnapshot = snapshot;
        entry.cachedSnapshotRevision = group.membershipRevision;
        recordSnapshotBuild();
        return snapshot;
    }

    @Nullable
    private static SourceEntry currentGenerationEntry(int sourceId) {
        SourceEntry entry = SOURCES.get(sourceId);
        return entry != null && entry.sourceGeneration() == AudioSourceLifecycle.generationFor(sourceId)
                ? entry : null;
    }

    @Nullable
    private static GroupState groupFor(@Nullable SourceEntry entry) {
        return entry == null ? null : GROUPS.get(entry.stableGroupId());
    }

    @Nullable
    private static GroupState groupForOwner(long physicalOwnerToken, SoundSource category) {
        if (physicalOwnerToken <= 0L) {
            return null;
        }
        OwnerCategoryKey ownerKey = new OwnerCategoryKey(physicalOwnerToken, category);
        Long stableId = OWNER_GROUPS.get(ownerKey);
        if (stableId == null) {
            return null;
        }
        GroupState group = GROUPS.get(stableId);
        if (group == null) {
            // An index entry pointing at a vanished group is removed lazily here, and the lookup
            // reports no group.
            OWNER_GROUPS.remove(ownerKey, stableId);
        }
        return group;
    }

    /**
     * The lower stable id survives, so merging A=4 with B=9 always yields group 4 regardless of
     * argument order. Members present in both keep the second group's entry.
     */
    private static GroupState mergeGroups(GroupState first, GroupState second, GroupKey requestedDescriptor) {
        long survivingId = Math.min(first.groupKey.stableId(), second.groupKey.stableId());
        GroupState survivor = first.groupKey.stableId() == survivingId ? first : second;
        GroupState absorbed = survivor == first ? second : first;
        // Unindexing must happen while the old keys are still in place, because the index is
        // removed by owner, category and id.
        unindexGroup(first);
        unindexGroup(second);
        Map<Integer, SourceEntry> mergedMembers = new HashMap<>(first.members.size() + second.members.size());
        for (SourceEntry member : first.members.values()) {
            // Each member is recreated because its group id is final. This discards cached
            // snapshots, and SOURCES is updated so both maps point at the same new entry.
            SourceEntry parentMember = member.withStableGroupId(survivingId);
            mergedMembers.put(parentMember.sourceId(), parentMember);
            SOURCES.put(parentMember.sourceId(), parentMember);
        }
        for (SourceEntry member : second.members.values()) {
            SourceEntry parentMember = member.withStableGroupId(survivingId);
            mergedMembers.put(parentMember.sourceId(), parentMember);
            SOURCES.put(parentMember.sourceId(), parentMember);
        }
        // Both ids are removed first, then the survivor is put back under its id with the
        // requested descriptor.
        GROUPS.remove(first.groupKey.stableId());
        GROUPS.remove(second.groupKey.stableId());
        survivor.groupKey = withStableId(requestedDescriptor, survivingId);
        survivor.members.clear();
        survivor.members.putAll(mergedMembers);
        // Clearing the absorbed group keeps stray references to it from showing members it no
        // longer owns.
        absorbed.members.clear();
        survivor.rebuildMembershipDerived();
        revise(survivor);
        GROUPS.put(survivingId, survivor);
        indexGroup(survivor);
        return survivor;
    }

    /**
     * Returns true only if a field changed. The stable id is preserved.
     */
    private static boolean updateDescriptor(GroupState group, int blockX, int blockY, int blockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        if (sameDescriptor(group.groupKey, blockX, blockY, blockZ, category, acousticSpaceId,
                physicalOwnerToken)) {
            return false;
        }
        GroupKey updated = descriptor(group.groupKey.stableId(), blockX, blockY, blockZ, category,
                acousticSpaceId, physicalOwnerToken);
        // The group is unindexed under its old owner and category before the key is swapped, then
        // indexed under the new one.
        unindexGroup(group);
        group.groupKey = updated;
        indexGroup(group);
        return true;
    }

    /**
     * Removing the last member discards the group and its index entry. Otherwise the remaining
     * members get a rebuilt canonical member, a rebuilt id list and a new revision.
     */
    private static void removeEntry(SourceEntry entry) {
        SOURCES.remove(entry.sourceId());
        GroupState group = GROUPS.get(entry.stableGroupId());
        if (group == null) {
            return;
        }
        group.members.remove(entry.sourceId());
        if (group.members.isEmpty()) {
            unindexGroup(group);
            GROUPS.remove(group.groupKey.stableId());
            return;
        }
        group.rebuildMembershipDerived();
        revise(group);
    }

    /**
     * Only the observed member's time changed, so one comparison usually settles the canonical
     * member. A full scan is needed only when the canonical member itself moved back in time.
     */
    private static boolean updateCanonicalAfterObservation(GroupState group, SourceEntry observed,
            long previousObservedNanos) {
        recordCanonicalFastCheck();
        SourceEntry currentCanonical = group.canonical;
        if (currentCanonical == null) {
            recordCanonicalFallbackScan();
            group.rebuildCanonical();
            return group.canonical != null;
        }
        if (currentCanonical == observed) {
            // A canonical member whose time did not decrease can only rank higher than before, so
            // it stays canonical.
            if (observed.lastObservedNanos() >= previousObservedNanos) {
                return false;
            }
            // A canonical member observed with an earlier time may now rank below another member,
            // so the group is rescanned.
            int previousSourceId = currentCanonical.sourceId();
            recordCanonicalFallbackScan();
            group.rebuildCanonical();
            return group.canonical != null && group.canonical.sourceId() != previousSourceId;
        }
        // A non-canonical member only needs comparing against the current canonical member,
        // because no other member changed.
        if (CANONICAL_ORDER.compare(observed, currentCanonical) > 0) {
            group.canonical = observed;
            return true;
        }
        return false;
    }

    /**
     * Takes the next global revision, invalidating every snapshot cached against the previous one.
     */
    private static void revise(GroupState group) {
        group.membershipRevision = NEXT_GROUP_REVISION.getAndIncrement();
    }

    /**
     * Math::min keeps the lowest stable id when two groups claim the same owner and category.
     */
    private static void indexGroup(GroupState group) {
        long owner = group.groupKey.physicalOwnerToken();
        if (owner <= 0L) {
            return;
        }
        OwnerCategoryKey ownerKey = new OwnerCategoryKey(owner, group.groupKey.category());
        OWNER_GROUPS.merge(ownerKey, group.groupKey.stableId(), Math::min);
    }

    private static void unindexGroup(GroupState group) {
        long owner = group.groupKey.physicalOwnerToken();
        if (owner <= 0L) {
            return;
        }
        // The two-argument remove leaves the index alone when it points at a different group for
        // the same owner and category.
        OWNER_GROUPS.remove(new OwnerCategoryKey(owner, group.groupKey.category()),
                group.groupKey.stableId());
    }

    private static GroupKey withStableId(GroupKey key, long stableId) {
        return new GroupKey(stableId, key.sourceBlock(), key.category(), key.acousticSpaceId(),
                key.physicalOwnerToken());
    }

    /**
     * The stable id is usually 0 here and replaced by withStableId before the key is stored.
     */
    private static GroupKey descriptor(long stableId, int blockX, int blockY, int blockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        return new GroupKey(stableId, new BlockPos(blockX, blockY, blockZ), category,
                acousticSpaceId, physicalOwnerToken);
    }

    /**
     * Compares every descriptor field except the stable id.
     */
    private static boolean sameDescriptor(GroupKey key, int blockX, int blockY, int blockZ,
            SoundSource category, String acousticSpaceId, long physicalOwnerToken) {
        BlockPos block = key.sourceBlock();
        return block.getX() == blockX
                && block.getY() == blockY
                && block.getZ() == blockZ
                && key.category() == category
                && Objects.equals(key.acousticSpaceId(), acousticSpaceId)
                && key.physicalOwnerToken() == physicalOwnerToken;
    }

    /**
     * The count is of references that still had a token, and it feeds the scan diagnostics.
     */
    private static long drainOwnerQueue() {
        long drained = 0L;
        IdentityWeakReference reference;
        while ((reference = (IdentityWeakReference) OWNER_QUEUE.poll()) != null) {
            // Removal works after collection because the hash is fixed at creation and equals
            // matches the same reference object.
            Long token = OWNER_TOKENS.remove(reference);
            if (token != null) {
                OWNER_REFERENCES_BY_TOKEN.remove(token, reference);
                drained++;
            }
        }
        return drained;
    }

    static synchronized int indexedGroupCountForTests() {
        return GROUPS.size();
    }

    /**
     * Drains first so collected owners are not counted.
     */
    static synchronized int ownerTokenCountForTests() {
        drainOwnerQueue();
        return OWNER_TOKENS.size();
    }

    /**
     * Simulates collection by enqueuing the reference by hand. Returns whether the drain then
     * removed the token.
     */
    static synchronized boolean enqueueOwnerCollectionForTests(long physicalOwnerToken) {
        IdentityWeakReference reference = OWNER_REFERENCES_BY_TOKEN.get(physicalOwnerToken);
        if (reference == null) {
            return false;
        }
        reference.enqueue();
        drainOwnerQueue();
        return !OWNER_REFERENCES_BY_TOKEN.containsKey(physicalOwnerToken);
    }

    /**
     * Per-operation counts used only by tests.
     */
    private static final class MutableWorkCounters {
        private long canonicalFastChecks;
        private long canonicalFallbackScans;
        private long canonicalFullScans;
        private long memberListRebuilds;
        private long sourceEntryBuilds;
        private long snapshotBuilds;
        private long snapshotReuses;

        private WorkCounters snapshot() {
            return new WorkCounters(canonicalFastChecks, canonicalFallbackScans, canonicalFullScans,
                    memberListRebuilds, sourceEntryBuilds, snapshotBuilds, snapshotReuses);
        }
    }

    /**
     * Null disables counting, and each record method then does nothing.
     */
    @Nullable
    private static MutableWorkCounters workCountersForTests;

    private static void recordCanonicalFastCheck() {
        if (workCountersForTests != null) workCountersForTests.canonicalFastChecks++;
    }
    private static void recordCanonicalFallbackScan() {
        if (workCountersForTests != null) workCountersForTests.canonicalFallbackScans++;
    }
    private static void recordCanonicalFullScan() {
        if (workCountersForTests != null) workCountersForTests.canonicalFullScans++;
    }
    private static void recordMemberListRebuild() {
        if (workCountersForTests != null) workCountersForTests.memberListRebuilds++;
    }
    private static void recordSourceEntryBuild() {
        if (workCountersForTests != null) workCountersForTests.sourceEntryBuilds++;
    }
    private static void recordSnapshotBuild() {
        if (workCountersForTests != null) workCountersForTests.snapshotBuilds++;
    }
    private static void recordSnapshotReuse() {
        if (workCountersForTests != null) workCountersForTests.snapshotReuses++;
    }

    static record WorkCounters(long canonicalFastChecks, long canonicalFallbackScans,
            long canonicalFullScans, long memberListRebuilds, long sourceEntryBuilds,
            long snapshotBuilds, long snapshotReuses) {
        /**
         * Returned while counting is disabled.
         */
        private static final WorkCounters ZERO = new WorkCounters(0, 0, 0, 0, 0, 0, 0);
    }

    static synchronized void resetWorkCountersForTests() {
        workCountersForTests = new MutableWorkCounters();
    }

    static synchronized WorkCounters workCountersForTests() {
        return workCountersForTests == null ? WorkCounters.ZERO : workCountersForTests.snapshot();
    }

    /**
     * Null positions count as not finite.
     */
    private static boolean isFinite(@Nullable Vec3 position) {
        return position != null
                && Double.isFinite(position.x)
                && Double.isFinite(position.y)
                && Double.isFinite(position.z);
    }

    private static String normalizeAcousticSpaceId(@Nullable String acousticSpaceId) {
        return acousticSpaceId == null || acousticSpaceId.isBlank()
                ? ROOT_ACOUSTIC_SPACE_ID
                : acousticSpaceId;
    }

    /**
     * Priority drives CANONICAL_ORDER: LARGE beats SMALL, which beats NONE.
     */
    public enum LoopKind {
        NONE(0),
        SMALL(1),
        LARGE(2);

        private final int priority;

        LoopKind(int priority) {
            this.priority = priority;
        }

        int priority() {
            return this.priority;
        }
    }

    /**
     * Equality and hashing use only the stable id, so keys of the same group compare equal even
     * after the block, space or owner changes.
     */
    public record GroupKey(long stableId, BlockPos sourceBlock, SoundSource category,
            String acousticSpaceId, long physicalOwnerToken) {
        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof GroupKey key && this.stableId == key.stableId;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(this.stableId);
        }
    }

    /**
     * A per-source view of its group. Members of one group share the canonical fields, the member
     * list and the revision.
     */
    public record Snapshot(int sourceId, @Nullable GroupKey groupKey, int canonicalSourceId,
            Vec3 canonicalSourcePosition, @Nullable ResourceLocation canonicalSound,
            LoopKind loopKind, LoopKind canonicalLoopKind, List<Integer> memberSourceIds,
            long membershipRevision) {
        /**
         * The source is its own canonical member and only member, at the origin, with revision 0.
         */
        private static Snapshot ungrouped(int sourceId) {
            return new Snapshot(sourceId, null, sourceId, Vec3.ZERO, null, LoopKind.NONE,
                    LoopKind.NONE, List.of(sourceId), 0L);
        }

        /**
         * Entries stored in groups always have SMALL or LARGE, so this is false only for ungrouped
         * snapshots.
         */
        public boolean groupable() {
            return this.groupKey != null && this.loopKind != LoopKind.NONE;
        }

        public boolean grouped() {
            return groupable() && this.memberSourceIds.size() > 1;
        }

        /**
         * All members of one group share the canonical id as their state key. Ungrouped sources
         * key on themselves.
         */
        public int stateKey() {
            return groupable() ? this.canonicalSourceId : this.sourceId;
        }

        public int memberCount() {
            return groupable() ? this.memberSourceIds.size() : 1;
        }

        /**
         * Printed unsigned, with "none" when there is no group.
         */
        public String groupIdText() {
            return this.groupKey == null ? "none" : Long.toUnsignedString(this.groupKey.stableId());
        }

        public String acousticSpaceId() {
            return this.groupKey == null
                    ? ROOT_ACOUSTIC_SPACE_ID
                    : this.groupKey.acousticSpaceId();
        }

        public long physicalOwnerToken() {
            return this.groupKey == null ? 0L : this.groupKey.physicalOwnerToken();
        }
    }

    /**
     * Identity fields are final. Only position and observation time change in place.
     */
    private static final class SourceEntry {
        private final int sourceId;
        private final long sourceGeneration;
        private final long stableGroupId;
        private final ResourceLocation soundId;
        private final LoopKind loopKind;
        private Vec3 sourcePosition;
        private long lastObservedNanos;
        @Nullable
        private Snapshot cachedSnapshot;
        /**
         * This sentinel never equals a revision handed out by revise, which starts at 1, so a
         * fresh entry always builds its first snapshot.
         */
        private long cachedSnapshotRevision = Long.MIN_VALUE;

        private SourceEntry(int sourceId, long sourceGeneration, long stableGroupId, ResourceLocation soundId,
                LoopKind loopKind, Vec3 sourcePosition, long lastObservedNanos) {
            this.sourceId = sourceId;
            this.sourceGeneration = sourceGeneration;
            this.stableGroupId = stableGroupId;
            this.soundId = soundId;
            this.loopKind = loopKind;
            this.sourcePosition = sourcePosition;
            this.lastObservedNanos = lastObservedNanos;
            recordSourceEntryBuild();
        }

        private int sourceId() {
            return this.sourceId;
        }

        private long sourceGeneration() {
            return this.sourceGeneration;
        }

        private long stableGroupId() {
            return this.stableGroupId;
        }

        private ResourceLocation soundId() {
            return this.soundId;
        }

        private LoopKind loopKind() {
            return this.loopKind;
        }

        private long lastObservedNanos() {
            return this.lastObservedNanos;
        }

        private Vec3 sourcePosition() {
            return this.sourcePosition;
        }

        /**
         * Copies identity, position and time but leaves the cache empty.
         */
        private SourceEntry withStableGroupId(long stableGroupId) {
            return new SourceEntry(this.sourceId, this.sourceGeneration, stableGroupId, this.soundId, this.loopKind,
                    this.sourcePosition, this.lastObservedNanos);
        }
    }

    /**
     * The group key and the canonical member change in place. The member id list is rebuilt only
     * when membership changes.
     */
    private static final class GroupState {
        private GroupKey groupKey;
        private final Map<Integer, SourceEntry> members = new HashMap<>();
        @Nullable
        private SourceEntry canonical;
        /**
         * Sorted ascending and immutable, so snapshots can share it.
         */
        private List<Integer> memberSourceIds = List.of();
        private long membershipRevision;

        private GroupState(GroupKey groupKey) {
            this.groupKey = groupKey;
        }

        /**
         * Linear scan over all members. An empty group yields null.
         */
        private void rebuildCanonical() {
            SoundPhysicsPerfDiagnostics.recordIdentityEntriesScanned(this.members.size());
            recordCanonicalFullScan();
            SourceEntry replacement = null;
            for (SourceEntry candidate : this.members.values()) {
                if (replacement == null || CANONICAL_ORDER.compare(candidate, replacement) > 0) {
                    replacement = candidate;
                }
            }
            this.canonical = replacement;
        }

        private void rebuildMemberSourceIds() {
            recordMemberListRebuild();
            List<Integer> ids = new ArrayList<>(this.members.keySet());
            ids.sort(Integer::compareTo);
            this.memberSourceIds = List.copyOf(ids);
        }

        private void rebuildMembershipDerived() {
            rebuildCanonical();
            rebuildMemberSourceIds();
        }
    }

    /**
     * Key for the owner index. Record equality compares both token and category.
     */
    private record OwnerCategoryKey(long physicalOwnerToken, SoundSource category) {
    }

    /**
     * The hash is captured at creation so it stays usable after the referent is cleared.
     */
    private static final class IdentityWeakReference extends WeakReference<Object> {
        private final int identityHash;

        private IdentityWeakReference(Object referent) {
            super(referent);
            this.identityHash = System.identityHashCode(referent);
        }

        private IdentityWeakReference(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.identityHash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return this.identityHash;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof IdentityWeakReference other)) {
                return false;
            }
            // Two different references are equal only while both point at the same live object. A
            // cleared reference matches only itself.
            Object referent = get();
            return referent != null && referent == other.get();
        }
    }
}
