package com.brivenia.soundphysics.propagation;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Fixed-memory ring history of one voice's emission frames. */
public final class AcousticEmissionHistory {
    /**
     * 128 frames at 20 per second hold 6.35 s of emission, which also bounds a stopped voice's tail.
     */
    public static final int CAPACITY = 128;

    /**
     * Not accepted means the frame was dropped. Reset means the history was restarted with this
     * frame.
     */
    public record AppendResult(boolean accepted, boolean reset) {}

    private final AcousticEmissionFrame[] frames = new AcousticEmissionFrame[CAPACITY];
    private final long[] appendSequences = new long[CAPACITY];
    /**
     * Head is the slot the next write uses; once the ring is full it is also the oldest frame's
     * slot.
     */
    private int head, size;
    private long appendSequence;

    /**
     * A changed motion epoch or dimension restarts the history with the frame; a changed control
     * epoch or acoustic space does not, since the cursor judges those per segment.
     */
    public AppendResult append(@Nullable AcousticEmissionFrame frame) {
        // An invalid frame is refused without throwing and leaves the history as it was.
        if (!valid(frame)) return new AppendResult(false, false);
        if (size > 0 && (frame.motionEpoch() != motionEpoch() || !frame.dimension().equals(dimension()))) {
            clear(); write(frame); return new AppendResult(true, true);
        }
        // Source times must strictly increase, which keeps every segment's duration positive.
        if (size > 0 && frame.sourceTimeSeconds() <= newestFrame().sourceTimeSeconds())
            return new AppendResult(false, false);
        write(frame); return new AppendResult(true, false);
    }

    /**
     * The append sequence keeps counting across clears, so a search hint from before a clear never
     * matches a later frame.
     */
    public void clear() { Arrays.fill(frames, null); head = 0; size = 0; }
    public int size() { return size; }
    @Nullable public AcousticEmissionFrame oldestFrame() { return size == 0 ? null : frameAt(0); }
    @Nullable public AcousticEmissionFrame newestFrame() { return size == 0 ? null : frameAt(size - 1); }
    /**
     * NaN on an empty history makes every comparison against it false.
     */
    public double oldestSourceTimeSeconds() { return size == 0 ? Double.NaN : frameAt(0).sourceTimeSeconds(); }
    /**
     * Fewer than two frames span no time.
     */
    public double coverageSeconds() { return size < 2 ? 0.0 : newestFrame().sourceTimeSeconds() - oldestSourceTimeSeconds(); }
    @Nullable public ResourceKey<Level> dimension() { return size == 0 ? null : newestFrame().dimension(); }
    /**
     * -1 on an empty history, which no caller expects, so the cursor answers INVALID_INPUT.
     */
    public long motionEpoch() { return size == 0 ? -1L : newestFrame().motionEpoch(); }

    public AcousticEmissionFrame frameAt(int chronologicalIndex) {
        if (chronologicalIndex < 0 || chronologicalIndex >= size)
            throw new IndexOutOfBoundsException("Emission frame index: " + chronologicalIndex);
        return frames[slotFor(chronologicalIndex)];
    }

    /**
     * The index must lie in 0..size-1; unlike frameAt, it is not checked here.
     */
    long appendSequenceAt(int chronologicalIndex) {
        return appendSequences[slotFor(chronologicalIndex)];
    }

    /**
     * The chronological index of the frame appended with the sequence, or -1 once it is evicted or
     * cleared.
     */
    int indexOfAppendSequence(long sequence) {
        if (size == 0) return -1;
        // Sequences within the history are consecutive, so the offset from the oldest is the
        // index. Example: oldest 40 and size 128 put 45 at index 5, and 39 at -1.
        long offset = sequence - appendSequenceAt(0);
        return offset < 0L || offset >= size ? -1 : (int) offset;
    }

    private void write(AcousticEmissionFrame frame) {
        // The sequence is raised before it is stored, so the first frame gets 1.
        int slot = head; appendSequences[slot] = ++appendSequence; frames[slot] = frame;
        // Once full, size stays at CAPACITY and each write overwrites the oldest slot.
        head = (head + 1) % CAPACITY; if (size < CAPACITY) ++size;
    }

    /**
     * Until the ring is full, head equals size and frames sit in slots from 0. Once full, index 0
     * is at head: with head 5, index 127 is slot 4.
     */
    private int slotFor(int chronologicalIndex) { return ((size == CAPACITY ? head : 0) + chronologicalIndex) % CAPACITY; }

    /**
     * The tick, control epoch and reliability flag are not checked here.
     */
    private static boolean valid(@Nullable AcousticEmissionFrame frame) {
        return frame != null && frame.dimension() != null && frame.geometry() != null && frame.playbackState() != null
                && frame.acousticSpaceId() != null && frame.quality() != null && Double.isFinite(frame.sourceTimeSeconds()) && frame.sourceTimeSeconds() >= 0.0 && frame.motionEpoch() >= 0L
                && finite(frame.position()) && finite(frame.velocity()) && Float.isFinite(frame.authoredPitch())
                && Float.isFinite(frame.authoredAmplitude()) && Float.isFinite(frame.envelope());
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
