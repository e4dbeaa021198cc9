/*
 * Drives at most one flight recorder session for the client, keeping all of its state in static
 * fields that the client tick, chat-style commands and lifecycle events share. Each tick drains
 * key presses, detects changes to the saved enabled flag and to the loaded world, opens a session
 * automatically or because start() asked for one, and then feeds the detail mode and marker
 * presses into it. A session that fails to open or fails while running is closed, and its world is
 * latched so it is not retried until the world changes, the saved flag is turned on again, or
 * start() is called. The commands answer with a Result carrying a success flag and a message.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.mojang.blaze3d.platform.InputConstants;
import com.brivenia.soundphysics.Loggers;
import com.brivenia.soundphysics.SoundPhysicsMod;
import com.brivenia.soundphysics.tuning.SpraTuningService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Static-only holder; the private constructor prevents instances, and every call works on the
 * shared fields below.
 */
public final class SpraFlightRecorderService {
    public static final String KEY_CATEGORY = "key.categories.sound_physics_remastered.flight_recorder";
    public static final String HIGH_KEY_NAME = "key.sound_physics_remastered.flight_recorder.high_detail";
    public static final String EXTREME_KEY_NAME = "key.sound_physics_remastered.flight_recorder.extreme_detail";
    public static final String MARKER_KEY_NAME = "key.sound_physics_remastered.flight_recorder.marker";
    private static final String KEY_MARKER_LABEL = "key marker";
    /**
     * All three keys are created with InputConstants.UNKNOWN, so they start unbound and register
     * no presses until the player assigns a key.
     */
    private static final KeyMapping HIGH_KEY = new KeyMapping(HIGH_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);
    private static final KeyMapping EXTREME_KEY = new KeyMapping(EXTREME_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);
    private static final KeyMapping MARKER_KEY = new KeyMapping(MARKER_KEY_NAME, InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KEY_CATEGORY);
    /**
     * The single active session, or null when inactive; every path that ends a session sets this
     * to null before calling close.
     */
    @Nullable private static SpraFlightRecorderSession session;
    @Nullable
    private static ClientLevel observedLevel;
    /**
     * World in which stop() was issued; it blocks only automatic start in that world and is
     * cleared by a world change, by the saved flag turning on, or by start().
     */
    @Nullable
    private static ClientLevel stopSuppressedLevel;
    /**
     * World where opening or running a session failed; while it equals the current world, the tick
     * opens nothing, even with the manual override set.
     */
    @Nullable
    private static ClientLevel failureLatchedLevel;
    /**
     * Set by start() so the tick reopens a session even when automatic per-world start is off;
     * cleared by stop(), by a world change and by the saved flag turning off.
     */
    private static boolean manualStartOverride;
    private static boolean highToggleActive;
    private static boolean extremeToggleActive;
    /**
     * Saved flag from the previous tick, compared with the current value to find the on and off
     * edges.
     */
    private static boolean previousSavedEnabled;
    /**
     * False until the first tick with a config, which only records the baseline so startup is not
     * treated as an edge.
     */
    private static boolean initialized;
    /**
     * Insertion-ordered set of normalized sound IDs that outlives sessions; each session receives
     * an immutable copy on every tick and on every change.
     */
    private static final LinkedHashSet<String> diagnosticTargets = new LinkedHashSet<>();

