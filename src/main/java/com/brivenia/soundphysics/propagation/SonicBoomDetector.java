/*
 * Detects the first moment a listener starts hearing the retarded-time signal of a supersonic
 * owner, and turns it into one boom arrival. Each update consumes newly appended owner frames into
 * the Mach run state, then passes a series of gates. It then builds a linear trajectory from the
 * run start, solves for delay-bounded roots at the listener, and classifies the topology. When the
 * topology state reports a shock crossing, it bisects between the previous and current listener
 * samples to time the arrival. The owner context, Mach watermark, listener epoch and previous
 * listener sample are shared across calls. Listener receive times must strictly increase between
 * calls.
 */
package com.brivenia.soundphysics.propagation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Detects exactly one audible sonic-boom arrival per authorized crossing of
 * zero retarded roots to the first audible root.
 *
 * <p>Roots whose delay exceeds {@link #MAXIMUM_ANALYSIS_DELAY_SECONDS} are
 * treated as out of range.</p>
 */
public final class SonicBoomDetector {
    /**
     * Roots are kept up to this delay plus 1e-8 s of slack (see solveAt); a root delayed
     * 6.00000001 s still counts.
     */
    public static final double MAXIMUM_ANALYSIS_DELAY_SECONDS = 6.0D;
    /**
     * Each bisection step halves the bracket, so the arrival is placed within 1/2^24 of the gap
     * between listener samples; a 0.05 s gap narrows to about 3e-9 s.
     */
    public static final int CROSSING_BRACKET_ITERATIONS = 24;

    /**
     * Slack for comparing frame source times against the supersonic run start.
     */
    private static final double TIME_EPSILON_SECONDS = 1.0E-8D;
    /**
     * Used by the single solver below, so the main solve and every bisection probe share the same
     * tolerances.
     */
    private static final RetardedTimeSolver.Tolerances CROSSING_TOLERANCES =
            new RetardedTimeSolver.Tolerances(1.0E-9D, 1.0E-16D, 1.0E-9D, 1.0E-9D, 1.0E-7D, 1.0E-9D);

    private final PhysicalAcousticOwnerKey owner;
    private final RetardedTimeSolver solver = new RetardedTimeSolver(CROSSING_TOLERANCES);
    private final SupersonicRunState machState = new SupersonicRunState();
    private final SonicBoomTopologyState topologyState = new SonicBoomTopologyState();

    private ResourceKey<Level> ownerDimension;
    /**
     * -1 differs from any epoch that passes the motionEpoch >= 0 check, so the first valid update
     * always resets the owner context.
     */
    private long ownerMotionEpoch = -1L;
    /**
     * -1 never equals a valid listener epoch, which must be positive, so the first valid listener
     * sample always invalidates the topology.
     */
    private long listenerAcousticEpoch = -1L;
    /**
     * NaN until the first frame is observed; frames at or before this time are skipped rather than
     * fed to the Mach state again.
     */
    private double lastMachSampleTimeSeconds = Double.NaN;
    /**
     * Compared by identity: a different history object restarts the sequence watermark at zero.
     */
    private @Nullable AcousticOwnerHistory machSampleHistory;
    private long lastMachSampleSequence;
    /**
     * Previous listener sample, the low end of a crossing bracket; it is cleared by every
     * invalidation, so a bracket never spans a skipped or rejected evaluation.
     */
    private double previousReceiveTimeSeconds = Double.NaN;
    private Vec3 previousListenerPosition;
    /**
     * Cleared only by reset(), not by owner-context resets, so receive times must keep increasing
     * across owner epoch changes.
     */
    private double lastEvaluationReceiveTimeSeconds = Double.NaN;

    public SonicBoomDetector(PhysicalAcousticOwnerKey owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    public Detection update(@Nullable AcousticOwnerHistory history, @Nullable ListenerSample listener,
                            double speedOfSound, boolean exactExternalShockAuthority,
                            boolean sameOwnerAttached) {
        // A non-positive or non-finite speed of sound would make every delay and Mach number
        // meaningless, so it is rejected with the other invalid inputs.
        if (history == null || history.isEmpty() || listener == null || !listener.valid()
                || !Double.isFinite(speedOfSound) || speedOfSound <= 0.0D) {
            invalidateTopology();
            return detection(Status.INVALID_INPUT, null, 0, "invalid_input");
        }
        ResourceKey<Level> dimension = history.dimension();
        long motionEpoch = history.motionEpoch();
        if (dimension == null || motionEpoch < 0L || !dimension.equals(listener.dimension())) {
            invalidateTopology();
            return detection(Status.DIMENSION_MISMATCH, null, 0, "dimension_mismatch");
        }
        // After reset() ownerDimension is null, so only the epoch comparison can trigger a reset
        // until a dimension has been recorded.
        boolean ownerContextChanged = ownerMotionEpoch != motionEpoch
                || (ownerDimension != null && !ownerDimension.equals(dimension));
        if (ownerContextChanged) {
            resetOwnerContext();
        }
        ownerDimension = dimension;
        ownerMotionEpoch = motionEpoch;
        // Runs before the duplicate and eligibility gates, so the Mach state keeps following the
        // owner even while evaluations are rejected.
        processMachSamples(history, speedOfSound);
        // A new listener epoch invalidates the topology, so a crossing is never bracketed between
        // samples from different listener epochs.
        if (listenerAcousticEpoch != listener.acousticEpoch()) {
            listenerAcousticEpoch = listener.acousticEpoch();
            invalidateTopology();
        }
        // A receive time equal to or earlier than the last evaluated one returns before the
        // topology or the previous listener sample is touched.
        if (Double.isFinite(lastEvaluationReceiveTimeSeconds)
                && listener.receiveTimeSeconds() <= lastEvaluationReceiveTimeSeconds) {
            return detection(Status.DUPLICATE_OR_ROLLBACK, null, 0, "duplicate_or_rollback");
        }
        // Recorded before the eligibility gates, so a sample rejected as ineligible or suppressed
        // still consumes its receive time.
        lastEvaluationReceiveTimeSeconds = listener.receiveTimeSeconds();
        if (!exactExternalShockAuthority) {
            invalidateTopology();
            return detection(Status.INELIGIBLE, null, 0, "external_shock_not_authorized");
        }
        if (sameOwnerAttached) {
            invalidateTopology();
            return detection(Status.SAME_OWNER_SUPPRESSED, null, 0, "same_owner_attached");
        }
        SupersonicRunState.Observation mach = machState.snapshot();
        if (!mach.analysisAuthorized()) {
            invalidateTopology();
            // A run that is already supersonic but not yet authorized is reported separately from
            // an owner that is not supersonic at all.
            Status status = mach.state() == SupersonicRunState.State.SUPERSONIC
                    ? Status.COLD_SUPERSONIC_RUN : Status.MACH_NOT_AUTHORIZED;
            return detection(status, null, 0, mach.reason());
        }

        Trajectory trajectory = buildTrajectory(history, mach.runStartTimeSeconds(), speedOfSound,
                dimension, motionEpoch);
        if (!trajectory.complete()) {
            invalidateTopology();
            return detection(trajectory.status(), null, 0, trajectory.reason());
        }
        SolveResult current = solveAt(trajectory.acousticSegments(), listener.position(),
                listener.receiveTimeSeconds(), speedOfSound, dimension, motionEpoch);
        // All roots delayed past the limit count as out of range; an empty root set is not out of
        // range and becomes NO_ROOT.
        if (current.outOfRange()) {
            invalidateTopology();
            return detection(Status.OUT_OF_RANGE, null, 0, "root_delay_out_of_range");
        }
        // No bounded roots gives NO_ROOT; otherwise any tangent bounded root makes it
        // TANGENT_ROOT, else AUDIBLE_ROOT.
        SonicBoomTopologyState.Topology topology = current.roots().isEmpty()
                ? SonicBoomTopologyState.Topology.NO_ROOT
                : current.tangent()
                ? SonicBoomTopologyState.Topology.TANGENT_ROOT
                : SonicBoomTopologyState.Topology.AUDIBLE_ROOT;
        SonicBoomTopologyState.Transition transition = topologyState.observe(topology);
        SonicBoomArrival arrival = null;
        // A crossing that cannot be bracketed yields no arrival; the update then reports the plain
        // AUDIBLE_ROOT or NO_ROOT status.
        if (transition.shockCrossing()) {
            Bracket bracket = bracketCrossing(trajectory.acousticSegments(), listener, speedOfSound,
                    dimension, motionEpoch);
            if (bracket != null) {
                arrival = arrival(bracket, trajectory, mach, transition.crossingOrdinal(),
                        listener.acousticEpoch(), speedOfSound, motionEpoch);
            }
        }
        // Reached only after all gates pass and the trajectory solves in range, so the next
        // bracket's low end is always a fully evaluated sample.
        rememberListener(listener);
        if (arrival != null) {
            // The root count comes from the current sample's solve, not from the bisection's final
            // probe.
            return detection(Status.ARRIVAL, arrival, current.roots().size(), "zero_to_audible_root");
        }
        // A tangent topology still reports AUDIBLE_ROOT; only the reason distinguishes it.
        return detection(current.roots().isEmpty() ? Status.NO_ROOT : Status.AUDIBLE_ROOT,
                null, current.roots().size(), current.tangent() ? "tangent_root" : "stable_topology");
    }

    /**
     * Unlike an owner-context reset, this also forgets the listener epoch and the last evaluated
     * receive time, so any receive time is accepted afterwards.
     */
    public void reset() {
        ownerDimension = null;
        ownerMotionEpoch = -1L;
        listenerAcousticEpoch = -1L;
        lastMachSampleTimeSeconds = Double.NaN;
        machSampleHistory = null;
        lastMachSampleSequence = 0L;
        lastEvaluationReceiveTimeSeconds = Double.NaN;
        machState.reset();
        topologyState.reset();
        previousReceiveTimeSeconds = Double.NaN;
        previousListenerPosition = null;
    }

    public SupersonicRunState.Observation machSnapshot() {
        return machState.snapshot();
    }

    public SonicBoomTopologyState.Topology topology() {
        return topologyState.topology();
    }

    // Feeds newly appended velocity samples to the SupersonicRunState; the sample sequence
    // watermark keeps a Mach enter or exit from being counted twice.
    private void processMachSamples(AcousticOwnerHistory history, double speedOfSound) {
        // Time filtering still applies after a history switch, because lastMachSampleTimeSeconds
        // is kept, so replayed frames from the new history are not observed twice.
        if (machSampleHistory != history) {
            machSampleHistory = history;
            lastMachSampleSequence = 0L;
        }
        history.forEachAppendedSince(lastMachSampleSequence, (sequence, frame) -> {
            // Out-of-order or repeated frames are skipped, but the watermark still advances past
            // them so they are not revisited.
            if (Double.isFinite(lastMachSampleTimeSeconds)
                    && frame.sourceTimeSeconds() <= lastMachSampleTimeSeconds) {
                lastMachSampleSequence = sequence;
                return;
            }
            machState.observe(frame.sourceTimeSeconds(), frame.velocity(), frame.velocityReliable(),
                    speedOfSound);
            lastMachSampleTimeSeconds = frame.sourceTimeSeconds();
            lastMachSampleSequence = sequence;
        });
    }

    // Cuts the contiguous reliable stretch of one dimension and one epoch from the cached owner
    // frames, and hands the solver only the read-only trajectory from the current supersonic run's
    // start on.
    private Trajectory buildTrajectory(AcousticOwnerHistory history, double runStartTimeSeconds,
                                       double speedOfSound, ResourceKey<Level> dimension,
                                       long motionEpoch) {
        // At least three frames are needed for two segments, and the oldest frame must lie at or
        // before the run start within the epsilon.
        if (!Double.isFinite(runStartTimeSeconds) || history.size() < 3
                || history.oldestSourceTimeSeconds() > runStartTimeSeconds + TIME_EPSILON_SECONDS) {
            return Trajectory.failure(Status.INSUFFICIENT_HISTORY, "run_start_not_covered");
        }
        ArrayList<OwnerSegment> segments = new ArrayList<>(Math.max(0, history.size() - 1));
        boolean eligibleIntervalStarted = false;
        for (int index = 0; index + 1 < history.size(); index++) {
            AcousticOwnerFrame start = history.frameAt(index);
            AcousticOwnerFrame end = history.frameAt(index + 1);
            // Intervals that start before the run start are skipped; the epsilon lets a frame
            // stamped a hair before the start still open the run.
            if (start.sourceTimeSeconds() + TIME_EPSILON_SECONDS < runStartTimeSeconds) {
                continue;
            }
            eligibleIntervalStarted = true;
            double duration = end.sourceTimeSeconds() - start.sourceTimeSeconds();
            // Any bad interval after the run start fails the whole trajectory instead of being
            // skipped, so the solver never sees a gap.
            if (duration <= 0.0D || !dimension.equals(start.dimension())
                    || !dimension.equals(end.dimension()) || start.motionEpoch() != motionEpoch
                    || end.motionEpoch() != motionEpoch || !start.velocityReliable()
                    || !end.velocityReliable() || start.effectiveLength() <= 0.0D
                    || end.effectiveLength() <= 0.0D || start.effectiveRadius() <= 0.0D
                    || end.effectiveRadius() <= 0.0D) {
                return Trajectory.failure(Status.UNRELIABLE_TRAJECTORY, "invalid_owner_segment");
            }
            // Segment velocity is the position change over the interval; moving 40 blocks in 0.05
            // s gives 800 per second.
            Vec3 segmentVelocity = end.referencePosition().subtract(start.referencePosition())
                    .scale(1.0D / duration);
            // The average velocity and both frame velocities must all be supersonic.
            if (!MachConeMath.isSupersonic(segmentVelocity, speedOfSound)
                    || !MachConeMath.isSupersonic(start.velocity(), speedOfSound)
                    || !MachConeMath.isSupersonic(end.velocity(), speedOfSound)) {
                return Trajectory.failure(Status.UNRELIABLE_TRAJECTORY,
                        "non_supersonic_segment_inside_run");
            }
            // The segment index equals its list position, which arrival relies on to look the
            // segment up by the root's segmentIndex.
            AcousticTrajectorySegment acoustic = new AcousticTrajectorySegment(
                    segments.size(), start.sourceTimeSeconds(), end.sourceTimeSeconds(),
                    start.referencePosition(), segmentVelocity, dimension, motionEpoch);
            if (!acoustic.isFinite()) {
                return Trajectory.failure(Status.UNRELIABLE_TRAJECTORY, "nonfinite_owner_segment");
            }
            segments.add(new OwnerSegment(acoustic, start, end));
        }
        // The first kept segment must start at the run start within the epsilon, so a frame must
        // exist at the run start itself; fewer than two segments also counts as warming up.
        if (!eligibleIntervalStarted || segments.size() < 2
                || Math.abs(segments.get(0).trajectory().startTimeSeconds() - runStartTimeSeconds) > TIME_EPSILON_SECONDS) {
            return Trajectory.failure(Status.INSUFFICIENT_HISTORY, "supersonic_trajectory_warming");
        }
        List<OwnerSegment> ownerSegments = List.copyOf(segments);
        List<AcousticTrajectorySegment> acousticSegments = ownerSegments.stream()
                .map(OwnerSegment::trajectory).toList();
        return new Trajectory(ownerSegments, acousticSegments, Status.NO_ROOT, true,
                "complete");
    }
    // Keeps only the roots whose delay is within the analysis limit; out of range is reported only
    // when every root exceeds it.
    private SolveResult solveAt(List<AcousticTrajectorySegment> segments, Vec3 listenerPosition,
                                double receiveTimeSeconds, double speedOfSound,
                                ResourceKey<Level> dimension, long motionEpoch) {
        RetardedSolutionSet solution = solver.solve(segments, listenerPosition, receiveTimeSeconds,
                speedOfSound, dimension, motionEpoch);
        ArrayList<RetardedRoot> bounded = new ArrayList<>(2);
        boolean outOfRange = false;
        for (RetardedRoot root : solution.roots()) {
            // Roots over the limit are dropped rather than clamped; they only feed the
            // out-of-range flag.
            if (root.delaySeconds() <= MAXIMUM_ANALYSIS_DELAY_SECONDS + 1.0E-8D) {
                bounded.add(root);
            } else {
                outOfRange = true;
            }
        }
        // Tangency is judged only among the kept roots.
        boolean tangent = bounded.stream().anyMatch(RetardedRoot::tangent);
        return new SolveResult(List.copyOf(bounded), tangent, outOfRange && bounded.isEmpty());
    }

    // The nearest root is never taken as a stand-in fact; it only narrows the time interval of the
    // exact solve. The final roots always come from the solver again. If a context switch or
    // discontinuous input leaves no interval, this returns null and no event is synthesized.
    private @Nullable Bracket bracketCrossing(List<AcousticTrajectorySegment> segments,
                                     ListenerSample current, double speedOfSound,
                                     ResourceKey<Level> dimension, long motionEpoch) {
        // Without a previous evaluated sample, for example right after any invalidation, there is
        // no low end to bracket from.
        if (!Double.isFinite(previousReceiveTimeSeconds) || previousListenerPosition == null
                || current.receiveTimeSeconds() <= previousReceiveTimeSeconds) {
            return null;
        }
        double lowTime = previousReceiveTimeSeconds;
        double highTime = current.receiveTimeSeconds();
        Vec3 lowPosition = previousListenerPosition;
        Vec3 highPosition = current.position();
        SolveResult low = solveAt(segments, lowPosition, lowTime, speedOfSound, dimension,
                motionEpoch);
        SolveResult high = solveAt(segments, highPosition, highTime, speedOfSound, dimension,
                motionEpoch);
        // The low end must have no kept roots and the high end at least one in range; otherwise
        // the topology change was not a clean zero-to-audible crossing here.
        if (!low.roots().isEmpty() || high.roots().isEmpty() || high.outOfRange()) {
            return null;
        }
        // Invariant: the low end never has kept roots and the high end always does; an
        // out-of-range midpoint counts as no root.
        for (int iteration = 0; iteration < CROSSING_BRACKET_ITERATIONS; iteration++) {
            double middleTime = (lowTime + highTime) * 0.5D;
            // The listener is interpolated linearly between the two samples; with samples at 1.00
            // s and 1.10 s the first midpoint 1.05 s gives fraction 0.5.
            double fraction = (middleTime - previousReceiveTimeSeconds)
                    / (current.receiveTimeSeconds() - previousReceiveTimeSeconds);
            Vec3 middlePosition = previousListenerPosition.lerp(current.position(), fraction);
            SolveResult middle = solveAt(segments, middlePosition, middleTime, speedOfSound,
                    dimension, motionEpoch);
            if (middle.roots().isEmpty() || middle.outOfRange()) {
                lowTime = middleTime;
                lowPosition = middlePosition;
            } else {
                highTime = middleTime;
                highPosition = middlePosition;
                high = middle;
            }
        }
        // The high end is the earliest probed point with roots, so the arrival time is at most one
        // final interval width after the true crossing.
        return new Bracket(highTime, highPosition, high);
    }

    private SonicBoomArrival arrival(Bracket bracket, Trajectory trajectory,
                                     SupersonicRunState.Observation mach, long crossingOrdinal,
                                     long listenerEpoch, double speedOfSound, long motionEpoch) {
        // The bracket's high end always holds at least one root, so one is always found; the
        // smallest arrival derivative wins, then the smaller residual, then the earlier emission.
        RetardedRoot root = bracket.solution().roots().stream()
                .min(Comparator.comparingDouble((RetardedRoot value) ->
                                Math.abs(value.arrivalDerivative()))
                        .thenComparingDouble(RetardedRoot::equationResidual)
                        .thenComparingDouble(RetardedRoot::emissionTime))
                .orElseThrow();
        OwnerSegment ownerSegment = trajectory.segments().get(root.segmentIndex());
        double emissionTime = root.emissionTime();
        Vec3 emissionPosition = root.emissionPosition();
        boolean reconstructedTangent = false;
        // Two roots on the same segment whose emission times differ by at most 0.01 s are merged
        // into one tangent emission at their midpoint; 2.000 s and 2.006 s give 2.003 s.
        if (bracket.solution().roots().size() == 2) {
            RetardedRoot first = bracket.solution().roots().get(0);
            RetardedRoot second = bracket.solution().roots().get(1);
            if (first.segmentIndex() == second.segmentIndex()
                    && Math.abs(second.emissionTime() - first.emissionTime()) <= 1.0E-2D) {
                emissionTime = (first.emissionTime() + second.emissionTime()) * 0.5D;
                emissionPosition = ownerSegment.trajectory().positionAt(emissionTime);
                reconstructedTangent = true;
            }
        }
        double duration = ownerSegment.end().sourceTimeSeconds()
                - ownerSegment.start().sourceTimeSeconds();
        // The fraction along the owner segment is clamped to 0..1; a 2.00–2.05 s segment with
        // emission at 2.03 s gives 0.6, so lengths 10 and 20 interpolate to 16.
        double fraction = duration <= 0.0D ? 0.0D
                : clamp((emissionTime - ownerSegment.start().sourceTimeSeconds()) / duration, 0.0D, 1.0D);
        double length = lerp(ownerSegment.start().effectiveLength(), ownerSegment.end().effectiveLength(), fraction);
        double radius = lerp(ownerSegment.start().effectiveRadius(), ownerSegment.end().effectiveRadius(), fraction);
        // Speed comes from the chosen root's source velocity, even when the emission time was
        // reconstructed.
        double speed = root.sourceVelocity().length();
        double rootMach = MachConeMath.machNumber(speed, speedOfSound);
        double rearDelay = SonicBoomTiming.rearShockDelaySeconds(length, speed);
        double distance = bracket.listenerPosition().distanceTo(emissionPosition);
        // Measures how far the listener distance departs from the distance sound covers between
        // emission and receive time at this speed of sound.
        double residual = Math.abs(distance
                - speedOfSound * (bracket.receiveTimeSeconds() - emissionTime));
        // The crossing ordinal from the topology transition keeps successive crossings in the same
        // run and listener epoch distinct.
        SonicBoomEventKey key = new SonicBoomEventKey(owner, motionEpoch, mach.supersonicRunId(),
                crossingOrdinal, listenerEpoch);
        return new SonicBoomArrival(key, bracket.receiveTimeSeconds(), emissionTime,
                emissionPosition, root.sourceVelocity(), rootMach, length, radius, distance,
                Math.max(0.0D, residual), rearDelay, bracket.solution().roots().size(),
                bracket.solution().tangent() || reconstructedTangent);
    }

    /**
     * Topology and Mach snapshot are read at return time, so they reflect any invalidation done
     * just before.
     */
    private Detection detection(Status status, @Nullable SonicBoomArrival arrival, int rootCount,
                                String reason) {
        return new Detection(status, arrival, topologyState.topology(), rootCount,
                machState.snapshot(), reason);
    }

    private void rememberListener(ListenerSample listener) {
        previousReceiveTimeSeconds = listener.receiveTimeSeconds();
        previousListenerPosition = listener.position();
    }

    /**
     * Also drops the previous listener sample, so the next crossing cannot be bracketed back
     * across the invalidated stretch.
     */
    private void invalidateTopology() {
        topologyState.invalidate();
        previousReceiveTimeSeconds = Double.NaN;
        previousListenerPosition = null;
    }

    /**
     * Keeps the listener epoch and the last evaluated receive time, so duplicate rejection still
     * holds across owner epochs.
     */
    private void resetOwnerContext() {
        machState.reset();
        topologyState.reset();
        lastMachSampleTimeSeconds = Double.NaN;
        machSampleHistory = null;
        lastMachSampleSequence = 0L;
        previousReceiveTimeSeconds = Double.NaN;
        previousListenerPosition = null;
    }

    private static double lerp(double first, double second, double fraction) {
        return first + (second - first) * fraction;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Outcomes of update; only ARRIVAL comes with a non-null arrival.
     */
    public enum Status {
        INVALID_INPUT,
        DIMENSION_MISMATCH,
        DUPLICATE_OR_ROLLBACK,
        INELIGIBLE,
        SAME_OWNER_SUPPRESSED,
        MACH_NOT_AUTHORIZED,
        COLD_SUPERSONIC_RUN,
        INSUFFICIENT_HISTORY,
        UNRELIABLE_TRAJECTORY,
        OUT_OF_RANGE,
        NO_ROOT,
        AUDIBLE_ROOT,
        ARRIVAL
    }

    public record ListenerSample(double receiveTimeSeconds, Vec3 position,
                                 ResourceKey<Level> dimension, long acousticEpoch) {
        public ListenerSample {
            position = Objects.requireNonNull(position, "position");
            dimension = Objects.requireNonNull(dimension, "dimension");
        }

        /**
         * Requires a finite, non-negative receive time, a positive acoustic epoch and finite
         * coordinates.
         */
        boolean valid() {
            return Double.isFinite(receiveTimeSeconds)
                    && receiveTimeSeconds >= 0.0D
                    && acousticEpoch > 0L
                    && Double.isFinite(position.x)
                    && Double.isFinite(position.y)
                    && Double.isFinite(position.z);
        }
    }

    /**
     * emitted() is true only for ARRIVAL detections.
     */
    public record Detection(Status status, @Nullable SonicBoomArrival arrival,
                            SonicBoomTopologyState.Topology topology, int rootCount,
                            SupersonicRunState.Observation mach, String reason) {
        public boolean emitted() {
            return arrival != null;
        }
    }

    /**
     * Keeps the raw frames beside the solver segment so arrival can interpolate length and radius
     * between them.
     */
    private record OwnerSegment(AcousticTrajectorySegment trajectory,
                                AcousticOwnerFrame start, AcousticOwnerFrame end) {
    }

    /**
     * Failures carry empty lists and complete=false; update then reports the failure's status and
     * reason.
     */
    private record Trajectory(List<OwnerSegment> segments,
                              List<AcousticTrajectorySegment> acousticSegments,
                              Status status, boolean complete, String reason) {
        private static Trajectory failure(Status status, String reason) {
            return new Trajectory(List.of(), List.of(), status, false, reason);
        }
    }

    private record SolveResult(List<RetardedRoot> roots, boolean tangent, boolean outOfRange) {
    }

    /**
     * The bisection's final high end: the probed receive time, the interpolated listener position
     * and its solve.
     */
    private record Bracket(double receiveTimeSeconds, Vec3 listenerPosition, SolveResult solution) {
    }
}
