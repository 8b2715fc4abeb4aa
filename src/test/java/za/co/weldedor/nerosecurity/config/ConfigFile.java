package za.co.weldedor.nerosecurity.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import za.co.weldedor.nerolandcore.config.ConfigManager;

/** Test support: edits the mod's config file in the current config folder, as an admin would, and reloads it. */
public final class ConfigFile {
    private ConfigFile() {
    }

    public static Path path() {
        return ConfigManager.fileOf(NeroSecurityConfig.SCHEMA);
    }

    /** Sets each key to its value (pairs: key, value) and reloads. */
    public static void set(Object... pairs) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path())).getAsJsonObject();
            for (int i = 0; i < pairs.length; i += 2) {
                Object value = pairs[i + 1];
                root.add((String) pairs[i], value instanceof Boolean b ? new JsonPrimitive(b)
                        : value instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(value.toString()));
            }
            Files.writeString(path(), root.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigManager.reload();
    }

    /** Back to the defaults: the file is deleted and written anew. */
    public static void reset() {
        try {
            Files.deleteIfExists(path());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigManager.reload();
    }
}
