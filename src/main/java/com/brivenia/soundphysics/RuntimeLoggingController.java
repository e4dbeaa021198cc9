package com.brivenia.soundphysics;

import java.util.ArrayList;
import java.util.List;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * Reports which logging channels are active at runtime.
 */
public final class RuntimeLoggingController {
    private RuntimeLoggingController() {
    }

    /**
     * The active channels joined by spaces, or "none".
     */
    public static String statusText(SoundPhysicsConfig config) {
        // The channels are checked in a fixed order, so the text is stable; with only debug and
        // trace on it reads "debug trace".
        List<String> active = new ArrayList<>();
        add(active, "debug", config.debugLogging.get());
        add(active, "occlusion", config.occlusionLogging.get());
        add(active, "environment", config.environmentLogging.get());
        add(active, "performance", config.performanceLogging.get());
        add(active, "doppler", config.dopplerDebugLogging.get());
        add(active, "sound_policy", config.soundPhysicsPolicyDebugLogging.get());
        add(active, "sable_acoustic", config.sableAcousticDebugLogging.get());
        add(active, "multipath", config.multipathDebugLogging.get());
        // Trace and propeller debug come from the runtime overrides, so propeller debug mode lists
        // trace even when the trace config switch is off.
        add(active, "trace", DiagnosticRuntimeOverrides.traceLoggingEnabled(config));
        add(active, "propeller_debug_mode", DiagnosticRuntimeOverrides.propellerDebugMode());
        return active.isEmpty() ? "none" : String.join(" ", active);
    }

    private static void add(List<String> active, String name, boolean enabled) {
        if (enabled) {
            active.add(name);
        }
    }
}
