package za.co.weldedor.nerosecurity.compat.factions;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessSource;
import za.co.weldedor.nerosecurity.access.AccessVote;
import za.co.weldedor.nerosecurity.compat.SuspensionNotices;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * {@code nerosecurity:faction} — grants standing according to the actor's
 * in-faction {@link FactionsBridge.Tier} on an installation bound to a faction.
 *
 * <p>The grant is computed from a live lookup on every vote. The source never
 * locks anyone out: every failure, missing bridge or unmet condition abstains.
 * While none of the installation's owners is a member of the bound faction, the
 * binding is treated as suspended and the source abstains.
 */
public final class FactionSource implements AccessSource {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("nerosecurity", "faction");

    /**
     * Both suppliers are read on every call, so a config toggle or a bridge that turns up later
     * takes effect without rebuilding the source.
     */
    private final Supplier<FactionsBridge> bridge;
    private final BooleanSupplier enabled;
    private final SuspensionNotices suspensions;

    public FactionSource(Supplier<FactionsBridge> bridge, BooleanSupplier enabled) {
        // The default clock is wall time in milliseconds.
        this(bridge, enabled, System::currentTimeMillis);
    }

    /** The clock drives the suspension notices. */
    public FactionSource(
            Supplier<FactionsBridge> bridge,
            BooleanSupplier enabled,
            LongSupplier clock
    ) {
        this.bridge = bridge;
        this.enabled = enabled;
        suspensions = new SuspensionNotices(SecurityEventType.FACTION_SUSPENDED, clock);
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public AccessVote vote(AccessQuery query) {
        // The try covers all of decide(), so a throw from the bridge, the suppliers or the query
        // yields an abstain, never a denial.
        try {
            return decide(query);
        } catch (RuntimeException | LinkageError e) {
            // A bridge that throws is one that abstained.
            return AccessVote.Abstain.INSTANCE;
        }
    }

    private AccessVote decide(AccessQuery query) {
        Installation installation = query.installation();
        UUID actor = query.actor();
        // The tombstone owner is never granted anything, even when queried as an actor.
        if (installation == null || actor == null || Installation.TOMBSTONE_OWNER.equals(actor)) {
            return AccessVote.Abstain.INSTANCE;
        }
        Identifier bound = installation.boundFaction();
        // These cheap checks come before bridge.get(), so an unbound installation or a disabled
        // integration never touches the bridge.
        if (bound == null || !enabled.getAsBoolean()) {
            return AccessVote.Abstain.INSTANCE;
        }
        FactionsBridge factionsBridge = bridge.get();
        if (factionsBridge == null) {
            return AccessVote.Abstain.INSTANCE;
        }
        MinecraftServer server = query.server();
        // No owner in the bound faction any more: the binding is suspended.
        if (!anyOwnerIsMember(factionsBridge, server, installation, bound)) {
            suspensions.suspended(installation.id(), bound.toString());
            return AccessVote.Abstain.INSTANCE;
        }
        // tierOf is asked only for members; a non-member abstains whatever tier the bridge might
        // report.
        if (!factionsBridge.isMember(server, actor, bound)) {
            return AccessVote.Abstain.INSTANCE;
        }
        AccessLevel level = FactionTierMapping.level(factionsBridge.tierOf(server, actor, bound),
                installation.factionMaxLevel());
        // A null level from the mapping abstains rather than denies.
        return level == null
                ? AccessVote.Abstain.INSTANCE
                : new AccessVote.Grant(level);
    }

    /**
     * Whether the installation's faction binding is currently suspended, i.e. none
     * of its owners is a member of the bound faction.
     */
    public boolean isSuspended(@Nullable MinecraftServer server, Installation installation) {
        // A null installation counts as not suspended.
        Identifier bound = installation == null ? null : installation.boundFaction();
        if (bound == null || !enabled.getAsBoolean()) {
            return false;
        }
        FactionsBridge factionsBridge = bridge.get();
        if (factionsBridge == null) {
            return false;
        }
        try {
            return !anyOwnerIsMember(factionsBridge, server, installation, bound);
        } catch (RuntimeException | LinkageError e) {
            // The same rule vote() follows: a bridge that threw named nobody gone.
            return false;
        }
    }

    /** Forgets the suspension notices of the current session. */
    public void clearSession() {
        suspensions.clear();
    }

    private static boolean anyOwnerIsMember(
            FactionsBridge factionsBridge,
            @Nullable MinecraftServer server,
            Installation installation,
            Identifier faction
    ) {
        // Tombstone owners never count as members, so an installation whose owners are all
        // tombstones, or which has none, is suspended.
        for (UUID owner : installation.owners()) {
            if (!Installation.TOMBSTONE_OWNER.equals(owner)
                    && factionsBridge.isMember(server, owner, faction)) {
                return true;
            }
        }
        return false;
    }
}
