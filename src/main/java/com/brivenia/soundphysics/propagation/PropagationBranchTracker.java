package com.brivenia.soundphysics.propagation;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * Keeps one continuous image of a source across receive times. A subsonic source has one root; a
 * supersonic one can have two, one on each side of the arrival minimum, and jumping between them
 * would replay or skip sound.
 */
public final class PropagationBranchTracker {
    /**
     * Emission time may step against its branch's direction by this much, in seconds, to absorb
     * rounding.
     */
    private static final double EMISSION_TIME_TOLERANCE_SECONDS = 1.0E-6D;

    /**
     * False until the first selection and after reset; while false, any root can continue.
     */
    private boolean tracking;
    private double lastEmissionTime;
    /**
     * 1 for a positive arrival derivative, -1 for a negative one, 0 when only tangent roots were
     * chosen since tracking began.
     */
    private int lastDirection;

    public void reset() {
        tracking = false;
        lastEmissionTime = 0.0D;
        lastDirection = 0;
    }

    /**
     * A root continues the tracked branch when its arrival derivative has the same sign and its
     * emission time moves the way that sign implies: forward while the derivative is positive,
     * backward on a supersonic approach. A tangent root joins either branch.
     */
    public boolean canContinue(RetardedRoot root) {
        if (!tracking) return true;
        int direction = direction(root);
        // A non-tangent root on the other side of the arrival minimum breaks the branch.
        if (direction != 0 && lastDirection != 0 && direction != lastDirection) return false;
        // A tangent root takes the branch's direction; if both are 0 the branch is treated as
        // moving forward.
        int moving = direction != 0 ? direction : lastDirection;
        double step = root.emissionTime() - lastEmissionTime;
        // Example: tracked emission at 5.0 s moving forward; a root at 4.9999995 s still
        // continues, one at 4.9 s does not.
        return moving >= 0 ? step >= -EMISSION_TIME_TOLERANCE_SECONDS : step <= EMISSION_TIME_TOLERANCE_SECONDS;
    }

    /**
     * Prefers the continuing root nearest in emission time. Without one, or with several roots and
     * no tracked branch, the latest emission is taken and marked untrusted. The choice becomes the
     * tracked branch.
     */
    public Selection select(RetardedSolutionSet solutions) {
        // Nothing to select: the tracked branch is left as it was, not reset.
        if (solutions == null || solutions.isEmpty()) return new Selection(null, false);
        boolean wasTracking = tracking;
        RetardedRoot continuing = solutions.roots().stream().filter(this::canContinue)
                .min(Comparator.comparingDouble(root -> Math.abs(root.emissionTime() - lastEmissionTime)))
                .orElse(null);
        // A lone root with no tracked branch is trusted; several roots without a branch are
        // ambiguous.
        boolean trusted = continuing != null && (wasTracking || solutions.size() == 1);
        RetardedRoot chosen = trusted ? continuing
                : solutions.roots().stream().max(Comparator.comparingDouble(RetardedRoot::emissionTime)).orElseThrow();
        // Even an untrusted choice becomes the tracked branch, so the next call continues from it.
        tracking = true;
        lastEmissionTime = chosen.emissionTime();
        // A tangent root keeps the direction it was reached in.
        if (direction(chosen) != 0 || !wasTracking) lastDirection = direction(chosen);
        return new Selection(chosen, trusted);
    }

    private static int direction(RetardedRoot root) {
        return root.tangent() ? 0 : root.arrivalDerivative() > 0.0D ? 1 : -1;
    }

    public record Selection(@Nullable RetardedRoot root, boolean trusted) {}
}
