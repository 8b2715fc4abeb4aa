// Stand-in for NeroLandCore's LinkAlerts: the alerts each player holds, per running server.
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public final class LinkAlerts {

    /** Oldest alerts are dropped past this many per player. */
    static final int MAX_PER_PLAYER = 200;

    private static final Map<MinecraftServer, LinkAlerts> BY_SERVER = new WeakHashMap<>();

    /** Per player, in the order raised. */
    private final Map<UUID, List<LinkAlert>> alerts = new ConcurrentHashMap<>();

    private LinkAlerts() {
    }

    public static LinkAlerts get(MinecraftServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.computeIfAbsent(server, s -> new LinkAlerts());
        }
    }

    /** A copy of the player's alerts, oldest first. */
    public List<LinkAlert> list(UUID player) {
        List<LinkAlert> held = alerts.get(player);
        if (held == null) {
            return List.of();
        }
        synchronized (held) {
            return List.copyOf(held);
        }
    }

    /** Marks the alert acknowledged; false when the player holds no such alert or it was already acked. */
    public boolean ack(MinecraftServer server, UUID player, String id) {
        List<LinkAlert> held = alerts.get(player);
        if (held == null || id == null) {
            return false;
        }
        synchronized (held) {
            for (int i = 0; i < held.size(); i++) {
                LinkAlert alert = held.get(i);
                if (id.equals(alert.id())) {
                    if (alert.acked()) {
                        return false;
                    }
                    held.set(i, alert.withAcked());
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the alert; one with the same id and module replaces the old one. */
    public void raise(MinecraftServer server, UUID player, LinkAlert alert) {
        if (player == null || alert == null || alert.id() == null) {
            throw new IllegalArgumentException("an alert needs a player and an id");
        }
        List<LinkAlert> held = alerts.computeIfAbsent(player, p -> new ArrayList<>());
        synchronized (held) {
            held.removeIf(a -> a.id().equals(alert.id()) && java.util.Objects.equals(a.moduleId(), alert.moduleId()));
            held.add(alert);
            while (held.size() > MAX_PER_PLAYER) {
                held.remove(0);
            }
        }
    }

    /** Removes the player's alert with this id, if held. */
    public void dismiss(UUID player, String id) {
        List<LinkAlert> held = alerts.get(player);
        if (held == null || id == null) {
            return;
        }
        synchronized (held) {
            held.removeIf(a -> id.equals(a.id()));
        }
    }
}
