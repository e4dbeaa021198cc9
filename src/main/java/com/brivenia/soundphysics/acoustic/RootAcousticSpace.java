/*
 * Answers the acoustic code's block and fluid lookups by passing each position unchanged to a
 * ClientLevelProxy, and reports the fixed id "root".
 */
package com.brivenia.soundphysics.acoustic;

import com.brivenia.soundphysics.world.ClientLevelProxy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The level's own blocks, in world coordinates. Two views of the same level are the same space.
 */
public final class RootAcousticSpace implements AcousticSpace {
    public static final String ID = "root";

    private final ClientLevelProxy level;

    public RootAcousticSpace(ClientLevelProxy level) {
        this.level = level;
    }

    @Override
    public String acousticId() {
        return ID;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public boolean equals(Object other) {
        // Compares what each proxy's level() returns by reference, not the proxies themselves;
        // hashCode takes the identity hash of that same object, so equal spaces always hash alike.
        return other instanceof RootAcousticSpace space && space.level.level() == level.level();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(level.level());
    }
}
