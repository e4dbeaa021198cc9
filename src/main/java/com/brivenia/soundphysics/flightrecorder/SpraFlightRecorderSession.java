package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.SoundInstanceResolver;
import com.brivenia.soundphysics.config.SoundPhysicsConfig;
import com.brivenia.soundphysics.mixin.SoundEngineAccessor;
import com.brivenia.soundphysics.mixin.SoundManagerAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * One recording for one level. Events from any thread go into a bounded buffer, which the client
 * tick drains into the events stream; critical and correlation events are written at once. The
 * listener and the targeted sounds are sampled at the interval of the current detail mode, and a
 * detail mode change is marked like a marker.
 */
final class SpraFlightRecorderSession {
    static final String RECORDER_DIRECTORY = "spra-flight-recorder";
    static final String EVENTS_FILE = "events.jsonl";
    static final String MANIFEST_FILE = "session.json";
    static final String ATTACHMENTS_FILE = "attachments.txt";
    static final String MARKERS_DIRECTORY = "markers";
    private static final int BUFFER_CAPACITY = 8192;
    private static final DateTimeFormatter SESSION_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    static final int SESSION_TIMESTAMP_LENGTH = 19;

    private final String sessionId;
    private final Path directory;
    private final String dimension;
    private final String startedLocal;
    private final Consumer<Throwable> failureCallback;
    private final SpraFlightRecorderWriter writer;
    private final ArrayBlockingQueue<SpraFlightRecorderEvent> buffer = new ArrayBlockingQueue<>(BUFFER_CAPACITY);
    private final AtomicLong bufferDropped = new AtomicLong();
    private final Set<Path> attachments = new LinkedHashSet<>();
    private volatile SpraFlightRecorderMode mode = SpraFlightRecorderMode.BASELINE;
    private volatile Set<String> diagnosticTargets = Set.of();
    private int markerCount;
    private long ticks;

    SpraFlightRecorderSession(Path gameDirectory, ClientLevel level, SoundPhysicsConfig config,
                              Consumer<Throwable> failureCallback) throws IOException {
        this.failureCallback = failureCallback;
        this.dimension = level.dimension().location().toString();
        LocalDateTime now = LocalDateTime.now();
        this.startedLocal = now.toString();
        Path root = gameDirectory.resolve(RECORDER_DIRECTORY);
        String baseId = SESSION_TIMESTAMP.format(now) + "-" + level.dimension().location().getPath().replace('/', '_');
        String id = baseId;
        for (int suffix = 2; Files.exists(root.resolve(id)); suffix++) {
            id = baseId + "-" + suffix;
        }
        this.sessionId = id;
        this.directory = Files.createDirectories(root.resolve(id));
        this.writer = new SpraFlightRecorderWriter(directory.resolve(EVENTS_FILE));
        writeManifest(null);
        enqueue("session_start", fields("session", sessionId, "dimension", dimension,
                "sound_physics_enabled", config != null && config.enabled.get()));
        drain();
    }

    void tick(Minecraft minecraft, SoundPhysicsConfig config, SpraFlightRecorderMode newMode,
              MarkerCapture capture, Consumer<Transition> announce) throws IOException {
        ticks++;
        if (newMode != mode) {
            mode = newMode;
            announce.accept(mark("mode " + newMode.name().toLowerCase(Locale.ROOT), config, capture));
        }
        if (ticks % mode.sampleIntervalTicks() == 0) {
            sample(minecraft);
        }
        drain();
    }

    /**
     * Takes the next marker number and a tuning snapshot for it; a failed snapshot still marks.
     */
    Transition mark(String label, @Nullable SoundPhysicsConfig config, MarkerCapture capture) throws IOException {
        int number = ++markerCount;
        MarkerCorrelation tuning;
        try {
            tuning = capture.capture(number, label);
        } catch (IOException exception) {
            tuning = MarkerCorrelation.failure(String.valueOf(exception.getMessage()));
        }
        if (tuning.succeeded()) {
            // The snapshot text is kept in the session too, beside a link to the whole tuning log.
            Files.write(Files.createDirectories(directory.resolve(MARKERS_DIRECTORY)).resolve("marker-" + number + ".log"),
                    tuning.bytes());
            addAttachment(tuning.path());
        }
        enqueue("marker", fields("number", number, "label", label, "mode", mode.name(),
                "tuning", tuning.succeeded() ? tuning.id() : "failed: " + tuning.failureReason(),
                "sound_physics_enabled", config != null && config.enabled.get()));
        drain();
        return new Transition(number, label, mode, tuning);
    }

    void criticalEvent(String event, @Nullable String reason, @Nullable String detail) {
        enqueue("critical", fields("name", event, "reason", reason, "detail", detail));
        drainOrFail();
    }

    void correlationEvent(String event, @Nullable String id, @Nullable Path path, @Nullable String detail) {
        if (path != null) {
            addAttachment(path);
        }
        enqueue("correlation", fields("origin", event, "id", id, "path", path == null ? null : path.toAbsolutePath(),
                "detail", detail));
        drainOrFail();
    }

