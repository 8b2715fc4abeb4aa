// Stand-in for Nerospace's NerospaceStations: the stations of a server and who owns each, kept in memory.
package za.co.weldedor.nerospace.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class NerospaceStations {

    private static final Map<MinecraftServer, Map<Integer, StationInfo>> STATIONS = new WeakHashMap<>();

    private NerospaceStations() {
    }

    /** Whether the station exists and {@code player} currently owns it. */
    public static boolean ownedBy(MinecraftServer server, int stationId, UUID player) {
        StationInfo station = of(server).get(stationId);
        return station != null && player != null && Objects.equals(station.owner(), player);
    }

    /** Every station on the server, by id. */
    public static Iterable<StationInfo> all(MinecraftServer server) {
        return List.copyOf(new ArrayList<>(of(server).values()));
    }

    /** For the host and tests: adds the station or changes its owner (null = unowned). */
    public static void put(MinecraftServer server, int stationId, @Nullable UUID owner) {
        of(server).put(stationId, new StationInfo(stationId, owner));
    }

    /** For the host and tests: removes the station. */
    public static void remove(MinecraftServer server, int stationId) {
        of(server).remove(stationId);
    }

    private static Map<Integer, StationInfo> of(MinecraftServer server) {
        synchronized (STATIONS) {
            return STATIONS.computeIfAbsent(server, s -> new ConcurrentSkipListMap<>());
        }
    }
}
