// Stand-in for NeroLandCore's ConfigSchema: a mod's named set of typed, range-checked config keys.
package za.co.weldedor.nerolandcore.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;

public final class ConfigSchema {

    final String id;
    final String description;
    private final List<ConfigValue<?>> values = new ArrayList<>();

    private ConfigSchema(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public static ConfigSchema create(String id, String description) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("config id must not be blank");
        }
        return new ConfigSchema(id, description == null ? "" : description);
    }

    public ConfigValue<Boolean> bool(String key, boolean def, boolean synced, String comment) {
        return add(key, def, synced, comment, e -> {
            if (!e.isJsonPrimitive()) {
                return null;
            }
            if (e.getAsJsonPrimitive().isBoolean()) {
                return e.getAsBoolean();
            }
            String s = e.getAsString().trim();
            return s.equalsIgnoreCase("true") ? Boolean.TRUE : s.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        });
    }

    public ConfigValue<Integer> intRange(String key, int def, int min, int max, boolean synced, String comment) {
        checkDefault(key, def >= min && def <= max);
        return add(key, def, synced, comment + " [" + min + ".." + max + "]", e -> {
            double d = number(e);
            if (Double.isNaN(d) || d != Math.rint(d) || d < min || d > max) {
                return null;
            }
            return (int) d;
        });
    }

    public ConfigValue<Double> doubleRange(String key, double def, double min, double max, boolean synced,
            String comment) {
        checkDefault(key, def >= min && def <= max);
        return add(key, def, synced, comment + " [" + min + ".." + max + "]", e -> {
            double d = number(e);
            return Double.isNaN(d) || d < min || d > max ? null : d;
        });
    }

    public ConfigValue<String> string(String key, String def, boolean synced, String comment) {
        return add(key, def, synced, comment,
                e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null);
    }

    List<ConfigValue<?>> values() {
        synchronized (values) {
            return Collections.unmodifiableList(new ArrayList<>(values));
        }
    }

    private <T> ConfigValue<T> add(String key, T def, boolean synced, String comment,
            java.util.function.Function<JsonElement, T> reader) {
        if (key == null || key.isBlank() || key.startsWith("_")) {
            throw new IllegalArgumentException("bad config key: " + key);
        }
        ConfigValue<T> value = new ConfigValue<>(this, key, def, synced, comment == null ? "" : comment, reader);
        synchronized (values) {
            for (ConfigValue<?> existing : values) {
                if (existing.key.equals(key)) {
                    throw new IllegalArgumentException("duplicate config key '" + key + "' in " + id);
                }
            }
            values.add(value);
        }
        return value;
    }

    private void checkDefault(String key, boolean inRange) {
        if (!inRange) {
            throw new IllegalArgumentException("default of '" + key + "' is outside its range");
        }
    }

    private static double number(JsonElement e) {
        if (!e.isJsonPrimitive()) {
            return Double.NaN;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }
}
