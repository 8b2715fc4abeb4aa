package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * The path a security event takes to the companion app. {@link #init} registers a single
 * subscriber on the security bus plus the tick, start and stop hooks; everything downstream is
 * mapping, coalescing and publishing.
 *
 * <p>Ordering inside {@link Pipeline#onEvent}:
 * <ol>
 *   <li>map the event and offer it to the coalescer, publishing any summary that offer flushed;</li>
 *   <li>build the event row, with the alert ids read before this event raises its own alert;</li>
 *   <li>attach the push copy, publish the row, then raise the alert.</li>
 * </ol>
 *
 * <p>The pipeline's mutable state is cleared on {@link ServerHooks#onStopping}.
 */
public final class SecurityLinkEvents {

    private SecurityLinkEvents() {
    }

    /** How often the drain looks for due coalesced summaries (≈1 s). */
    static final int DRAIN_INTERVAL_TICKS = 20;

    /** The topic this module publishes its events on. */
    static final String TOPIC = "events";

    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    /** Cap on the number of players tracked in {@link Pipeline#raisedFor}. */
    static final int MAX_RAISED_FOR = 4096;

    /**
     * Registers the bus subscriber and the tick, start and stop hooks. Runs once per process;
     * later calls do nothing.
     */
    static void init(Pipeline pipeline) {
        // Registration happens once per process. A different Pipeline passed to a later call is
        // never wired to the bus or the hooks.
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }
        SecurityEventBus.subscribe(event -> {
            try {
                pipeline.onEvent(event);
            } catch (RuntimeException | LinkageError e) {
                // Never propagate into the security event path.
                NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] link event for {} failed ({}).",
                    event == null ? "?" : event.type(), e.getClass().getName()
                );
            }
        });
        ServerHooks.onTick(server -> {
            int tick = server.getTickCount();
            if (tick % DRAIN_INTERVAL_TICKS == 0) {
                pipeline.drain();
            }
            // The alert-retention sweep runs on the privacy purge interval and once at server start.
            long interval = Math.max(1L, NeroSecurityConfig.privacyPurgeIntervalMinutes() * 1_200L);
            // Minutes are turned into ticks with ×1200 (20 ticks × 60 s), so 60 minutes gives
            // 72_000 ticks. A zero or negative setting floors the interval at 1, which means a
            // sweep every tick and no modulo by zero. Tick 0 is skipped because onStarted already
            // sweeps.
            if (tick > 0 && tick % interval == 0) {
                pipeline.sweepAlerts(server);
            }
        });
        ServerHooks.onStarted(pipeline::sweepAlerts);
        ServerHooks.onStopping(server -> pipeline.reset());
    }

    /**
     * The link module's store eraser: drops the pipeline, de-dup, rate-limit and login-summary
     * state held for a player. It keeps nothing that needs a backup.
     */
    static SecurityData.StoreEraser eraser(Pipeline pipeline, LinkRequestDedup dedup, LinkRateLimiter limiter) {
        return new SecurityData.StoreEraser() {
            @Override
            public String name() {
                return "link";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                if (player == null) {
                    return; // nothing per-player to erase
                }
                pipeline.forget(player);
                dedup.forget(player);
                limiter.forget(player);
                LoginAlertSummary.forget(player);
            }

            @Override
            public void backupNow(MinecraftServer server) {
                // Nothing durable to snapshot.
            }
        };
    }

    /**
     * The mutable half of the pipeline, shared with the {@link #init} subscriber. The mapper's
     * thresholds and the coalescing cooldown are read from the live settings on each use.
     */
    static final class Pipeline {

        private final LinkContext ctx;

        private final LinkEventMapper mapper;

        private final PushCoalescer coalescer;

        /**
         * Players who were raised an alert here, least recently raised first. {@link #sweepAlerts}
         * visits them, so the set outlives the alerts themselves. Guarded by its own lock.
         */
        private final Set<UUID> raisedFor = new LinkedHashSet<>();

        Pipeline(LinkContext ctx) {
            this.ctx = ctx;
            this.mapper = new LinkEventMapper(
                () -> ctx.settings().deniedThreshold(),
                () -> ctx.settings().deniedWindowMs()
            );
            this.coalescer = new PushCoalescer(() -> ctx.settings().cooldownMs(), PushCoalescer.DEFAULT_MAX_WINDOWS);
        }

        /**
         * Maps the event, offers it to the coalescer and publishes an event row to each recipient,
         * raising an alert where the offer was emitted. Does nothing while the module or pushes are
         * switched off.
         */
        void onEvent(SecurityEvent event) {
            if (event == null) {
                return;
            }
            LinkSettings settings = ctx.settings();
            // While the module or pushes are off, events are dropped outright; nothing is queued
            // for later.
            if (!settings.moduleEnabled() || !settings.pushEnabled()) {
                return;
            }
            SecurityInstallations store = ctx.installations();
            if (store == null) {
                return;
            }
            // Events for an installation no longer in the store are not published.
            Installation installation = store.byId(event.installationId()).orElse(null);
            if (installation == null) {
                return;
            }
            long now = ctx.now();
            Optional<LinkEventMapper.Mapped> mapped = mapper.map(event, now);
            if (mapped.isEmpty()) {
                return;
            }
            // A null push means the event still gets a row but no coalescing, notification or
            // alert.
            PushKind push = mapped.get().push();
            // Only whether the event had an actor reaches the app, nothing about who.
            String actorKind = event.actor() == null ? "none" : "player";
            for (UUID recipient : SecurityLinkAccess.recipients(installation, event.actor())) {
                // The offer decides, for each recipient, whether this event is emitted now. Only
                // an emitted offer attaches a notification and raises an alert.
                PushCoalescer.Offer offer = push == null
                    ? null
                    : coalescer.offer(recipient, installation.id(), push, push.severity(), now);
                // A summary flushed by this offer is published before the event itself.
                if (offer != null && offer.flushed() != null) {
                    emitSummary(installation, offer.flushed(), now);
                }
                // Ids are read before this event's alert is raised. The id it is about to raise is
                // then added, so the row already names the alert the app will hold.
                Set<String> alertIds = alertIds(recipient);
                if (push != null && offer != null && offer.emitted()) {
                    // The alert this event is about to raise.
                    alertIds.add(PushCopy.alertId(installation.id(), push));
                }
                JsonObject row = SecurityLinkSnapshots.eventRow(
                    installation, event.at(), event.type(), event.severity(), event.devicePos(),
                    actorKind, alertIds
                );
                row.addProperty("schema_version", SecurityLinkModule.SCHEMA_VERSION);
                if (push != null && offer != null && offer.emitted()) {
                    row.add("_notify", PushCopy.notify(installation.name(), push, 0, installation.id()));
                }
                ctx.publishLink(LinkEvent.forPlayer("nerosecurity", TOPIC, recipient, row));
                // The alert is raised after the live publish.
                if (push != null && offer != null && offer.emitted()) {
                    raise(recipient, installation, push, push.severity(), 0);
                }
            }
        }

        /**
         * Publishes the summaries whose cooldown elapsed, for installations that still exist.
         * While the module or pushes are switched off, pending summaries are discarded instead.
         */
        void drain() {
            LinkSettings settings = ctx.settings();
            if (!settings.moduleEnabled() || !settings.pushEnabled()) {
                // Pending summaries are cleared rather than kept, so switching pushes back on does
                // not release a backlog.
                coalescer.clear();
                return;
            }
            List<PushCoalescer.Emit> due = coalescer.drain(ctx.now());
            if (due.isEmpty()) {
                return;
            }
            SecurityInstallations store = ctx.installations();
            if (store == null) {
                return;
            }
            long now = ctx.now();
            for (PushCoalescer.Emit emit : due) {
                // One failing summary must not stop the others.
                try {
                    Installation installation =
                        store.byId(emit.installationId()).orElse(null);
                    if (installation == null) {
                        continue; // dismantled while the window was open: the summary dies with it
                    }
                    emitSummary(installation, emit, now);
                } catch (RuntimeException | LinkageError e) {
                    NeroSecurityCommon.LOGGER.warn(
                        "[NeroSecurity] link summary for {} failed ({}).",
                        emit.kind(), e.getClass().getName()
                    );
                }
            }
        }

        /**
         * Publishes one summary to its recipient and raises its alert, provided the recipient is
         * still among the installation's recipients. Shared by the drain and the flush in
         * {@link #onEvent}.
         */
        private void emitSummary(Installation installation, PushCoalescer.Emit emit, long now) {
            // Recipients are re-checked at emit time. A player who stopped being a recipient
            // during the cooldown window gets neither the summary nor its alert.
            if (!SecurityLinkAccess.recipients(installation, null).contains(emit.recipient())) {
                return;
            }
            JsonObject row = SecurityLinkSnapshots.header(now);
            row.addProperty("type", PushKind.SUMMARY.jsonName());
            row.addProperty("at", now);
            row.addProperty("installationId", installation.id().toString());
            row.addProperty("installationName", installation.name());
            row.addProperty("extra", emit.extra());
            // The summary's notification and alert carry emit.extra, while a single event passes 0
            // in the same position.
            row.add("_notify", PushCopy.notify(installation.name(), PushKind.SUMMARY, emit.extra(), installation.id()));
            ctx.publishLink(LinkEvent.forPlayer("nerosecurity", TOPIC, emit.recipient(), row));
            raise(emit.recipient(), installation, emit.kind(), emit.severity(), emit.extra());
        }

        /** Raise the durable alert, remembering who holds one (see {@link #raisedFor}). */
        private void raise(UUID recipient, Installation installation, PushKind kind,
                           LinkAlert.Severity severity, int extra) {
            // Move the recipient to the tail; the oldest entries are evicted past the cap.
            synchronized (raisedFor) {
                raisedFor.remove(recipient);
                raisedFor.add(recipient);
                // Eviction only drops a player from this set; their alerts stay. The sweep still
                // reaches them while they are a recipient or member of an installation.
                while (raisedFor.size() > MAX_RAISED_FOR) {
                    Iterator<UUID> oldest = raisedFor.iterator();
                    oldest.next();
                    oldest.remove();
                }
            }
            ctx.raiseAlert(recipient, LinkAlert.raise(
                PushCopy.alertId(installation.id(), kind), "nerosecurity", severity,
                PushCopy.alertText(installation.name(), kind, extra)
            ));
        }

        /** The ids of every alert the recipient currently holds, from any module. */
        private Set<String> alertIds(UUID recipient) {
            // Returned mutable because onEvent adds the id of the alert it is about to raise.
            Set<String> out = new HashSet<>();
            try {
                for (LinkAlert alert : ctx.alerts(recipient)) {
                    out.add(alert.id());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A failed read only leaves the ids out; the event is still published.
            }
            return out;
        }

        /**
         * Dismisses this module's alerts older than the audit-retention window. Failures are
         * logged, not thrown.
         */
        void sweepAlerts(MinecraftServer server) {
            try {
                sweepAlerts(ctx.now(), NeroSecurityConfig.privacyAuditRetentionDays());
            } catch (RuntimeException | LinkageError e) {
                NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] link alert retention sweep failed ({}).",
                    e.getClass().getName()
                );
            }
        }

        /**
         * The clock-explicit core of the sweep. Returns the number of alerts dismissed.
         */
        int sweepAlerts(long now, int globalDays) {
            SecurityInstallations store = ctx.installations();
            if (store == null) {
                return 0;
            }
            // Players alerted here, plus every installation's recipients and members.
            Set<UUID> players = new HashSet<>(raisedForSnapshot());
            // Including members as well as current recipients also reaches players who were
            // evicted from raisedFor.
            for (Installation installation : store.all()) {
                players.addAll(SecurityLinkAccess.recipients(installation, null));
                players.addAll(installation.members().keySet());
            }
            int dismissed = 0;
            for (UUID player : players) {
                for (LinkAlert alert : ctx.alerts(player)) {
                    // Ours, and ours alone: another module's banner is its own module's to expire.
                    if (!"nerosecurity".equals(alert.moduleId()) || alert.id() == null) {
                        continue;
                    }
                    // The day length in ms is a long because 30 days gives 2_592_000_000, which is
                    // past the int range.
                    long cutoff = now - retentionDays(store, alert.id(), globalDays) * 86_400_000L;
                    if (alert.createdAt() < cutoff) {
                        ctx.dismissAlert(player, alert.id());
                        dismissed++;
                    }
                }
            }
            return dismissed;
        }

        /**
         * The retention window, in days, for one alert: the global window (at least 1), shortened
         * by the installation's override when the alert id names a known installation.
         */
        static int retentionDays(SecurityInstallations store, String alertId, int globalDays) {
            // The global window is floored at 1 day. Alert ids are read as
            // nerosecurity.<installation uuid>[.<rest>]. An id whose second part is not an exact
            // UUID, or that names an unknown installation, uses the global window.
            int global = Math.max(1, globalDays);
            String prefix = "nerosecurity.";
            if (!alertId.startsWith(prefix)) {
                return global;
            }
            String rest = alertId.substring(prefix.length());
            int dot = rest.indexOf('.');
            UUID id = SecurityLinkAccess.exactUuid(dot < 0 ? rest : rest.substring(0, dot));
            Installation installation = id == null ? null : store.byId(id).orElse(null);
            Integer override = installation == null ? null : installation.auditRetentionDaysOverride();
            // An override can only shorten the window, and never below 1 day. With a global of 30,
            // an override of 7 gives 7, 90 gives 30 and 0 gives 1.
            return override == null ? global : Math.max(1, Math.min(global, override));
        }

        /** A copy of {@link #raisedFor} taken under its lock. */
        private List<UUID> raisedForSnapshot() {
            // The set is copied so that the sweep's alert reads and dismissals run without holding
            // the lock.
            synchronized (raisedFor) {
                return List.copyOf(raisedFor);
            }
        }

        /** Erase path: this player's coalesce state and their raised-for entry. */
        void forget(UUID player) {
            coalescer.forget(player);
            synchronized (raisedFor) {
                raisedFor.remove(player);
            }
        }

        /** Whether any coalesce state or raised-for entry is held for the player. */
        boolean holdsAnyFor(UUID player) {
            synchronized (raisedFor) {
                if (raisedFor.contains(player)) {
                    return true;
                }
            }
            return coalescer.holdsAnyFor(player);
        }

        /** Per-server reset (see {@link ServerHooks#onStopping}). */
        void reset() {
            coalescer.clear();
            mapper.clear();
        }

        /** Access to the coalescing buffer. */
        PushCoalescer coalescer() {
            return coalescer;
        }
    }
}
