package com.brivenia.soundphysics.world;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The read view of a client level that acoustic geometry uses.
 */
public final class ClientLevelProxy {
    private final ClientLevel level;

    public ClientLevelProxy(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel level() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Reads go straight to the level, so they see its state at the time of the call.
        return level.getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    /**
     * Geometry built from this view may be shared by everything that reads the same level.
     */
    public Object acousticGeometryCacheIdentity() {
        // The identity is the level itself, so separate proxies over one level share geometry, and
        // a new proxy for the same level keeps the same identity.
        return level;
    }
}
