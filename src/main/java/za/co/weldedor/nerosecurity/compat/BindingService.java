/*
 * Adds and removes Factions, Colonies and Nerospace bindings on a security installation. Each
 * player overload finds the server and its installation store, then hands off to a store-level
 * variant. That variant re-reads the installation, runs the manage check through the resolver, and
 * for a bind also checks the integration gate, the level cap and the actor's membership or
 * ownership before writing to the store. Only after a successful store write does it clear the
 * field cache and publish a security event. Integration switches and bridge suppliers are read on
 * every call, never cached.
 */
package za.co.weldedor.nerosecurity.compat;

import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.access.DenyReason;
import za.co.weldedor.nerosecurity.access.MembershipSource;
import za.co.weldedor.nerosecurity.block.field.FieldPassability;
import za.co.weldedor.nerosecurity.compat.colonies.ColoniesBridge;
import za.co.weldedor.nerosecurity.compat.colonies.ColoniesCompat;
import za.co.weldedor.nerosecurity.compat.factions.FactionsBridge;
import za.co.weldedor.nerosecurity.compat.factions.FactionsCompat;
import za.co.weldedor.nerosecurity.compat.nerospace.NerospaceBridge;
import za.co.weldedor.nerosecurity.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.installation.ServiceResult;

/**
 * Sets and removes Factions / Colonies / Nerospace bindings on an installation, with the
 * authorisation check and the change notification written once.
 *
 * <p>Immutable once built; the bridges, their enable gates, the field invalidation and the clock
 * are injected.
 */
public final class BindingService {
    /** Default cap for a membership binding. */
    public static final AccessLevel DEFAULT_MAX_LEVEL = AccessLevel.MEMBER;

    /** The access sources consulted when authorising a bind or unbind. */
    public static final Set<Identifier> GRANTING_SOURCES = Set.of(MembershipSource.ID);

    /**
     * NOT_MEMBER covers both faction and colony binds, and GONE covers both a missing installation
     * and a store write that reports failure.
     */
    public enum Status { BOUND, UNBOUND, DENIED, ABSENT, MAX_LEVEL, NOT_MEMBER, NOT_STATION_OWNER, NOT_BOUND, GONE }

    /** The outcome; {@code result} carries the message either way, {@code deny} the reason on a refusal. */
    public record Outcome(Status status, DenyReason deny, ServiceResult result) {
        /**
         * Success is read from the wrapped result, not from the status, so a caller checking ok()
         * never needs to know which statuses succeed.
         */
        public boolean ok() { return result.ok(); }
        /**
         * Every outcome built here carries DenyReason.NONE; only the refusal built by authorise
         * carries a real reason from the resolver.
         */
        static Outcome of(Status status, boolean ok, Component message) {
            return new Outcome(status, DenyReason.NONE, ok ? ServiceResult.success(message) : ServiceResult.failure(message));
        }
    }

    /**
     * The shared instance ties each bridge lookup and each enable gate to the compat classes and
     * config by method reference. Toggling an integration therefore affects the next call with no
     * rebuild.
     */
    public static final BindingService DEFAULT = new BindingService(
            AccessResolver.DEFAULT, FactionsCompat::bridgeOrNull, NeroSecurityConfig::isFactionsIntegrationEnabled,
            ColoniesCompat::bridgeOrNull, NeroSecurityConfig::isColoniesIntegrationEnabled,
            NerospaceCompat::bridgeOrNull, NeroSecurityConfig::isNerospaceIntegrationEnabled,
            FieldPassability::bump, System::currentTimeMillis);

    private final AccessResolver resolver;
    /**
     * Each integration is a pair: a supplier for the bridge and a switch that must be on before
     * that supplier is even called.
     */
    private final Supplier<FactionsBridge> factions; private final BooleanSupplier factionsEnabled;
    private final Supplier<ColoniesBridge> colonies; private final BooleanSupplier coloniesEnabled;
    private final Supplier<NerospaceBridge> nerospace; private final BooleanSupplier nerospaceEnabled;
    /**
     * Run on every successful bind or unbind, before the event is published.
     */
    private final Runnable invalidateFields;
    /**
     * Gives the timestamp for each published event and can be replaced with a fixed clock.
     */
    private final LongSupplier clock;

