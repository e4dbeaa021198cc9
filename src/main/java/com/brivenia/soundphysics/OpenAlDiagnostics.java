/*
 * Keeps process-wide OpenAL trouble counters in atomics, so any thread can update them without a
 * lock: failed calls, multipath allocation rollbacks and their deletions, renderer allocation
 * mismatches, and a gauge of pending auxiliary-source cleanup. Failures arrive through
 * recordFailure from OpenAlOperations.checked. summaryText reads each counter on its own, so the
 * line it builds is not one consistent snapshot.
 */
package com.brivenia.soundphysics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * Counts failed OpenAL calls and the renderer's allocation repairs; with OpenAL error checks on,
 * each failure is also logged.
 */
public final class OpenAlDiagnostics {
    private static final AtomicLong FAILURES = new AtomicLong();
    private static final AtomicLong ALLOCATION_ROLLBACKS = new AtomicLong();
    private static final AtomicLong ROLLBACK_DELETIONS = new AtomicLong();
    private static final AtomicLong ALLOCATION_MISMATCHES = new AtomicLong();
    private static final AtomicInteger PENDING_CLEANUP = new AtomicInteger();

    private OpenAlDiagnostics() {
    }

    static void recordFailure(OpenAlOperations.Domain domain, String boundary, String detail) {
        FAILURES.incrementAndGet();
        // Before a config exists the failure is still counted but never logged.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config != null && DiagnosticRuntimeOverrides.openAlErrorChecksEnabled(config)) {
            Loggers.warn("OpenAL {} call failed at {}: {}", domain, boundary, detail);
        }
    }

    /**
     * How many released auxiliary sources still wait to be deleted.
     */
    public static void pendingMultipathCleanup(int count) {
        // The backlog is set, not added to: callers report the current count, and a negative count
        // is clamped, so -3 stores 0.
        PENDING_CLEANUP.set(Math.max(0, count));
    }

    public static void recordMultipathAllocationRollback() {
        ALLOCATION_ROLLBACKS.incrementAndGet();
    }

    public static void recordMultipathRollbackDeletion() {
        ROLLBACK_DELETIONS.incrementAndGet();
    }

    public static void recordRendererAllocationMismatch() {
        ALLOCATION_MISMATCHES.incrementAndGet();
    }

    public static String summaryText() {
        return "openAl(failures=" + FAILURES.get() + ", allocationRollbacks=" + ALLOCATION_ROLLBACKS.get()
                + ", rollbackDeletions=" + ROLLBACK_DELETIONS.get() + ", allocationMismatches="
                + ALLOCATION_MISMATCHES.get() + ", pendingMultipathCleanup=" + PENDING_CLEANUP.get() + ")";
    }
}
