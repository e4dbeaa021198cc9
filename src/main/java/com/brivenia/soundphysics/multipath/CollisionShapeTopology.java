package com.brivenia.soundphysics.multipath;

import com.brivenia.soundphysics.acoustic.AcousticBlockRef;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block's cell split into its connected free-air regions, each with the face rectangles
 * through which it opens onto the six cell faces (u and v run 0..1 across a face). Every block but
 * air fills its cell, which leaves no free air; an empty cell is one region open on every face.
 * Topologies are kept per block state.
 */
final class CollisionShapeTopology {
    private static final Map<BlockState, Topology> BY_STATE = new ConcurrentHashMap<>();
    private static final Topology OPEN = open();

    private CollisionShapeTopology() {
    }

    static Lookup lookup(AcousticBlockRef ref) {
        BlockState state = ref.blockState();
        // A hit returns the stored topology marked as a cache hit. Every result is cacheable.
        Topology cached = BY_STATE.get(state);
        if (cached != null) {
            return new Lookup(cached, true, true);
        }
        // Only air yields free air. Every other state, partial shapes included, gets the blocked
        // topology with no components.
        Topology topology = state.isAir() ? OPEN : Topology.blocked();
        // A concurrent miss may compute and store again; for a given state it stores the same
        // topology.
        BY_STATE.put(state, topology);
        return new Lookup(topology, false, true);
    }

    static void clear() {
        BY_STATE.clear();
    }

    private static Topology open() {
        Map<Direction, List<FacePatch>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, List.of(new FacePatch(direction, 0.0D, 1.0D, 0.0D, 1.0D)));
        }
        // The open cell is a single component, id 0, with one full-face patch on each of the six
        // faces.
        return new Topology(List.of(new Component(0, faces)));
    }

    record Lookup(Topology topology, boolean cacheHit, boolean cacheable) {
    }

    record Topology(List<Component> components) {
        private static final Topology BLOCKED = new Topology(List.of());

        static Topology blocked() {
            return BLOCKED;
        }
    }

    record Component(int id, Map<Direction, List<FacePatch>> faces) {
        boolean reaches(Direction direction) {
            // A face missing from the map counts the same as a face with no patches.
            return !faces.getOrDefault(direction, List.of()).isEmpty();
        }
    }

    record FacePatch(Direction face, double minU, double maxU, double minV, double maxV) {
    }
}
