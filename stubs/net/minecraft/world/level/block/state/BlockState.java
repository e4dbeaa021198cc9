// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block by id; every
// block but air is a full solid cube.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceLocation;

public final class BlockState {
    public static final BlockState AIR = new BlockState(ResourceLocation.fromNamespaceAndPath("minecraft", "air"));

    private final ResourceLocation block;

    public BlockState(ResourceLocation block) {
        this.block = block;
    }

    public ResourceLocation block() {
        return block;
    }

    public boolean isAir() {
        // Only minecraft:air counts, whereas in Minecraft cave air and void air are air too.
        return AIR.block.equals(block);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block.equals(block);
    }

    @Override
    public int hashCode() {
        return block.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
