// Stand-in for the properties-file config builder library the mod uses (not served by any registry).
package configbuilder;

import java.util.Objects;

/**
 * One loaded config value. The value is fixed when the builder creates the entry; a reload builds
 * new entries.
 */
public final class ConfigEntry<T> {
    private final String key;
    private final T defaultValue;
    private final T value;

    ConfigEntry(String key, T defaultValue, T value) {
        this.key = Objects.requireNonNull(key, "key");
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.value = Objects.requireNonNull(value, "value");
    }

    public T get() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public T getDefault() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
