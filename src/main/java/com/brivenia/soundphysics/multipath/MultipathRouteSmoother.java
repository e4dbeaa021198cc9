package com.brivenia.soundphysics.multipath;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Moves a route's presentation toward its target: the gain rises over the attack time and falls
 * over the release time, and cutoff, air and position follow at the same pace. A time is the
 * 99 % settling time of a first-order response. A new route starts silent at its target.
 */
public final class MultipathRouteSmoother {
    /**
     * ln(100), about 4.605 time constants, so after the full attack or release time exp(-4.605) =
     * 0.01 of the gap remains, which is 99 % settled.
     */
    private static final double SETTLING_TIME_CONSTANTS = Math.log(100.0D);
    private static final double SILENT_GAIN = 1.0E-4D;

    private MultipathRouteSmoother() {
    }

    public static State advance(@Nullable State previous, long nowNanos, double targetGain, double targetCutoff,
                                double targetRouteAir, Vec3 targetPosition, int attackMillis, int releaseMillis) {
        double gainTarget = finiteNonNegative(targetGain);
        // Cutoff is held to 0..1; a non-finite target for gain, cutoff or air counts as 0.
        double cutoffTarget = Math.min(1.0D, finiteNonNegative(targetCutoff));
        double airTarget = finiteNonNegative(targetRouteAir);
        if (previous == null) {
            // A new route starts at gain 0 so it fades in, while cutoff, air and position start at
            // the target and do not sweep.
            return new State(0.0D, cutoffTarget, airTarget, targetPosition, nowNanos);
        }
        // A clock that runs backwards gives 0 elapsed time, so alpha is 0 and the state holds.
        double elapsedMillis = Math.max(0.0D, (nowNanos - previous.nanos()) / 1_000_000.0D);
        // Equal or rising gain uses the attack time. Cutoff, air and position share whichever rate
        // the gain picked.
        int millis = gainTarget >= previous.gain() ? attackMillis : releaseMillis;
        // A time of zero or less counts as 1 ms. Example: 50 ms elapsed at a 100 ms attack gives 1
        // - exp(-2.303) = 0.9.
        double alpha = 1.0D - Math.exp(-elapsedMillis * SETTLING_TIME_CONSTANTS / Math.max(1, millis));
        // A non-finite target position keeps the old position, and the stored time never moves
        // backwards.
        return new State(
                previous.gain() + (gainTarget - previous.gain()) * alpha,
                previous.cutoff() + (cutoffTarget - previous.cutoff()) * alpha,
                previous.routeAir() + (airTarget - previous.routeAir()) * alpha,
                finite(targetPosition) ? previous.position().lerp(targetPosition, alpha) : previous.position(),
                Math.max(nowNanos, previous.nanos()));
    }

    /**
     * True once the gain has faded to silence, and for a route never presented.
     */
    public static boolean released(@Nullable State state) {
        // 1.0E-4 is -80 dB of gain.
        return state == null || state.gain() <= SILENT_GAIN;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    public record State(double gain, double cutoff, double routeAir, Vec3 position, long nanos) {
    }
}
