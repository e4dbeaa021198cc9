package com.brivenia.soundphysics;

import com.brivenia.soundphysics.config.SoundPhysicsConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The mod's log channels. Messages use {} placeholders, and a trailing Throwable is logged with its
 * stack trace. The debug and environment channels only write while their config switch is on.
 */
public final class Loggers {
    /**
     * One logger serves every channel; the channels differ only in which config switch gates them.
     */
    private static final Logger LOGGER = LogManager.getLogger("sound_physics_remastered");

    private Loggers() {
    }

    public static void log(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Object... args) {
        LOGGER.error(message, args);
    }

    public static void logDebug(String message, Object... args) {
        // While CONFIG is null, debug and environment messages are dropped.
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config != null && config.debugLogging.get()) {
            // Gated messages are written at info level, so they appear wherever info messages do.
            LOGGER.info(message, args);
        }
    }

    public static void logEnvironment(String message, Object... args) {
        SoundPhysicsConfig config = SoundPhysicsMod.CONFIG;
        if (config != null && config.environmentLogging.get()) {
            LOGGER.info(message, args);
        }
    }
}
