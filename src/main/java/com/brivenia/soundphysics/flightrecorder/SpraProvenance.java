/*
 * Gathers provenance for recorder output: build details from a properties resource on the class
 * path, and the identity and SHA-256 hash of the jar the mod's classes were loaded from. Missing
 * or failing sources do not throw; they yield records marked "unavailable" with a short reason
 * string. Each record's map() flattens it into an insertion-ordered map with snake_case keys. Jar
 * hashes are cached by path, size, modification time and resolution source, so each unchanged jar
 * is read once per process.
 */
package com.brivenia.soundphysics.flightrecorder;

import com.brivenia.soundphysics.NeoForgeSoundPhysicsMod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

final class SpraProvenance {
    /**
     * Resolved from the class loader's root, so the path has no leading slash.
     */
    private static final String RESOURCE = "META-INF/spra-build-provenance.properties";
    /**
     * computeIfAbsent on this map applies the hashing function at most once per key; failed
     * results are cached as well, since they are non-null records.
     */
    private static final ConcurrentMap<ArtifactKey, RuntimeArtifact> ARTIFACTS = new ConcurrentHashMap<>();

    private SpraProvenance() {}

    static BuildProvenance build() {
        Properties properties = new Properties();
        // A missing resource and an unreadable one produce different reasons; the stream is closed
        // on every path.
        try (InputStream input = SpraProvenance.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (input == null)
                return BuildProvenance.unavailable("build_provenance_resource_missing");
            properties.load(input);
        } catch (IOException exception) {
            return BuildProvenance.unavailable("build_provenance_resource_unreadable");
        }
        return fromProperties(properties);
    }

    /**
     * Absent or blank keys fall back to "unknown", and provenance_source to generated_resource_v1;
     * availability is "available" even when the resource itself supplies an unavailable_reason.
     */
    static BuildProvenance fromProperties(@Nullable Properties properties) {
        if (properties == null)
            return BuildProvenance.unavailable("build_provenance_resource_missing");
        return new BuildProvenance("available", value(properties, "repository", "unknown"),
                value(properties, "branch", "unknown"), value(properties, "commit_sha", "unknown"),
                value(properties, "dirty", "unknown"), value(properties, "build_timestamp_utc", "unknown"),
                value(properties, "build_id", "unknown"),
                value(properties, "provenance_source", "generated_resource_v1"),
                blankToNull(properties.getProperty("unavailable_reason")));
    }

