package com.brivenia.soundphysics.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.Predicate;

/**
 * Selects the {@code limit} smallest candidates without sorting the whole input.
 *
 * <p>All retained candidates have key values less than or equal to every
 * discarded candidate. Ties are broken by the encounter order from
 * {@code candidates}.
 */
public final class BoundedStableSelection {
    private BoundedStableSelection() {
    }

    /**
     * Returns up to {@code limit} smallest elements, ordered ascending by
     * {@code comparator}. Equal keys preserve {@code candidates} encounter
     * order, and a non-positive limit returns an immutable empty list.
     */
    public static <T> List<T> smallest(Iterable<? extends T> candidates, int limit, Comparator<? super T> comparator) {
        return smallest(candidates, limit, comparator, candidate -> true);
    }

    /**
     * Filters during the same one-pass selection. Only candidates accepted by
     * {@code filter} participate; encounter ordinals are assigned to every
     * encountered candidate before filtering.
     */
    public static <T> List<T> smallest(
            Iterable<? extends T> candidates,
            int limit,
            Comparator<? super T> comparator,
            Predicate<? super T> filter
    ) {
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(comparator, "comparator");
        Objects.requireNonNull(filter, "filter");
        // A non-positive limit returns before the candidates are iterated or the filter is called.
        if (limit <= 0) {
            return List.of();
        }

        Comparator<StableCandidate<T>> stableOrder = (first, second) ->
                compareStable(first, second, comparator);
        // Reversed order makes the head the largest retained candidate, so each newcomer is
        // checked against the one that would be evicted; initial capacity is capped at 32 so a
        // huge limit does not preallocate.
        PriorityQueue<StableCandidate<T>> selected = new PriorityQueue<>(
                Math.max(1, Math.min(limit, 32)),
                stableOrder.reversed()
        );

        long encounterOrdinal = 0L;
        for (T candidate : candidates) {
            // Ordinals advance even for candidates the filter rejects, so ties among accepted
            // candidates still follow their position in the full input.
            long ordinal = encounterOrdinal++;
            if (!filter.test(candidate)) {
                continue;
            }
            if (selected.size() < limit) {
                selected.offer(new StableCandidate<>(candidate, ordinal));
                continue;
            }

            // Reuse the evicted holder for the new candidate.
            StableCandidate<T> worst = selected.peek();
            // Only a strictly smaller key evicts the current worst, so on a tie the
            // earlier-encountered candidate is kept; this is what makes equal keys resolve by
            // encounter order.
            if (comparator.compare(candidate, worst.value) < 0) {
                selected.poll();
                worst.value = candidate;
                worst.encounterOrdinal = ordinal;
                selected.offer(worst);
            }
        }

        // Heap iteration order is arbitrary, so the survivors are re-sorted with the same stable
        // order before being returned as an immutable copy.
        ArrayList<StableCandidate<T>> ordered = new ArrayList<>(selected);
        ordered.sort(stableOrder);
        ArrayList<T> result = new ArrayList<>(ordered.size());
        ordered.forEach(entry -> result.add(entry.value));
        return List.copyOf(result);
    }

    private static <T> int compareStable(
            StableCandidate<T> first,
            StableCandidate<T> second,
            Comparator<? super T> comparator
    ) {
        int compared = comparator.compare(first.value, second.value);
        return compared != 0
                ? compared
                : Long.compare(first.encounterOrdinal, second.encounterOrdinal);
    }

    private static final class StableCandidate<T> {
        private T value;
        private long encounterOrdinal;

        private StableCandidate(T value, long encounterOrdinal) {
            this.value = value;
            this.encounterOrdinal = encounterOrdinal;
        }
    }
}
