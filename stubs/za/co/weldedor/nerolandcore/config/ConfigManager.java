// Stand-in for NeroLandCore's ConfigManager: loads each registered schema from <configDir>/<id>.json.
package za.co.weldedor.nerolandcore.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File format: one JSON object per schema. Each key holds its value, and a sibling key
 * {@code "_<key>"} holds its comment (ignored when read). A missing, mistyped or out-of-range value
 * reads as its default. Edits to the file are picked up within a second by {@link ConfigValue#get()},
 * or at once by {@link #reload()}.
 */
public final class ConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("WeldedorConfig");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final long CHECK_INTERVAL_MS = 1000L;

    private static final Map<ConfigSchema, Loaded> REGISTERED = new ConcurrentHashMap<>();
    private static volatile Path configDir = Path.of("config");

    /** Per-schema file state, used to notice edits. */
    private static final class Loaded {
        volatile long lastCheck;
        volatile long modified = Long.MIN_VALUE;
        volatile long size = -1;
    }

    private ConfigManager() {
    }

    /** Registers a schema and loads (or creates) its file. */
    public static void register(ConfigSchema schema) {
        REGISTERED.put(schema, new Loaded());
        load(schema);
    }

    /** Where config files live; {@code config} under the working directory unless set. */
    public static Path configDir() {
        return configDir;
    }

    /** For the host and tests: moves the config folder and reloads every registered schema from it. */
    public static void setConfigDir(Path dir) {
        configDir = dir;
        reload();
    }

    /** Re-reads every registered schema's file now. */
    public static void reload() {
        for (ConfigSchema schema : REGISTERED.keySet()) {
            load(schema);
        }
    }

    /** The file a schema is kept in. */
    public static Path fileOf(ConfigSchema schema) {
        return configDir.resolve(schema.id + ".json");
    }

    static void refreshIfChanged(ConfigSchema schema) {
        Loaded state = REGISTERED.get(schema);
        if (state == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - state.lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        state.lastCheck = now;
        Path file = fileOf(schema);
        try {
            if (Files.getLastModifiedTime(file).toMillis() != state.modified || Files.size(file) != state.size) {
                load(schema);
            }
        } catch (IOException e) {
            // Deleted since: write it out again with the values in force.
            load(schema);
        }
    }

    private static synchronized void load(ConfigSchema schema) {
        Loaded state = REGISTERED.get(schema);
        Path file = fileOf(schema);
        boolean rewrite;
        if (!Files.exists(file)) {
            schema.values().forEach(ConfigValue::reset);
            rewrite = true;
        } else {
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                root = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (IOException | RuntimeException e) {
                root = null;
            }
            if (root == null) {
                // Left untouched so the admin can fix it; defaults apply meanwhile.
                LOGGER.warn("Config file {} is not a JSON object; using defaults.", file);
                schema.values().forEach(ConfigValue::reset);
                remember(state, file);
                return;
            }
            rewrite = false;
            for (ConfigValue<?> value : schema.values()) {
                JsonElement element = root.get(value.key);
                if (!value.load(element)) {
                    if (element != null) {
                        LOGGER.warn("Config {}: '{}' is invalid ({}); using default {}.", schema.id, value.key,
                                element, value.defaultValue);
                    }
                    rewrite = true;
                }
            }
        }
        if (rewrite) {
            write(schema, file);
        }
        remember(state, file);
    }

    private static void write(ConfigSchema schema, Path file) {
        JsonObject root = new JsonObject();
        root.addProperty("_about", schema.description);
        for (ConfigValue<?> value : schema.values()) {
            root.addProperty("_" + value.key, value.comment + (value.synced ? "" : " (local setting, not synced)")
                    + " Default: " + value.defaultValue);
            root.add(value.key, value.toJson());
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warn("Could not write config file {}: {}", file, e.toString());
        }
    }

    private static void remember(Loaded state, Path file) {
        if (state == null) {
            return;
        }
        state.lastCheck = System.currentTimeMillis();
        try {
            state.modified = Files.getLastModifiedTime(file).toMillis();
            state.size = Files.size(file);
        } catch (IOException e) {
            state.modified = Long.MIN_VALUE;
            state.size = -1;
        }
    }
}
