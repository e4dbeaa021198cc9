package com.brivenia.soundphysics.propeller;

import java.util.Locale;

import net.minecraft.util.Mth;

/**
 * Target and power arithmetic behind PropellerExposureRecovery. Gains and cutoffs are in [0, 1]
 * and power is gain squared, the mean-square convention of the multipath energy cap.
 */
public final class ExposureRecoveryPowerCore {
    private static final double EPSILON = 1.0e-12D;
    /**
     * Same margin as the caller's cutoff-only checks, so a cutoff counts as raised here exactly when
     * PropellerExposureRecovery treats it as raised.
     */
    private static final float RAISE_MARGIN = 1.0e-6F;

    private ExposureRecoveryPowerCore() {
    }

    /**
     * The floor modes mirror PropellerOutsideExposure.applyExposure and the occlusion mode mirrors
     * applyOcclusionReduction. Without config, or with no exposure past the start, the target is
     * the blocked sound itself.
     */
    public static Target computeTarget(TargetRequest request) {
        // Inputs are normalized first, so every early return below reports blocked values already
        // in [0, 1].
        float blockedGain = unitFloat(request.blockedGain());
        float blockedCutoff = unitFloat(request.blockedCutoff());
        double exposure = unit(request.exposure());
        if (!request.configPresent()) {
            return new Target(blockedGain, blockedCutoff, blockedGain, blockedCutoff, exposure, "no_config");
        }
        if (exposure <= 0.0D) {
            return new Target(blockedGain, blockedCutoff, blockedGain, blockedCutoff, exposure, "exposure_below_start");
        }

        TargetMode mode = request.mode() == null ? TargetMode.MINIMUM_FLOOR : request.mode();
        float targetGain;
        float targetCutoff;
        if (mode == TargetMode.OCCLUSION_REDUCTION) {
            double occlusion = request.combinedBlockedOcclusion();
            float absorption = request.absorptionCoeff();
            if (!Double.isFinite(occlusion) || !Float.isFinite(absorption)) {
                return new Target(blockedGain, blockedCutoff, blockedGain, blockedCutoff, exposure, "invalid_occlusion");
            }
            // Example: occlusion 2.0, blend 0.5 and minimum scale 0.4 give 1.4; with absorption
            // 1.0 the transmission rises from exp(-2.0) ≈ 0.135 to exp(-1.4) ≈ 0.247.
            double blend = unit(exposure * request.occlusionReductionStrength());
            // A non-finite scale reduces nothing.
            double minimumScale = Double.isFinite(request.minOcclusionScale())
                    ? Mth.clamp(request.minOcclusionScale(), 0.0D, 1.0D)
                    : 1.0D;
            // Negative occlusion counts as none, so the exponent below never pushes transmission
            // above exp(0) = 1.
            double blockedOcclusion = Math.max(0.0D, occlusion);
            // Blend 0 keeps the blocked occlusion and blend 1 scales it all the way down to
            // blockedOcclusion * minimumScale.
            double reducedOcclusion = Mth.lerp(blend, blockedOcclusion, blockedOcclusion * minimumScale);
            // A negative absorption counts as 0, which gives transmission 1.
            double transmission = Math.exp(-reducedOcclusion * Math.max(0.0F, absorption));
            // The blocked values already carry the far-field and DH multipliers, so the reduced
            // transmission is scaled into the same domain before it is compared with them.
            targetGain = unitFloat(transmission
                    * multiplier(request.farFieldGainMultiplier())
                    * multiplier(request.dhGainMultiplier()));
            targetCutoff = unitFloat(transmission
                    * multiplier(request.farFieldCutoffMultiplier())
                    * multiplier(request.dhCutoffMultiplier()));
        } else {
            // Floors grow linearly with exposure: exposure 0.5, minimum gain 0.4 and scale 0.5
            // give a gain floor of 0.1.
            double strongFloorScale = unit(request.strongFloorScale());
            float gainFloor = unitFloat(exposure * request.minGainAtFullExposure() * strongFloorScale);
            float cutoffFloor = unitFloat(exposure * request.minCutoffAtFullExposure() * strongFloorScale);
            // A floor only lifts: a blocked value already above it is kept as it is.
            float flooredGain = Math.max(blockedGain, gainFloor);
            float flooredCutoff = Math.max(blockedCutoff, cutoffFloor);
            if (mode == TargetMode.LEGACY_BLENDED_FLOOR) {
                // Legacy mode moves only part of the way to the floor: strength 0.5, blocked 0.2
                // and floor 0.6 give 0.4.
                targetGain = unitFloat(Mth.lerp(unit(request.gainCompensationStrength()), blockedGain, flooredGain));
                targetCutoff = unitFloat(Mth.lerp(unit(request.cutoffCompensationStrength()), blockedCutoff, flooredCutoff));
            } else {
                targetGain = flooredGain;
                targetCutoff = flooredCutoff;
            }
        }
        // The Target constructor lifts a target below the blocked value back to it, so a
        // transmission under the blocked sound (one already raised by a near-field floor, say)
        // recovers nothing.
        boolean raised = targetGain > blockedGain + RAISE_MARGIN || targetCutoff > blockedCutoff + RAISE_MARGIN;
        // The reason names the mode only when gain or cutoff rises past the margin; otherwise it
        // is no_improvement.
        return new Target(
                blockedGain,
                blockedCutoff,
                targetGain,
                targetCutoff,
                exposure,
                raised ? mode.name().toLowerCase(Locale.ROOT) : "no_improvement");
    }

