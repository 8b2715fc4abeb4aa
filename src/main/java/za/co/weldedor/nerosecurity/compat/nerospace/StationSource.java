/*
 * Votes on access for installations bound to a station. An actor the bridge reports as owning the
 * bound station gets a Grant at OFFICER; every other case, failures included, abstains, so the
 * source never denies. The bridge and the enabled switch are suppliers read on each vote, so a
 * changed setting or provider applies to the next vote.
 */
package za.co.weldedor.nerosecurity.compat.nerospace;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessSource;
import za.co.weldedor.nerosecurity.access.AccessVote;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * {@code nerosecurity:station} — grants {@link AccessLevel#OFFICER} to an actor
 * who owns the station the installation is bound to, and abstains otherwise.
 * The grant is all-or-nothing and computed from a live lookup on every vote.
 */
public final class StationSource implements AccessSource {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("nerosecurity", "station");

    /**
     * May supply null, which makes the vote abstain.
     */
    private final Supplier<NerospaceBridge> bridge;
    private final BooleanSupplier enabled;

    public StationSource(Supplier<NerospaceBridge> bridge, BooleanSupplier enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public AccessVote vote(AccessQuery query) {
        try {
            Installation installation = query.installation();
            UUID actor = query.actor();
            // The tombstone owner id is never granted anything.
            if (installation == null || actor == null || Installation.TOMBSTONE_OWNER.equals(actor)) {
                return AccessVote.Abstain.INSTANCE;
            }
            Integer station = installation.boundStation();
            // The enabled switch is read only once a station binding exists.
            if (station == null || !enabled.getAsBoolean()) {
                return AccessVote.Abstain.INSTANCE;
            }
            NerospaceBridge nerospaceBridge = bridge.get();
            if (nerospaceBridge == null) {
                return AccessVote.Abstain.INSTANCE;
            }
            // If the query's server is null, NeroNerospaceBridge answers false, so the vote
            // abstains.
            return nerospaceBridge.ownedBy(query.server(), station, actor)
                    ? new AccessVote.Grant(AccessLevel.OFFICER)
                    : AccessVote.Abstain.INSTANCE;
        } catch (RuntimeException | LinkageError e) {
            // A bridge that throws is one that abstained.
            return AccessVote.Abstain.INSTANCE;
        }
    }
}
