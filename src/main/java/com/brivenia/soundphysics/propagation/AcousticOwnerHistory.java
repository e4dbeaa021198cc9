/*
 * Keeps the latest 128 owner frames in parallel primitive arrays used as a ring, so appending
 * allocates nothing and, once full, overwrites the oldest frame. append accepts only frames whose
 * source time is strictly later than the newest stored one, and restarts the history when an
 * incoming frame's motion epoch or dimension differs from the stored frames. Each accepted frame
 * takes the next value of a running append sequence that clear does not reset, which lets
 * forEachAppendedSince give a caller only the retained frames it has not yet seen. Reads rebuild
 * frames from the slot arrays in chronological order, with index 0 the oldest.
 */
package com.brivenia.soundphysics.propagation;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Fixed-memory ring history of timestamped owner frames. */
public final class AcousticOwnerHistory {
	public static final int CAPACITY = 128;
    /**
     * Same value as CAPACITY under a second name.
     */
    public static final int MAX_FRAMES = CAPACITY;

	/**
	 * The RESET_ statuses mean the frame was stored after everything older was discarded; the
	 * REJECTED_ statuses leave the history unchanged.
	 */
	public enum AppendStatus { APPENDED, RESET_EPOCH, RESET_DIMENSION, RESET_EPOCH_AND_DIMENSION, REJECTED_OUT_OF_ORDER, REJECTED_INVALID }

	/**
	 * Captures size and time bounds after the append was handled; for a rejection they describe
	 * the unchanged history.
	 */
	public record AppendResult(AppendStatus status, int size, boolean accepted, boolean reset, boolean evicted,
			double oldestSourceTimeSeconds, double newestSourceTimeSeconds, double coverageSeconds) {
		public boolean appended() { return accepted; }
		public boolean rejected() { return !accepted; }
	}

	public record Status(int size, int capacity, boolean empty, boolean full, double coverageSeconds,
			double oldestSourceTimeSeconds, double newestSourceTimeSeconds, @Nullable ResourceKey<Level> dimension,
			long motionEpoch) {
		/**
		 * Inclusive on both ends against the snapshot's bounds, matching the live hasCoverage
		 * check.
		 */
		public boolean hasCoverage(double startTimeSeconds, double endTimeSeconds) {
			return !empty && Double.isFinite(startTimeSeconds) && Double.isFinite(endTimeSeconds)
					&& startTimeSeconds <= endTimeSeconds && startTimeSeconds >= oldestSourceTimeSeconds
					&& endTimeSeconds <= newestSourceTimeSeconds;
		}
	}

    // Parallel primitive stores, one slot per frame.
    private final double[] sourceTimeSeconds = new double[CAPACITY];
	private final long[] appendSequences = new long[CAPACITY];
    /**
     * Allocated in the constructor through an unchecked cast, because Java cannot create a generic
     * array directly.
     */
    private final ResourceKey<Level>[] dimensions;
    private final long[] motionEpochs = new long[CAPACITY];
    private final double[] positionX = new double[CAPACITY];
    private final double[] positionY = new double[CAPACITY];
    private final double[] positionZ = new double[CAPACITY];
    private final double[] velocityX = new double[CAPACITY];
    private final double[] velocityY = new double[CAPACITY];
    private final double[] velocityZ = new double[CAPACITY];
    private final boolean[] velocityReliable = new boolean[CAPACITY];
    private final double[] effectiveLengths = new double[CAPACITY];
    private final double[] effectiveRadii = new double[CAPACITY];
    private final byte[] attachmentDomains = new byte[CAPACITY];
    /**
     * head is the slot the next write fills; size counts retained frames and stops at CAPACITY.
     */
    private int head, size;
	/**
	 * Last sequence number handed out; clear leaves it alone, so numbers keep rising across
	 * resets.
	 */
	private long appendSequence;

    public AcousticOwnerHistory() {
		this(0L);
	}

	/**
	 * Package-private so the sequence can start at a chosen value; the first written frame gets
	 * this value plus one.
	 */
	AcousticOwnerHistory(long initialAppendSequence) {
		appendSequence = initialAppendSequence;
        @SuppressWarnings("unchecked") ResourceKey<Level>[] allocatedDimensions = new ResourceKey[CAPACITY];
        dimensions = allocatedDimensions;
    }

    /** Capacity is fixed; any other value is rejected. */
    public AcousticOwnerHistory(int capacity) {
        this();
        // The delegating call runs first, so the array is already allocated before a wrong
        // capacity throws.
        if (capacity != CAPACITY) throw new IllegalArgumentException("Acoustic owner history capacity is fixed at " + CAPACITY);
    }

