// Stand-in for Minecraft's net.minecraft.core.BlockPos (immutable integer block coordinate).
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    // asLong() layout, high to low bits: x (26 bits) | y (12 bits) | z (26 bits), each two's complement.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Y_SHIFT = XZ_BITS;
    private static final int X_SHIFT = XZ_BITS + Y_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block whose unit cube contains the given point (each coordinate floored). */
    public static BlockPos containing(Vec3 position) {
        return new BlockPos(Mth.floor(position.x), Mth.floor(position.y), Mth.floor(position.z));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** The neighbouring block one step in {@code direction}. */
    public BlockPos relative(Direction direction) {
        return new BlockPos(
                getX() + direction.getStepX(),
                getY() + direction.getStepY(),
                getZ() + direction.getStepZ());
    }

    /** Packs the coordinates into one long; distinct for x, z in [-2^25, 2^25) and y in [-2^11, 2^11). */
    public long asLong() {
        // Packs y above z, unlike Minecraft, which packs z above y; x is topmost in both.
        return ((getX() & XZ_MASK) << X_SHIFT)
                | ((getY() & Y_MASK) << Y_SHIFT)
                | (getZ() & XZ_MASK);
    }
}
