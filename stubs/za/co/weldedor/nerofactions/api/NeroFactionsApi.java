// Stand-in for NeroFactions' public API: faction memberships and reputation tiers kept in memory per server.
package za.co.weldedor.nerofactions.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;

public final class NeroFactionsApi {

    /** Announced whenever a member's tier in a faction moves up or down. */
    public static final Identifier REPUTATION_TIER = Identifier.fromNamespaceAndPath("nerofactions", "reputation_tier");

    /** Tier ids from lowest to highest; the crossing value is the index (-1 for none or unknown). */
    private static final List<String> TIERS = List.of("outsider", "associate", "member", "trusted", "inner_circle");

    /** Per server: player → faction → tier id (empty when the member has no tier). */
    private static final Map<MinecraftServer, Map<UUID, Map<Identifier, Optional<String>>>> STATE = new WeakHashMap<>();

    private NeroFactionsApi() {
    }

    /** The factions the player belongs to. */
    public static Set<Identifier> membershipOf(MinecraftServer server, UUID player) {
        Map<Identifier, Optional<String>> factions = of(server).get(player);
        return factions == null ? Set.of() : Set.copyOf(factions.keySet());
    }

    /** The player's tier in the faction; empty when not a member or untiered. */
    public static Optional<FactionTierView> tierOf(MinecraftServer server, UUID player, Identifier faction) {
        Map<Identifier, Optional<String>> factions = of(server).get(player);
        Optional<String> tier = factions == null ? null : factions.get(faction);
        return tier == null ? Optional.empty() : tier.map(FactionTierView::new);
    }

    /**
     * For the host and tests: makes the player a member of the faction with the given tier id (or none),
     * announcing a reputation-tier crossing when the tier's rank changes.
     */
    public static void join(MinecraftServer server, UUID player, Identifier faction, @Nullable String tier) {
        Map<Identifier, Optional<String>> factions = of(server).computeIfAbsent(player, p -> new ConcurrentHashMap<>());
        Optional<String> previous = factions.put(faction, Optional.ofNullable(tier));
        announce(player, faction, rank(previous), rank(Optional.ofNullable(tier)));
    }

    /** For the host and tests: removes the player from the faction. */
    public static void leave(MinecraftServer server, UUID player, Identifier faction) {
        Map<Identifier, Optional<String>> factions = of(server).get(player);
        Optional<String> previous = factions == null ? null : factions.remove(faction);
        if (previous != null) {
            announce(player, faction, rank(previous), -1);
        }
    }

    private static void announce(UUID player, Identifier faction, int from, int to) {
        if (from == to) {
            return;
        }
        boolean rising = to > from;
        ThresholdEvents.fire("nerofactions", new ThresholdEvents.ThresholdCrossing(REPUTATION_TIER,
                faction + "|" + player, to, rising ? to : from, rising));
    }

    private static int rank(@Nullable Optional<String> tier) {
        return tier == null || tier.isEmpty() ? -1 : TIERS.indexOf(tier.get().toLowerCase(java.util.Locale.ROOT));
    }

    private static Map<UUID, Map<Identifier, Optional<String>>> of(MinecraftServer server) {
        synchronized (STATE) {
            return STATE.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
        }
    }
}
