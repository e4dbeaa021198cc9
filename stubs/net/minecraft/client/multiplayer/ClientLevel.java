// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level the client shows.
// Where the mod's mixin would, every block change is reported to the mod's mutation tracker.
package net.minecraft.client.multiplayer;

import com.brivenia.soundphysics.world.ClientChunkMutationTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class ClientLevel extends Level {
    public ClientLevel(ResourceLocation dimension) {
        super(dimension);
    }

    @Override
    public void setBlock(BlockPos pos, BlockState state) {
        super.setBlock(pos, state);
        ClientChunkMutationTracker.onLevelMutated(this);
    }

    @Override
    public void setFluid(BlockPos pos, FluidState state) {
        super.setFluid(pos, state);
        ClientChunkMutationTracker.onLevelMutated(this);
    }
}
