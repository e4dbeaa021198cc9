/*
 * Wraps one sub-level as a space over a shared Structure, a copy of its blocks and fluids in plot
 * coordinates, and the pose captured at construction. The constructor carries the eight plot
 * corners through the pose to get a world-aligned box used by mayIntersect; all conversions
 * between world and plot frames go through the same pose. Equality needs the same id and the same
 * Structure instance, so a recopied structure makes spaces unequal while hashCode, on the id
 * alone, stays consistent.
 */
package com.brivenia.soundphysics.integration.sable;

import com.brivenia.soundphysics.acoustic.AcousticSpace;

import dev.ryanhcode.sable.api.LevelPlot;
import dev.ryanhcode.sable.api.Pose;
import dev.ryanhcode.sable.api.SubLevel;
import dev.ryanhcode.sable.api.SubLevelContainer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * One Sable sub-level as an acoustic space: its blocks in plot coordinates, and the pose it had
 * when the snapshot was published. Two spaces are the same while they share an id and a structure.
 */
public final class SableAcousticSpace implements AcousticSpace {
    private final String acousticId;
    private final Structure structure;
    private final Pose pose;
    private final Vec3 worldMin;
    private final Vec3 worldMax;

    SableAcousticSpace(SubLevel subLevel, Structure structure, Pose pose) {
        this.acousticId = "sable:" + subLevel.id();
        this.structure = structure;
        this.pose = pose;
        LevelPlot plot = subLevel.plot();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Bits of the corner index choose min or max plus one on each axis; corner 5 (binary 101)
        // takes max x + 1, min y, max z + 1. The plus one covers the far face of the last block.
        for (int corner = 0; corner < 8; corner++) {
            Vec3 world = pose.transformPosition(new Vec3(
                    (corner & 1) == 0 ? plot.min().getX() : plot.max().getX() + 1,
                    (corner & 2) == 0 ? plot.min().getY() : plot.max().getY() + 1,
                    (corner & 4) == 0 ? plot.min().getZ() : plot.max().getZ() + 1));
            // The box of transformed corners encloses the rotated plot but can be larger than it.
            minX = Math.min(minX, world.x);
            minY = Math.min(minY, world.y);
            minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x);
            maxY = Math.max(maxY, world.y);
            maxZ = Math.max(maxZ, world.z);
        }
        this.worldMin = new Vec3(minX, minY, minZ);
        this.worldMax = new Vec3(maxX, maxY, maxZ);
    }

    @Override
    public String acousticId() {
        return acousticId;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Only non-air blocks are stored, so absent positions, including ones outside the plot,
        // read as air.
        return structure.blocks.getOrDefault(pos, BlockState.AIR);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Likewise only non-empty fluids are stored; anything absent reads as empty.
        return structure.fluids.getOrDefault(pos, FluidState.EMPTY);
    }

    public Vec3 toWorld(Vec3 local) {
        return pose.transformPosition(local);
    }

    public Vec3 toLocal(Vec3 world) {
        return pose.transformPositionInverse(world);
    }

    public Vec3 directionToWorld(Vec3 localDirection) {
        return pose.transformNormal(localDirection);
    }

    public Vec3 directionToLocal(Vec3 worldDirection) {
        return pose.transformNormalInverse(worldDirection);
    }

    /**
     * The face's unit step vector, rotated into the world by the pose.
     */
    public Vec3 normalToWorld(Direction direction) {
        return directionToWorld(new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ()));
    }

    /**
     * Inside the plot's box, carried to the world by the pose.
     */
    public boolean containsWorldPosition(Vec3 world) {
        // Tested in plot coordinates, so rotation is exact, unlike the world box; both ends of
        // each range are inclusive.
        Vec3 local = toLocal(world);
        LevelPlot plot = structure.plot;
        return local.x >= plot.min().getX() && local.x <= plot.max().getX() + 1
                && local.y >= plot.min().getY() && local.y <= plot.max().getY() + 1
                && local.z >= plot.min().getZ() && local.z <= plot.max().getZ() + 1;
    }

    /**
     * False only when the segment's bounds miss the space's world bounds.
     */
    boolean mayIntersect(Vec3 start, Vec3 end) {
        // Inclusive comparisons, so a segment that only touches the box still counts.
        return Math.max(start.x, end.x) >= worldMin.x && Math.min(start.x, end.x) <= worldMax.x
                && Math.max(start.y, end.y) >= worldMin.y && Math.min(start.y, end.y) <= worldMax.y
                && Math.max(start.z, end.z) >= worldMin.z && Math.min(start.z, end.z) <= worldMax.z;
    }

    Pose pose() {
        return pose;
    }

    Structure structure() {
        return structure;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SableAcousticSpace space && space.acousticId.equals(acousticId)
                && space.structure == structure;
    }

    @Override
    public int hashCode() {
        // The id alone, so spaces that are equal always hash alike.
        return acousticId.hashCode();
    }

    /**
     * A copy of a sub-level's blocks and fluids, kept while the level, container, sub-level, plot,
     * mutation version, loaded chunks and bounds it was copied under are unchanged.
     */
    static final class Structure {
        private final SableAcousticStructuralAuthority authority;
        /**
         * The plot as copied; containsWorldPosition uses it rather than the sub-level's current
         * plot.
         */
        private final LevelPlot plot;
        private final Map<BlockPos, BlockState> blocks = new HashMap<>();
        private final Map<BlockPos, FluidState> fluids = new HashMap<>();

        private Structure(SableAcousticStructuralAuthority authority, LevelPlot plot) {
            this.authority = authority;
            this.plot = plot;
        }

        static Structure copy(ClientLevel level, SubLevelContainer container, SubLevel subLevel, long mutationVersion) {
            LevelPlot plot = subLevel.plot();
            // The authority records what the copy depended on: level, container, sub-level, plot,
            // mutation version, loaded chunk count and the six plot bounds.
            Structure structure = new Structure(new SableAcousticStructuralAuthority(level, container, subLevel, plot,
                    mutationVersion, plot.loadedChunkCount(), plot.min().getX(), plot.min().getY(), plot.min().getZ(),
                    plot.max().getX(), plot.max().getY(), plot.max().getZ()), plot);
            // Inclusive loops over every cell of the plot, so the cost grows with volume: a 16 by
            // 16 by 16 plot makes 4096 block reads and 4096 fluid reads.
            for (int x = plot.min().getX(); x <= plot.max().getX(); x++) {
                for (int y = plot.min().getY(); y <= plot.max().getY(); y++) {
                    for (int z = plot.min().getZ(); z <= plot.max().getZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // The blocks are read from the client level itself at the plot's own
                        // coordinates.
                        BlockState block = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        // Only non-air blocks and non-empty fluids are kept, which keeps the maps
                        // to the craft's content.
                        if (!block.isAir()) {
                            structure.blocks.put(pos, block);
                        }
                        if (!fluid.isEmpty()) {
                            structure.fluids.put(pos, fluid);
                        }
                    }
                }
            }
            return structure;
        }

        boolean reusableFor(ClientLevel level, SubLevelContainer container, SubLevel subLevel, long mutationVersion) {
            LevelPlot current = subLevel.plot();
            // Current values are passed for comparison with those recorded at copy time; reuse
            // holds only when the authority returns non-null.
            return authority.reusable(this, level, container, subLevel, current, mutationVersion,
                    current.loadedChunkCount(), current.min().getX(), current.min().getY(), current.min().getZ(),
                    current.max().getX(), current.max().getY(), current.max().getZ()) != null;
        }
    }
}