    /**
     * Buffers an event from a hook; the next tick writes it.
     */
    void hookEvent(String kind, Map<String, Object> eventFields) {
        enqueue(kind, eventFields);
    }

    void setDiagnosticTargets(Set<String> targets) {
        diagnosticTargets = targets;
    }

    SpraFlightRecorderMode mode() {
        return mode;
    }

    Path directory() {
        return directory;
    }

    Status status() {
        return new Status(sessionId, mode, new BufferStatus(buffer.size(), BUFFER_CAPACITY, bufferDropped.get()),
                new WriterStatus(writer.totalDropped()), directory);
    }

    void close(String reason) throws IOException {
        enqueue("session_end", fields("reason", reason, "markers", markerCount, "ticks", ticks,
                "buffer_dropped", bufferDropped.get()));
        try {
            drain();
        } finally {
            writer.close();
            writeManifest(reason);
        }
    }

    private void sample(Minecraft minecraft) {
        Vec3 listener = minecraft.player == null ? null : minecraft.player.getEyePosition();
        if (listener != null) {
            enqueue("listener", fields("position", vector(listener),
                    "game_time", minecraft.level == null ? null : minecraft.level.getGameTime()));
        }
        Set<String> targets = diagnosticTargets;
        if (targets.isEmpty()) {
            return;
        }
        Map<SoundInstance, ?> playing = ((SoundEngineAccessor) ((SoundManagerAccessor) minecraft.getSoundManager())
                .getSoundEngine()).getInstanceToChannel();
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            SoundInstanceResolver.ResolvedSound resolved = SoundInstanceResolver.resolve(sound);
            ResourceLocation soundId = resolved.soundId();
            if (soundId == null || !targets.contains(soundId.toString())) {
                continue;
            }
            Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            enqueue("target_sound", fields("sound", soundId, "class", resolved.className(),
                    "delegate", resolved.delegatingClassName(), "position", vector(position),
                    "volume", sound.getVolume(), "pitch", sound.getPitch(),
                    "distance", listener == null ? null : listener.distanceTo(position)));
        }
    }

    private void enqueue(String kind, Map<String, Object> eventFields) {
        if (!buffer.offer(SpraFlightRecorderEvent.of(kind, eventFields))) {
            bufferDropped.incrementAndGet();
        }
    }

    private synchronized void drain() throws SpraFlightRecorderWriter.UnrecoverableIoException {
        List<SpraFlightRecorderEvent> pending = new ArrayList<>(buffer.size());
        buffer.drainTo(pending);
        if (!pending.isEmpty()) {
            writer.write(pending);
        }
    }

    /**
     * For events written outside the tick: a write failure goes to the failure callback.
     */
    private void drainOrFail() {
        try {
            drain();
        } catch (IOException exception) {
            failureCallback.accept(exception);
        }
    }

    private synchronized void addAttachment(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        if (attachments.add(absolute)) {
            try {
                Files.writeString(directory.resolve(ATTACHMENTS_FILE), absolute + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                failureCallback.accept(exception);
            }
        }
    }

    private void writeManifest(@Nullable String closeReason) throws IOException {
        Map<String, Object> manifest = fields("session", sessionId, "dimension", dimension, "started", startedLocal,
                "closed", closeReason == null ? null : LocalDateTime.now().toString(), "close_reason", closeReason,
                "markers", markerCount, "events", EVENTS_FILE);
        Files.writeString(directory.resolve(MANIFEST_FILE), SpraFlightRecorderWriter.json(manifest) + "\n",
                StandardCharsets.UTF_8);
    }

    private static List<Double> vector(Vec3 value) {
        return List.of(value.x, value.y, value.z);
    }

    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Takes the tuning snapshot for a marker.
     */
    @FunctionalInterface
    interface MarkerCapture {
        MarkerCorrelation capture(int markerNumber, String label) throws IOException;
    }

    record Transition(int markerNumber, String label, SpraFlightRecorderMode mode, MarkerCorrelation tuning) {
    }

    /**
     * The tuning snapshot a marker took, or why it could not.
     */
    record MarkerCorrelation(boolean succeeded, @Nullable String id, @Nullable Path path, byte[] bytes,
                             @Nullable String failureReason) {
        static MarkerCorrelation success(String id, Path path, byte[] bytes) {
            return new MarkerCorrelation(true, id, path, bytes.clone(), null);
        }

        static MarkerCorrelation failure(String reason) {
            return new MarkerCorrelation(false, null, null, new byte[0], reason);
        }
    }

    record Status(String sessionId, SpraFlightRecorderMode mode, BufferStatus eventBuffer, WriterStatus writer,
                  Path directory) {
    }

    record BufferStatus(int depth, int capacity, long dropped) {
    }

    record WriterStatus(long totalDropped) {
    }
}
