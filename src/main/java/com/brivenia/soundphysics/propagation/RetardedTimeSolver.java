package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Solves |L - p(t_e)| = c (t_r - t_e) for the emission times t_e whose sound reaches the listener L
 * at the receive time t_r, over a source path made of straight segments.
 *
 * <p>On a segment that starts at P at time t_i and moves at V, with D = L - P, T = t_r - t_i and
 * tau = t_e - t_i, squaring gives (V·V - c²) tau² + 2 (c² T - D·V) tau + (D·D - c² T²) = 0. Only
 * roots with tau inside the segment and t_e no later than t_r are kept, so the root squaring adds
 * (sound from the future) never survives.</p>
 */
public final class RetardedTimeSolver {
    private final Tolerances tolerances;

    public RetardedTimeSolver() {
        this(Tolerances.DEFAULT);
    }

    public RetardedTimeSolver(Tolerances tolerances) {
        // Must not be null: every solve reads it.
        this.tolerances = tolerances;
    }

    /**
     * Every root over the history's segments; segment i spans frames i and i + 1.
     */
    public RetardedSolutionSet solve(AcousticEmissionHistory history, Vec3 listener, double receiveTimeSeconds,
                                     double speedOfSound, ResourceKey<Level> dimension, long motionEpoch) {
        // Input is checked before the history, so a bad listener reports INVALID_INPUT even when
        // the dimension also differs.
        if (history == null || !validInput(listener, receiveTimeSeconds, speedOfSound, dimension, motionEpoch)) {
            return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.INVALID_INPUT);
        }
        RetardedSolutionSet.RejectionReason mismatch = historyMismatch(history, dimension, motionEpoch);
        if (mismatch != null) return RetardedSolutionSet.rejected(mismatch);
        // A history of n frames gives n - 1 segments; zero or one frame gives none, and the solve
        // returns NO_ROOT.
        ArrayList<AcousticTrajectorySegment> segments = new ArrayList<>(Math.max(0, history.size() - 1));
        for (int index = 0; index + 1 < history.size(); index++) {
            segments.add(segment(history, index));
        }
        return solve(segments, listener, receiveTimeSeconds, speedOfSound, dimension, motionEpoch);
    }

    /**
     * Every root over the given segments, deduplicated where neighbouring segments share an end
     * and numbered in emission order.
     */
    public RetardedSolutionSet solve(List<AcousticTrajectorySegment> segments, Vec3 listener,
                                     double receiveTimeSeconds, double speedOfSound,
                                     ResourceKey<Level> dimension, long motionEpoch) {
        if (segments == null || !validInput(listener, receiveTimeSeconds, speedOfSound, dimension, motionEpoch)) {
            return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.INVALID_INPUT);
        }
        ArrayList<RetardedRoot> found = new ArrayList<>(2);
        boolean degenerate = false;
        for (AcousticTrajectorySegment segment : segments) {
            // One bad segment rejects the whole solve rather than being skipped; zero-length
            // segments count as bad.
            if (segment == null || !segment.isFinite() || segment.endTimeSeconds() <= segment.startTimeSeconds()) {
                return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.INVALID_SEGMENT);
            }
            if (!dimension.equals(segment.dimension())) {
                return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.DIMENSION_MISMATCH);
            }
            if (segment.motionEpoch() != motionEpoch) {
                return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH);
            }
            // Every segment is solved even after a root is found, since a supersonic path can give
            // several.
            degenerate |= solveSegment(segment, listener, receiveTimeSeconds, speedOfSound, found);
        }
        // A degenerate segment rejects the solve only when no other segment gave a root.
        if (found.isEmpty() && degenerate) {
            return RetardedSolutionSet.rejected(RetardedSolutionSet.RejectionReason.DEGENERATE_EQUATION);
        }
        List<RetardedRoot> roots = deduplicate(found);
        return RetardedSolutionSet.of(roots, true, roots.stream().anyMatch(RetardedRoot::tangent));
    }

    /**
     * Tries the segment of the last committed root, then its neighbours. A root is returned only
     * when it is provably the only one: every segment of the history moves slower than sound, so
     * the receive time grows strictly with the emission time. Anything else returns null and the
     * caller solves the whole history.
     */
    public @Nullable RetardedRoot trySolveHintedUnique(AcousticEmissionHistory history, Vec3 listener,
                                                       double receiveTimeSeconds, double speedOfSound,
                                                       ResourceKey<Level> dimension, long motionEpoch,
                                                       HistorySearchState state) {
        // Cleared first, so every early null return leaves the hit as NONE.
        state.lastHit = HistorySearchState.Hit.NONE;
        // The hint applies only under the dimension, epoch and bit-identical speed of sound it was
        // committed with.
        if (!state.live || history == null
                || !validInput(listener, receiveTimeSeconds, speedOfSound, dimension, motionEpoch)
                || historyMismatch(history, dimension, motionEpoch) != null || !dimension.equals(state.dimension)
                || motionEpoch != state.motionEpoch
                || Double.doubleToLongBits(speedOfSound) != Double.doubleToLongBits(state.speedOfSound)) {
            return null;
        }
        // A negative index is treated as having no hint.
        int hinted = history.indexOfAppendSequence(state.segmentStartSequence);
        // Uniqueness must hold over the whole history, not only the three segments tried, or a
        // root elsewhere could be missed.
        if (hinted < 0 || !subsonicThroughout(history, speedOfSound)) return null;
        // Receive time only moves forward, so the later neighbour is tried before the earlier one.
        for (int offset : new int[] {0, 1, -1}) {
            int index = hinted + offset;
            // Skips offsets past either end; index + 1 must also be a frame.
            if (index < 0 || index + 1 >= history.size()) continue;
            ArrayList<RetardedRoot> found = new ArrayList<>(1);
            solveSegment(segment(history, index), listener, receiveTimeSeconds, speedOfSound, found);
            if (!found.isEmpty()) {
                state.lastHit = offset == 0 ? HistorySearchState.Hit.PREVIOUS_SEGMENT
                        : HistorySearchState.Hit.NEIGHBOR_SEGMENT;
                // With every segment subsonic there is at most one root, so the first is the only
                // one.
                return found.getFirst();
            }
        }
        // Null means no root near the hint, not that no root exists.
        return null;
    }

    /**
     * Adds the segment's roots to the list; returns true when the segment satisfies the equation
     * at every time and so has no single root.
     */
    private boolean solveSegment(AcousticTrajectorySegment segment, Vec3 listener, double receiveTime,
                                 double speedOfSound, List<RetardedRoot> out) {
        double start = segment.startTimeSeconds();
        // Emission can be no later than the receive time, nor past the segment's end.
        double maximumTau = Math.min(segment.endTimeSeconds(), receiveTime) - start;
        // The whole segment lies after the receive time, so none of its sound has arrived yet.
        if (maximumTau < -tolerances.timeEpsilonSeconds()) return false;
        Vec3 velocity = segment.velocity();
        Vec3 offset = listener.subtract(segment.startPosition());
        double total = receiveTime - start;
        double cc = speedOfSound * speedOfSound;
        double vv = velocity.lengthSqr();
        double dv = offset.dot(velocity);
        double dd = offset.lengthSqr();
        // Example: a still source 340 blocks away, c = 340, T = 2, after dividing by a gives tau²
        // - 4 tau + 3 = 0; tau = 1 is heard, tau = 3 falls after the receive time and is dropped.
        double a = vv - cc;
        double b = 2.0D * (cc * total - dv);
        double k = dd - cc * total * total;
        double epsilon = tolerances.quadraticEpsilon();
        // The tolerance scales with the squared speeds, so the test is relative rather than
        // absolute.
        if (Math.abs(a) <= epsilon * (vv + cc)) {
            // Moving at the speed of sound: the equation is linear in tau.
            if (Math.abs(b) <= epsilon * (Math.abs(cc * total) + Math.abs(dv) + 1.0D)) {
                // All three coefficients vanish: every tau solves the equation, which is reported
                // as degenerate.
                return Math.abs(k) <= epsilon * (dd + cc * total * total + 1.0D);
            }
            // Linear root tau = -k / b; b is not near zero here.
            accept(segment, listener, receiveTime, speedOfSound, -k / b, maximumTau, false, out);
            return false;
        }
        double discriminant = b * b - 4.0D * a * k;
        // A discriminant lost to rounding just below zero is a double root, not a miss.
        if (discriminant < 0.0D && -discriminant <= epsilon * (b * b + Math.abs(4.0D * a * k))) discriminant = 0.0D;
        // No real emission reaches the listener at this receive time.
        if (discriminant < 0.0D) return false;
        if (discriminant == 0.0D) {
            // Flagged as a double root regardless of its computed derivative.
            accept(segment, listener, receiveTime, speedOfSound, -b / (2.0D * a), maximumTau, true, out);
            return false;
        }
        // The stable form avoids cancelling b against the square root of the discriminant.
        double q = -0.5D * (b + Math.copySign(Math.sqrt(discriminant), b));
        // q / a and k / q are the two roots, since their product is k / a; q is nonzero because
        // the discriminant is positive.
        accept(segment, listener, receiveTime, speedOfSound, q / a, maximumTau, false, out);
        accept(segment, listener, receiveTime, speedOfSound, k / q, maximumTau, false, out);
        return false;
    }

    private void accept(AcousticTrajectorySegment segment, Vec3 listener, double receiveTime, double speedOfSound,
                        double tau, double maximumTau, boolean doubleRoot, List<RetardedRoot> out) {
        double slack = tolerances.parameterEpsilon();
        // Roots outside the range by up to the parameter slack are kept and clamped, so a root at
        // a segment end is not lost to rounding.
        if (!Double.isFinite(tau) || tau < -slack || tau > maximumTau + slack) return;
        double emissionTime = segment.startTimeSeconds() + Math.max(0.0D, Math.min(maximumTau, tau));
        Vec3 position = segment.positionAt(emissionTime);
        double delay = Math.max(0.0D, receiveTime - emissionTime);
        Vec3 toListener = listener.subtract(position);
        double distance = toListener.length();
        // Checks the unsquared equation at the clamped time, since clamping and rounding can move
        // the root off it.
        double residual = Math.abs(distance - speedOfSound * delay);
        // The residual is judged relative to the path length, so far sources get the same
        // relative precision as near ones.
        if (residual > tolerances.residualTolerance() * (1.0D + speedOfSound * delay)) return;
        // At zero distance the direction is undefined; 1 treats the root as ordinary rather than
        // tangent.
        double derivative = distance <= 0.0D ? 1.0D
                : 1.0D - segment.velocity().dot(toListener) / (distance * speedOfSound);
        boolean tangent = doubleRoot || Math.abs(derivative) <= tolerances.tangentDerivative();
        // Ordinal 0 for now; deduplicate renumbers every root.
        out.add(new RetardedRoot(segment.index(), emissionTime, position, delay, segment.velocity(), derivative,
                residual, tangent, 0));
    }

    /**
     * Roots closer than the merge interval are one root: at a shared segment end the same root
     * comes from both segments, and two roots of one segment that meet are a double root.
     */
    private List<RetardedRoot> deduplicate(List<RetardedRoot> found) {
        ArrayList<RetardedRoot> sorted = new ArrayList<>(found);
        // Sorting by emission time lets merging be a single pass and fixes the ordinal order.
        sorted.sort(Comparator.comparingDouble(RetardedRoot::emissionTime));
        ArrayList<RetardedRoot> merged = new ArrayList<>(sorted.size());
        for (RetardedRoot root : sorted) {
            RetardedRoot last = merged.isEmpty() ? null : merged.getLast();
            // Compared with the last kept root, so a chain of close roots collapses into one.
            if (last == null || root.emissionTime() - last.emissionTime() > tolerances.rootMergeSeconds()) {
                merged.add(root);
                continue;
            }
            // Two roots of one segment that meet form a double root, hence tangent.
            boolean tangent = last.tangent() || root.tangent() || last.segmentIndex() == root.segmentIndex();
            // Keeps the smaller residual; a tie keeps the earlier root.
            RetardedRoot kept = root.equationResidual() < last.equationResidual() ? root : last;
            merged.set(merged.size() - 1, withFlags(kept, tangent, 0));
        }
        // Ordinals are assigned after merging, so they run 0, 1, ... with no gaps in emission
        // order.
        for (int ordinal = 0; ordinal < merged.size(); ordinal++) {
            merged.set(ordinal, withFlags(merged.get(ordinal), merged.get(ordinal).tangent(), ordinal));
        }
        return merged;
    }

    /**
     * The receive time grows strictly with the emission time on a segment slower than sound by
     * more than the tangent tolerance, since its arrival derivative stays above that tolerance.
     */
    private boolean subsonicThroughout(AcousticEmissionHistory history, double speedOfSound) {
        // Example: c = 340 and tolerance 1e-6 give a limit of 339.99966 blocks per second.
        double limit = speedOfSound * (1.0D - tolerances.tangentDerivative());
        for (int index = 0; index + 1 < history.size(); index++) {
            AcousticEmissionFrame start = history.frameAt(index);
            AcousticEmissionFrame end = history.frameAt(index + 1);
            double reach = limit * (end.sourceTimeSeconds() - start.sourceTimeSeconds());
            // Squared distances avoid a square root; a segment exactly at the limit, or of zero
            // duration, fails.
            if (end.position().distanceToSqr(start.position()) >= reach * reach) return false;
        }
        return true;
    }

    private static AcousticTrajectorySegment segment(AcousticEmissionHistory history, int index) {
        AcousticEmissionFrame start = history.frameAt(index);
        AcousticEmissionFrame end = history.frameAt(index + 1);
        // Frames sharing a time give an infinite or NaN velocity, which the list solve rejects as
        // INVALID_SEGMENT.
        double duration = end.sourceTimeSeconds() - start.sourceTimeSeconds();
        // Dimension and epoch come from the start frame only.
        return new AcousticTrajectorySegment(index, start.sourceTimeSeconds(), end.sourceTimeSeconds(),
                start.position(), end.position().subtract(start.position()).scale(1.0D / duration),
                start.dimension(), start.motionEpoch());
    }

    /**
     * Null means the history matches.
     */
    private static @Nullable RetardedSolutionSet.RejectionReason historyMismatch(AcousticEmissionHistory history,
                                                                                ResourceKey<Level> dimension,
                                                                                long motionEpoch) {
        if (!dimension.equals(history.dimension())) return RetardedSolutionSet.RejectionReason.DIMENSION_MISMATCH;
        if (history.motionEpoch() != motionEpoch) return RetardedSolutionSet.RejectionReason.EPOCH_MISMATCH;
        return null;
    }

    private static boolean validInput(Vec3 listener, double receiveTime, double speedOfSound,
                                      ResourceKey<Level> dimension, long motionEpoch) {
        // A negative motion epoch is invalid; any finite receive time is accepted, including a
        // negative one.
        return listener != null && Double.isFinite(listener.x) && Double.isFinite(listener.y)
                && Double.isFinite(listener.z) && Double.isFinite(receiveTime) && Double.isFinite(speedOfSound)
                && speedOfSound > 0.0D && dimension != null && motionEpoch >= 0L;
    }

    private static RetardedRoot withFlags(RetardedRoot root, boolean tangent, int branchOrdinal) {
        return new RetardedRoot(root.segmentIndex(), root.emissionTime(), root.emissionPosition(),
                root.delaySeconds(), root.sourceVelocity(), root.arrivalDerivative(), root.equationResidual(),
                tangent, branchOrdinal);
    }

    /**
     * Residuals are relative to the path length; the tangent tolerance applies to the arrival
     * derivative; the merge interval and parameter slack are in seconds.
     */
    public record Tolerances(double timeEpsilonSeconds, double quadraticEpsilon, double residualTolerance,
                             double rootMergeSeconds, double tangentDerivative, double parameterEpsilon) {
        /**
         * In order: time epsilon 1e-9 s, quadratic 1e-12, residual 1e-6, merge 1e-7 s, tangent
         * 1e-6, parameter slack 1e-9 s.
         */
        public static final Tolerances DEFAULT = new Tolerances(1.0E-9D, 1.0E-12D, 1.0E-6D, 1.0E-7D, 1.0E-6D, 1.0E-9D);
    }

    /**
     * Remembers the segment of the last committed root by its frame's append sequence, which
     * survives evictions from the ring.
     */
    public static final class HistorySearchState {
        public enum Hit { NONE, PREVIOUS_SEGMENT, NEIGHBOR_SEGMENT }

        private boolean live;
        private long segmentStartSequence;
        private ResourceKey<Level> dimension;
        private long motionEpoch;
        private double speedOfSound;
        private Hit lastHit = Hit.NONE;

        public Hit lastHit() {
            return lastHit;
        }

        public void commit(AcousticEmissionHistory history, RetardedRoot root, double speedOfSound,
                           ResourceKey<Level> dimension, long motionEpoch) {
            // A root whose segment is not in this history cannot serve as a hint, so the hint is
            // dropped.
            if (root.segmentIndex() < 0 || root.segmentIndex() + 1 >= history.size()) {
                invalidate();
                return;
            }
            live = true;
            segmentStartSequence = history.appendSequenceAt(root.segmentIndex());
            this.dimension = dimension;
            this.motionEpoch = motionEpoch;
            // Stored exactly; a later solve must pass a bit-identical speed to use the hint.
            this.speedOfSound = speedOfSound;
        }

        /**
         * Returns whether a hint was live.
         */
        public boolean invalidate() {
            boolean wasLive = live;
            live = false;
            lastHit = Hit.NONE;
            return wasLive;
        }
    }
}
