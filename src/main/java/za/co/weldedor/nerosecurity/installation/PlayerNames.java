package za.co.weldedor.nerosecurity.installation;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Resolving a typed player name to a UUID, and back.
 *
 * <p>Name → UUID only matches players currently online. UUID → display name also falls back to the
 * server's name cache.</p>
 */
public final class PlayerNames {
    /** The longest legal Minecraft username. */
    public static final int MAX_NAME = 16;
    /** Shown for a UUID that cannot be named. */
    public static final String UNKNOWN = "?";

    private PlayerNames() {
    }

    /**
     * The display name for {@code id}. Online player first (live name), then the server name cache,
     * then {@link #UNKNOWN}.
     */
    public static String display(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return UNKNOWN;
        }
        // The online player is checked first, so the live name is used ahead of the cached one.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            return clean(online.getName().getString());
        }
        // Cached names are cleaned too. A UUID with no cache entry gives UNKNOWN.
        return server.services().nameToIdCache().get(id)
                .map(NameAndId::name).map(PlayerNames::clean).orElse(UNKNOWN);
    }

    /** Resolves a typed {@code name} to an online player's UUID on this server. */
    public static Optional<UUID> lookupOnline(MinecraftServer server, String name) {
        if (server == null) {
            return Optional.empty();
        }
        return lookupIn(name, typed -> {
            ServerPlayer online = server.getPlayerList().getPlayerByName(typed);
            return online == null ? Optional.empty() : Optional.of(online.getUUID());
        });
    }

    /**
     * Trims {@code name}, rejects empty or over-long input, and passes the rest to {@code onlineByName}.
     *
     * @param onlineByName the online-player name lookup
     */
    static Optional<UUID> lookupIn(String name, Function<String, Optional<UUID>> onlineByName) {
        // A null name is no match rather than an error.
        if (name == null) {
            return Optional.empty();
        }
        String typed = name.trim();
        // Input is trimmed before the length check, so "  Steve  " is looked up as "Steve".
        // Anything over 16 characters is rejected without a lookup.
        if (typed.isEmpty() || typed.length() > MAX_NAME) {
            return Optional.empty();
        }
        Optional<UUID> found = onlineByName.apply(typed);
        // A null result from the lookup function is treated as no match.
        return found == null ? Optional.empty() : found;
    }

    /** Strips control and formatting characters and clamps the length. */
    private static String clean(String raw) {
        StringBuilder out = new StringBuilder();
        raw.codePoints()
                .filter(cp -> cp >= 32 && cp != 127 && cp != 0x00A7) // §
                .limit(MAX_NAME)
                .forEach(out::appendCodePoint);
        return out.toString();
    }
}
