// Stand-in for NeroLandCore's SavedDataRecovery: saved-data access that survives a corrupt file.
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backups live at {@code <world>/data/backup/<key>.json} (the key with every character outside
 * {@code [a-z0-9_.-]} turned into {@code _}), encoded with the type's codec. A backup is written the
 * first time a store loads cleanly in a session (the last known-good copy) and by {@link #backupNow}.
 */
public final class SavedDataRecovery {

    private static final Logger LOGGER = LoggerFactory.getLogger("WeldedorData");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Keys already loaded (and backed up) per level storage, so each is handled once. */
    private static final Map<DimensionDataStorage, Set<String>> SEEN = new WeakHashMap<>();

    private SavedDataRecovery() {
    }

    /**
     * The level's store of this type. When its file cannot be read, the backup copy is used, else
     * {@code fallback}; the replacement is put in the storage (dirty), so the next save rewrites the file.
     */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fallback,
            String key) {
        DimensionDataStorage storage = level.getDataStorage();
        T data;
        try {
            data = storage.computeIfAbsent(type);
        } catch (RuntimeException e) {
            LOGGER.error("Saved data {} could not be loaded ({}); recovering.", type.id(), e.getMessage());
            data = readBackup(level, type, key);
            if (data != null) {
                LOGGER.warn("Saved data {} restored from its backup.", type.id());
            } else {
                LOGGER.warn("Saved data {} has no usable backup; starting empty.", type.id());
                data = fallback.get();
            }
            storage.set(type, data);
            markSeen(storage, key);
            return data;
        }
        if (markSeen(storage, key)) {
            try {
                backupNow(level, type, data, key);
            } catch (RuntimeException e) {
                LOGGER.warn("Could not back up saved data {}: {}", type.id(), e.getMessage());
            }
        }
        return data;
    }

    /** Writes {@code data} as the backup copy now; throws if it cannot be encoded or written. */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T data, String key) {
        JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, data).result().orElseThrow(() ->
                new IllegalStateException("Saved data " + type.id() + " could not be encoded for backup"));
        Path file = backupFile(level, key);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write backup " + file, e);
        }
    }

    @Nullable
    private static <T extends SavedData> T readBackup(ServerLevel level, SavedDataType<T> type, String key) {
        Path file = backupFile(level, key);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            return type.codec().parse(JsonOps.INSTANCE, json).result().orElse(null);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Backup {} is unreadable: {}", file, e.toString());
            return null;
        }
    }

    private static Path backupFile(ServerLevel level, String key) {
        String name = key.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("data").resolve("backup")
                .resolve(name + ".json");
    }

    /** True the first time the key is seen for this storage. */
    private static boolean markSeen(DimensionDataStorage storage, String key) {
        synchronized (SEEN) {
            return SEEN.computeIfAbsent(storage, s -> new java.util.HashSet<>()).add(key);
        }
    }
}