    private SpraFlightRecorderService() {}

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(HIGH_KEY);
        event.register(EXTREME_KEY);
        event.register(MARKER_KEY);
    }

    /**
     * Runs the per-tick steps in a fixed order: drain markers, apply config edges, apply world
     * change, maybe open, then apply modes and markers to the session that is active after those
     * steps.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        // Captured before anything below can close or open a session, so it identifies the session
        // that was active while the marker presses were queued.
        SpraFlightRecorderSession markerOwnerAtTickStart = session;
        // Marker clicks are drained even when the config is not loaded yet, so they cannot pile up
        // and fire later.
        int markerPresses = consumeAll(MARKER_KEY);
        if (SoundPhysicsMod.CONFIG == null)
            return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        boolean savedEnabled = SoundPhysicsMod.CONFIG.flightRecorderEnabled.get();
        if (!initialized) {
            initialized = true;
            previousSavedEnabled = savedEnabled;
        } else if (previousSavedEnabled && !savedEnabled) {
            // On the on-to-off edge the session first records a critical event, then closes, and
            // the override and both latches are reset so turning the flag on later starts from a
            // clean state.
            if (session != null)
                session.criticalEvent("recorder_disabled", "saved_config_disabled", null);
            closeSession("recorder_disabled");
            manualStartOverride = false;
            stopSuppressedLevel = null;
            failureLatchedLevel = null;
        } else if (!previousSavedEnabled && savedEnabled) {
            // On the off-to-on edge both latches are cleared so automatic start may retry in a
            // world that previously failed or was stopped.
            failureLatchedLevel = null;
            stopSuppressedLevel = null;
        }
        previousSavedEnabled = savedEnabled;
        // A changed level, including becoming null when leaving a world, closes the session and
        // resets all per-world state, including the detail toggles.
        if (currentLevel != observedLevel) {
            if (session != null)
                closeSession("world_replaced");
            observedLevel = currentLevel;
            stopSuppressedLevel = null;
            failureLatchedLevel = null;
            manualStartOverride = false;
            highToggleActive = false;
            extremeToggleActive = false;
        }
        // Example: saved flag on, automatic per-join on, but stopSuppressedLevel equals this world
        // gives automatic=false, so only a set manualStartOverride opens a session here.
        if (session == null && currentLevel != null && failureLatchedLevel != currentLevel) {
            boolean automatic = savedEnabled && SoundPhysicsMod.CONFIG.flightRecorderAutoSessionPerWorldJoin.get()
                    && stopSuppressedLevel != currentLevel;
            if (manualStartOverride || automatic)
                openSession(currentLevel);
        }
        // Local copy, because onSessionFailure can set the field to null during the tick and the
        // rest of this block must keep using the same session.
        SpraFlightRecorderSession activeSession = session;
        if (activeSession != null) {
            activeSession.setDiagnosticTargets(Set.copyOf(diagnosticTargets));
            int highPresses = consumeAll(HIGH_KEY);
            int extremePresses = consumeAll(EXTREME_KEY);
            SpraFlightRecorderInputMode highInput = SpraFlightRecorderInputMode
                    .valueOfSafe(SoundPhysicsMod.CONFIG.flightRecorderHighDetailInputMode.get());
            SpraFlightRecorderInputMode extremeInput = SpraFlightRecorderInputMode
                    .valueOfSafe(SoundPhysicsMod.CONFIG.flightRecorderExtremeDetailInputMode.get());
            // Each input mode turns the previous toggle state, whether the key is held now and the
            // number of presses this tick into the new toggle state.
            highToggleActive = highInput.apply(highToggleActive, HIGH_KEY.isDown(), highPresses);
            extremeToggleActive = extremeInput.apply(extremeToggleActive, EXTREME_KEY.isDown(), extremePresses);
            SpraFlightRecorderMode mode = SpraFlightRecorderMode.effective(highToggleActive, extremeToggleActive);
            // Marker presses only count when the session that saw them at tick start is still the active one.
            int eligibleMarkerPresses = eligibleMarkerPresses(markerOwnerAtTickStart != null
                    && markerOwnerAtTickStart == activeSession, markerPresses);
            // Any throwable from the tick or from a marker ends the session and latches this
            // world; markers after the failing one are skipped.
            try {
                activeSession.tick(minecraft, SoundPhysicsMod.CONFIG, mode,
                        SpraFlightRecorderService::captureTuningMarker, SpraFlightRecorderService::announceTransition);
                // Each press yields its own marker and announcement, so three presses in one tick
                // give three consecutive marker numbers.
                for (int i = 0; i < eligibleMarkerPresses; i++) {
                    SpraFlightRecorderSession.Transition marker = activeSession.mark(KEY_MARKER_LABEL,
                            SoundPhysicsMod.CONFIG, SpraFlightRecorderService::captureTuningMarker);
                    announceTransition(marker);
                }
            } catch (Throwable throwable) {
                onSessionFailure(currentLevel, throwable);
            }
        }
    }

    /**
     * Closes without touching the latches or the override, so the next tick may reopen a session
     * in the same world if automatic start or the override allows it.
     */
    public static void onLifecycleReset(String reason) {
        closeSession(reason);
    }

    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        closeSession("game_shutdown");
    }

    /**
     * Clears both latches and sets the override before opening synchronously; if opening fails,
     * openSession latches this world again and the override stays set but blocked.
     */
    public static Result start() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return new Result(false, "No client world is loaded.");
        if (session != null)
            return new Result(true, "Flight recorder already active: " + session.directory().toAbsolutePath());
        manualStartOverride = true;
        stopSuppressedLevel = null;
        failureLatchedLevel = null;
        openSession(level);
        return session == null ? new Result(false, "Flight recorder failed to start; see latest.log.")
                : new Result(true, "Flight recorder started: " + session.directory().toAbsolutePath());
    }

    /**
     * Always clears the override and suppresses automatic start for the current world, even when
     * no session is running.
     */
    public static Result stop() {
        ClientLevel level = Minecraft.getInstance().level;
        manualStartOverride = false;
        if (level != null)
            stopSuppressedLevel = level;
        if (session == null)
            return new Result(true,
                    "Flight recorder is not active; auto-start is suppressed for this world.");
        // The path is read before closeSession sets the session to null.
        Path path = session.directory();
        closeSession("command_stop");
        return new Result(true, "Flight recorder stopped: " + path.toAbsolutePath());
    }

    /**
     * A failure here is returned as an unsuccessful Result, and the session stays active, unlike a
     * marker failure during the tick.
     */
    public static Result mark(String label) {
        if (session == null)
            return new Result(false, "Flight recorder is not active.");
        try {
            SpraFlightRecorderSession.Transition marker = session.mark(label, SoundPhysicsMod.CONFIG,
                    SpraFlightRecorderService::captureTuningMarker);
            return new Result(true, "Flight recorder marker #" + marker.markerNumber() + ": " + marker.label());
        } catch (Throwable throwable) {
            return new Result(false, "Flight recorder marker failed: " + throwable.getMessage());
        }
    }

    /**
     * Parsing normalizes the ID, so "stone" is stored as "minecraft:stone"; adding an ID already
     * present leaves the count unchanged.
     */
    public static Result targetAdd(String soundId) {
        ResourceLocation parsed = ResourceLocation.tryParse(soundId);
        if (parsed == null)
            return new Result(false, "Invalid sound ID: " + soundId);
        diagnosticTargets.add(parsed.toString());
        if (session != null)
            session.setDiagnosticTargets(Set.copyOf(diagnosticTargets));
        return new Result(true,
                "Flight recorder target added: " + parsed + " targets=" + diagnosticTargets.size());
    }

    public static Result targetRemove(String soundId) {
        ResourceLocation parsed = ResourceLocation.tryParse(soundId);
        if (parsed == null)
            return new Result(false, "Invalid sound ID: " + soundId);
        // A missing ID still returns success, with a message saying it was not present.
        boolean removed = diagnosticTargets.remove(parsed.toString());
        if (session != null)
            session.setDiagnosticTargets(Set.copyOf(diagnosticTargets));
        return new Result(true, (removed ? "Flight recorder target removed: "
                : "Flight recorder target was not present: ") + parsed + " targets=" + diagnosticTargets.size());
    }

    public static Result targetClear() {
        // Counted before clearing so the message reports how many targets were removed.
        int cleared = diagnosticTargets.size();
        diagnosticTargets.clear();
        if (session != null)
            session.setDiagnosticTargets(Set.of());
        return new Result(true, "Flight recorder targets cleared: " + cleared);
    }

    /**
     * Export reads from the game directory by selector and does not need an active session.
     */
    public static Result export(String selector) {
        try {
            SpraFlightRecorderExporter.Result exported = SpraFlightRecorderExporter.export(FMLLoader.getGamePath(),
                    selector);
            return new Result(true, "Flight recorder export created: " + exported.zipPath().toAbsolutePath()
                    + " attachments=" + exported.attachmentCount() + " missing=" + exported.missingCount());
        } catch (Throwable throwable) {
            return new Result(false, "Flight recorder export failed: " + throwable.getMessage());
        }
    }

    public static String statusText() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no session, the suppressed and latched flags are reported only for the world that
        // is loaded now.
        if (session == null)
            return "Flight recorder inactive (saved=" + savedEnabled() + ", manual_override=" + manualStartOverride
                    + ", stop_suppressed=" + (level != null && stopSuppressedLevel == level)
                    + ", retry_latched=" + (level != null && failureLatchedLevel == level) + ", targets="
                    + diagnosticTargets + ")";
        SpraFlightRecorderSession.Status status = session.status();
        return "Flight recorder active session=" + status.sessionId() + " mode=" + status.mode().name().toLowerCase(
                Locale.ROOT) + " queue=" + status.eventBuffer().depth() + "/" + status.eventBuffer().capacity()
                + " queue_dropped=" + status.eventBuffer().dropped() + " writer_dropped="
                + status.writer().totalDropped() + " targets=" + diagnosticTargets + " path="
                + status.directory().toAbsolutePath();
    }

    public static String pathText() {
        return session == null ? "Flight recorder has no active session path."
                : session.directory().toAbsolutePath().toString();
    }

    public static void correlate(String event, @Nullable String id, @Nullable Path path, @Nullable String detail) {
        // The field is read once so the null check and the call use the same session; with no
        // session the event is dropped.
        SpraFlightRecorderSession active = session;
        if (active != null)
            active.correlationEvent(event, id, path, detail);
    }

    public static void publishCritical(String event, @Nullable String reason, @Nullable String detail) {
        SpraFlightRecorderSession active = session;
        if (active != null)
            active.criticalEvent(event, reason, detail);
    }

    @Nullable
    public static SpraFlightRecorderSession.Status status() {
        return session == null ? null : session.status();
    }

    @Nullable
    static SpraFlightRecorderSession activeSession() {
        return session;
    }

    private static void openSession(ClientLevel level) {
        try {
            session = new SpraFlightRecorderSession(FMLLoader.getGamePath(), level, SoundPhysicsMod.CONFIG,
                    failure -> onSessionFailure(level, failure));
            Loggers.log("SPRA flight recorder started: {}", session.directory().toAbsolutePath());
        } catch (Throwable throwable) {
            session = null;
            // A constructor failure latches this world, so the tick does not retry opening every
            // tick.
            failureLatchedLevel = level;
            Loggers.warn("SPRA flight recorder failed to start: {}", throwable.getMessage());
        }
    }

    private static void closeSession(String reason) {
        SpraFlightRecorderSession closing = session;
        // The field is cleared before close, so the service is inactive even if close throws;
        // close errors are only logged.
        session = null;
        if (closing == null)
            return;
        try {
            closing.close(reason);
        } catch (Throwable throwable) {
            Loggers.warn("SPRA flight recorder close failed: {}", throwable.getMessage());
        }
    }

    /**
     * Reached from the tick's catch block and from the session's own failure callback; it latches
     * the world, detaches and closes the session with a reason chosen by exception type, ignores
     * close errors, then logs.
     */
    private static void onSessionFailure(@Nullable ClientLevel level, Throwable throwable) {
        failureLatchedLevel = level;
        SpraFlightRecorderSession failedSession = session;
        session = null;
        if (failedSession != null) {
            try {
                failedSession.close(throwable instanceof SpraFlightRecorderWriter.UnrecoverableIoException
                        ? "unrecoverable_io_failure" : "session_failure");
            } catch (Throwable ignored) {}
        }
        Loggers.error("SPRA flight recorder disabled after failure class={} message={}",
                throwable.getClass().getName(), throwable.getMessage(), throwable);
        if (throwable instanceof SpraFlightRecorderWriter.UnrecoverableIoException io) {
            // Unrecoverable I/O failures carry one entry per failed stream, each logged with its
            // stream, output path, phase and bounded stack.
            for (SpraFlightRecorderWriter.Failure failure : io.failures())
                Loggers.error(
                        "SPRA recorder stream failure stream={} output={} phase={} exception={} message={} stack={}",
                        failure.stream(), failure.outputPath().toAbsolutePath(), failure.phase(),
                        failure.exceptionClass(), failure.exceptionMessage(), failure.boundedStack());
        }
    }

    /**
     * Takes a tuning snapshot named after the marker number and label; an IOException propagates
     * to the session that asked for it.
     */
    private static SpraFlightRecorderSession.MarkerCorrelation captureTuningMarker(int markerNumber, String label)
            throws IOException {
        var entry = SpraTuningService.instance().snapshot("flight_recorder_marker=" + markerNumber
                + " label=" + label);
        return SpraFlightRecorderSession.MarkerCorrelation.success(entry.id(), entry.path(), entry.bytes());
    }

    private static void announceTransition(SpraFlightRecorderSession.Transition transition) {
        // Example: marker 3 gives "SPRA flight recorder marker #3" followed by the lowercased mode
        // name, plus " tuning=" and the snapshot ID only when the snapshot succeeded.
        String message = "SPRA flight recorder marker #" + transition.markerNumber() + " "
                + transition.mode().name().toLowerCase(Locale.ROOT)
                + (transition.tuning().succeeded() ? " tuning=" + transition.tuning().id() : "");
        if (SoundPhysicsMod.CONFIG.flightRecorderEmitLogMarkers.get())
            Loggers.log(message);
        if (SoundPhysicsMod.CONFIG.flightRecorderEmitChatMarkers.get()
                && Minecraft.getInstance().player != null)
            Minecraft.getInstance().player.displayClientMessage(Component.literal(message), false);
    }

    private static int consumeAll(KeyMapping mapping) {
        int presses = 0;
        // Counts and removes every queued click, so a later check of the same key sees none from
        // this tick.
        while (mapping.consumeClick())
            presses++;
        return presses;
    }

    /**
     * Returns 0 when the presses belong to a different session, for example one opened this tick;
     * a negative count is clamped to 0, so (true, -1) gives 0 and (true, 2) gives 2.
     */
    static int eligibleMarkerPresses(boolean sameSession, int consumedPresses) {
        if (!sameSession)
            return 0;
        return Math.max(0, consumedPresses);
    }

    private static boolean savedEnabled() {
        // Null-safe so statusText works before the config is loaded.
        return SoundPhysicsMod.CONFIG != null && SoundPhysicsMod.CONFIG.flightRecorderEnabled.get();
    }

    public record Result(boolean success, String message) {}
}
