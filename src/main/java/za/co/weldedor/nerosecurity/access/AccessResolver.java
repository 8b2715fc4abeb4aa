package za.co.weldedor.nerosecurity.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * The single arbitration point for every gated action: folds {@link AccessSources} by <b>maximum</b>,
 * then applies lockdown and admin precedence. All decisions go through
 * {@link #resolve(AccessQuery, AccessLevel, Set)}.
 * <ol>
 *   <li>Admin ⇒ {@link AccessDecision#adminOverride}.</li>
 *   <li>Admin-only action ⇒ deny.</li>
 *   <li>No installation ⇒ {@link AccessLevel#PUBLIC} vs requirement.</li>
 *   <li>Fold every source, failing closed on a faulting source; any deny ⇒ deny.</li>
 *   <li><b>Safety deny:</b> an active lockdown raises the requirement to
 *       {@link AccessLevel#OWNER} for everyone except the owner.</li>
 *   <li>Otherwise grant iff {@code effective ≥ required}, starting from {@link AccessLevel#PUBLIC}.</li>
 * </ol>
 */
public final class AccessResolver {

    /**
     * Sources and the lockdown switch are read through suppliers on every resolve, so later
     * registrations and config changes take effect without rebuilding DEFAULT.
     */
    public static final AccessResolver DEFAULT = new AccessResolver(
            AccessSources::all,
            AdminCheck.SERVER,
            NeroSecurityConfig::isLockdownEnabled);

    /** Source ids already warned about, so a faulting source is logged once per process. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private final Supplier<List<AccessSource>> sources;
    private final AdminCheck adminCheck;
    private final BooleanSupplier lockdownEnabled;

    /** Injectable, e.g. for command sources that are not players. */
    public AccessResolver(
            final Supplier<List<AccessSource>> sources,
            final AdminCheck adminCheck,
            final BooleanSupplier lockdownEnabled) {
        this.sources = sources;
        this.adminCheck = adminCheck;
        this.lockdownEnabled = lockdownEnabled;
    }

    public AccessDecision resolve(final AccessQuery query, final AccessLevel required) {
        // A null set means every source's grant counts.
        return this.resolve(query, required, null);
    }

    /**
     * The real resolve. Every public entry routes here.
     * <p>
     * {@code grantingSources}, when non-null, limits which sources' grants count: a grant from an
     * id outside the set is dropped, but deny votes from any source still count. A null set leaves
     * arbitration untouched.
     */
    public AccessDecision resolve(final AccessQuery query, AccessLevel required,
                                  final @Nullable Set<Identifier> grantingSources) {
        // The admin check runs before the admin-only and lockdown checks, so an admin passes both.
        // The returned decision keeps the requested requirement.
        if (this.isAdmin(query)) {
            // Admins bypass arbitration entirely; the decision's `admin` flag lets callers tell.
            return AccessDecision.adminOverride(required);
        }
        final AccessAction action = query.action();
        // Effective is reported as PUBLIC because no source was consulted.
        if (action.adminOnly) {
            // adminOnly means no source casts a vote for this action.
            return AccessDecision.deny(AccessLevel.PUBLIC, required, DenyReason.ADMIN_ONLY);
        }

        final Installation installation = query.installation();
        // With no installation, no source is asked, so neither grants nor denies apply. For
        // example, VIEW_INSTALLATION needs MEMBER and fails with UNKNOWN_INSTALLATION.
        if (installation == null) {
            // Without an installation only a PUBLIC requirement can pass.
            final boolean allowed = required == AccessLevel.PUBLIC;
            return new AccessDecision(allowed, AccessLevel.PUBLIC, required,
                    allowed ? DenyReason.NONE : DenyReason.UNKNOWN_INSTALLATION, List.of(), false);
        }

        // The fold starts at PUBLIC, so a query where every source abstains counts as PUBLIC.
        AccessLevel best = AccessLevel.PUBLIC;
        final List<Identifier> denies = new ArrayList<>();
        // Every source is asked even after a deny, so the decision lists all denying sources in
        // registry order.
        for (final AccessSource source : this.sourceList()) {
            // The id is taken before voting, so a failing vote can still be logged and listed
            // under some id.
            final Identifier id = safeId(source);
            AccessVote vote;
            try {
                vote = source.vote(query);
            } catch (final RuntimeException | LinkageError e) {
                // An addon must never take a security decision down with it. Fail CLOSED: we cannot
                // know what this source would have granted, so its vote counts as a deny.
                warnOnce(id, e);
                vote = new AccessVote.Deny(DenyReason.SOURCE_DENY, "access.nerosecurity.deny.source");
            }
            // A Grant with a null level is ignored, just like an abstain.
            if (vote instanceof AccessVote.Grant grant && grant.level() != null) {
                // Grants outside grantingSources, and keycard grants for actions a keycard may not
                // authorise, are ignored.
                final boolean filtered = grantingSources != null && !grantingSources.contains(id);
                // The keycard filter matches by id, so it only affects the source registered under
                // KeycardSource.ID.
                final boolean cardNotAllowed = !action.keycardMayGrant && KeycardSource.ID.equals(id);
                if (!filtered && !cardNotAllowed) {
                    best = AccessLevel.max(best, grant.level());
                }
            } else if (vote instanceof AccessVote.Deny) {
                denies.add(id);
            }
        }
        // Any deny outranks every grant. The decision still reports the best grant as effective.
        if (!denies.isEmpty()) {
            return new AccessDecision(false, best, required, DenyReason.SOURCE_DENY, denies, false);
        }

        AccessLevel effective = best;
        // Lockdown needs both the config switch and the installation's own lockdown. It is checked
        // after source denies, so a source deny is what gets reported.
        if (this.lockdownEnabled.getAsBoolean() && installation.lockdown().active()) {
            // An active lockdown raises the requirement to OWNER. When the actor falls short of
            // even the original requirement, that is the reason reported rather than the lockdown.
            final AccessLevel original = required;
            // For example, a MEMBER opening during lockdown meets the original MEMBER requirement
            // and gets LOCKDOWN, while a PUBLIC actor gets INSUFFICIENT_LEVEL. Either way OWNER is
            // reported as required.
            if (!effective.atLeast(AccessLevel.OWNER)) {
                final DenyReason reason = effective.atLeast(original)
                        ? DenyReason.LOCKDOWN : DenyReason.INSUFFICIENT_LEVEL;
                return AccessDecision.deny(effective, AccessLevel.OWNER, reason);
            }
            // Reaching here means effective is OWNER, so the final compare always allows.
            required = AccessLevel.OWNER;
        }
        final boolean allowed = effective.atLeast(required);
        return new AccessDecision(allowed, effective, required,
                allowed ? DenyReason.NONE : DenyReason.INSUFFICIENT_LEVEL, List.of(), false);
    }

    // ---- convenience entry points -------------------------------------------

    public AccessDecision resolve(final ServerPlayer actor, final @Nullable Installation installation,
                                  final AccessAction action, final @Nullable DevicePos at) {
        final AccessQuery query = new AccessQuery(actor.level().getServer(),
                actor.getUUID(), installation, action, at);
        // Uses the action's default minimum and lets every source's grant count.
        return this.resolve(query, action.defaultMinimum);
    }

    /** Explicit-requirement variant. */
    public AccessDecision resolve(final ServerPlayer actor, final @Nullable Installation installation,
                                  final AccessAction action, final AccessLevel required,
                                  final @Nullable DevicePos at,
                                  final @Nullable Set<Identifier> grantingSources) {
        final AccessQuery query = new AccessQuery(actor.level().getServer(),
                actor.getUUID(), installation, action, at);
        return this.resolve(query, required, grantingSources);
    }

    public AccessDecision resolve(final CommandSourceStack source,
                                  final @Nullable Installation installation, final AccessAction action) {
        // Player sources take the normal path, with the server-side admin check on their UUID.
        final ServerPlayer player = source.getPlayer();
        if (player != null) {
            return this.resolve(player, installation, action, null);
        }
        // Non-player sources have no actor. Admin is whatever the source says; the level fold and
        // the lockdown backstop still run.
        final AccessResolver console = new AccessResolver(this.sources,
                AdminCheck.forSource(source), this.lockdownEnabled);
        // A throwaway resolver swaps in only the admin check; sources and the lockdown switch are
        // shared. Every non-player source uses the same sentinel actor and no location.
        return console.resolve(new AccessQuery(source.getServer(), NON_PLAYER_ACTOR,
                installation, action, null), action.defaultMinimum);
    }

    /** Sentinel actor for non-player command sources. */
    private static final UUID NON_PLAYER_ACTOR = Installation.TOMBSTONE_OWNER;

    // ---- internals -------------------------------------------------------

    /** Admin is a <b>server</b> fact, never a client echo. */
    private boolean isAdmin(final AccessQuery query) {
        try {
            // A throwing admin check counts as not admin, so arbitration still decides.
            return this.adminCheck.isAdmin(query.server(), query.actor());
        } catch (final RuntimeException | LinkageError e) {
            // If we cannot confirm admin, we do not grant it. This defers to the fail-closed fold.
            return false;
        }
    }

    private List<AccessSource> sourceList() {
        final List<AccessSource> list = this.sources.get();
        // A null list counts as no sources, so queries against an installation fold to PUBLIC.
        return list == null ? List.of() : list;
    }

    private static Identifier safeId(final AccessSource source) {
        try {
            final Identifier id = source.id();
            if (id != null) {
                return id;
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // fall through to the unknown marker
        }
        // Every source whose id is null or throws shares this id, so they share one warning and
        // appear under one name in the deny list.
        return Identifier.fromNamespaceAndPath("nerosecurity", "unknown");
    }

    private static void warnOnce(final Identifier id, final Throwable error) {
        // Keyed by id text, so each id is logged at most once per process whatever the exception.
        // Later failures still count as denies.
        if (WARNED.add(id.toString())) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] access source {} failed ({}); its vote counts as a deny.",
                    id, error.getClass().getName());
        }
    }
}