    /**
     * Turns the mod class's code source URL into a normalized absolute path; a bad URI and any
     * other failure during resolution give different reasons.
     */
    static RuntimeArtifact runtimeArtifact() {
        try {
            CodeSource source = NeoForgeSoundPhysicsMod.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null)
                return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_code_source_unavailable");
            return runtimeArtifactAt(Path.of(source.getLocation().toURI()).toAbsolutePath().normalize(), "code_source");
        } catch (URISyntaxException exception) {
            return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_artifact_uri_invalid");
        } catch (Throwable throwable) {
            return RuntimeArtifact.unavailable("unknown", "code_source", "runtime_artifact_resolution_failed");
        }
    }

    /**
     * A directory is reported as classes_directory and anything that is neither a directory nor a
     * regular file as unknown; only a regular file is hashed.
     */
    static RuntimeArtifact runtimeArtifactAt(Path path, String resolutionSource) {
        if (path == null)
            return RuntimeArtifact.unavailable("unknown", resolutionSource, "runtime_artifact_path_missing");
        try {
            Path normalized = path.toAbsolutePath().normalize();
            if (Files.isDirectory(normalized))
                return RuntimeArtifact.unavailable("classes_directory", resolutionSource,
                        "runtime_not_packaged_as_single_jar");
            if (!Files.isRegularFile(normalized))
                return RuntimeArtifact.unavailable("unknown", resolutionSource,
                        "runtime_artifact_not_regular_file");
            // Size and modification time are read before hashing so they can form the cache key.
            long size = Files.size(normalized);
            FileTime modified = Files.getLastModifiedTime(normalized);
            // The cache key includes size, modification time and the resolution source, so a jar
            // that is replaced in place is hashed again, while an unchanged jar is read only once
            // per process and source.
            ArtifactKey key = new ArtifactKey(normalized, size, modified.toMillis(), resolutionSource);
            return ARTIFACTS.computeIfAbsent(key, SpraProvenance::hashArtifact);
        } catch (IOException exception) {
            return RuntimeArtifact.unavailable("unknown", resolutionSource, "runtime_artifact_metadata_failed");
        }
    }

    /**
     * Streams the file through the digest in 8192-byte chunks until read returns -1, skipping
     * zero-length reads, and produces lowercase hex.
     */
    private static RuntimeArtifact hashArtifact(ArtifactKey key) {
        try (InputStream input = Files.newInputStream(key.path())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0)
                if (read > 0)
                    digest.update(buffer, 0, read);
            return new RuntimeArtifact("available", "jar", key.path().getFileName().toString(), key.size(),
                    HexFormat.of().formatHex(digest.digest()).toLowerCase(Locale.ROOT), "SHA-256", key.resolutionSource(),
                    null);
        } catch (IOException exception) {
            return RuntimeArtifact.unavailable("jar", key.resolutionSource(), "runtime_artifact_hash_io_failed");
        } catch (NoSuchAlgorithmException exception) {
            return RuntimeArtifact.unavailable("jar", key.resolutionSource(), "sha256_unavailable");
        }
    }

    /**
     * Returns the fallback for a missing or blank property.
     */
    private static String value(Properties values, String key, String fallback) {
        String value = values.getProperty(key);
        return value != null && !value.isBlank() ? value : fallback;
    }

    private static String blankToNull(String value) {
        return value != null && !value.isBlank() ? value : null;
    }

    /**
     * The unavailable form sets every build field to "unknown" but keeps the default provenance
     * source and the reason.
     */
    record BuildProvenance(String availability, String repository, String branch, String commitSha, String dirty,
            String buildTimestampUtc, String buildId, String provenanceSource,
            @Nullable String unavailableReason) {
        static BuildProvenance unavailable(String reason) {
            return new BuildProvenance("unavailable", "unknown", "unknown", "unknown", "unknown", "unknown",
                    "unknown", "generated_resource_v1", reason);
        }

        /**
         * unavailable_reason is added only when present; the other keys always appear in this
         * order.
         */
        LinkedHashMap<String, Object> map() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("availability", availability);
            result.put("repository", repository);
            result.put("branch", branch);
            result.put("commit_sha", commitSha);
            result.put("dirty", dirty);
            result.put("build_timestamp_utc", buildTimestampUtc);
            result.put("build_id", buildId);
            result.put("provenance_source", provenanceSource);
            if (unavailableReason != null)
                result.put("unavailable_reason", unavailableReason);
            return result;
        }
    }

    /**
     * The unavailable form leaves file name, size and hash null but still names SHA-256 as the
     * algorithm.
     */
    record RuntimeArtifact(String availability, String kind, @Nullable String fileName, @Nullable Long sizeBytes,
            @Nullable String sha256, String hashAlgorithm, String resolutionSource,
            @Nullable String unavailableReason) {
        static RuntimeArtifact unavailable(String kind, String source, String reason) {
            return new RuntimeArtifact("unavailable", kind, null, null, null, "SHA-256", source, reason);
        }

        /**
         * Null file name, size and hash are kept as null values, while unavailable_reason is left
         * out when null.
         */
        LinkedHashMap<String, Object> map() {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("availability", availability);
            result.put("kind", kind);
            result.put("file_name", fileName);
            result.put("size_bytes", sizeBytes);
            result.put("sha256", sha256);
            result.put("hash_algorithm", hashAlgorithm);
            result.put("resolution_source", resolutionSource);
            if (unavailableReason != null)
                result.put("unavailable_reason", unavailableReason);
            return result;
        }
    }

    /**
     * Cache key; a change to size or modification time makes a new key, so a replaced jar is
     * hashed again.
     */
    private record ArtifactKey(Path path, long size, long modifiedMillis, String resolutionSource) {}
}
