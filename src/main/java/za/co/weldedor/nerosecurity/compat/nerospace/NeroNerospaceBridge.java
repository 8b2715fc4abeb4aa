/*
 * Adapts Nerospace's station API to NerospaceBridge and keeps no state. A null server or player,
 * or any runtime or linkage error, yields false or an empty list.
 */
package za.co.weldedor.nerosecurity.compat.nerospace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerospace.api.NerospaceStations;
import za.co.weldedor.nerospace.api.StationInfo;

/**
 * The one class that names Nerospace's API. Delivered by {@code ServiceLoader},
 * so nothing else in NeroSecurity names a Nerospace type.
 */
public final class NeroNerospaceBridge implements NerospaceBridge {

    @Override
    public boolean ownedBy(@Nullable MinecraftServer server, int station, UUID player) {
        if (server == null || player == null) {
            return false;
        }
        try {
            return NerospaceStations.ownedBy(server, station, player);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public List<Integer> stationsOwnedBy(@Nullable MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return List.of();
        }
        try {
            // Every station filtered through the ownership predicate, sorted by id.
            List<Integer> owned = new ArrayList<>();
            for (StationInfo station : NerospaceStations.all(server)) {
                // Reusing the ownedBy predicate keeps this list in step with ownedBy; null entries
                // from all are skipped.
                if (station != null && NerospaceStations.ownedBy(server, station.id(), player)) {
                    owned.add(station.id());
                }
            }
            // A null comparator sorts by natural Integer order, so ids 7, 2, 5 come back as 2, 5,
            // 7.
            owned.sort(null);
            return List.copyOf(owned);
        } catch (RuntimeException | LinkageError e) {
            // One failing lookup discards the whole list rather than returning a partial one.
            return List.of();
        }
    }
}
