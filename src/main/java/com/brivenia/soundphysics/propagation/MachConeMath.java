package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * Mach numbers against the configured speed of sound. Invalid input gives NaN, which never counts
 * as supersonic.
 */
public final class MachConeMath {
    private MachConeMath() {
    }

    public static boolean isSupersonic(Vec3 velocity, double speedOfSound) {
        // Strictly above 1, so exactly Mach 1 is not supersonic, and NaN compares false.
        return machNumber(velocity, speedOfSound) > 1.0D;
    }

    public static double machNumber(Vec3 velocity, double speedOfSound) {
        return velocity == null ? Double.NaN : machNumber(velocity.length(), speedOfSound);
    }

    public static double machNumber(double speed, double speedOfSound) {
        // A speed of sound of zero or less gives NaN, not infinity; zero speed gives Mach 0.
        if (!Double.isFinite(speed) || speed < 0.0D || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0D) {
            return Double.NaN;
        }
        // Example: 680 blocks per second at 340 gives Mach 2.
        return speed / speedOfSound;
    }
}
