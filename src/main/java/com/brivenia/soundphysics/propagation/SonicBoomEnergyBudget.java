package com.brivenia.soundphysics.propagation;

/**
 * Allocates generated energy to the three boom layers without exceeding the
 * global generated-layer cap or the per-layer gain cap.
 *
 * <p>These are not measured SI pressures. Mach, vehicle size, and receiver
 * distance supply authority.</p>
 */
public record SonicBoomEnergyBudget(double totalPower, double frontCrackPower,
                                    double rearShockPower, double pressureBodyPower,
                                    float frontCrackGain, float rearShockGain,
                                    float pressureBodyGain, float pitchVariation) {
    public static final double MAXIMUM_TOTAL_POWER = 0.90D;
    public static final float MAXIMUM_LAYER_GAIN = 0.95F;

    public SonicBoomEnergyBudget {
        // The total must equal the sum of the three layers within 1e-9, and pitch variation is
        // limited to ±0.025 with a small float margin.
        if (!unit(totalPower) || totalPower > MAXIMUM_TOTAL_POWER + 1.0E-12D
                || !unit(frontCrackPower) || !unit(rearShockPower) || !unit(pressureBodyPower)
                || Math.abs(totalPower - frontCrackPower - rearShockPower - pressureBodyPower) > 1.0E-9D
                || !gain(frontCrackGain) || !gain(rearShockGain) || !gain(pressureBodyGain)
                || !Float.isFinite(pitchVariation)
                || Math.abs(pitchVariation) > 0.0251F) {
            throw new IllegalArgumentException("Invalid sonic-boom energy budget");
        }
    }

    public static SonicBoomEnergyBudget allocate(SonicBoomArrival arrival) {
        if (arrival == null) {
            throw new IllegalArgumentException("arrival is required");
        }
        // Authority scales continuously with Mach. The total is floored above
        // zero, so a detected shock event always stays audible.
        double machAuthority = clamp((arrival.machNumber() - 1.0D) / 0.65D, 0.0D, 1.0D);
        // The size term is the geometric mean of length and radius divided by 16, clamped to
        // 0.25–1. For example, length 64 and radius 4 give sqrt(256)/16, which is 1.
        double sizeAuthority = clamp(Math.sqrt(arrival.effectiveLength()
                * arrival.effectiveRadius()) / 16.0D, 0.25D, 1.0D);
        // Distance weakens the total smoothly: at 768 blocks the factor is 1/sqrt(4), which is
        // 0.5.
        double distanceAuthority = 1.0D / Math.sqrt(1.0D + arrival.distanceToTangent() / 256.0D);
        double total = clamp((0.22D + 0.68D * machAuthority)
                        * (0.45D + 0.55D * sizeAuthority) * distanceAuthority,
                0.04D, MAXIMUM_TOTAL_POWER);
        // Split: front crack dominates, a smaller rear shock, and the
        // remainder goes to the pressure body.
        double front = total * 0.52D;
        double rear = total * 0.18D;
        // The body takes the remainder instead of 0.30 × total, so the sum check holds exactly up
        // to rounding.
        double body = total - front - rear;
        float variation = seededVariation(arrival.key());
        return new SonicBoomEnergyBudget(total, front, rear, body,
                gainFor(front), gainFor(rear), gainFor(body), variation);
    }

    public double summedLayerPower() {
        return frontCrackPower + rearShockPower + pressureBodyPower;
    }

    private static float gainFor(double power) {
        // Gain is the square root of power, capped at 0.95. For example, 0.468 × 0.52 gives 0.243,
        // so the gain is about 0.49.
        return (float) Math.min(MAXIMUM_LAYER_GAIN, Math.sqrt(Math.max(0.0D, power)));
    }

    private static float seededVariation(SonicBoomEventKey key) {
        // The mixer is deterministic on the key hash, so the same event key always gets the same
        // pitch offset. The low 16 bits map to ±0.025.
        long bits = (long) key.hashCode() * 0x9E3779B97F4A7C15L;
        bits ^= bits >>> 33;
        bits *= 0xFF51AFD7ED558CCDL;
        bits ^= bits >>> 33;
        double unit = (bits & 0xFFFFL) / 65535.0D;
        return (float) ((unit * 2.0D - 1.0D) * 0.025D);
    }

    private static boolean unit(double value) {
        return Double.isFinite(value) && value >= 0.0D && value <= 1.0D;
    }

    private static boolean gain(float value) {
        return Float.isFinite(value) && value >= 0.0F && value <= MAXIMUM_LAYER_GAIN;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
