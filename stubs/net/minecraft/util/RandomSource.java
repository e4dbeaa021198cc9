// Stand-in for Minecraft's net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    long nextLong();

    static RandomSource create() {
        // Backed by java.util.Random and exposing only nextLong.
        return new Random()::nextLong;
    }
}
