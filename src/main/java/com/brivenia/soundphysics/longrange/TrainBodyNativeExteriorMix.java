package com.brivenia.soundphysics.longrange;

import java.util.List;

/**
 * How the exterior sound of a moving train divides between the body loop and the wheel loop of
 * each carriage: the wheels take a growing share of the power as the train speeds up, up to half
 * of it at full speed, and both loops rise in pitch with the speed.
 */
public final class TrainBodyNativeExteriorMix {
    /**
     * The speed, in blocks per second, at which the wheels reach their full share and the loops
     * their highest pitch.
     */
    private static final double FULL_SPEED_BLOCKS_PER_SECOND = 30.0D;

    private TrainBodyNativeExteriorMix() {
    }

    /**
     * For example a train at 15 blocks per second, either way, gives the wheels a quarter of the
     * power and both loops a pitch of 1.0.
     */
    public static List<Component> at(double speedBlocksPerSecond) {
        // A non-finite speed counts as standing still. The sign is ignored, and speeds past full
        // speed are capped at it.
        double fraction = Double.isFinite(speedBlocksPerSecond)
                ? Math.min(1.0D, Math.abs(speedBlocksPerSecond) / FULL_SPEED_BLOCKS_PER_SECOND)
                : 0.0D;
        double wheelPower = 0.5D * fraction;
        // Pitch runs from 0.8 at rest to 1.2 at full speed. The body keeps between all of the
        // power and half of it.
        double pitch = 0.8D + 0.4D * fraction;
        // The two power fractions always sum to 1.
        return List.of(new Component(ComponentRole.BODY_LOOP, 1.0D - wheelPower, pitch),
                new Component(ComponentRole.WHEEL_LOOP, wheelPower, pitch));
    }

    public record Component(ComponentRole role, double powerFraction, double basePitch) {
    }

    public enum ComponentRole {
        BODY_LOOP,
        WHEEL_LOOP
    }
}
