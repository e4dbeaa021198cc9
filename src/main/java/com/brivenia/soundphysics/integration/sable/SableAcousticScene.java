/*
 * Builds one acoustic scene over the client level and the sub-levels of one published Sable
 * snapshot, answering ray casts, block lookups and frame conversions. Each ray is marched once
 * through the root space and again, in plot coordinates, through every sub-level whose world
 * bounds the segment's box may touch. Lookups by space id go through the snapshot's id map, and
 * refs to non-Sable spaces pass coordinates through unchanged. Authority and versions come from
 * the snapshot, publication flag and root topology version fixed at construction, so a scene keeps
 * describing its own snapshot after newer ones are published.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticDomainKey;
import com.brivenia.soundphysics.acoustic.AcousticRayHit;
import com.brivenia.soundphysics.acoustic.AcousticScene;
import com.brivenia.soundphysics.acoustic.AcousticSceneInfo;
import com.brivenia.soundphysics.acoustic.RootAcousticScene;
import com.brivenia.soundphysics.acoustic.RootAcousticSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The level and its Sable sub-levels in one scene. A ray is marched through the level and, in its
 * own frame, through every sub-level it may cross; the nearest hit wins. Block refs on a sub-level
 * carry that sub-level's frame.
 */
final class SableAcousticScene implements AcousticScene {
    private final RootAcousticSpace rootSpace;
    private final SableAcousticSnapshot snapshot;
    private final List<SableAcousticSpace> sourceCandidates;
    private final ClientLevel level;
    private final long rootTopologyVersion;
    private final boolean currentPublication;

    SableAcousticScene(RootAcousticSpace rootSpace, SableAcousticSnapshot snapshot,
                       SableAcousticSnapshotManager.Diagnostics diagnostics, Vec3 sourcePosition,
                       Vec3 listenerPosition, List<SableAcousticSpace> sourceCandidates, ClientLevel level,
                       long rootTopologyVersion, boolean currentPublication) {
        this.rootSpace = rootSpace;
        this.snapshot = snapshot;
        // Copied, so later changes to the caller's list do not reach blockAt.
        this.sourceCandidates = List.copyOf(sourceCandidates);
        this.level = level;
        this.rootTopologyVersion = rootTopologyVersion;
        this.currentPublication = currentPublication;
        // Counted once per constructed scene, not per ray or lookup.
        diagnostics.recordSableScene();
    }

    @Override
    public AcousticRayHit rayCast(Vec3 start, Vec3 end, @Nullable AcousticBlockRef start_ref) {
        // The root march sets the baseline. A sub-level hit replaces it only when strictly nearer,
        // so on equal distances the level's hit, or the earlier sub-level in snapshot order, is
        // kept.
        AcousticRayHit nearest = RootAcousticScene.march(rootSpace, start, end, start_ref);
        for (SableAcousticSpace space : snapshot.spaces()) {
            // A cheap box test against the space's world bounds; it only skips spaces the
            // segment's bounds cannot reach.
            if (!space.mayIntersect(start, end)) {
                continue;
            }
            AcousticRayHit local = RootAcousticScene.march(space, space.toLocal(start), space.toLocal(end), start_ref);
            // The pose is rigid, so distances along the ray are the same in both frames.
            if (local.hit() && (!nearest.hit() || local.distance() < nearest.distance())) {
                // Position and normal come back in plot coordinates and are carried to the world;
                // the block is kept as the local march returned it, so later conversions can use
                // the sub-level's frame.
                nearest = new AcousticRayHit(true, space.toWorld(local.position()), local.distance(), local.block(),
                        local.normal() == null ? null : space.directionToWorld(local.normal()));
            }
        }
        return nearest;
    }

    /**
     * A point in a block or fluid of a sub-level belongs to that sub-level, the source's own first;
     * elsewhere it belongs to the level.
     */
    @Override
    public AcousticBlockRef blockAt(Vec3 pos) {
        // Source spaces are tried first, then every space whose plot holds the point. A space may
        // appear twice; that is harmless because the first match returns.
        List<SableAcousticSpace> candidates = new ArrayList<>(sourceCandidates);
        candidates.addAll(snapshot.candidatesForPoint(pos));
        for (SableAcousticSpace space : candidates) {
            BlockPos local = BlockPos.containing(space.toLocal(pos));
            // The plot box is wider than the solid content, so an air cell with no fluid inside a
            // plot falls through to later candidates and finally to the level's block at that
            // world position.
            if (space.containsWorldPosition(pos)
                    && (!space.getBlockState(local).isAir() || !space.getFluidState(local).isEmpty())) {
                return new AcousticBlockRef(space, local);
            }
        }
        // Block positions are floored with containing, so a point at (1.5, 64.2, -0.3) maps to
        // block (1, 64, -1).
        return new AcousticBlockRef(rootSpace, BlockPos.containing(pos));
    }

