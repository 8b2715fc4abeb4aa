/*
 * Access source granting levels from an installation's bound colony. A vote needs a bound colony,
 * the switch on and a bridge. If at least one non-tombstone owner then holds a member role, the
 * actor's colony role is mapped, capped by the installation's colony maximum, and granted;
 * otherwise the binding counts as suspended, a notice is recorded and the source abstains. It
 * never denies, and any thrown error becomes an abstain.
 */
package za.co.weldedor.nerosecurity.compat.colonies;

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

public final class ColonySource implements AccessSource {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("nerosecurity", "colony");

    private final Supplier<ColoniesBridge> bridge;
    private final BooleanSupplier enabled;
    /**
     * Created with the colony-suspended event type and the clock given to the constructor;
     * clearSession empties it.
     */
    private final SuspensionNotices suspensions;

    public ColonySource(Supplier<ColoniesBridge> bridge, BooleanSupplier enabled) {
        this(bridge, enabled, System::currentTimeMillis);
    }

    public ColonySource(Supplier<ColoniesBridge> bridge, BooleanSupplier enabled, LongSupplier clock) {
        this.bridge = bridge;
        this.enabled = enabled;
        this.suspensions = new SuspensionNotices(SecurityEventType.COLONY_SUSPENDED, clock);
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public AccessVote vote(AccessQuery query) {
        try {
            return decide(query);
        } catch (RuntimeException | LinkageError e) {
            // Bridge calls in decide are unguarded, so a failing bridge ends as an abstain rather
            // than a deny.
            return AccessVote.Abstain.INSTANCE;
        }
    }

    private AccessVote decide(AccessQuery query) {
        Installation installation = query.installation();
        UUID actor = query.actor();
        // A tombstone actor never receives a grant from the colony.
        if (installation == null || actor == null || Installation.TOMBSTONE_OWNER.equals(actor)) {
            return AccessVote.Abstain.INSTANCE;
        }

        UUID colony = installation.boundColony();
        if (colony == null || !enabled.getAsBoolean()) {
            return AccessVote.Abstain.INSTANCE;
        }
        ColoniesBridge b = bridge.get();
        if (b == null) {
            return AccessVote.Abstain.INSTANCE;
        }

        MinecraftServer server = query.server();

        // The binding is suspended while no owner belongs to the colony.
        if (!anyOwnerIsMember(b, server, installation, colony)) {
            // Passes the installation id and the colony id as text to SuspensionNotices; the
            // source still abstains, so other sources decide.
            suspensions.suspended(installation.id(), colony.toString());
            return AccessVote.Abstain.INSTANCE;
        }

        // Example: an ALLY actor maps to MEMBER before the cap, while a STRANGER or ENEMY actor
        // maps to null and the source abstains.
        AccessLevel level = ColonyRoleMapping.level(b.roleOf(server, colony, actor),
                installation.colonyMaxLevel());
        return level == null ? AccessVote.Abstain.INSTANCE : new AccessVote.Grant(level);
    }

    /**
     * Runs the same owner test as decide but records no notice; a null installation, no bound
     * colony, a disabled switch, a missing bridge or a thrown error all read as not suspended.
     */
    public boolean isSuspended(@Nullable MinecraftServer server, Installation installation) {
        UUID colony = installation == null ? null : installation.boundColony();
        ColoniesBridge b = colony == null || !enabled.getAsBoolean() ? null : bridge.get();
        if (b == null) {
            return false;
        }
        try {
            return !anyOwnerIsMember(b, server, installation, colony);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    public void clearSession() {
        suspensions.clear();
    }

    private static boolean anyOwnerIsMember(ColoniesBridge b, @Nullable MinecraftServer server,
                                            Installation installation, UUID colony) {
        // A null role counts as non-member, so an installation with no owners besides tombstones
        // is always suspended.
        for (UUID owner : installation.owners()) {
            if (Installation.TOMBSTONE_OWNER.equals(owner)) continue;
            ColoniesBridge.Role role = b.roleOf(server, colony, owner);
            if (role != null && role.member()) {
                return true;
            }
        }
        return false;
    }
}
