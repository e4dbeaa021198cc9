package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

/**
 * A diagnostic mode chosen at runtime, outside the config. The effective values below are what the
 * runtime uses; in the normal mode they equal the stored config values.
 */
public final class DiagnosticRuntimeOverrides {
    /**
     * volatile, so a new mode is seen by every reading thread without a lock.
     */
    private static volatile Mode mode = Mode.NORMAL;

    private DiagnosticRuntimeOverrides() {
    }

    public static Mode mode() {
        return mode;
    }

    public static void setMode(Mode newMode) {
        // Null resets to normal, so mode() never returns null.
        mode = newMode == null ? Mode.NORMAL : newMode;
    }

    /**
     * Safe mode keeps propeller sounds on their direct path: no multipath routes.
     */
    public static boolean propellerSafeMode() {
        // There is one mode, so safe mode and debug mode are never on together.
        return mode == Mode.PROPELLER_SAFE;
    }

    /**
     * Debug mode logs every applied propeller occlusion result and turns on tracing and OpenAL
     * error checks.
     */
    public static boolean propellerDebugMode() {
        return mode == Mode.PROPELLER_DEBUG;
    }

    /**
     * Of the effective values here, only trace logging and OpenAL error checks depend on the mode;
     * the rest return the stored config value in every mode.
     */
    public static boolean soundPhysicsEnabled(SoundPhysicsConfig config) {
        return config.enabled.get();
    }

    public static boolean renderOcclusion(SoundPhysicsConfig config) {
        return config.renderOcclusion.get();
    }

    public static boolean renderSoundBounces(SoundPhysicsConfig config) {
        return config.renderSoundBounces.get();
    }

    public static boolean traceLoggingEnabled(SoundPhysicsConfig config) {
        // Debug mode forces tracing on; in any other mode the config switch decides.
        return propellerDebugMode() || config.soundPhysicsTraceLogging.get();
    }

    public static boolean openAlErrorChecksEnabled(SoundPhysicsConfig config) {
        return propellerDebugMode() || config.openAlErrorChecks.get();
    }

    public static boolean sableAcousticsEnabled(SoundPhysicsConfig config) {
        return config.sableAcousticsEnabled.get();
    }

    public static boolean forceRootAcousticProvider(SoundPhysicsConfig config) {
        return config.forceRootAcousticProvider.get();
    }

    public static boolean dopplerEnabled(SoundPhysicsConfig config) {
        return config.dopplerEnabled.get();
    }

    public enum Mode {
        NORMAL("normal"),
        PROPELLER_SAFE("propeller_safe"),
        PROPELLER_DEBUG("propeller_debug");

        private final String commandName;

        /**
         * Each command name is the constant's name in lower case.
         */
        Mode(String commandName) {
            this.commandName = commandName;
        }

        public String commandName() {
            return commandName;
        }
    }
}
