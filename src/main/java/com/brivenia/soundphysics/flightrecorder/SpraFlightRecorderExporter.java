/*
 * Packs one session into a zip in the recorder directory's exports folder and returns the zip path
 * with attachment counts. export first resolves the session through select, then writes the
 * session's files, the attachments it lists and a provenance.json entry, in that order. A listed
 * attachment that is not a regular file is recorded as missing instead of failing the export.
 */
package com.brivenia.soundphysics.flightrecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs one recorded session into a zip beside the sessions: its files, the files it links to
 * (tuning logs) under attachments/, and the build and runtime provenance of the mod.
 */
final class SpraFlightRecorderExporter {
    static final String LATEST = "latest";
    static final String EXPORT_DIRECTORY = "exports";

    private SpraFlightRecorderExporter() {}

    /**
     * The selector is a session id, or "latest" for the newest session.
     */
    static Result export(Path gameDirectory, String selector) throws IOException {
        Path root = gameDirectory.resolve(SpraFlightRecorderSession.RECORDER_DIRECTORY);
        // A null or blank selector means the newest session, and other selectors are trimmed, so "
        // latest " also picks the newest.
        Path session = select(root, selector == null || selector.isBlank() ? LATEST : selector.trim());
        Path exports = Files.createDirectories(root.resolve(EXPORT_DIRECTORY));
        // The zip takes the session's directory name, and Files.newOutputStream truncates an
        // existing file, so exporting the same session again replaces its zip.
        Path zipPath = exports.resolve(session.getFileName() + ".zip");
        int attachmentCount = 0;
        int missingCount = 0;
        List<String> missing = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(session)) {
                // Collecting the sorted list closes the walk before writing and gives the entries
                // a stable path order.
                files = walk.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                // Entry names use forward slashes whatever the platform separator, so a file
                // a\b.json in session S is stored as S/a/b.json.
                add(zip, session.getFileName() + "/" + session.relativize(file).toString().replace('\\', '/'), file);
            }
            Path attachmentList = session.resolve(SpraFlightRecorderSession.ATTACHMENTS_FILE);
            List<String> attachments = Files.exists(attachmentList)
                    ? Files.readAllLines(attachmentList, StandardCharsets.UTF_8) : List.of();
            for (String line : attachments) {
                if (line.isBlank()) {
                    continue;
                }
                Path attachment = Path.of(line.trim());
                if (Files.isRegularFile(attachment)) {
                    // Entries are named by file name alone, so two listed paths ending in the same
                    // name give a repeated entry name, which ZipOutputStream rejects with an
                    // exception that ends the export.
                    add(zip, "attachments/" + attachment.getFileName(), attachment);
                    attachmentCount++;
                } else {
                    missing.add(line.trim());
                    missingCount++;
                }
            }
            Map<String, Object> provenance = new LinkedHashMap<>();
            provenance.put("session", session.getFileName().toString());
            provenance.put("build", SpraProvenance.build().map());
            provenance.put("runtime_artifact", SpraProvenance.runtimeArtifact().map());
            provenance.put("attachments", attachmentCount);
            provenance.put("missing_attachments", missing);
            // Provenance goes last, once the counts are final, as one JSON line ending in a
            // newline.
            zip.putNextEntry(new ZipEntry("provenance.json"));
            zip.write((SpraFlightRecorderWriter.json(provenance) + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Result(zipPath, attachmentCount, missingCount);
    }

    private static Path select(Path root, String selector) throws IOException {
        if (!LATEST.equals(selector)) {
            Path session = root.resolve(selector).normalize();
            // Normalizing before the parent check rejects selectors that leave the recorder
            // directory or name a nested path, such as ../x or a/b, and a directory without a
            // manifest is rejected too.
            if (!session.getParent().equals(root.normalize())
                    || !Files.isRegularFile(session.resolve(SpraFlightRecorderSession.MANIFEST_FILE))) {
                throw new IOException("no flight recorder session " + selector);
            }
            return session;
        }
        // Session ids start with their start time, so the newest has the greatest time prefix.
        try (Stream<Path> sessions = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
            // Ties on the time prefix fall back to comparing whole paths, so the choice is
            // deterministic, and a missing root or no session with a manifest throws.
            return sessions.filter(path -> Files.isRegularFile(path.resolve(SpraFlightRecorderSession.MANIFEST_FILE)))
                    .max(Comparator.comparing((Path path) -> startTime(path)).thenComparing(Path::compareTo))
                    .orElseThrow(() -> new IOException("no flight recorder sessions in " + root.toAbsolutePath()));
        }
    }

    private static String startTime(Path session) {
        String name = session.getFileName().toString();
        // Names shorter than the timestamp length are compared whole.
        return name.substring(0, Math.min(name.length(), SpraFlightRecorderSession.SESSION_TIMESTAMP_LENGTH));
    }

    private static void add(ZipOutputStream zip, String name, Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file, zip);
        zip.closeEntry();
    }

    record Result(Path zipPath, int attachmentCount, int missingCount) {}
}
