/*
 * Pairs a collector and a writer behind one shared instance. snapshot and note ask the collector
 * for lines and pass them, with the note text, to the writer, which appends one entry to the
 * session log. The correlate variants write first and only then pass origin, id, path and note to
 * the flight recorder, so a failed write throws before any correlation is made.
 */
package com.brivenia.soundphysics.tuning;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;

import java.io.IOException;
import java.time.Clock;

import net.neoforged.fml.loading.FMLLoader;

public final class SpraTuningService {
    /**
     * Built once when the class loads, from the game directory and the system default zone clock,
     * so every caller shares one writer and with it one log file and one id counter.
     */
    private static final SpraTuningService INSTANCE = new SpraTuningService(
            new SpraTuningSnapshotWriter(FMLLoader.getGamePath(), Clock.systemDefaultZone()),
            new SpraTuningSnapshotCollector()
    );

    private final SpraTuningSnapshotWriter writer;
    private final SpraTuningSnapshotCollector collector;

    /**
     * Package-private, so only code in this package can build a service around another writer or
     * collector.
     */
    SpraTuningService(SpraTuningSnapshotWriter writer, SpraTuningSnapshotCollector collector) {
        this.writer = writer;
        this.collector = collector;
    }

    public static SpraTuningService instance() {
        return INSTANCE;
    }

    public SpraTuningSnapshotWriter.WrittenEntry snapshot(String note) throws IOException {
        return writer.writeSnapshot(collector.collectSnapshot(), note);
    }

    public SpraTuningSnapshotWriter.WrittenEntry note(String note) throws IOException {
        return writer.writeNote(collector.collectNoteContext(), note);
    }

    public SpraTuningSnapshotWriter.WrittenEntry snapshotAndCorrelate(String note, String origin) throws IOException {
        SpraTuningSnapshotWriter.WrittenEntry entry = snapshot(note);
        SpraFlightRecorderService.correlate(origin, entry.id(), entry.path(), note);
        return entry;
    }

    public SpraTuningSnapshotWriter.WrittenEntry noteAndCorrelate(String note, String origin) throws IOException {
        SpraTuningSnapshotWriter.WrittenEntry entry = note(note);
        SpraFlightRecorderService.correlate(origin, entry.id(), entry.path(), note);
        return entry;
    }
}
