package com.brivenia.soundphysics.acoustic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * One block cell of one acoustic space, in that space's own coordinates. Equal by space and
 * position, so it can key maps.
 */
public record AcousticBlockRef(AcousticSpace space, BlockPos pos) {
    /**
     * Reads the space on each call, so the state is whatever the space holds now, not when the ref
     * was made.
     */
    public BlockState blockState() {
        return space.getBlockState(pos);
    }

    public FluidState fluidState() {
        return space.getFluidState(pos);
    }
}
