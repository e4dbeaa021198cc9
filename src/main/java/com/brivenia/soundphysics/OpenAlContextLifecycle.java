package com.brivenia.soundphysics;

import java.util.concurrent.atomic.AtomicLong;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propagation.presentation.ManagedProxyRuntimeState;
import com.brivenia.soundphysics.propeller.PropellerPropagationBridge;

/**
 * The epoch of the live OpenAL context: positive while a context exists, a new value for every
 * context created, and 0 once it is destroyed or lost. Native ids recorded under one epoch are
 * meaningless under another.
 */
public final class OpenAlContextLifecycle {
    /**
     * Never reset, so an epoch is never issued twice, even after a context is destroyed and
     * another is created.
     */
    private static final AtomicLong NEXT_EPOCH = new AtomicLong();
    /**
     * volatile, so a reader on any thread sees the latest epoch.
     */
    private static volatile long epoch;

    private OpenAlContextLifecycle() {
    }

    public static long epoch() {
        return epoch;
    }

    public static boolean isCurrent(long expectedEpoch) {
        // 0 never matches, so anything recorded while no context existed, or under a destroyed or
        // lost one, is never current.
        return expectedEpoch > 0L && expectedEpoch == epoch;
    }

    /**
     * Called once the audio library has made a new context current.
     */
    public static void onContextCreated() {
        epoch = NEXT_EPOCH.incrementAndGet();
    }

    /**
     * Called after the audio library destroyed its context in an orderly cleanup.
     */
    public static void onContextDestroyed() {
        epoch = 0L;
    }

    /**
     * Called when the device or context was lost: its native ids can no longer be deleted, so
     * holders forget them, and a running flight recording marks the loss as critical.
     */
    public static void onContextLost() {
        // The epoch drops to 0 first, so the holders notified below already see their recorded ids
        // as stale.
        epoch = 0L;
        MultipathAudioRenderer.onAudioContextLost();
        ManagedProxyRuntimeState.onAudioContextLost();
        PropellerPropagationBridge.onAudioContextLost();
        SpraFlightRecorderService.publishCritical("openal_context_lost", "device_lost", null);
    }
}
