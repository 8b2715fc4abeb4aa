// Stand-in for Minecraft's PlayerList: the online players, by UUID and by name.
package net.minecraft.server.players;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** The players currently online on one server. */
public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> byId = new ConcurrentHashMap<>();
    private final Map<String, ServerPlayer> byName = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The online player with this UUID, or null. */
    public @Nullable ServerPlayer getPlayer(UUID id) {
        return id == null ? null : byId.get(id);
    }

    /** The online player with this name (case-insensitive), or null. */
    public @Nullable ServerPlayer getPlayerByName(String name) {
        return name == null ? null : byName.get(key(name));
    }

    /** The online players, in join order (a read-only view). */
    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** Brings a player online (replacing an older entry with the same UUID) and remembers their name. */
    public void add(ServerPlayer player) {
        remove(player.getUUID());
        players.add(player);
        byId.put(player.getUUID(), player);
        byName.put(key(player.nameAndId().name()), player);
        server.services().nameToIdCache().add(player.nameAndId());
    }

    /** Takes the player with this UUID offline; returns it, or null when it was not online. */
    public @Nullable ServerPlayer remove(UUID id) {
        ServerPlayer gone = byId.remove(id);
        if (gone != null) {
            players.remove(gone);
            byName.remove(key(gone.nameAndId().name()), gone);
        }
        return gone;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