    /**
     * The cap is a mean-square energy like multipath_energy_cap, so it limits target power, not
     * target gain: cap 0.25 holds a 0.8 target gain to 0.25 power (gain 0.5). A cap below blocked
     * power leaves nothing recoverable and a target power under the blocked power. A NaN cap
     * grants no recovery, a negative cap counts as 0 and an infinite cap as no limit.
     */
    public static PowerBudget powerBudget(Target target, double configuredCap) {
        double blockedPower = square(target.blockedGain());
        double cap = Double.isNaN(configuredCap) ? blockedPower : Math.max(0.0D, configuredCap);
        double targetPower = Math.min(square(target.targetGain()), cap);
        // Example: blocked gain 0.3 (power 0.09) and target gain 0.6 (power 0.36) under cap 1
        // leave 0.27 recoverable. The difference is held at 0, so it is never negative.
        return new PowerBudget(blockedPower, targetPower, Math.max(0.0D, targetPower - blockedPower));
    }

    /**
     * Route-less recovery: the direct path takes the whole target power and the full target
     * cutoff. It is authorized only when asked and when either the gain or the cutoff can rise, so
     * a cutoff-only recovery with no gain headroom still counts.
     */
    public static ScalarAllocation allocateScalar(Target target, boolean authorized, double configuredCap) {
        PowerBudget budget = powerBudget(target, configuredCap);
        // EPSILON keeps rounding residue in the power difference from counting as headroom.
        boolean gainHeadroom = budget.recoverablePower() > EPSILON;
        // Uses the same margin as computeTarget, so a target raised only in cutoff passes here
        // too.
        boolean cutoffHeadroom = target.targetCutoff() > target.blockedCutoff() + RAISE_MARGIN;
        if (!authorized || (!gainHeadroom && !cutoffHeadroom)) {
            // Unauthorized or with nothing to raise, the blocked sound passes through with no
            // recovery power.
            return new ScalarAllocation(false, target.blockedGain(), target.blockedCutoff(), 0.0D);
        }
        // max(blocked, target) power limited to the target is the target power itself; under a
        // cap below blocked power that puts direct gain below the blocked gain.
        float directGain = gainForPower(budget.targetPower());
        // The recovery power is never negative and never more than the budget's recoverable power.
        double directRecoveryPower = Math.min(
                budget.recoverablePower(),
                Math.max(0.0D, square(directGain) - budget.blockedPower()));
        return new ScalarAllocation(true, directGain, target.targetCutoff(), directRecoveryPower);
    }

    private static double square(float value) {
        // Widened to double before multiplying, so the square carries no extra float rounding.
        return (double) value * value;
    }

    /**
     * The float square root can round up; one ulp down keeps square(gain) within the requested
     * power, which the caller's cap checks rely on.
     */
    private static float gainForPower(double power) {
        // Non-finite or non-positive power maps to gain 0.
        if (!Double.isFinite(power) || power <= 0.0D) {
            return 0.0F;
        }
        float gain = (float) Math.sqrt(power);
        if (square(gain) > power) {
            gain = Math.nextDown(gain);
        }
        return gain;
    }

    /**
     * Non-finite values become 0, which fails closed: a 0 target never rises above the blocked
     * sound.
     */
    private static double unit(double value) {
        return Double.isFinite(value) ? Mth.clamp(value, 0.0D, 1.0D) : 0.0D;
    }

    private static float unitFloat(double value) {
        return (float) unit(value);
    }

    private static double multiplier(float value) {
        // A non-finite or negative multiplier gives 0. The resulting target is then lifted back to
        // the blocked value by the Target constructor, rather than inflated.
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0D;
    }

    /**
     * MINIMUM_FLOOR is CompensationMode.FLOOR_DIRECT; the other two keep their names.
     */
    public enum TargetMode {
        OCCLUSION_REDUCTION,
        LEGACY_BLENDED_FLOOR,
        MINIMUM_FLOOR
    }

    /**
     * exposure is the compensation exposure, already past the start..full smoothstep.
     * strongFloorScale is 0.5 under strong DH and 1 otherwise and applies to the floor modes only.
     * The far-field and DH multipliers apply to the occlusion mode only.
     */
    public record TargetRequest(
            boolean configPresent,
            TargetMode mode,
            float blockedGain,
            float blockedCutoff,
            double combinedBlockedOcclusion,
            float absorptionCoeff,
            double exposure,
            float farFieldGainMultiplier,
            float farFieldCutoffMultiplier,
            float dhGainMultiplier,
            float dhCutoffMultiplier,
            double occlusionReductionStrength,
            double minOcclusionScale,
            double minGainAtFullExposure,
            double minCutoffAtFullExposure,
            double gainCompensationStrength,
            double cutoffCompensationStrength,
            double strongFloorScale
    ) {
    }

    public record Target(
            float blockedGain,
            float blockedCutoff,
            float targetGain,
            float targetCutoff,
            double effectiveExposure,
            String reason
    ) {
        /**
         * The caller also builds targets directly, so every target is normalized here: values in
         * [0, 1], non-finite values at 0, targets never below the blocked values and a non-null
         * reason.
         */
        public Target {
            blockedGain = unitFloat(blockedGain);
            blockedCutoff = unitFloat(blockedCutoff);
            // The blocked value is clamped first, so the max compares two values in the same range
            // and the target is never below it.
            targetGain = Math.max(blockedGain, unitFloat(targetGain));
            targetCutoff = Math.max(blockedCutoff, unitFloat(targetCutoff));
            effectiveExposure = unit(effectiveExposure);
            reason = reason == null ? "unknown" : reason;
        }
    }

    public record PowerBudget(double blockedPower, double targetPower, double recoverablePower) {
    }

    public record ScalarAllocation(boolean authorized, float directGain, float directCutoff, double directRecoveryPower) {
    }
}
