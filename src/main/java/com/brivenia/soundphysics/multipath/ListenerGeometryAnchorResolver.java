/*
 * Finds the anchor cell for the listener in three tries: the listener's own cell, a remembered
 * hint, then a search of nearby cells. The first free-air region of the chosen cell is returned.
 * The lookup space and block always stay the listener's own, even when the anchor moves. Each
 * Resolution can produce the Hint for the next call.
 */
package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;
import com.brivenia.soundphysics.acoustic.AcousticScene;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the free-air region the listener hears from: the region of the listener's own cell, or,
 * when that cell is solid, the nearest free cell within two cells. The last anchor is a hint that
 * is tried first while the topology version is unchanged.
 */
final class ListenerGeometryAnchorResolver {
    /**
     * A cell may be at most this many cells from the listener's cell on every axis, for both the
     * search and the hint. The search box is therefore 5×5×5 = 125 cells.
     */
    private static final int SEARCH_RADIUS = 2;

    private ListenerGeometryAnchorResolver() {
    }

    static Resolution resolve(AcousticScene scene, Vec3 listenerPosition, @Nullable Hint hint, long topologyVersion,
                              MultipathStructuralTopologyCache.WorkSession work) {
        AcousticBlockRef seed;
        Vec3 local;
        // Any runtime failure of the scene lookup is treated as a null lookup, so it yields
        // LOOKUP_FAILED and never throws.
        try {
            seed = scene.blockAt(listenerPosition);
            local = scene.toLocalPosition(seed, listenerPosition);
        } catch (RuntimeException exception) {
            seed = null;
            local = null;
        }
        if (seed == null || local == null) {
            return new Resolution(false, false, listenerPosition, listenerPosition, listenerPosition, null, "unknown",
                    BlockPos.containing(listenerPosition), null, 0.0D, Reason.LOOKUP_FAILED);
        }
        String spaceId = seed.space().acousticId();
        CollisionShapeTopology.Topology own = work.topology(seed);
        // A free listener cell wins outright with zero displacement; the hint is consulted only
        // when this cell is solid.
        if (!own.components().isEmpty()) {
            return new Resolution(true, true, listenerPosition, listenerPosition, local, seed, spaceId, seed.pos(),
                    own.components().getFirst(), 0.0D, Reason.EXACT);
        }
        // A hint is used only if the topology version is unchanged, the space is the same and it
        // lies within the search box. It is also rechecked for free air, since a stale hint must
        // not anchor inside geometry.
        if (hint != null && hint.topologyVersion() == topologyVersion && hint.ref().space().equals(seed.space())
                && near(hint.ref().pos(), seed.pos())) {
            CollisionShapeTopology.Topology hinted = work.topology(hint.ref());
            if (!hinted.components().isEmpty()) {
                return displaced(scene, listenerPosition, hint.ref(), hinted, spaceId, seed.pos(), Reason.HINT);
            }
        }
        AcousticBlockRef nearest = null;
        CollisionShapeTopology.Topology nearestTopology = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dy = -SEARCH_RADIUS; dy <= SEARCH_RADIUS; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    BlockPos pos = seed.pos().offset(dx, dy, dz);
                    // Squared distances from cell centres to the listener's local position. For a
                    // listener at its cell's centre, face neighbours score 1, edge neighbours 2
                    // and corners 3.
                    double distance = center(pos).distanceToSqr(local);
                    // Ties keep the cell found first in dx, dy, dz loop order. Cells that cannot
                    // be closer skip the topology lookup.
                    if (distance >= nearestDistance) {
                        continue;
                    }
                    AcousticBlockRef candidate = new AcousticBlockRef(seed.space(), pos);
                    CollisionShapeTopology.Topology topology = work.topology(candidate);
                    if (!topology.components().isEmpty()) {
                        nearest = candidate;
                        nearestTopology = topology;
                        nearestDistance = distance;
                    }
                }
            }
        }
        if (nearest == null) {
            return new Resolution(false, false, listenerPosition, listenerPosition, local, null, spaceId, seed.pos(),
                    null, 0.0D, Reason.NO_FREE_COMPONENT);
        }
        return displaced(scene, listenerPosition, nearest, nearestTopology, spaceId, seed.pos(), Reason.NEAREST_FREE);
    }

    /**
     * The anchor sits at the centre of the anchor cell. Displacement is the world distance the
     * listener was moved to reach it.
     */
    private static Resolution displaced(AcousticScene scene, Vec3 listenerPosition, AcousticBlockRef anchor,
                                        CollisionShapeTopology.Topology topology, String lookupSpaceId,
                                        BlockPos lookupPosition, Reason reason) {
        Vec3 local = center(anchor.pos());
        Vec3 world = scene.toWorldPosition(anchor, local);
        return new Resolution(true, false, listenerPosition, world, local, anchor, lookupSpaceId, lookupPosition,
                topology.components().getFirst(), world.distanceTo(listenerPosition), reason);
    }

    /**
     * Per-axis (cube) distance, matching the search box rather than a sphere.
     */
    private static boolean near(BlockPos first, BlockPos second) {
        return Math.abs(first.getX() - second.getX()) <= SEARCH_RADIUS
                && Math.abs(first.getY() - second.getY()) <= SEARCH_RADIUS
                && Math.abs(first.getZ() - second.getZ()) <= SEARCH_RADIUS;
    }

    /**
     * Centre of a cell in the space's local coordinates.
     */
    static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    enum Reason {
        EXACT,
        HINT,
        NEAREST_FREE,
        LOOKUP_FAILED,
        NO_FREE_COMPONENT
    }

    record Hint(AcousticBlockRef ref, long topologyVersion) {
    }

    /**
     * Without a resolved anchor, the anchor ref and component are null and the anchor positions
     * repeat the listener's.
     */
    record Resolution(boolean resolved, boolean exact, Vec3 trueWorldPosition, Vec3 anchorWorldPosition,
                      Vec3 anchorLocalPosition, @Nullable AcousticBlockRef anchorRef, String lookupSpaceId,
                      BlockPos lookupBlockPosition, @Nullable CollisionShapeTopology.Component component,
                      double displacement, Reason reason) {
        @Nullable
        Hint hint(long topologyVersion) {
            // Both exact and displaced resolutions become hints, tagged with the caller's topology
            // version.
            return resolved ? new Hint(anchorRef, topologyVersion) : null;
        }
    }
}
