// Stand-in for Sable's level plot: the box of level cells where a sub-level's own blocks are kept.
package dev.ryanhcode.sable.api;

import net.minecraft.core.BlockPos;

public record LevelPlot(BlockPos min, BlockPos max) {
    private static final int CHUNK = 16;

    public boolean contains(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * Every chunk column the plot covers is loaded with it.
     */
    public int loadedChunkCount() {
        int chunksX = Math.floorDiv(max.getX(), CHUNK) - Math.floorDiv(min.getX(), CHUNK) + 1;
        int chunksZ = Math.floorDiv(max.getZ(), CHUNK) - Math.floorDiv(min.getZ(), CHUNK) + 1;
        return chunksX * chunksZ;
    }
}
