package com.brivenia.soundphysics.acoustic;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The first solid block a ray met, in world coordinates: where it was entered, how far along the
 * ray, which block, and the world normal of the face entered. A miss has no block and ends at the
 * segment end. A ray that starts inside a solid block hits it at distance 0, against the ray.
 */
public record AcousticRayHit(boolean hit, Vec3 position, double distance, @Nullable AcousticBlockRef block,
                             @Nullable Vec3 normal) {
    /**
     * The position is the segment end and the distance is the whole segment length, with no block
     * and no normal.
     */
    public static AcousticRayHit miss(Vec3 end, double length) {
        return new AcousticRayHit(false, end, length, null, null);
    }
}
