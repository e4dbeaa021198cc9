/*
 * Appends tuning snapshots and notes as delimited plain-text blocks to one log file per writer,
 * created under logs/spra-tuning in the game directory on the first write and named from that
 * write's time. Each entry id joins a prefix, the local time truncated to seconds and a counter
 * shared by both kinds, and each note cites the id of the last snapshot written. The stateful
 * public methods are synchronized, so the counter, the lazily set path and the latest snapshot id
 * stay consistent across threads.
 */
package com.brivenia.soundphysics.tuning;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public final class SpraTuningSnapshotWriter {
    private static final String SNAPSHOT_SEPARATOR = "================================================================================";
    private static final String NOTE_SEPARATOR = "--------------------------------------------------------------------------------";
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter ID_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path gameDirectory;
    private final Clock clock;
    /**
     * Null until the first write, then fixed for the writer's lifetime; entries never roll over to
     * a new file.
     */
    private @Nullable Path sessionLogPath;
    /**
     * Never reset and shared by both kinds, so a snapshot, note, snapshot sequence gets suffixes
     * 001, 002, 003; past 999 the padding simply widens.
     */
    private int sequence;
    private @Nullable String latestSnapshotId;

    public SpraTuningSnapshotWriter(Path gameDirectory, Clock clock) {
        this.gameDirectory = gameDirectory;
        this.clock = clock;
    }

    /**
     * Body lines go in unchanged, while the note is flattened onto its single note= line.
     */
    public synchronized WrittenEntry writeSnapshot(List<String> bodyLines, @Nullable String note) throws IOException {
        LocalDateTime now = now();
        String id = nextId("SNAP", now);
        Path path = sessionLogPath(now);
        List<String> lines = new ArrayList<>();
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("SPRA SNAPSHOT START id=" + id);
        lines.add("timestamp_local=" + now);
        lines.add("note=" + sanitizeNote(note));
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("");
        lines.addAll(bodyLines);
        lines.add("");
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("SPRA SNAPSHOT END id=" + id);
        lines.add(SNAPSHOT_SEPARATOR);
        lines.add("");

        // The id was already taken in nextId, so a failed append leaves a gap in the sequence.
        byte[] bytes = encode(lines);
        append(path, bytes);
        // Set only after the append succeeds, so later notes never cite a snapshot that was not
        // written.
        latestSnapshotId = id;
        return new WrittenEntry(id, path, bytes);
    }

    public synchronized WrittenEntry writeNote(List<String> contextLines, String note) throws IOException {
        LocalDateTime now = now();
        String id = nextId("NOTE", now);
        Path path = sessionLogPath(now);
        List<String> lines = new ArrayList<>();
        lines.add(NOTE_SEPARATOR);
        // Reads UNKNOWN until the first snapshot has been written successfully.
        lines.add("SPRA NOTE id=" + id + " related_snapshot=" + (latestSnapshotId == null ? "UNKNOWN" : latestSnapshotId));
        lines.add("timestamp_local=" + now);
        lines.addAll(contextLines);
        lines.add("note=" + sanitizeNote(note));
        lines.add(NOTE_SEPARATOR);
        lines.add("");

        byte[] bytes = encode(lines);
        append(path, bytes);
        return new WrittenEntry(id, path, bytes);
    }

    public synchronized @Nullable String latestSnapshotId() {
        return latestSnapshotId;
    }

    /**
     * For example, unknownLine("room", "no player") gives "room=UNKNOWN reason=no_player".
     */
    public static String unknownLine(String key, String reason) {
        return key + "=UNKNOWN reason=" + sanitizeReason(reason);
    }

    /**
     * Line breaks become spaces before trimming, so " a\nb " becomes "a b".
     */
    public static String sanitizeNote(@Nullable String note) {
        if (note == null || note.isBlank()) {
            return "";
        }
        return note.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * Spaces are replaced as well, keeping the reason a single token; null or blank becomes
     * "unknown".
     */
    private static String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        return reason.replace('\r', '_').replace('\n', '_').replace(' ', '_');
    }

    /**
     * Truncation keeps timestamp_local free of fractions and in step with the second-level id and
     * file name.
     */
    private LocalDateTime now() {
        return LocalDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * The counter is incremented before formatting, so the first id ends in -001.
     */
    private String nextId(String prefix, LocalDateTime now) {
        sequence++;
        return prefix + "-" + ID_TIMESTAMP.format(now) + "-" + String.format(Locale.ROOT, "%03d", sequence);
    }

    /**
     * The directory is created only on the first call; the file itself appears when append first
     * writes.
     */
    private Path sessionLogPath(LocalDateTime now) throws IOException {
        if (sessionLogPath == null) {
            Path directory = gameDirectory.resolve("logs").resolve("spra-tuning");
            Files.createDirectories(directory);
            sessionLogPath = directory.resolve("spra-tuning-" + FILE_TIMESTAMP.format(now) + ".log");
        }
        return sessionLogPath;
    }

    /**
     * Joins with \n and adds a final newline, so each block ends cleanly before the next.
     */
    private static byte[] encode(List<String> lines) {
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * CREATE with APPEND makes the file on first use and otherwise adds to its end without
     * truncating it.
     */
    private static void append(Path path, byte[] bytes) throws IOException {
        Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /**
     * Bytes are cloned on construction and on every read so the stored copy cannot be changed from
     * outside; null becomes an empty array.
     */
    public record WrittenEntry(String id, Path path, byte[] bytes) {
        public WrittenEntry {
            bytes = bytes == null ? new byte[0] : bytes.clone();
        }

        public byte[] bytes() {
            return bytes.clone();
        }
    }
}