    /**
     * The arguments are stored as given, with no null checks, so a null here only fails when that
     * dependency is first used.
     */
    public BindingService(AccessResolver resolver,
                          Supplier<FactionsBridge> factions, BooleanSupplier factionsEnabled,
                          Supplier<ColoniesBridge> colonies, BooleanSupplier coloniesEnabled,
                          Supplier<NerospaceBridge> nerospace, BooleanSupplier nerospaceEnabled,
                          Runnable invalidateFields, LongSupplier clock) {
        this.resolver = resolver;
        this.factions = factions; this.factionsEnabled = factionsEnabled;
        this.colonies = colonies; this.coloniesEnabled = coloniesEnabled;
        this.nerospace = nerospace; this.nerospaceEnabled = nerospaceEnabled;
        this.invalidateFields = invalidateFields; this.clock = clock;
    }

    // ------------------------------------------------------------------ binds

    public Outcome bindFaction(ServerPlayer actor, Installation installation, Identifier faction, AccessLevel max) {
        // Only the installation's id is passed on; the store-level variant looks the installation
        // up again, so a stale object here cannot be acted on.
        MinecraftServer server = actor.level().getServer();
        return bindFaction(server, SecurityInstallations.get(server), actor.getUUID(), installation.id(), faction, max);
    }

    public Outcome bindColony(ServerPlayer actor, Installation installation, UUID colony, AccessLevel max) {
        MinecraftServer server = actor.level().getServer();
        return bindColony(server, SecurityInstallations.get(server), actor.getUUID(), installation.id(), colony, max);
    }

    public Outcome bindStation(ServerPlayer actor, Installation installation, int station) {
        MinecraftServer server = actor.level().getServer();
        return bindStation(server, SecurityInstallations.get(server), actor.getUUID(), installation.id(), station);
    }

    public Outcome unbindFaction(ServerPlayer actor, Installation installation) {
        MinecraftServer server = actor.level().getServer();
        return unbindFaction(server, SecurityInstallations.get(server), actor.getUUID(), installation.id());
    }

    public Outcome unbindColony(ServerPlayer actor, Installation installation) {
        MinecraftServer server = actor.level().getServer();
        return unbindColony(server, SecurityInstallations.get(server), actor.getUUID(), installation.id());
    }

    public Outcome unbindStation(ServerPlayer actor, Installation installation) {
        MinecraftServer server = actor.level().getServer();
        return unbindStation(server, SecurityInstallations.get(server), actor.getUUID(), installation.id());
    }

    // Store-level variants; the player overloads above delegate here.

    /** Bind the hub to a faction the actor is a member of, capped at {@code max}. A faction must be chosen. */
    public Outcome bindFaction(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId,
                               Identifier faction, AccessLevel max) {
        // Null if the store or id is null or the installation no longer exists; authorise then
        // turns that into GONE.
        Installation installation = current(store, installationId);
        // The manage check runs before the integration is checked, so an unauthorised actor gets
        // DENIED even when Factions is missing or switched off.
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        FactionsBridge bridge = active(factions, factionsEnabled);
        if (bridge == null) return absent();
        // The cap is checked only after the bridge is found, so an absent integration reports
        // ABSENT even when the level is also out of range.
        if (!SecurityInstallations.isBindingMaxLevel(max)) return maxLevel();
        // A null faction is reported as NOT_MEMBER, not as a separate status; a bridge error also
        // counts as not a member.
        if (faction == null || !isMember(bridge, server, actor, faction)) {
            return Outcome.of(Status.NOT_MEMBER, false, Component.translatable("command.nerosecurity.bind.not_member"));
        }
        // A failed store write after every check has passed is reported as GONE, and no event is
        // sent.
        if (!store.bindFaction(installationId, faction, max)) return gone();
        changed(SecurityEventType.FACTION_BOUND, installationId, actor);
        return Outcome.of(Status.BOUND, true, Component.translatable("command.nerosecurity.bind.faction", faction.toString(), max.displayName()));
    }

