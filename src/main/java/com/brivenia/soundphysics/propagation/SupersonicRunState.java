/*
 * Tracks, for one source, whether timestamped velocity samples form a stable supersonic run, using
 * a gap between the entry and exit Mach thresholds so values near Mach 1 cannot flip the state
 * back and forth. Each call to observe drops samples whose time does not increase, turns velocity
 * into a Mach number, then steps a five-state machine. Three samples in a row are needed to enter
 * a run and three to leave it. A run gets a new id when it activates, and it is event-authorized
 * only if a subsonic baseline was seen before its first candidate sample. Every call returns an
 * Observation snapshot, and analysisAuthorized combines state, authorization and run id.
 */
package com.brivenia.soundphysics.propagation;

import net.minecraft.world.phys.Vec3;

/**
 * Pure, per-source finite state machine for supersonic detection. Entry and exit both require
 * stable consecutive samples, preventing one transient velocity value from authorizing analysis.
 */
public final class SupersonicRunState {
    /**
     * The band between 1.02 and 0.98 is dead space: a sample at Mach 1.0 neither counts toward
     * entry nor toward exit, and before a run it cancels a candidate without counting as a
     * subsonic baseline.
     */
    public static final double ENTRY_MACH = 1.02;
    public static final double EXIT_MACH = 0.98;
    public static final int REQUIRED_STABLE_SAMPLES = 3;

    private State state = State.INVALID;
    /**
     * Counter behind run ids; neither reset nor invalidate clears it, so ids keep rising across
     * resets, and it wraps from Long.MAX_VALUE to 1 so that 0 keeps meaning "no run".
     */
    private long runSequence;
    private long activeRunId;
    private double activeRunStartSeconds = Double.NaN;
    private double candidateRunStartSeconds = Double.NaN;
    private double lastSampleTimeSeconds = Double.NaN;
    private double lastMach = Double.NaN;
    private int entrySamples;
    private int exitSamples;
    /**
     * Set only by a sample at or below EXIT_MACH or by the end of a run; a candidate copies it
     * when it starts, so a source first seen already supersonic gets a run that is not authorized.
     */
    private boolean subsonicBaselineObserved;
    private boolean candidateEventAuthorized;
    private boolean activeEventAuthorized;

    public Observation observe(
            double sourceTimeSeconds,
            Vec3 velocity,
            boolean velocityReliable,
            double speedOfSound) {
        // On the first sample lastSampleTimeSeconds is NaN and the ordering check is skipped; a
        // rejected sample changes no state and reports accepted=false.
        if (!Double.isFinite(sourceTimeSeconds) || sourceTimeSeconds < 0.0
                || (Double.isFinite(this.lastSampleTimeSeconds) && sourceTimeSeconds <= this.lastSampleTimeSeconds)) {
            return this.snapshot(false, false, false, "out_of_order");
        }
        // The timestamp is stored before the reliability check, so an unreliable sample still uses
        // up its time and a later sample must be strictly newer.
        this.lastSampleTimeSeconds = sourceTimeSeconds;
        final double mach = velocityReliable ? MachConeMath.machNumber(velocity, speedOfSound) : Double.NaN;
        this.lastMach = mach;
        // An unreliable sample clears any run and the subsonic baseline, so the next run stays
        // unauthorized until a subsonic sample is seen again; it is still reported as accepted,
        // with runEnded set.
        if (!velocityReliable || !Double.isFinite(mach)) {
            this.invalidate();
            return this.snapshot(true, false, true, "unreliable");
        }

        boolean activated = false;
        boolean ended = false;
        // Handles every state before a run (INVALID, SUBSONIC, ENTERING_SUPERSONIC); once a run is
        // active, control falls through to the exit logic below.
        if (this.state != State.SUPERSONIC && this.state != State.EXITING_SUPERSONIC) {
            if (mach >= ENTRY_MACH) {
                if (this.state != State.ENTERING_SUPERSONIC) {
                    this.entrySamples = 1;
                    this.candidateRunStartSeconds = sourceTimeSeconds;
                    this.candidateEventAuthorized = this.subsonicBaselineObserved;
                } else {
                    this.entrySamples++;
                }
                this.state = State.ENTERING_SUPERSONIC;
                // Example: Mach 1.1 at t=1, 2 and 3 gives entrySamples 1, 2, 3; the third sample
                // activates a run whose start time is t=1, the first candidate sample.
                if (this.entrySamples >= REQUIRED_STABLE_SAMPLES) {
                    this.runSequence = this.runSequence == Long.MAX_VALUE ? 1L : this.runSequence + 1L;
                    this.activeRunId = this.runSequence;
                    this.activeRunStartSeconds = this.candidateRunStartSeconds;
                    this.activeEventAuthorized = this.candidateEventAuthorized;
                    this.state = State.SUPERSONIC;
                    this.entrySamples = 0;
                    this.exitSamples = 0;
                    activated = true;
                }
            } else {
                // Any sample under ENTRY_MACH drops the candidate, so entry counts must be
                // consecutive; a value in (0.98, 1.02) clears it without setting the baseline.
                this.state = State.SUBSONIC;
                this.entrySamples = 0;
                this.candidateRunStartSeconds = Double.NaN;
                this.candidateEventAuthorized = false;
                if (mach <= EXIT_MACH) this.subsonicBaselineObserved = true;
            }
            return this.snapshot(true, activated, false, activated ? "run_activated" : "warming");
        }

        // Example: in a run, samples at 0.9, 0.9 and 0.9 end it on the third; a 0.9 then a 1.0
        // resets exitSamples to 0 and returns to SUPERSONIC.
        if (mach <= EXIT_MACH) {
            this.exitSamples++;
            this.state = State.EXITING_SUPERSONIC;
            if (this.exitSamples >= REQUIRED_STABLE_SAMPLES) {
                this.state = State.SUBSONIC;
                this.entrySamples = 0;
                this.exitSamples = 0;
                // activeRunId is kept after the run ends, so later snapshots still show the last
                // run id, while analysisAuthorized is false because the state is no longer
                // SUPERSONIC.
                this.activeRunStartSeconds = Double.NaN;
                this.activeEventAuthorized = false;
                this.subsonicBaselineObserved = true;
                ended = true;
            }
        } else {
            this.state = State.SUPERSONIC;
            this.exitSamples = 0;
        }
        return this.snapshot(true, activated, ended, ended ? "run_ended" : "active");
    }

