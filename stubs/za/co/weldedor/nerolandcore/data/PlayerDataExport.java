// Stand-in for NeroLandCore's PlayerDataExport: each mod's exporter of what it holds about a player.
package za.co.weldedor.nerolandcore.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiFunction;

import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class PlayerDataExport {

    private static final Map<String, BiFunction<MinecraftServer, UUID, @Nullable JsonObject>> EXPORTERS =
            new ConcurrentSkipListMap<>();

    private PlayerDataExport() {
    }

    /** Sets the module's exporter, replacing an earlier one. An exporter may return null for "nothing held". */
    public static void register(String moduleId, BiFunction<MinecraftServer, UUID, @Nullable JsonObject> exporter) {
        if (moduleId == null || moduleId.isBlank() || exporter == null) {
            throw new IllegalArgumentException("an exporter needs a module id");
        }
        EXPORTERS.put(moduleId, exporter);
    }

    /**
     * Runs every exporter for the player: one member per module that holds something, by module id.
     * A failing exporter yields {@code {"error": "<exception class>"}} for its module.
     */
    public static JsonObject exportAll(MinecraftServer server, UUID player) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, BiFunction<MinecraftServer, UUID, @Nullable JsonObject>> entry : EXPORTERS.entrySet()) {
            try {
                JsonObject part = entry.getValue().apply(server, player);
                if (part != null) {
                    out.add(entry.getKey(), part);
                }
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", e.getClass().getName());
                out.add(entry.getKey(), error);
            }
        }
        return out;
    }
}
