// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid by id, or none.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    @Nullable
    private final ResourceLocation fluid;

    public FluidState(@Nullable ResourceLocation fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    @Nullable
    public ResourceLocation fluid() {
        return fluid;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the fluid id, whereas Minecraft fluid states also differ by level and
        // falling flag.
        return other instanceof FluidState state && java.util.Objects.equals(state.fluid, fluid);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(fluid);
    }

    @Override
    public String toString() {
        return "Fluid{" + (fluid == null ? "empty" : fluid) + "}";
    }
}
