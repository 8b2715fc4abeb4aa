/*
 * Access source that turns claim-mod checks into votes. It abstains when the query lacks a
 * position, installation or actor, when switched off, or when the checks allow, and denies
 * otherwise. It never grants. The provider list and the on/off switch are read through suppliers
 * on each vote, so later changes to either take effect without rebuilding the source.
 */
package za.co.weldedor.nerosecurity.compat.claims;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessSource;
import za.co.weldedor.nerosecurity.access.AccessVote;
import za.co.weldedor.nerosecurity.access.DenyReason;
import za.co.weldedor.nerosecurity.installation.DevicePos;

public final class ClaimSource implements AccessSource {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("nerosecurity", "claim");

    public static final String DENY_KEY = "access.nerosecurity.deny.claim";

    private final Supplier<List<ClaimProvider>> providers;
    private final BooleanSupplier enabled;

    public ClaimSource(Supplier<List<ClaimProvider>> providers, BooleanSupplier enabled) {
        this.providers = providers;
        this.enabled = enabled;
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public AccessVote vote(AccessQuery query) {
        DevicePos at = query.at();
        if (at == null || query.installation() == null || query.actor() == null
                || !enabled.getAsBoolean()) {
            return AccessVote.Abstain.INSTANCE;
        }

        List<ClaimProvider> list;
        try {
            // A supplier that throws yields a deny, but a null or empty list below abstains, so
            // having no integration means no claim restriction.
            list = providers.get();
        } catch (RuntimeException | LinkageError e) {
            // Fail closed when the provider list cannot be obtained.
            return new AccessVote.Deny(DenyReason.SOURCE_DENY, DENY_KEY);
        }
        if (list == null || list.isEmpty()) {
            return AccessVote.Abstain.INSTANCE;
        }

        // Uses the list overload, so the config check inside ClaimsCompat.isActive is skipped and
        // enabled above is the only switch here.
        return ClaimsCompat.mayInteract(list, query.server(), at.dimension(), at.pos(), query.actor())
                ? AccessVote.Abstain.INSTANCE
                : new AccessVote.Deny(DenyReason.SOURCE_DENY, DENY_KEY);
    }
}
