package com.brivenia.soundphysics.acoustic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The level in one untransformed frame. Rays march cell by cell through the blocks' collision
 * shapes; the scene speaks for its level while that level is the client's current one.
 */
public final class RootAcousticScene implements AcousticScene {
    private final RootAcousticSpace space;
    private final AcousticSceneInfo info;
    private final long topologyVersion;
    private final List<?> cacheIdentity;
    private final ClientLevel level;

    public RootAcousticScene(RootAcousticSpace space, AcousticSceneInfo info, long topologyVersion,
                             List<?> cacheIdentity, ClientLevel level) {
        this.space = space;
        this.info = info;
        this.topologyVersion = topologyVersion;
        // The copy keeps later changes to the caller's list out of the cache identity. List.copyOf
        // also rejects null elements.
        this.cacheIdentity = List.copyOf(cacheIdentity);
        this.level = level;
    }

    @Override
    public AcousticRayHit rayCast(Vec3 start, Vec3 end, @Nullable AcousticBlockRef start_ref) {
        return march(space, start, end, start_ref);
    }

    @Override
    public AcousticBlockRef blockAt(Vec3 pos) {
        return new AcousticBlockRef(space, BlockPos.containing(pos));
    }

    @Override
    public boolean isSegmentAuthoritative(Vec3 start, Vec3 end) {
        // Compares the level by identity. Once the client moves to another level, no segment of
        // this scene is authoritative, so probes on it fail.
        return Minecraft.getInstance().level == level;
    }

    @Override
    public AcousticDomainKey acousticDomainKey() {
        // The key includes the dimension id, so each dimension has its own domain.
        return AcousticDomainKey.of(level, "root:" + level.dimension().location());
    }

    @Override
    public Object geometryCacheIdentity() {
        return cacheIdentity;
    }

    @Override
    public AcousticSceneInfo sceneInfo() {
        return info;
    }

    @Override
    public long acousticVersion() {
        return topologyVersion;
    }

    /**
     * The level's geometry only changes with its version, so reflections may be reused across
     * ticks at the same version.
     */
    @Override
    public boolean supportsExactCrossTickReflectionReuse() {
        return true;
    }

    /**
     * Marches a ray cell by cell through one space, in that space's coordinates, and returns the
     * first cell whose block is solid, other than the ignored one. Every block but air fills its
     * cell.
     */
    public static AcousticRayHit march(AcousticSpace space, Vec3 start, Vec3 end, @Nullable AcousticBlockRef ignored) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        int x = Mth.floor(start.x);
        int y = Mth.floor(start.y);
        int z = Mth.floor(start.z);
        // A solid start cell hits at distance 0, with the normal against the ray; a zero-length
        // segment has no normal.
        if (solid(space, x, y, z, ignored)) {
            return new AcousticRayHit(true, start, 0.0D, new AcousticBlockRef(space, new BlockPos(x, y, z)),
                    length > 0.0D ? delta.scale(-1.0D / length) : null);
        }
        // Checked after the start cell, so a solid start still reports a hit.
        if (length < 1.0E-9D) {
            return AcousticRayHit.miss(end, length);
        }
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        // Steps are in fractions of the segment, so t = 1 is the end. With delta.x = 4, each x
        // cell takes 0.25.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.x);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.y);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(delta.z);
        double nextX = firstBoundary(start.x, x, stepX, deltaX);
        double nextY = firstBoundary(start.y, y, stepY, deltaY);
        double nextZ = firstBoundary(start.z, z, stepZ, deltaZ);
        while (true) {
            double t;
            Vec3 normal;
            // Ties go to X, then Y, then Z, so an edge or corner crossing steps one axis at a
            // time.
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                x += stepX;
                nextX += deltaX;
                // The face entered is the one on the stepped axis that faces back toward the
                // start.
                normal = new Vec3(-stepX, 0.0D, 0.0D);
            } else if (nextY <= nextZ) {
                t = nextY;
                y += stepY;
                nextY += deltaY;
                normal = new Vec3(0.0D, -stepY, 0.0D);
            } else {
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                normal = new Vec3(0.0D, 0.0D, -stepZ);
            }
            // Only a boundary beyond the end is a miss; one exactly at t = 1 is still checked.
            if (t > 1.0D) {
                return AcousticRayHit.miss(end, length);
            }
            if (solid(space, x, y, z, ignored)) {
                return new AcousticRayHit(true, start.add(delta.scale(t)), t * length,
                        new AcousticBlockRef(space, new BlockPos(x, y, z)), normal);
            }
        }
    }

    /**
     * The ray parameter, in fractions of the segment, at which the ray leaves its first cell on
     * one axis.
     */
    private static double firstBoundary(double start, int cell, int step, double delta) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        // Start 2.3 in cell 2 moving +x is 0.7 from the boundary, then scaled by that axis's step.
        double toBoundary = step > 0 ? cell + 1.0D - start : start - cell;
        return toBoundary * delta;
    }

    private static boolean solid(AcousticSpace space, int x, int y, int z, @Nullable AcousticBlockRef ignored) {
        BlockPos pos = new BlockPos(x, y, z);
        // The ignored cell only matches in its own space.
        if (ignored != null && ignored.space().equals(space) && ignored.pos().equals(pos)) {
            return false;
        }
        return !space.getBlockState(pos).isAir();
    }
}