    public AppendResult append(@Nullable AcousticOwnerFrame frame) {
        if (frame == null) return rejected(AppendStatus.REJECTED_INVALID);
        // Both checks compare against the newest stored frame and are skipped when empty, so the
        // first frame is a plain APPENDED.
        boolean epochChanged = size > 0 && frame.motionEpoch() != motionEpoch();
        boolean dimensionChanged = size > 0 && !frame.dimension().equals(dimension());
        if (epochChanged || dimensionChanged) {
            // Clearing before the write makes the new frame the only one, at slot 0, with evicted
            // reported as false.
            clear();
            AppendStatus status = epochChanged && dimensionChanged ? AppendStatus.RESET_EPOCH_AND_DIMENSION
                    : epochChanged ? AppendStatus.RESET_EPOCH : AppendStatus.RESET_DIMENSION;
            write(frame); return result(status, true, true, false);
        }
        // Equal times are rejected as well, which keeps stored source times strictly increasing.
        if (size > 0 && frame.sourceTimeSeconds() <= newestSourceTimeSeconds())
            return rejected(AppendStatus.REJECTED_OUT_OF_ORDER);
        // Eviction is measured before the write, because a full ring overwrites its oldest slot in
        // place.
        boolean evicted = size == CAPACITY; write(frame); return result(AppendStatus.APPENDED, true, false, evicted);
    }

    public AppendResult append(double sourceTimeSeconds, ResourceKey<Level> dimension, long motionEpoch,
            Vec3 referencePosition, Vec3 velocity, boolean velocityReliable, double effectiveLength,
            double effectiveRadius, ListenerAttachmentDomain attachmentDomain) {
        try {
            return append(new AcousticOwnerFrame(sourceTimeSeconds, dimension, motionEpoch, referencePosition,
                    velocity, velocityReliable, effectiveLength, effectiveRadius, attachmentDomain));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return rejected(AppendStatus.REJECTED_INVALID);
        }
    }

    /**
     * Only dimension references are nulled; the other arrays keep stale values, which stay
     * unreachable while size is 0.
     */
    public void clear() { Arrays.fill(dimensions, null); head = 0; size = 0; }
    public int size() { return size; }
    public int capacity() { return CAPACITY; }
    public boolean isEmpty() { return size == 0; }
    public boolean isFull() { return size == CAPACITY; }
    /**
     * A single frame has no span, so fewer than two frames gives 0 rather than a difference.
     */
    public double coverageSeconds() { return size < 2 ? 0.0 : newestSourceTimeSeconds() - oldestSourceTimeSeconds(); }
    public boolean covers(double sourceTimeSeconds) {
        return size > 0 && Double.isFinite(sourceTimeSeconds) && sourceTimeSeconds >= oldestSourceTimeSeconds()
                && sourceTimeSeconds <= newestSourceTimeSeconds();
    }
    public boolean hasCoverage(double startTimeSeconds, double endTimeSeconds) {
        return Double.isFinite(startTimeSeconds) && Double.isFinite(endTimeSeconds)
                && startTimeSeconds <= endTimeSeconds && size > 0 && startTimeSeconds >= oldestSourceTimeSeconds()
                && endTimeSeconds <= newestSourceTimeSeconds();
    }
    public boolean hasCompleteCoverage(double startTimeSeconds, double endTimeSeconds) {
        return hasCoverage(startTimeSeconds, endTimeSeconds);
    }
    public boolean sufficientHistoryFor(double earliestRequiredSourceTimeSeconds) {
        return size > 0 && Double.isFinite(earliestRequiredSourceTimeSeconds)
                && earliestRequiredSourceTimeSeconds >= oldestSourceTimeSeconds();
    }
    /**
     * NaN on empty makes every range comparison against these bounds false.
     */
    public double oldestSourceTimeSeconds() { return size == 0 ? Double.NaN : sourceTimeSeconds[oldestSlot()]; }
    public double newestSourceTimeSeconds() { return size == 0 ? Double.NaN : sourceTimeSeconds[newestSlot()]; }
    @Nullable public ResourceKey<Level> dimension() { return size == 0 ? null : dimensions[newestSlot()]; }
    /**
     * -1 marks an empty history.
     */
    public long motionEpoch() { return size == 0 ? -1L : motionEpochs[newestSlot()]; }
    @Nullable public AcousticOwnerFrame oldestFrame() { return size == 0 ? null : frameAt(0); }
    @Nullable public AcousticOwnerFrame newestFrame() { return size == 0 ? null : frameAt(size - 1); }

    /**
     * Chronological index: 0 is the oldest retained frame and size - 1 the newest.
     */
    public AcousticOwnerFrame frameAt(int chronologicalIndex) {
        if (chronologicalIndex < 0 || chronologicalIndex >= size)
            throw new IndexOutOfBoundsException("Owner frame index: " + chronologicalIndex);
        return read(slotFor(chronologicalIndex));
    }
    public AcousticOwnerFrame get(int chronologicalIndex) { return frameAt(chronologicalIndex); }

