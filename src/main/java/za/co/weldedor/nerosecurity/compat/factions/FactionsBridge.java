package za.co.weldedor.nerosecurity.compat.factions;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The whole coupling between NeroSecurity and NeroFactions. {@link Tier} is this
 * mod's own enum, never the other mod's; an implementation is found through
 * {@link java.util.ServiceLoader}.
 */
public interface FactionsBridge {

    /** Whether {@code player} is a member of {@code faction}. */
    boolean isMember(@Nullable MinecraftServer server, UUID player, Identifier faction);

    /** Every faction {@code player} is a member of. */
    Set<Identifier> membershipsOf(@Nullable MinecraftServer server, UUID player);

    /**
     * The tier {@code player} holds in {@code faction}, or {@code null} when none is
     * known.
     */
    @Nullable
    Tier tierOf(@Nullable MinecraftServer server, UUID player, Identifier faction);

    /**
     * The constant names are the ids tierFromId accepts, ignoring case. Each constant must be
     * mapped in FactionTierMapping.level.
     */
    enum Tier {
        OUTSIDER,
        ASSOCIATE,
        MEMBER,
        TRUSTED,
        INNER_CIRCLE
    }
}
