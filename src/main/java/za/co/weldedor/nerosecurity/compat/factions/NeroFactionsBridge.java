/*
 * Adapts the NeroFactions API to FactionsBridge and keeps no state. isMember and membershipsOf
 * both read NeroFactionsApi.membershipOf, so they agree; tierOf turns the view's id into this
 * mod's Tier through FactionTierMapping.tierFromId. A null argument or any runtime or linkage
 * error yields false, an empty set or null, never an exception.
 */
package za.co.weldedor.nerosecurity.compat.factions;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerofactions.api.FactionTierView;
import za.co.weldedor.nerofactions.api.NeroFactionsApi;

/**
 * The one class that names the NeroFactions API. Delivered by
 * {@code ServiceLoader}, so nothing else in NeroSecurity names a
 * {@code za.co.weldedor.nerofactions} type.
 */
public final class NeroFactionsBridge implements FactionsBridge {

    @Override
    public boolean isMember(@Nullable MinecraftServer server, UUID player, Identifier faction) {
        // Without a server nothing can be looked up, so the player counts as outside every
        // faction.
        if (server == null || player == null || faction == null) {
            return false;
        }
        try {
            Set<Identifier> memberships = NeroFactionsApi.membershipOf(server, player);
            return memberships != null && memberships.contains(faction);
        } catch (RuntimeException | LinkageError e) {
            // A throwing bridge is one that abstained.
            return false;
        }
    }

    @Override
    public Set<Identifier> membershipsOf(@Nullable MinecraftServer server, UUID player) {
        if (server == null || player == null) {
            return Set.of();
        }
        try {
            Set<Identifier> memberships = NeroFactionsApi.membershipOf(server, player);
            // Set.copyOf returns an immutable set and throws on a null element, which the catch
            // turns into an empty set.
            return memberships == null ? Set.of() : Set.copyOf(memberships);
        } catch (RuntimeException | LinkageError e) {
            return Set.of();
        }
    }

    @Override
    @Nullable
    public FactionsBridge.Tier tierOf(@Nullable MinecraftServer server, UUID player, Identifier faction) {
        if (server == null || player == null || faction == null) {
            return null;
        }
        try {
            Optional<FactionTierView> view = NeroFactionsApi.tierOf(server, player, faction);
            if (view == null || view.isEmpty()) {
                return null;
            }
            // Case and surrounding spaces are ignored, so " Trusted " gives TRUSTED; an id naming
            // no Tier gives null.
            return FactionTierMapping.tierFromId(view.get().id()).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