	@FunctionalInterface
	interface AppendedFrameConsumer { void accept(long appendSequence, AcousticOwnerFrame frame); }

	/**
	 * Calls consumer with each retained frame whose sequence is after exclusiveAppendSequence,
	 * oldest first, passing that frame's sequence.
	 */
	void forEachAppendedSince(long exclusiveAppendSequence, AppendedFrameConsumer consumer) {
		Objects.requireNonNull(consumer, "consumer");
		// Comparisons are unsigned, so counting past Long.MAX_VALUE into negative longs still
		// orders as later; nothing newer than the caller's mark means nothing to send.
		if (size == 0 || Long.compareUnsigned(exclusiveAppendSequence, appendSequence) >= 0) return;
		int startIndex = 0; long oldestSequence = appendSequences[oldestSlot()];
		// If the mark is older than the oldest retained frame, those frames were evicted or
		// cleared, and delivery starts at index 0.
		if (Long.compareUnsigned(exclusiveAppendSequence, oldestSequence) >= 0) {
			// Retained sequences are consecutive, so this counts frames already seen; for example
			// oldest 10, size 5 and mark 12 give 3, delivering sequences 13 and 14.
			long missed = exclusiveAppendSequence - oldestSequence + 1L;
			if (missed >= size) return; startIndex = (int) missed;
		}
		for (int index = startIndex; index < size; ++index) {
			int slot = slotFor(index); consumer.accept(appendSequences[slot], read(slot));
		}
	}

    public Status status() {
        return new Status(size, CAPACITY, size == 0, size == CAPACITY, coverageSeconds(), oldestSourceTimeSeconds(),
                newestSourceTimeSeconds(), dimension(), motionEpoch());
    }

    private void write(AcousticOwnerFrame frame) {
		// Pre-incrementing gives each write a fresh sequence, 1 being the first after the default
		// constructor.
		int slot = head; appendSequences[slot] = ++appendSequence; sourceTimeSeconds[slot] = frame.sourceTimeSeconds();
        dimensions[slot] = frame.dimension(); motionEpochs[slot] = frame.motionEpoch();
        positionX[slot] = frame.referencePosition().x; positionY[slot] = frame.referencePosition().y;
        positionZ[slot] = frame.referencePosition().z; velocityX[slot] = frame.velocity().x;
        velocityY[slot] = frame.velocity().y; velocityZ[slot] = frame.velocity().z;
        velocityReliable[slot] = frame.velocityReliable(); effectiveLengths[slot] = frame.effectiveLength();
        // The enum is stored as its ordinal in one byte; read masks with 0xff so ordinals up to
        // 255 round-trip.
        effectiveRadii[slot] = frame.effectiveRadius(); attachmentDomains[slot] = (byte) frame.attachmentDomain().ordinal();
        // head wraps to 0 after the last slot; size stops growing once full, so later writes
        // overwrite the oldest.
        head = (head + 1) % CAPACITY; if (size < CAPACITY) ++size;
    }

    /**
     * Builds new Vec3 objects for each read, so changes to a returned frame never reach the stored
     * arrays.
     */
    private AcousticOwnerFrame read(int slot) {
        return new AcousticOwnerFrame(sourceTimeSeconds[slot], dimensions[slot], motionEpochs[slot],
                new Vec3(positionX[slot], positionY[slot], positionZ[slot]),
                new Vec3(velocityX[slot], velocityY[slot], velocityZ[slot]), velocityReliable[slot],
                effectiveLengths[slot], effectiveRadii[slot], ListenerAttachmentDomain.values()[attachmentDomains[slot] & 0xff]);
    }
    /**
     * Until the ring fills, writes start at slot 0 because clear resets head, so the oldest is
     * slot 0; once full, it is the slot head is about to overwrite.
     */
    private int oldestSlot() { return size == CAPACITY ? head : 0; }
    /**
     * Adding CAPACITY keeps the modulus non-negative when head is 0.
     */
    private int newestSlot() { return (head - 1 + CAPACITY) % CAPACITY; }
    private int slotFor(int chronologicalIndex) { return (oldestSlot() + chronologicalIndex) % CAPACITY; }
    private AppendResult rejected(AppendStatus status) { return result(status, false, false, false); }
    private AppendResult result(AppendStatus status, boolean accepted, boolean reset, boolean evicted) {
        return new AppendResult(status, size, accepted, reset, evicted,
                oldestSourceTimeSeconds(), newestSourceTimeSeconds(), coverageSeconds());
    }
}