    public Outcome bindColony(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId,
                              UUID colony, AccessLevel max) {
        Installation installation = current(store, installationId);
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        ColoniesBridge bridge = active(colonies, coloniesEnabled);
        if (bridge == null) return absent();
        if (!SecurityInstallations.isBindingMaxLevel(max)) return maxLevel();
        // The bridge takes the colony before the actor, the reverse of this method's own argument
        // order.
        if (colony == null || !isColonyMember(bridge, server, colony, actor)) {
            return Outcome.of(Status.NOT_MEMBER, false, Component.translatable("command.nerosecurity.bind.not_member"));
        }
        if (!store.bindColony(installationId, colony, max)) return gone();
        changed(SecurityEventType.COLONY_BOUND, installationId, actor);
        return Outcome.of(Status.BOUND, true, Component.translatable("command.nerosecurity.bind.colony", max.displayName()));
    }

    /** Bind the hub to a station the actor owns. There is no rank on a station binding to set. */
    public Outcome bindStation(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId, int station) {
        // Unlike the faction and colony binds, no level is checked here, and the station number is
        // checked only through the ownership query.
        Installation installation = current(store, installationId);
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        NerospaceBridge bridge = active(nerospace, nerospaceEnabled);
        if (bridge == null) return absent();
        // A station the bridge cannot resolve, or a lookup that throws, fails as
        // NOT_STATION_OWNER.
        if (!ownsStation(bridge, server, station, actor)) {
            return Outcome.of(Status.NOT_STATION_OWNER, false, Component.translatable("command.nerosecurity.bind.not_station_owner"));
        }
        if (!store.bindStation(installationId, station)) return gone();
        changed(SecurityEventType.STATION_BOUND, installationId, actor);
        return Outcome.of(Status.BOUND, true, Component.translatable("command.nerosecurity.bind.station", station));
    }

    // --------------------------------------------------------------- unbinds

    /** Removing a binding does not need the integration to be present or enabled. */
    public Outcome unbindFaction(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId) {
        Installation installation = current(store, installationId);
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        // The snapshot is checked first, so the store is not called when no faction is bound; a
        // store call that returns false also yields NOT_BOUND. No bridge is consulted, so a
        // binding can be cleared while its integration is off, but the manage check still applies.
        if (installation.boundFaction() == null || !store.unbindFaction(installationId)) return notBound();
        changed(SecurityEventType.FACTION_UNBOUND, installationId, actor);
        return unbound();
    }

    public Outcome unbindColony(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId) {
        Installation installation = current(store, installationId);
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        // Same sequence as the faction unbind: authorise, then the snapshot check, then the store
        // removal.
        if (installation.boundColony() == null || !store.unbindColony(installationId)) return notBound();
        changed(SecurityEventType.COLONY_UNBOUND, installationId, actor);
        return unbound();
    }

    public Outcome unbindStation(@Nullable MinecraftServer server, SecurityInstallations store, UUID actor, UUID installationId) {
        Installation installation = current(store, installationId);
        Outcome refused = authorise(server, actor, installation);
        if (refused != null) return refused;
        // The bound station is read from the same snapshot that was authorised, not from a fresh
        // lookup after the check.
        if (installation.boundStation() == null || !store.unbindStation(installationId)) return notBound();
        changed(SecurityEventType.STATION_UNBOUND, installationId, actor);
        return unbound();
    }

    // --------------------------------------------------------------- helpers

    /** Whether the integration is enabled and its bridge is available. */
    public boolean factionsActive() { return active(factions, factionsEnabled) != null; }
    /**
     * These probes call the bridge supplier, so a supplier that throws or returns null makes them
     * report false, matching the ABSENT path in the binds.
     */
    public boolean coloniesActive() { return active(colonies, coloniesEnabled) != null; }
    public boolean nerospaceActive() { return active(nerospace, nerospaceEnabled) != null; }

