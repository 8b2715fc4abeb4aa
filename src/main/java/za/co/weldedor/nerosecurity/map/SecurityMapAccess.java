package za.co.weldedor.nerosecurity.map;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.DenyReason;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The map's visibility rule: a map shows only installations the viewer owns
 * or holds an OFFICER / MEMBER role on ({@link SecurityInstallations#visibleTo}),
 * and that the access resolver does not deny by source.
 *
 * <h2>Why two gates</h2>
 *
 * <p>{@link #hasRole} is the cheap gate applied to every installation first:
 * owner or roster member, no resolver. Only a role holder is then run
 * through the {@link AccessResolver}.
 */
public final class SecurityMapAccess {

    private SecurityMapAccess() {
    }

    /**
     * Whether {@code player} holds a role on {@code installation}: the owner,
     * or an OFFICER / MEMBER of the roster. Other access levels do not
     * qualify. A null installation, a null player, or the tombstone owner is
     * never allowed.
     */
    public static boolean hasRole(@Nullable Installation installation, @Nullable UUID player) {
        // The tombstone owner is refused before isOwner is consulted, so it never counts as an
        // owner.
        if (installation == null || player == null || Installation.TOMBSTONE_OWNER.equals(player)) {
            return false;
        }
        if (installation.isOwner(player)) {
            return true;
        }
        // A player absent from the roster gets null here and is refused. Every level other than
        // OFFICER and MEMBER is refused too.
        AccessLevel level = installation.members().get(player);
        return level == AccessLevel.OFFICER || level == AccessLevel.MEMBER;
    }

    /**
     * Whether {@code player} may see {@code installation}: a role holder (see
     * {@link #hasRole}) whose OPEN query the resolver does not deny by source.
     * A resolver failure fails closed.
     */
    public static boolean visible(
            @Nullable MinecraftServer server,
            AccessResolver resolver,
            Installation installation,
            UUID player) {
        // The cheap roster check runs first, so the resolver only ever sees role holders.
        if (!hasRole(installation, player)) {
            return false;
        }
        try {
            // The query is an OPEN action with no extra argument and a PUBLIC fallback level.
            AccessDecision decision = resolver.resolve(new AccessQuery(server, player, installation,
                    AccessAction.OPEN, null), AccessLevel.PUBLIC);
            // Only SOURCE_DENY hides the installation; any other reason, including other refusals,
            // leaves it visible to a role holder.
            return decision.reason() != DenyReason.SOURCE_DENY;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The installations {@code player} may see: {@link SecurityInstallations#visibleTo}
     * after the {@link #visible} gate. Empty when the store, player or
     * resolver is null.
     */
    public static List<Installation> visible(
            @Nullable MinecraftServer server,
            AccessResolver resolver,
            @Nullable SecurityInstallations store,
            @Nullable UUID player) {
        List<Installation> out = new ArrayList<>();
        // Null inputs yield an empty list, never null.
        if (store == null || player == null || resolver == null) {
            return out;
        }
        // Each installation from visibleTo is still re-checked through hasRole and the resolver.
        for (Installation installation : store.visibleTo(player)) {
            if (visible(server, resolver, installation, player)) {
                out.add(installation);
            }
        }
        return out;
    }
}
