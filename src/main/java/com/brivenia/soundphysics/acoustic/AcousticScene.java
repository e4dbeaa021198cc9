/*
 * Geometry that acoustic code queries through ray casts and block lookups, with optional
 * world/local transforms and version hooks. Each default assumes one untransformed space at
 * version 0, so implementations override only what they support.
 */
package com.brivenia.soundphysics.acoustic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public interface AcousticScene {
    AcousticRayHit rayCast(Vec3 start, Vec3 end, @Nullable AcousticBlockRef start_ref);

    AcousticBlockRef blockAt(Vec3 pos);

    default boolean isSegmentAuthoritative(Vec3 start, Vec3 end) {
        return false;
    }

    default AcousticDomainKey acousticDomainKey() {
        return AcousticDomainKey.unknown();
    }

    default Object geometryCacheIdentity() {
        return this;
    }

    default Vec3 toLocalPosition(AcousticBlockRef block_ref, Vec3 world_pos) {
        return world_pos;
    }

    default Vec3 toWorldPosition(AcousticBlockRef block_ref, Vec3 local_pos) {
        return local_pos;
    }

    default Vec3 toLocalDirection(AcousticBlockRef block_ref, Vec3 world_dir) {
        return world_dir;
    }

    default Vec3 toWorldDirection(AcousticBlockRef block_ref, Vec3 local_dir) {
        return local_dir;
    }

    /**
     * These access-space overloads may return null, for example for an unknown space id, and
     * callers must handle that; the defaults return the vector unchanged.
     */
    @Nullable
    default Vec3 toWorldPosition(String access_space_id, Vec3 local_pos) {
        return local_pos;
    }

    @Nullable
    default Vec3 toLocalPosition(String access_space_id, Vec3 world_pos) {
        return world_pos;
    }

    @Nullable
    default Vec3 toWorldDirection(String access_space_id, Vec3 local_dir) {
        return local_dir;
    }

    default AcousticSceneInfo sceneInfo() {
        return AcousticSceneInfo.unknown();
    }

    default long acousticVersion() {
        return 0L;
    }

    /**
     * The topology version falls back to acousticVersion(), so overriding only acousticVersion()
     * changes both.
     */
    default long acousticTopologyVersion() {
        return this.acousticVersion();
    }

    default boolean supportsExactCrossTickReflectionReuse() {
        return false;
    }

    default long relativePoseSignature(List<String> spaceIds) {
        // Zero or one space has no relative pose to track, so the signature is fixed at 0; with
        // more spaces acousticVersion() is returned, so the signature changes whenever that
        // version does.
        if (spaceIds == null || spaceIds.size() <= 1) {
            return 0L;
        }
        return this.acousticVersion();
    }
}
