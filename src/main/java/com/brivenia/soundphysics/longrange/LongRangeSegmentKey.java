package com.brivenia.soundphysics.longrange;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * One body segment of a train: the carriage at an index from the front of a train in a dimension.
 */
public record LongRangeSegmentKey(ResourceLocation dimension, UUID trainId, int carriageIndex) {
    @Override
    public String toString() {
        // The dimension, train id and carriage index joined by slashes. Equality uses all three.
        return dimension + "/" + trainId + "/" + carriageIndex;
    }
}
