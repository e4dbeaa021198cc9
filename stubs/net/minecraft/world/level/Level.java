// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension holding blocks and fluids
// and a game clock.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Level implements BlockGetter {
    private static final ResourceLocation DIMENSION_REGISTRY = ResourceLocation.fromNamespaceAndPath("minecraft", "dimension");

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, FluidState> fluids = new HashMap<>();
    private long gameTime;

    protected Level(ResourceLocation dimension) {
        this.dimension = ResourceKey.create(DIMENSION_REGISTRY, dimension);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any unset position reads as AIR at every height, whereas Minecraft returns void air
        // outside the build height.
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Fluids sit in a map apart from blocks, whereas in Minecraft a position's fluid comes
        // from its block state.
        return fluids.getOrDefault(pos, FluidState.EMPTY);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }

    public void setFluid(BlockPos pos, FluidState state) {
        if (state.isEmpty()) {
            fluids.remove(pos);
        } else {
            fluids.put(pos, state);
        }
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }
}
