package com.brivenia.soundphysics.propagation;

import java.util.List;

/**
 * The roots of one retarded-time solve in emission order, or why there are none. Exhaustive sets
 * searched every segment; a hinted set holds the one root proven unique.
 */
public record RetardedSolutionSet(List<RetardedRoot> roots, boolean exhaustive, boolean tangent,
                                  RejectionReason rejectionReason) {
    public RetardedSolutionSet {
        // Unmodifiable copy; a null list or null root throws.
        roots = List.copyOf(roots);
    }

    public static RetardedSolutionSet of(List<RetardedRoot> roots, boolean exhaustive, boolean tangent) {
        // An empty root list is reported as NO_ROOT, never NONE.
        return new RetardedSolutionSet(roots, exhaustive, tangent,
                roots.isEmpty() ? RejectionReason.NO_ROOT : RejectionReason.NONE);
    }

    static RetardedSolutionSet rejected(RejectionReason reason) {
        // Rejections hold no roots, so isEmpty() is true for every reason other than NONE.
        return new RetardedSolutionSet(List.of(), true, false, reason);
    }

    public boolean isEmpty() {
        return roots.isEmpty();
    }

    public int size() {
        return roots.size();
    }

    public enum RejectionReason {
        NONE,
        NO_ROOT,
        DIMENSION_MISMATCH,
        EPOCH_MISMATCH,
        INVALID_INPUT,
        INVALID_SEGMENT,
        /**
         * A segment moving straight at the listener at exactly the speed of sound satisfies the
         * equation at every time, so no single root exists.
         */
        DEGENERATE_EQUATION
    }
}