    /**
     * Unlike invalidate, also clears the last sample time and Mach, so a source may restart from
     * earlier timestamps; runSequence is kept so new ids do not repeat old ones.
     */
    public void reset() {
        this.state = State.INVALID;
        this.activeRunId = 0L;
        this.activeRunStartSeconds = Double.NaN;
        this.candidateRunStartSeconds = Double.NaN;
        this.lastSampleTimeSeconds = Double.NaN;
        this.lastMach = Double.NaN;
        this.entrySamples = 0;
        this.exitSamples = 0;
        this.subsonicBaselineObserved = false;
        this.candidateEventAuthorized = false;
        this.activeEventAuthorized = false;
    }

    public Observation snapshot() {
        return this.snapshot(true, false, false, "snapshot");
    }

    private void invalidate() {
        this.state = State.INVALID;
        this.activeRunId = 0L;
        this.activeRunStartSeconds = Double.NaN;
        this.candidateRunStartSeconds = Double.NaN;
        this.entrySamples = 0;
        this.exitSamples = 0;
        this.subsonicBaselineObserved = false;
        this.candidateEventAuthorized = false;
        this.activeEventAuthorized = false;
    }

    private Observation snapshot(
            boolean accepted,
            boolean activated,
            boolean ended,
            String reason) {
        return new Observation(
                this.state,
                accepted,
                activated,
                ended,
                this.activeRunId,
                this.activeRunStartSeconds,
                this.lastMach,
                this.entrySamples,
                this.exitSamples,
                this.activeEventAuthorized,
                this.subsonicBaselineObserved,
                reason);
    }

    public enum State { INVALID, SUBSONIC, ENTERING_SUPERSONIC, SUPERSONIC, EXITING_SUPERSONIC }

    public record Observation(
            State state,
            boolean accepted,
            boolean runActivated,
            boolean runEnded,
            long supersonicRunId,
            double runStartTimeSeconds,
            double machNumber,
            int entrySamples,
            int exitSamples,
            boolean eventAuthorized,
            boolean subsonicBaselineObserved,
            String reason) {
        /**
         * True only during an active run that had a subsonic baseline before it started; ENTERING
         * and EXITING states both give false.
         */
        public boolean analysisAuthorized() {
            return this.state == State.SUPERSONIC && this.eventAuthorized && this.supersonicRunId > 0L;
        }
    }
}
