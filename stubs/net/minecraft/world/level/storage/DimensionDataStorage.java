// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, kept as JSON files in its data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the saved data of one level. Each store lives at {@code <folder>/<namespace>/<path>.json},
 * encoded through its type's codec with {@link JsonOps}; it is read on first use and written by
 * {@link #save()} only while it is dirty.
 */
public final class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
    }

    private final Path folder;
    private final Map<Identifier, Entry<?>> loaded = new LinkedHashMap<>();

    /** A storage whose files live under {@code folder} (created when first written). */
    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The file a type is kept in: {@code <folder>/<namespace>/<path>.json}. */
    private Path file(SavedDataType<?> type) {
        Identifier id = type.id();
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /**
     * The store of this type: the one already in memory, else the one read from its file, else a new
     * empty one from the type's constructor (kept in memory, written once it is marked dirty).
     *
     * @throws IllegalStateException when the file exists but cannot be read or decoded
     */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) {
            return existing;
        }
        T created = type.constructor().get();
        loaded.put(type.id(), new Entry<>(type, created));
        return created;
    }

    /**
     * The store of this type, in memory or read from its file; null when neither exists.
     *
     * @throws IllegalStateException when the file exists but cannot be read or decoded
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        Entry<?> entry = loaded.get(type.id());
        if (entry != null) {
            return (T) entry.data();
        }
        T read = read(type);
        if (read != null) {
            loaded.put(type.id(), new Entry<>(type, read));
        }
        return read;
    }

    /** Puts {@code data} in place of any store of this type and marks it dirty, so the next save writes it. */
    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        loaded.put(type.id(), new Entry<>(type, data));
        data.setDirty();
    }

    /**
     * Writes every dirty store to its file and marks it clean. A store that fails to encode or write
     * is logged, stays dirty (so a later save retries) and does not stop the others.
     */
    public synchronized void save() {
        List<Entry<?>> entries = new ArrayList<>(loaded.values());
        for (Entry<?> entry : entries) {
            if (entry.data().isDirty()) {
                try {
                    write(entry);
                    entry.data().setDirty(false);
                } catch (RuntimeException e) {
                    LOGGER.error("Could not save data {}: {}", entry.type().id(), e.getMessage());
                }
            }
        }
    }

    private <T extends SavedData> @Nullable T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        JsonElement json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read saved data " + type.id() + " from " + file, e);
        } catch (JsonParseException e) {
            throw new IllegalStateException("Saved data " + type.id() + " in " + file + " is not valid JSON", e);
        }
        return type.codec().parse(JsonOps.INSTANCE, json).result().orElseThrow(() ->
                new IllegalStateException("Saved data " + type.id() + " in " + file + " could not be decoded"));
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        SavedDataType<T> type = entry.type();
        JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, entry.data()).result().orElseThrow(() ->
                new IllegalStateException("Saved data " + type.id() + " could not be encoded"));
        Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }
}
