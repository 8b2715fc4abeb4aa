// Stand-in for NeroLandCore's ProgressionGates: per-player record of opened progression gates.
package za.co.weldedor.nerolandcore.progression;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ProgressionGates {

    /** Gates opened per player, per running server. */
    private static final Map<MinecraftServer, Map<UUID, Set<Identifier>>> OPENED = new WeakHashMap<>();
    private static volatile BiConsumer<UUID, Identifier> observer = (player, gate) -> { };

    private ProgressionGates() {
    }

    /** Opens {@code gate} for the player; true only the first time. */
    public static boolean open(ServerPlayer player, Identifier gate) {
        return open(player.level().getServer(), player.getUUID(), gate);
    }

    /** Opens {@code gate} for the player; true only the first time. */
    public static boolean open(MinecraftServer server, UUID player, Identifier gate) {
        if (player == null || gate == null) {
            return false;
        }
        boolean first = gatesOf(server, player).add(gate);
        if (first) {
            observer.accept(player, gate);
        }
        return first;
    }

    /** For the host: every gate opened from now on (first openings only) is also shown to {@code observer}. */
    public static void setObserver(BiConsumer<UUID, Identifier> observer) {
        ProgressionGates.observer = observer;
    }

    /** For the host and tests: whether the player has opened {@code gate}. */
    public static boolean isOpen(MinecraftServer server, UUID player, Identifier gate) {
        return gatesOf(server, player).contains(gate);
    }

    private static Set<Identifier> gatesOf(MinecraftServer server, UUID player) {
        Map<UUID, Set<Identifier>> perPlayer;
        synchronized (OPENED) {
            perPlayer = OPENED.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
        }
        return perPlayer.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet());
    }
}
