// Stand-in for the properties-file config builder library the mod uses (not served by any registry).
package configbuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads a {@code .properties} file once and hands out typed entries. A key that is absent or does
 * not parse gives the entry's default; numbers are clamped to their range. The file is never
 * written.
 */
public final class ConfigBuilder {
    private final Properties properties;
    private final Set<String> keys = new HashSet<>();

    private ConfigBuilder(Properties properties) {
        this.properties = properties;
    }

    /**
     * A missing or unreadable file (including a malformed escape) gives all defaults, never a
     * partly loaded file.
     */
    public static <T> T load(Path file, Function<ConfigBuilder, T> factory) {
        Objects.requireNonNull(factory, "factory");
        return factory.apply(new ConfigBuilder(read(file)));
    }

    private static Properties read(Path file) {
        Properties properties = new Properties();
        if (file == null || !Files.isRegularFile(file)) {
            return properties;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IOException | IllegalArgumentException e) {
            return new Properties();
        }
    }

    public ConfigEntry<Boolean> booleanEntry(String key, boolean def) {
        String raw = raw(key);
        Boolean value = def;
        if (raw != null) {
            String text = raw.trim().toLowerCase(Locale.ROOT);
            if (text.equals("true")) {
                value = true;
            } else if (text.equals("false")) {
                value = false;
            }
        }
        return new ConfigEntry<>(key, def, value);
    }

    public ConfigEntry<Integer> integerEntry(String key, int def, int min, int max) {
        checkRange(key, def, min, max);
        String raw = raw(key);
        int value = def;
        if (raw != null) {
            try {
                value = Math.max(min, Math.min(max, Integer.parseInt(raw.trim())));
            } catch (NumberFormatException e) {
                // The default stays.
            }
        }
        return new ConfigEntry<>(key, def, value);
    }

    /**
     * NaN and infinities count as unparsable, so they give the default rather than a clamp bound.
     */
    public ConfigEntry<Double> doubleEntry(String key, double def, double min, double max) {
        checkRange(key, def, min, max);
        String raw = raw(key);
        double value = def;
        if (raw != null) {
            try {
                double parsed = Double.parseDouble(raw.trim());
                if (Double.isFinite(parsed)) {
                    value = Math.max(min, Math.min(max, parsed));
                }
            } catch (NumberFormatException e) {
                // The default stays.
            }
        }
        return new ConfigEntry<>(key, def, value);
    }

    /**
     * The stored text is returned as written after the '=' (the properties format already drops
     * the leading blanks).
     */
    public ConfigEntry<String> stringEntry(String key, String def) {
        Objects.requireNonNull(def, "def");
        String raw = raw(key);
        return new ConfigEntry<>(key, def, raw != null ? raw : def);
    }

    private String raw(String key) {
        Objects.requireNonNull(key, "key");
        if (!keys.add(key)) {
            throw new IllegalArgumentException("Duplicate config key " + key);
        }
        return properties.getProperty(key);
    }

    private static void checkRange(String key, int def, int min, int max) {
        if (def < min || def > max) {
            throw new IllegalArgumentException("Default " + def + " of " + key + " is outside [" + min + ", " + max + "]");
        }
    }

    private static void checkRange(String key, double def, double min, double max) {
        if (!(min <= def && def <= max)) {
            throw new IllegalArgumentException("Default " + def + " of " + key + " is outside [" + min + ", " + max + "]");
        }
    }
}
