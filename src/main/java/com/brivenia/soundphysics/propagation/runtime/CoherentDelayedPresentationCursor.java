/*
 * Resolves, for one voice and listener, which moment of a source's emission history is heard at a
 * given receive time, by solving the retarded-time equation over the history's segments. resolve
 * validates its inputs, resets on a change of voice key, dimension or motion epoch, and returns
 * the newest frame natively when its delay is within a threshold. Otherwise it tries the solver's
 * hinted search using the stored search state, falls back to a full solve, lets the branch tracker
 * choose a root, checks the two frames around it, and interpolates them into the frame wrapped in
 * the presentation. Only success commits the hint; failure paths invalidate it, and hint hits,
 * fallbacks and invalidations are counted for localityStatistics.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.longrange.AcousticCapsule;
import com.brivenia.soundphysics.longrange.LongRangeEmitterGeometry;
import com.brivenia.soundphysics.propagation.AcousticEmissionFrame;
import com.brivenia.soundphysics.propagation.AcousticEmissionHistory;
import com.brivenia.soundphysics.propagation.AcousticPresentation;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;
import com.brivenia.soundphysics.propagation.PropagationBranchTracker;
import com.brivenia.soundphysics.propagation.RetardedRoot;
import com.brivenia.soundphysics.propagation.RetardedSolutionSet;
import com.brivenia.soundphysics.propagation.RetardedTimeSolver;
import com.brivenia.soundphysics.propagation.SampleQuality;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves the retarded-time presentation for one playback cursor from the emission history.
 * Branches the tracker cannot continue are dropped rather than reused.
 */
public final class CoherentDelayedPresentationCursor {
    /**
     * 35 ms, or 0.035 s: a newest-frame delay at or below this is presented from the current frame
     * without solving.
     */
    public static final double DEFAULT_NATIVE_DELAY_THRESHOLD_SECONDS = 35.0 / 1000.0;

    private final RetardedTimeSolver solver;
    private final PropagationBranchTracker branchTracker;
    /**
     * Hint state carried between calls; it is committed only on success and invalidated on most
     * failures.
     */
    private final RetardedTimeSolver.HistorySearchState historySearchState = new RetardedTimeSolver.HistorySearchState();
    /**
     * The last voice key seen; a different key resets the tracker and the hint before solving.
     */
    private AcousticVoiceKey voiceKeyIdentity;
    private long previousSegmentHits;
    private long neighborHits;
    private long exhaustiveFallbacks;
    private long hintInvalidations;

    public CoherentDelayedPresentationCursor() {
        this(new RetardedTimeSolver(), new PropagationBranchTracker());
    }

    public CoherentDelayedPresentationCursor(
            RetardedTimeSolver solver,
            PropagationBranchTracker branchTracker
    ) {
        this.solver = Objects.requireNonNull(solver, "solver");
        this.branchTracker = Objects.requireNonNull(branchTracker, "branchTracker");
    }

    /**
     * Uses no route excess delay and the default native threshold.
     */
    public CoherentDelayedPresentationResult resolve(
            AcousticVoiceKey voiceKey,
            AcousticEmissionHistory history,
            Vec3 listenerPosition,
            double receiveTimeSeconds,
            double speedOfSound,
            ResourceKey<Level> expectedDimension,
            long expectedMotionEpoch
    ) {
        return resolve(
                voiceKey,
                history,
                listenerPosition,
                receiveTimeSeconds,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch,
                0.0,
                DEFAULT_NATIVE_DELAY_THRESHOLD_SECONDS
        );
    }

