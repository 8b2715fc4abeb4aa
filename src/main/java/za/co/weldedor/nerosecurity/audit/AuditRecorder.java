package za.co.weldedor.nerosecurity.audit;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Records every security event that crosses the bus into the audit log.
 *
 * <p>The listener is subscribed through {@link SecurityEventBus#subscribe} at init and records into
 * the live server's {@link SecurityAuditLog}.
 */
public final class AuditRecorder {

    private static final AtomicBoolean INITIALISED = new AtomicBoolean();
    /**
     * Never reset, so the unbound-server message is logged at most once per JVM.
     */
    private static final AtomicBoolean WARNED_UNBOUND = new AtomicBoolean();

    /** The live server, set at start and cleared at stop. */
    @Nullable
    private static volatile MinecraftServer bound;

    /** The environment's actor-privacy policy; the inert {@link ActorPolicy#NONE} unless replaced. */
    private static volatile ActorPolicy policy = ActorPolicy.NONE;

    private AuditRecorder() {
    }

    /** Subscribes the recorder to the bus and the lifecycle hooks (idempotent). */
    public static void init() {
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }
        // Hold the live server for the session; cleared on stop so nothing is reused across worlds.
        ServerHooks.onStarted(server -> bound = server);
        // Clearing on stop makes events published after shutdown hit the unbound path instead of a
        // stale server's log.
        ServerHooks.onStopping(server -> bound = null);
        SecurityEventBus.subscribe(listener(
                () -> {
                    MinecraftServer s = bound;
                    // The store is resolved per event, so the listener follows whichever server is
                    // currently bound.
                    return s == null ? null : SecurityAuditLog.get(s);
                },
                () -> bound,
                NeroSecurityConfig::isAuditLogEnabled,
                NeroSecurityConfig::privacyAuditMaxEntriesPerInstallation,
                () -> policy));
    }

    /** Installs the environment's actor-privacy policy. A {@code null} restores {@link ActorPolicy#NONE}. */
    public static void setActorPolicy(ActorPolicy actorPolicy) {
        policy = actorPolicy == null ? ActorPolicy.NONE : actorPolicy;
    }

    /** The installed policy. */
    public static ActorPolicy actorPolicy() {
        return policy;
    }

    /**
     * Builds the recording listener, parameterised so it can be driven without a running server.
     *
     * <p>{@code AUDIT_PURGED} events are never recorded, and nothing is recorded while the audit log
     * is disabled. The {@code server} supplier gives the policy the live server, or {@code null} when
     * none is running.
     */
    public static SecurityEventBus.Listener listener(Supplier<@Nullable SecurityAuditLog> store,
                                                     Supplier<@Nullable MinecraftServer> server,
                                                     BooleanSupplier auditEnabled,
                                                     IntSupplier cap,
                                                     Supplier<ActorPolicy> actorPolicy) {
        return event -> {
            if (event == null) {
                return;
            }
            // AUDIT_PURGED is never stored, whatever the config says.
            if (event.type() == SecurityEventType.AUDIT_PURGED) {
                return;
            }
            // Checked per event, so a config change takes effect without re-subscribing.
            if (!auditEnabled.getAsBoolean()) {
                return;
            }
            SecurityAuditLog target = store.get();
            if (target == null) {
                if (WARNED_UNBOUND.compareAndSet(false, true)) {
                    NeroSecurityCommon.LOGGER.debug(
                            "[NeroSecurity] security event {} published with no server running; "
                                    + "not recorded.", event.type());
                }
                return;
            }
            // The cap is read per event; the entry is appended under the event's installation id.
            target.append(event.installationId(), entryFor(event, server.get(), actorPolicy.get()),
                    cap.getAsInt());
        };
    }

    /**
     * Projects a {@link SecurityEvent} into a storable {@link AuditEntry}, unchanged except for the
     * actor.
     *
     * <p>Unless the event type is {@link #alwaysAttributed always attributed}, the {@link ActorPolicy}
     * decides whether the actor is withheld; a policy that throws withholds. A withheld entry keeps
     * the device and time but stores a {@code null} actor.
     */
    static AuditEntry entryFor(SecurityEvent event, @Nullable MinecraftServer server,
                               @Nullable ActorPolicy actorPolicy) {
        UUID actor = event.actor();
        boolean withheld = false;
        // An event without an actor, or an always-attributed type, never consults the policy.
        if (actor != null && !alwaysAttributed(event.type())) {
            ActorPolicy p = actorPolicy == null ? ActorPolicy.NONE : actorPolicy;
            try {
                withheld = p.withholdActor(server, actor);
            } catch (RuntimeException | LinkageError e) {
                withheld = true;
            }
        }
        // Passing null here and the withheld flag both clear the actor; the constructor enforces
        // the same rule.
        return new AuditEntry(event.at(), event.type(), withheld ? null : actor,
                withheld, event.devicePos(), event.severity());
    }

    /**
     * Whether the entry keeps its actor regardless of the policy. Only
     * {@link SecurityEventType#LOG_READ} does.
     */
    public static boolean alwaysAttributed(@Nullable SecurityEventType type) {
        // A null type is not attributed.
        return type == SecurityEventType.LOG_READ;
    }
}