    private static @Nullable Installation current(SecurityInstallations store, UUID installationId) {
        // Any null input or unknown id gives null, not an exception.
        return store == null || installationId == null ? null : store.byId(installationId).orElse(null);
    }

    /** The manage check; null when the binding may proceed, otherwise the refusal. */
    private @Nullable Outcome authorise(@Nullable MinecraftServer server, UUID actor, @Nullable Installation installation) {
        // A missing actor is reported as GONE, not DENIED, because this check happens before any
        // access query is built.
        if (installation == null || actor == null) return gone();
        // The query is placed at the installation's hub position and tagged with the bind action.
        AccessQuery query = new AccessQuery(server, actor, installation, AccessAction.BIND_INTEGRATION, installation.hubPos());
        // The threshold is the bind action's own default minimum, and only the membership source
        // is passed as a granting source.
        AccessDecision decision = resolver.resolve(query, AccessAction.BIND_INTEGRATION.defaultMinimum, GRANTING_SOURCES);
        // On a refusal the resolver's reason and message are passed through as they are, not
        // replaced with this service's own messages.
        return decision.allowed() ? null : new Outcome(Status.DENIED, decision.reason(), ServiceResult.failure(decision.message()));
    }

    /**
     * The bridge to consult, or {@code null} when the integration is switched off, absent, or its
     * lookup fails.
     */
    private static @Nullable <B> B active(Supplier<B> bridge, BooleanSupplier enabled) {
        // When the switch is off the bridge supplier is never called. A LinkageError, which a
        // missing optional class can raise, is caught with runtime errors, so the caller sees null
        // and reports ABSENT; a supplier that returns null has the same result.
        try { return enabled.getAsBoolean() ? bridge.get() : null; } catch (RuntimeException | LinkageError e) { return null; }
    }

    private static boolean isMember(FactionsBridge bridge, @Nullable MinecraftServer server, UUID actor, Identifier faction) {
        // Any runtime or linkage failure in the bridge counts as not a member, so a bind fails
        // closed.
        try { return bridge.isMember(server, actor, faction); } catch (RuntimeException | LinkageError e) { return false; }
    }

    private static boolean isColonyMember(ColoniesBridge bridge, @Nullable MinecraftServer server, UUID colony, UUID actor) {
        // A null role means not a member; otherwise the role's member flag decides.
        try { ColoniesBridge.Role role = bridge.roleOf(server, colony, actor); return role != null && role.member(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    private static boolean ownsStation(NerospaceBridge bridge, @Nullable MinecraftServer server, int station, UUID actor) {
        try { return bridge.ownedBy(server, station, actor); } catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Access changed: the live field cache must drop anyone this revoked or re-scoped immediately. */
    private void changed(SecurityEventType type, UUID installationId, UUID actor) {
        // Nothing here catches exceptions, so a throwing invalidation or subscriber reaches the
        // caller after the store has already changed.
        invalidateFields.run();
        // The second id slot is null for binding events; the actor and the injected clock's time
        // are recorded.
        SecurityEventBus.publish(SecurityEvent.of(type, installationId, null, actor, clock.getAsLong()));
    }

    /**
     * Every failure result comes from these factories, so each status always has the same
     * translation key.
     */
    private static Outcome absent() { return Outcome.of(Status.ABSENT, false, Component.translatable("compat.nerosecurity.absent")); }
    private static Outcome maxLevel() { return Outcome.of(Status.MAX_LEVEL, false, Component.translatable("command.nerosecurity.bind.max_level")); }
    private static Outcome gone() { return Outcome.of(Status.GONE, false, Component.translatable("command.nerosecurity.not_found")); }
    private static Outcome notBound() { return Outcome.of(Status.NOT_BOUND, false, Component.translatable("command.nerosecurity.unbind.none")); }
    /**
     * UNBOUND is the only success among these helpers; bind successes are built at each call site
     * because their messages carry the bound target.
     */
    private static Outcome unbound() { return Outcome.of(Status.UNBOUND, true, Component.translatable("command.nerosecurity.unbind.done")); }
}