    public CoherentDelayedPresentationResult resolve(
            AcousticVoiceKey voiceKey,
            AcousticEmissionHistory history,
            Vec3 listenerPosition,
            double receiveTimeSeconds,
            double speedOfSound,
            ResourceKey<Level> expectedDimension,
            long expectedMotionEpoch,
            double routeExcessDelaySeconds,
            double nativeDelayThresholdSeconds
    ) {
        // The newest frame is read before validation so that even failure results can report it;
        // it may be null.
        AcousticEmissionFrame current = history == null ? null : history.newestFrame();
        if (voiceKey == null || history == null || !finite(listenerPosition)
                || !Double.isFinite(receiveTimeSeconds) || !Double.isFinite(speedOfSound)
                || speedOfSound <= 0.0 || expectedDimension == null || expectedMotionEpoch < 0L
                || !Double.isFinite(routeExcessDelaySeconds) || routeExcessDelaySeconds < 0.0
                || !Double.isFinite(nativeDelayThresholdSeconds) || nativeDelayThresholdSeconds < 0.0) {
            invalidateHistoryHint();
            return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, null, null, 0, 0);
        }
        // At least two frames are needed to form one segment to solve on.
        if (current == null || history.size() < 2) {
            invalidateHistoryHint();
            return result(CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY, current, null, null, 0, 0);
        }
        if (voiceKeyIdentity != null && !voiceKeyIdentity.equals(voiceKey)) {
            branchTracker.reset();
            invalidateHistoryHint();
        }
        // Recorded even when a later check fails, so the next call compares against this key.
        voiceKeyIdentity = voiceKey;

