// Stand-in for NeroLandCore's ConfigValue: a live config entry whose get() returns the current value.
package za.co.weldedor.nerolandcore.config;

import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class ConfigValue<T> {

    private final ConfigSchema schema;
    final String key;
    final T defaultValue;
    final boolean synced;
    final String comment;
    /** Reads a JSON value; returns null when it has the wrong type or is out of range. */
    private final Function<JsonElement, T> reader;
    private volatile T value;

    ConfigValue(ConfigSchema schema, String key, T defaultValue, boolean synced, String comment,
            Function<JsonElement, T> reader) {
        this.schema = schema;
        this.key = key;
        this.defaultValue = defaultValue;
        this.synced = synced;
        this.comment = comment;
        this.reader = reader;
        this.value = defaultValue;
    }

    /** The current value; picks up edits to the config file (checked at most once a second). */
    public T get() {
        ConfigManager.refreshIfChanged(schema);
        return value;
    }

    /** Applies a value from the file; a missing, mistyped or out-of-range one falls back to the default. */
    boolean load(JsonElement element) {
        T read = null;
        if (element != null && !element.isJsonNull()) {
            try {
                read = reader.apply(element);
            } catch (RuntimeException e) {
                read = null;
            }
        }
        value = read == null ? defaultValue : read;
        return read != null;
    }

    void reset() {
        value = defaultValue;
    }

    JsonElement toJson() {
        T current = value;
        if (current instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (current instanceof Number n) {
            return new JsonPrimitive(n);
        }
        return new JsonPrimitive(String.valueOf(current));
    }
}