    /**
     * Only the latest publication speaks for the level, and only while the level is current.
     */
    @Override
    public boolean isSegmentAuthoritative(Vec3 start, Vec3 end) {
        // Both must hold: this snapshot is still the latest publication, and the level it was
        // built for is still the client's level.
        return currentPublication && Minecraft.getInstance().level == level;
    }

    @Override
    public AcousticDomainKey acousticDomainKey() {
        return AcousticDomainKey.of(level, "sable:" + level.dimension().location());
    }

    @Override
    public Object geometryCacheIdentity() {
        // The same for every publication on one level; membership changes show only through
        // acousticVersion.
        return List.of("sable", level);
    }

    @Override
    public Vec3 toLocalPosition(AcousticBlockRef block_ref, Vec3 world_pos) {
        // A ref to any other space, such as the root, is already in world coordinates and passes
        // through.
        return block_ref.space() instanceof SableAcousticSpace space ? space.toLocal(world_pos) : world_pos;
    }

    @Override
    public Vec3 toWorldPosition(AcousticBlockRef block_ref, Vec3 local_pos) {
        return block_ref.space() instanceof SableAcousticSpace space ? space.toWorld(local_pos) : local_pos;
    }

    @Override
    public Vec3 toLocalDirection(AcousticBlockRef block_ref, Vec3 world_dir) {
        return block_ref.space() instanceof SableAcousticSpace space ? space.directionToLocal(world_dir) : world_dir;
    }

    @Override
    public Vec3 toWorldDirection(AcousticBlockRef block_ref, Vec3 local_dir) {
        return block_ref.space() instanceof SableAcousticSpace space ? space.directionToWorld(local_dir) : local_dir;
    }

    @Override
    @Nullable
    public Vec3 toWorldPosition(String access_space_id, Vec3 local_pos) {
        // The root id maps to itself; an id absent from this snapshot's map yields null instead of
        // a guessed frame.
        if (RootAcousticSpace.ID.equals(access_space_id)) {
            return local_pos;
        }
        SableAcousticSpace space = snapshot.byAcousticId().get(access_space_id);
        return space == null ? null : space.toWorld(local_pos);
    }

    @Override
    @Nullable
    public Vec3 toLocalPosition(String access_space_id, Vec3 world_pos) {
        if (RootAcousticSpace.ID.equals(access_space_id)) {
            return world_pos;
        }
        SableAcousticSpace space = snapshot.byAcousticId().get(access_space_id);
        return space == null ? null : space.toLocal(world_pos);
    }

    @Override
    @Nullable
    public Vec3 toWorldDirection(String access_space_id, Vec3 local_dir) {
        if (RootAcousticSpace.ID.equals(access_space_id)) {
            return local_dir;
        }
        SableAcousticSpace space = snapshot.byAcousticId().get(access_space_id);
        return space == null ? null : space.directionToWorld(local_dir);
    }

    @Override
    public AcousticSceneInfo sceneInfo() {
        return AcousticSceneInfo.sable();
    }

    /**
     * Moves with the level's blocks and with Sable membership.
     */
    @Override
    public long acousticVersion() {
        // The root version is multiplied by a large odd constant before membership is added, so a
        // step in either changes the sum; with root version 0 the result is just the membership
        // version. Overflow wraps silently.
        return rootTopologyVersion * 0x100000001B3L + snapshot.membershipVersion();
    }

    @Override
    public long relativePoseSignature(List<String> spaceIds) {
        // With no ids or a single one there is no relative pose to describe, so the signature is
        // 0.
        if (spaceIds == null || spaceIds.size() <= 1) {
            return 0L;
        }
        // The TreeSet sorts and de-duplicates, so the order or repetition of ids does not change
        // what is signed.
        return SableAcousticWorldProvider.relativePoseSignature(snapshot, new TreeSet<>(spaceIds));
    }
}
