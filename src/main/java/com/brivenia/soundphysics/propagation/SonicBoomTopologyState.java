package com.brivenia.soundphysics.propagation;

/**
 * Counts the crossings of one listener from zero retarded roots to the first root, so each crossing
 * is reported once.
 */
public final class SonicBoomTopologyState {
    private Topology topology = Topology.UNKNOWN;
    /**
     * Kept by invalidate, so ordinals stay distinct across invalidations.
     */
    private long crossingSequence;

    /**
     * Only a known NO_ROOT followed by a tangent or audible root is a crossing; a tangent root
     * turning audible is the same crossing.
     */
    public Transition observe(Topology current) {
        // An UNKNOWN previous topology blocks a crossing, so the first sample after a reset or
        // invalidate is never reported.
        boolean crossing = topology == Topology.NO_ROOT
                && (current == Topology.TANGENT_ROOT || current == Topology.AUDIBLE_ROOT);
        // Recorded before returning, so a repeated AUDIBLE_ROOT is not a second crossing.
        topology = current;
        if (!crossing) {
            return new Transition(current, false, 0L);
        }
        // Ordinals wrap to 1 rather than 0, so a crossing ordinal is always positive.
        crossingSequence = crossingSequence == Long.MAX_VALUE ? 1L : crossingSequence + 1L;
        return new Transition(current, true, crossingSequence);
    }

    /**
     * Forgets the last topology, so the next sample cannot be a crossing; ordinals keep counting.
     */
    public void invalidate() {
        topology = Topology.UNKNOWN;
    }

    public void reset() {
        // Unlike invalidate, this restarts the ordinals, so the next crossing is numbered 1 again.
        topology = Topology.UNKNOWN;
        crossingSequence = 0L;
    }

    public Topology topology() {
        return topology;
    }

    public enum Topology { UNKNOWN, NO_ROOT, TANGENT_ROOT, AUDIBLE_ROOT }

    public record Transition(Topology topology, boolean shockCrossing, long crossingOrdinal) {
    }
}
