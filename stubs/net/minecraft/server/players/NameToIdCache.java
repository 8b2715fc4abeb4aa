// Stand-in for Minecraft's cache of known player names: only the members this mod calls, plus add for the host.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers the last known name of every player the server has seen, by UUID. */
public final class NameToIdCache {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

    /** The remembered identity of {@code id}, empty when the player was never seen. */
    public Optional<NameAndId> get(UUID id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    /** Remembers (or renames) a player; called by the player list when a player joins. */
    public void add(NameAndId profile) {
        byId.put(profile.id(), profile);
    }
}