        // Both mismatches give DIMENSION_EPOCH_MISMATCH, otherwise the single one found; either
        // way the tracker and hint are reset.
        boolean dimensionMismatch = !expectedDimension.equals(history.dimension());
        boolean epochMismatch = expectedMotionEpoch != history.motionEpoch();
        if (dimensionMismatch || epochMismatch) {
            branchTracker.reset();
            invalidateHistoryHint();
            return result(
                    dimensionMismatch && epochMismatch
                            ? CoherentDelayedPresentationStatus.DIMENSION_EPOCH_MISMATCH
                            : dimensionMismatch
                            ? CoherentDelayedPresentationStatus.DIMENSION_MISMATCH
                            : CoherentDelayedPresentationStatus.EPOCH_MISMATCH,
                    current,
                    null,
                    null,
                    0,
                    0
            );
        }
        // Delay is the distance to the closest point of the newest geometry over the speed of
        // sound, plus route excess: 6.86 m at 343 m/s is 0.02 s, which is native with no excess,
        // while 17.15 m gives 0.05 s and goes on to solving. A non-finite delay also goes on to
        // solving.
        double currentDelay = current.geometry().closestPoint(listenerPosition)
                .distanceTo(listenerPosition) / speedOfSound + routeExcessDelaySeconds;
        if (Double.isFinite(currentDelay) && currentDelay <= nativeDelayThresholdSeconds) {
            invalidateHistoryHint();
            return result(
                    CoherentDelayedPresentationStatus.CURRENT_NATIVE,
                    current,
                    null,
                    null,
                    history.size() - 1,
                    0
            );
        }
        // The route excess is removed so the solver works on the direct path: receive time 10.0 s
        // with 0.2 s excess solves for 9.8 s; a negative result is INVALID_INPUT.
        double directReceiveTime = receiveTimeSeconds - routeExcessDelaySeconds;
        if (!Double.isFinite(directReceiveTime) || directReceiveTime < 0.0) {
            invalidateHistoryHint();
            return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, null, null, 0, 0);
        }
        int segmentCount = history.size() - 1;
        // Hinted search that uses historySearchState; a null result sends the call to the full
        // solve.
        RetardedRoot hintedRoot = solver.trySolveHintedUnique(
                history,
                listenerPosition,
                directReceiveTime,
                speedOfSound,
                expectedDimension,
                expectedMotionEpoch,
                historySearchState
        );
        // A hinted root the tracker cannot continue is dropped and the hint invalidated, so the
        // full solve decides instead of reusing that branch.
        if (hintedRoot != null && !branchTracker.canContinue(hintedRoot)) {
            invalidateHistoryHint();
            hintedRoot = null;
        }

        RetardedSolutionSet roots;
        if (hintedRoot != null) {
            // Any hit other than PREVIOUS_SEGMENT is counted as a neighbour hit.
            RetardedTimeSolver.HistorySearchState.Hit hit = historySearchState.lastHit();
            if (hit == RetardedTimeSolver.HistorySearchState.Hit.PREVIOUS_SEGMENT) {
                previousSegmentHits++;
            } else {
                neighborHits++;
            }
            // The single hinted root is wrapped as a solution set so the selection steps below
            // serve both paths.
            roots = RetardedSolutionSet.of(List.of(hintedRoot), false, hintedRoot.tangent());
        } else {
            exhaustiveFallbacks++;
            roots = solver.solve(
                    history,
                    listenerPosition,
                    directReceiveTime,
                    speedOfSound,
                    expectedDimension,
                    expectedMotionEpoch
            );
        }
        // With no roots, a history that cannot reach back far enough reports INSUFFICIENT_HISTORY;
        // otherwise the solver's rejection reason is mapped.
        if (roots.isEmpty()) {
            branchTracker.reset();
            invalidateHistoryHint();
            CoherentDelayedPresentationStatus status = insufficient(
                    history,
                    listenerPosition,
                    directReceiveTime,
                    speedOfSound
            )
                    ? CoherentDelayedPresentationStatus.INSUFFICIENT_HISTORY
                    : mapRejection(roots.rejectionReason());
            return result(status, current, null, null, segmentCount, 0);
        }

        // A missing root or one whose segment lies outside the history gives NO_CAUSAL_ROOT;
        // unlike the other failures below, this path keeps the tracker's state.
        PropagationBranchTracker.Selection selection = branchTracker.select(roots);
        RetardedRoot root = selection.root();
        if (root == null || root.segmentIndex() < 0 || root.segmentIndex() >= history.size() - 1) {
            invalidateHistoryHint();
            return result(
                    CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT,
                    current,
                    null,
                    selection,
                    segmentCount,
                    roots.size()
            );
        }
        // These two frames bound the segment that holds the root's emission time.
        AcousticEmissionFrame start = history.frameAt(root.segmentIndex());
        AcousticEmissionFrame end = history.frameAt(root.segmentIndex() + 1);
        if (!reliableForPropagation(start) || !reliableForPropagation(end)) {
            branchTracker.reset();
            invalidateHistoryHint();
            return result(
                    CoherentDelayedPresentationStatus.UNRELIABLE_MOTION,
                    current,
                    root,
                    selection,
                    segmentCount,
                    roots.size()
            );
        }
        // A segment that spans two acoustic spaces is reported as EPOCH_MISMATCH.
        if (!start.acousticSpaceId().equals(end.acousticSpaceId())) {
            branchTracker.reset();
            invalidateHistoryHint();
            return result(
                    CoherentDelayedPresentationStatus.EPOCH_MISMATCH,
                    current,
                    root,
                    selection,
                    segmentCount,
                    roots.size()
            );
        }

        AcousticEmissionFrame emission = interpolate(start, end, root);
        final AcousticPresentation presentation;
        // The presentation constructor may throw IllegalArgumentException, which is reported as
        // INVALID_INPUT without committing the hint.
        try {
            presentation = new AcousticPresentation(
                    voiceKey,
                    emission,
                    receiveTimeSeconds,
                    root.delaySeconds(),
                    routeExcessDelaySeconds,
                    root.branchOrdinal(),
                    root.equationResidual(),
                    root.arrivalDerivative(),
                    selection.trusted()
            );
        } catch (IllegalArgumentException exception) {
            invalidateHistoryHint();
            return result(CoherentDelayedPresentationStatus.INVALID_INPUT, current, root, selection, segmentCount, roots.size());
        }
        // Records this root in the hint state for the next call's hinted search.
        historySearchState.commit(history, root, speedOfSound, expectedDimension, expectedMotionEpoch);
        return new CoherentDelayedPresentationResult(
                CoherentDelayedPresentationStatus.EXACT_PROPAGATED,
                presentation,
                current,
                root,
                selection,
                segmentCount,
                roots.size()
        );
    }

    /**
     * Clears per-voice state only; the locality counters keep counting.
     */
    public void reset() {
        branchTracker.reset();
        invalidateHistoryHint();
        voiceKeyIdentity = null;
    }

    LocalityStatistics localityStatistics() {
        return new LocalityStatistics(
                previousSegmentHits,
                neighborHits,
                exhaustiveFallbacks,
                hintInvalidations
        );
    }

    /**
     * Counts an invalidation only when the state reports it actually held a hint.
     */
    private void invalidateHistoryHint() {
        if (historySearchState.invalidate()) {
            hintInvalidations++;
        }
    }

    record LocalityStatistics(
            long previousSegmentHits,
            long neighborHits,
            long exhaustiveFallbacks,
            long hintInvalidations
    ) {}

    /**
     * Fraction is the emission time's place in the segment, clamped to 0..1: source times 1.00 and
     * 1.05 with emission at 1.02 give 0.4. Zero or negative duration gives 0. Control epoch,
     * playback state and acoustic space come from the end frame only at a fraction of at least
     * 0.999999999, else from the start. Position is the root's, dimension and motion epoch are the
     * start's, and quality is the worse of the two.
     */
    private static AcousticEmissionFrame interpolate(
            AcousticEmissionFrame start,
            AcousticEmissionFrame end,
            RetardedRoot root
    ) {
        double duration = end.sourceTimeSeconds() - start.sourceTimeSeconds();
        double fraction = duration <= 0.0
                ? 0.0
                : clamp((root.emissionTime() - start.sourceTimeSeconds()) / duration);
        boolean atEnd = fraction >= 0.999999999;
        AcousticEmissionFrame discrete = atEnd ? end : start;
        // Ticks 20 and 21 at fraction 0.4 give 20.4, rounded to 20; the result is clamped to at
        // least 0.
        long sourceTick = Math.round(lerp(start.sourceTick(), end.sourceTick(), fraction));
        Vec3 velocity = start.velocity().lerp(end.velocity(), fraction);
        LongRangeEmitterGeometry geometry = interpolateGeometry(
                start.geometry(),
                end.geometry(),
                fraction,
                root.emissionPosition()
        );
        return new AcousticEmissionFrame(
                root.emissionTime(),
                Math.max(0L, sourceTick),
                start.dimension(),
                start.motionEpoch(),
                discrete.controlEpoch(),
                root.emissionPosition(),
                velocity,
                true,
                geometry,
                (float) lerp(start.authoredPitch(), end.authoredPitch(), fraction),
                (float) lerp(start.authoredAmplitude(), end.authoredAmplitude(), fraction),
                (float) lerp(start.envelope(), end.envelope(), fraction),
                discrete.playbackState(),
                discrete.acousticSpaceId(),
                worse(start.quality(), end.quality())
        );
    }

    /**
     * Only same-kind pairs are blended; points and discs take the root's emission position, and
     * mismatched kinds return the start geometry unchanged.
     */
    private static LongRangeEmitterGeometry interpolateGeometry(
            LongRangeEmitterGeometry start,
            LongRangeEmitterGeometry end,
            double fraction,
            Vec3 emissionPosition
    ) {
        if (start instanceof LongRangeEmitterGeometry.Point
                && end instanceof LongRangeEmitterGeometry.Point) {
            return new LongRangeEmitterGeometry.Point(emissionPosition);
        }
        if (start instanceof LongRangeEmitterGeometry.Sphere first
                && end instanceof LongRangeEmitterGeometry.Sphere second) {
            return new LongRangeEmitterGeometry.Sphere(
                    first.center().lerp(second.center(), fraction),
                    lerp(first.radius(), second.radius(), fraction)
            );
        }
        if (start instanceof LongRangeEmitterGeometry.Capsule firstCapsule
                && end instanceof LongRangeEmitterGeometry.Capsule secondCapsule) {
            AcousticCapsule capsule = firstCapsule.capsule().lerp(secondCapsule.capsule(), fraction);
            return new LongRangeEmitterGeometry.Capsule(capsule);
        }
        if (start instanceof LongRangeEmitterGeometry.Disc firstDisc
                && end instanceof LongRangeEmitterGeometry.Disc secondDisc) {
            // Flip the end axis into the start's hemisphere so the blend does not pass through zero.
            Vec3 endAxis = firstDisc.axis().dot(secondDisc.axis()) < 0.0
                    ? secondDisc.axis().scale(-1.0)
                    : secondDisc.axis();
            Vec3 axis = firstDisc.axis().lerp(endAxis, fraction);
            // A blended axis with squared length at or below 1e-12 falls back to the start axis.
            if (axis.lengthSqr() <= 1.0e-12) {
                axis = firstDisc.axis();
            }
            return new LongRangeEmitterGeometry.Disc(
                    emissionPosition,
                    axis,
                    lerp(firstDisc.radius(), secondDisc.radius(), fraction)
            );
        }
        return start;
    }

    /**
     * True when the history cannot reach the emission time needed. First the receive time minus
     * the newest frame's delay must not precede the oldest source time, with a 1e-8 tolerance.
     * Then the oldest frame must be reachable in its age: at 0.5 s and 343 m/s sound travels 171.5
     * m, so an oldest frame 200 m away gives true. A negative age gives false.
     */
    private static boolean insufficient(
            AcousticEmissionHistory history,
            Vec3 listener,
            double directReceiveTime,
            double speedOfSound
    ) {
        AcousticEmissionFrame oldest = history.oldestFrame();
        AcousticEmissionFrame newest = history.newestFrame();
        if (oldest == null || newest == null) {
            return true;
        }
        double currentGeometricDelay = newest.geometry().closestPoint(listener)
                .distanceTo(listener) / speedOfSound;
        double earliestRequired = directReceiveTime - currentGeometricDelay;
        if (earliestRequired < history.oldestSourceTimeSeconds() - 1.0e-8) {
            return true;
        }
        double age = directReceiveTime - oldest.sourceTimeSeconds();
        return age >= 0.0 && oldest.geometry().closestPoint(listener)
                .distanceTo(listener) > speedOfSound * age + 1.0e-7;
    }

    /**
     * Reasons not listed fall to NO_CAUSAL_ROOT.
     */
    private static CoherentDelayedPresentationStatus mapRejection(RetardedSolutionSet.RejectionReason reason) {
        return switch (reason) {
            case DIMENSION_MISMATCH -> CoherentDelayedPresentationStatus.DIMENSION_MISMATCH;
            case EPOCH_MISMATCH -> CoherentDelayedPresentationStatus.EPOCH_MISMATCH;
            case INVALID_INPUT, INVALID_SEGMENT, DEGENERATE_EQUATION ->
                    CoherentDelayedPresentationStatus.INVALID_INPUT;
            default -> CoherentDelayedPresentationStatus.NO_CAUSAL_ROOT;
        };
    }

    /**
     * Builds a failure result that carries no presentation.
     */
    private static CoherentDelayedPresentationResult result(
            CoherentDelayedPresentationStatus status,
            AcousticEmissionFrame current,
            RetardedRoot root,
            PropagationBranchTracker.Selection selection,
            int segments,
            int roots
    ) {
        return new CoherentDelayedPresentationResult(
                status,
                null,
                current,
                root,
                selection,
                segments,
                roots
        );
    }

    /**
     * Treats the higher ordinal as the worse quality; a tie returns the first.
     */
    private static SampleQuality worse(SampleQuality first, SampleQuality second) {
        return first.ordinal() >= second.ordinal() ? first : second;
    }

    /**
     * Requires the frame's velocity to be marked reliable and its quality ordinal to be no greater
     * than EXTRAPOLATED.
     */
    private static boolean reliableForPropagation(AcousticEmissionFrame frame) {
        return frame.velocityReliable() && frame.quality().ordinal() <= SampleQuality.EXTRAPOLATED.ordinal();
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Null, or any non-finite coordinate, fails.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
