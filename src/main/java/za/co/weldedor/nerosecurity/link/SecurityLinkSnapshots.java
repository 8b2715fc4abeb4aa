/*
 * Builds read-only JSON documents for the link client's installations, events, devices, log and
 * wiki sections. snapshot picks a builder by section id. The wiki is served from static pages; the
 * other four need a store, a player id and the module switch, then resolve installations through
 * SecurityLinkAccess and shape each row by the requester's role there. Every non-wiki document
 * starts from header, which stamps schema_version and asOf. A RuntimeException or LinkageError
 * inside a builder is caught in snapshot and replaced by that section's empty shape, so the client
 * still gets a document with the array key it expects.
 */
package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.audit.ActorKind;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * Read-only snapshot builders for the NeroSecurity link sections. Each method below assembles one
 * section's JSON document; {@link #snapshot} routes the section ids to them.
 *
 * <ul>
 * <li>Installations are resolved through {@link SecurityLinkAccess}; members see only location, role
 * and lockdown state, officers and above get devices, power, events and alerts.</li>
 * <li>Device scans are bounded by {@code maxDevices}; devices past the budget are never touched.</li>
 * <li>The event feed is capped at {@code min(limit, #MAX_LIMIT)}, default {@link #FEED_LIMIT},
 * newest-first.</li>
 * <li>Player names appear in the feed only with {@code actors=1}, audit on and the resolver's
 * non-admin {@code READ_LOG} grant; that disclosure is published as
 * {@link SecurityEventType#LOG_READ}.</li>
 * </ul>
 */
final class SecurityLinkSnapshots implements LinkSnapshotProvider {

    /** Default event slice ({@code limit}). */
    static final int FEED_LIMIT = 50;
    /** Hard ceiling regardless of the requested {@code limit}. */
    static final int MAX_LIMIT = 100;
    /** The landing log section's recent-activity tail. */
    static final int LOG_ROWS = 10;

    /**
     * Single gateway to the store, settings, clock, device status, access resolver, alerts, audit
     * peeks and event publishing; every builder reads through it.
     */
    private final LinkContext ctx;

    SecurityLinkSnapshots(LinkContext ctx) {
        this.ctx = ctx;
    }

    @Override public String moduleId() { return "nerosecurity"; }
    @Override public int schemaVersion() { return SecurityLinkModule.SCHEMA_VERSION; }
    @Override public List<String> sections() { return SecurityLinkModule.SECTIONS; }

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        try {
            if ("wiki".equals(section)) return wiki(params);
            SecurityInstallations store = ctx.installations();
            // The wiki is answered above, before the module gate and without the store, so it stays
            // readable when the link module is switched off.
            if (store == null || playerId == null || !ctx.settings().moduleEnabled()) {
                return empty(section);
            }
            // A null section becomes "" and falls to the default error, but only when the gate
            // above passed; with no store, player or module it gets a header-only empty document
            // instead.
            return switch (section == null ? "" : section) {
                case "installations" -> installations(store, playerId);
                case "events" -> events(store, playerId, params);
                case "devices" -> devices(store, playerId, params);
                case "log" -> log(store, playerId);
                default -> error("unknown section");
            };
        } catch (RuntimeException | LinkageError e) {
            // Only the exception's class name is logged, and safeSection turns unknown section ids
            // into "?", so client-supplied strings never reach the log line.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] link section {} failed ({}).",
                    safeSection(section), e.getClass().getName());
            return empty(section);
        }
    }

    // ==================================================================
    // installations
    // ==================================================================

    JsonObject installations(SecurityInstallations store, UUID player) {
        LinkSettings settings = ctx.settings();
        // Read once so asOf, the status lookups and the snooze comparisons in unackedAlerts all
        // use the same instant.
        long now = ctx.now();
        JsonObject out = header(now);
        out.addProperty("lockdownEnabled", settings.lockdownEnabled());
        out.addProperty("auditEnabled", settings.auditEnabled());
        // Which actions the server will honour: the configured lockdown mode (or "off" with lockdown
        // disabled), whether offline lockdown is allowed, and the ack/silence switches.
        JsonObject actions = new JsonObject();
        // With lockdown disabled this reports "off" whatever mode is configured, matching the gate
        // applied to each row's lockdown state.
        actions.addProperty("lockdown",
                settings.lockdownEnabled() ? settings.lockdownMode().jsonName() : "off");
        actions.addProperty("lockdownOffline", settings.lockdownOffline());
        actions.addProperty("ack_event", settings.ackEnabled());
        actions.addProperty("silence_alarm", settings.silenceEnabled());
        out.add("actions", actions);

        // Fetched once and shared by every row; if the alert provider throws, every row's
        // unackedAlerts reads 0.
        List<LinkAlert> alerts = ownAlerts(player);
        JsonArray rows = new JsonArray();
        for (Installation installation : SecurityLinkAccess.visible(ctx, store, player)) {
            SecurityLinkAccess.Role role = SecurityLinkAccess.visibleRole(ctx, installation, player);
            // Officers and above get the full row; members only location, role and lockdown state.
            rows.add(role.atLeastOfficer()
                    ? fullRow(installation, role, settings, alerts, now)
                    : memberRow(installation, role));
        }
        out.add("installations", rows);
        return out;
    }

    /**
     * The member-rank row: identity, dimension, role and lockdown state only. No device counts,
     * power, orphan state, events or alerts.
     */
    private JsonObject memberRow(Installation installation, SecurityLinkAccess.Role role) {
        JsonObject row = new JsonObject();
        row.addProperty("id", installation.id().toString());
        row.addProperty("name", installation.name());
        addDimension(row, installation);
        row.addProperty("role", role.jsonName());
        JsonObject lockdown = new JsonObject();
        lockdown.addProperty("active", lockdownActive(installation));
        // The source is read straight from the stored lockdown, so it is reported even when the
        // settings gate makes active false.
        lockdown.addProperty("source", installation.lockdown().source().jsonName());
        row.add("lockdown", lockdown);
        return row;
    }

    private JsonObject fullRow(Installation installation, SecurityLinkAccess.Role role,
                               LinkSettings settings, List<LinkAlert> alerts, long now) {
        JsonObject row = new JsonObject();
        row.addProperty("id", installation.id().toString());
        row.addProperty("name", installation.name());
        addDimension(row, installation);
        row.addProperty("role", role.jsonName());
        row.addProperty("orphaned", installation.isOrphaned());
        row.add("lockdown", lockdownJson(installation));
        // Counts are taken over the full device map, not the maxDevices-bounded slice that powered
        // scans.
        row.add("deviceCounts", DeviceKinds.counts(installation.devices()));
        // Ternary summary: true when any loaded device reports powered, false when the loaded
        // power-reporting devices are all off, null when none reports. Bounded by maxDevices.
        Boolean powered = powered(installation, settings, now);
        if (powered == null) {
            row.add("powered", JsonNull.INSTANCE);
        } else {
            row.addProperty("powered", powered);
        }
        // The most recent audit entry feeds both the timestamp and the lastEvent object.
        List<AuditEntry> last = settings.auditEnabled() ? ctx.peek(installation, 1) : List.of();
        if (last.isEmpty()) {
            row.add("lastEventAt", JsonNull.INSTANCE);
            row.add("lastEvent", JsonNull.INSTANCE);
        } else {
            AuditEntry entry = last.get(0);
            row.addProperty("lastEventAt", entry.at());
            JsonObject lastEvent = new JsonObject();
            lastEvent.addProperty("type", lower(entry.type().name()));
            lastEvent.addProperty("severity", lower(entry.severity().name()));
            lastEvent.addProperty("sentence", PushCopy.phrase(entry.type()));
            row.add("lastEvent", lastEvent);
        }
        // Matches the shared alert list against this installation's id prefix; see unacked.
        row.addProperty("unackedAlerts", unacked(alerts, installation.id(), now));
        row.addProperty("notifyOfficers", installation.notifyOfficers());
        return row;
    }

    /**
     * @return {@code true} if a powered device answers, {@code false} if every power-reporting one in a
     *         loaded chunk is off, {@code null} when no device reports power state.
     */
    private @Nullable Boolean powered(Installation installation, LinkSettings settings, long now) {
        DeviceStatusSource source = ctx.deviceStatus();
        // Clamped so a zero or negative maxDevices still inspects one device; for example
        // maxDevices 0 gives budget 1.
        int budget = Math.max(1, settings.maxDevices());
        int visited = 0;
        boolean anyPowerUser = false;
        for (Map.Entry<DevicePos, Identifier> device : installation.devices().entrySet()) {
            // Pre-increment means exactly budget devices are inspected: with budget 3 the fourth
            // entry makes visited 4 and stops the scan.
            if (++visited > budget) break;
            DeviceStatusSource.Status status = source.status(installation, device.getKey(),
                    device.getValue(), now);
            // Unknown, unloaded and non-reporting devices neither prove power nor count as a power
            // user, so they cannot turn null into false.
            if (status == null || !status.loaded() || status.powered() == null) continue;
            if (status.powered()) return true;
            anyPowerUser = true;
        }
        // Two loaded devices both reporting off give FALSE; devices that are all unloaded give
        // null.
        return anyPowerUser ? Boolean.FALSE : null;
    }

    // ==================================================================
    // events
    // ==================================================================

    JsonObject events(SecurityInstallations store, UUID player, Map<String, String> params) {
        LinkSettings settings = ctx.settings();
        long now = ctx.now();
        String requested = params == null ? null : params.get("installation");
        // Only the exact string "1" asks for names; "true" or " 1" does not.
        boolean wantActors = params != null && "1".equals(params.get("actors"));
        List<LinkAlert> alerts = ownAlerts(player);
        Set<String> alertIds = new HashSet<>();
        // Collected into a set so alertIdFor can test membership per row without rescanning the
        // list.
        for (LinkAlert alert : alerts) alertIds.add(alert.id());

        // A blank installation parameter is treated as absent and falls through to the merged feed
        // below.
        if (requested != null && !requested.isBlank()) {
            Installation installation = SecurityLinkAccess.param(ctx, store, player, requested);
            // Returned when the parameter does not resolve to an installation for this player.
            if (installation == null) return error("unknown installation");
            SecurityLinkAccess.Role role = SecurityLinkAccess.visibleRole(ctx, installation, player);
            if (!role.atLeastOfficer()) return restricted(installation, "events", now);
            // The requested limit applies only to this single-installation path; the merged feed
            // always uses FEED_LIMIT.
            int limit = limit(params == null ? null : params.get("limit"));
            JsonObject out = header(now);
            out.addProperty("installation", installation.id().toString());
            out.addProperty("auditEnabled", settings.auditEnabled());
            // The cheap checks come first, so the access resolver is consulted only when names
            // were asked for and audit is on.
            boolean actors = wantActors && settings.auditEnabled() && mayReadLog(installation, player);
            if (actors) {
                // Revealing actor names is itself recorded as a log read by the requester.
                ctx.publish(SecurityEvent.of(SecurityEventType.LOG_READ, installation.id(), null,
                        player, now));
            }
            out.addProperty("actorsIncluded", actors);
            JsonArray rows = new JsonArray();
            if (settings.auditEnabled()) {
                for (AuditEntry entry : ctx.peek(installation, limit)) {
                    // Passing ctx::displayName switches on both name lookup and the unmasked actor
                    // kind; null keeps the payload identity-free.
                    rows.add(auditRow(installation, entry, player, alertIds, actors ? ctx::displayName : null));
                }
            }
            out.add("events", rows);
            return out;
        }

        // Merged feed across every installation where the requester is officer or above; it never
        // includes names.
        JsonObject out = header(now);
        out.addProperty("auditEnabled", settings.auditEnabled());
        out.addProperty("actorsIncluded", false);
        List<Row> merged = new ArrayList<>();
        if (settings.auditEnabled()) {
            for (Installation installation : SecurityLinkAccess.visible(ctx, store, player)) {
                if (!SecurityLinkAccess.visibleRole(ctx, installation, player).atLeastOfficer()) continue;
                // Each installation contributes up to FEED_LIMIT entries, so three officer
                // installations can yield 150 candidates before trimming.
                for (AuditEntry entry : ctx.peek(installation, FEED_LIMIT)) merged.add(new Row(installation, entry));
            }
        }
        // Newest first by timestamp; List.sort is stable, so equal timestamps keep installation
        // order, then peek order.
        merged.sort(Comparator.comparingLong((Row r) -> r.entry().at()).reversed());
        JsonArray rows = new JsonArray();
        // Keeps only the newest FEED_LIMIT after sorting; from 150 candidates the top 50 survive,
        // whichever installations they come from.
        for (Row r : merged.subList(0, Math.min(FEED_LIMIT, merged.size()))) {
            rows.add(auditRow(r.installation(), r.entry(), player, alertIds, null));
        }
        out.add("events", rows);
        return out;
    }

    /**
     * Pairs each entry with its installation so id and name survive the cross-installation sort.
     */
    private record Row(Installation installation, AuditEntry entry) { }

    /** {@code true} iff the resolver grants a non-admin the right to read the log here. */
    private boolean mayReadLog(Installation installation, UUID player) {
        // The action's defaultMinimum is passed alongside the query; the result is then filtered
        // so an admin-only grant does not count.
        AccessDecision decision = ctx.resolver().resolve(
                new AccessQuery(ctx.server(), player, installation, AccessAction.READ_LOG, null),
                AccessAction.READ_LOG.defaultMinimum);
        return decision.allowed() && !decision.admin();
    }

    private JsonObject auditRow(Installation installation, AuditEntry entry, UUID requester,
                                Set<String> alertIds, @Nullable Function<UUID, String> names) {
        // The flag passed is whether a name function was supplied, so masking and naming always
        // agree.
        String actorKind = actorKind(entry, requester, names != null);
        JsonObject row = eventRow(installation, entry.at(), entry.type(), entry.severity(),
                entry.devicePos(), actorKind, alertIds);
        // A name is attached only to "player" rows with a known actor; the requester's own rows
        // read "you" and get no actor object.
        if (names != null && "player".equals(actorKind) && entry.actor() != null) {
            JsonObject actor = new JsonObject();
            actor.addProperty("name", names.apply(entry.actor()));
            row.add("actor", actor);
        }
        return row;
    }

    /**
     * Collapses an entry's actor to what the payload may reveal: {@code "none"}, {@code "withheld"},
     * {@code "you"} for the requester's own entries, or {@code "player"}.
     *
     * @param named {@code true} when player identities are included in this payload
     */
    static String actorKind(AuditEntry entry, UUID requester, boolean named) {
        // Without names the stored kind goes through identityFree before the switch; with names it
        // is used as recorded.
        ActorKind kind = named ? entry.actorKind() : entry.actorKind().identityFree();
        return switch (kind) {
            case NONE -> "none";
            case WITHHELD -> "withheld";
            // A null requester never matches, so such entries read "player".
            case PLAYER -> requester != null && requester.equals(entry.actor()) ? "you" : "player";
        };
    }

    /** The shared event-row shape. {@code actor} is added by the caller. */
    static JsonObject eventRow(Installation installation, long at, SecurityEventType type,
                               SecuritySeverity severity, @Nullable DevicePos pos,
                               String actorKind, Set<String> alertIds) {
        JsonObject row = new JsonObject();
        String typeName = lower(type.name());
        // "<epochMs>-<type>"; unique only together with installationId.
        row.addProperty("id", at + "-" + typeName);
        row.addProperty("at", at);
        row.addProperty("installationId", installation.id().toString());
        row.addProperty("installationName", installation.name());
        row.addProperty("type", typeName);
        // A missing severity falls back to the type's default before lowercasing.
        row.addProperty("severity", lower((severity == null ? type.defaultSeverity : severity).name()));
        row.addProperty("sentence", PushCopy.phrase(type));
        DeviceKinds.Label label = DeviceKinds.label(installation.devices(), pos);
        // When no label comes back for the position, the row simply has no device object.
        if (label != null) {
            JsonObject device = new JsonObject();
            device.addProperty("kind", label.kind());
            device.addProperty("label", label.text());
            row.add("device", device);
        }
        row.addProperty("actorKind", actorKind);
        // Present only when the requester holds the alert this event type maps to.
        String alertId = alertIdFor(installation.id(), type, alertIds);
        if (alertId != null) row.addProperty("alertId", alertId);
        return row;
    }

    /**
     * The alert this event maps to (its push kind's alert, or the repeated-denied alert for a denial)
     * when the requester holds it; otherwise null.
     */
    static @Nullable String alertIdFor(UUID installationId, SecurityEventType type, Set<String> alertIds) {
        // With no alerts held nothing can match, so the lookups below are skipped.
        if (alertIds == null || alertIds.isEmpty()) return null;
        Optional<PushKind> kind = PushKind.of(type);
        // A type with a push kind maps to that kind's alert; otherwise a denial type maps to the
        // repeated-denied alert; anything else has none.
        String id = kind.isPresent() ? PushCopy.alertId(installationId, kind.get())
                : LinkEventMapper.DENIALS.contains(type)
                        ? PushCopy.alertId(installationId, PushKind.REPEATED_DENIED) : null;
        // The id is returned only when the requester actually holds that alert.
        return id != null && alertIds.contains(id) ? id : null;
    }

    /**
     * Examples: null, "abc", "0" and "-5" give 50; " 30 " gives 30; "500" gives 100; an out-of-int
     * value such as "99999999999" throws NumberFormatException and gives 50.
     */
    static int limit(@Nullable String raw) {
        if (raw == null) return FEED_LIMIT;
        try {
            int value = Integer.parseInt(raw.trim());
            return value < 1 ? FEED_LIMIT : Math.min(MAX_LIMIT, value);
        } catch (NumberFormatException junk) {
            return FEED_LIMIT;
        }
    }

    // ==================================================================
    // devices
    // ==================================================================

    JsonObject devices(SecurityInstallations store, UUID player, Map<String, String> params) {
        long now = ctx.now();
        // This overload takes the whole parameter map rather than an extracted installation id.
        Installation installation = SecurityLinkAccess.param(ctx, store, player, params);
        if (installation == null) return error("unknown installation");
        if (!SecurityLinkAccess.visibleRole(ctx, installation, player).atLeastOfficer()) {
            return restricted(installation, "devices", now);
        }

        JsonObject out = header(now);
        out.addProperty("installation", installation.id().toString());
        DeviceStatusSource source = ctx.deviceStatus();
        // Same clamp as powered: at least one device is always listed.
        int budget = Math.max(1, ctx.settings().maxDevices());
        Map<DevicePos, Identifier> devices = installation.devices();
        Map<String, Integer> ordinals = new HashMap<>();
        JsonArray rows = new JsonArray();
        int visited = 0;
        for (Map.Entry<DevicePos, Identifier> device : devices.entrySet()) {
            if (++visited > budget) break; // budgeted page: bounded live work
            String kind = DeviceKinds.kind(device.getValue());
            // Per-kind counter, so the first device of a kind gets ordinal 1 and the next 2;
            // labels therefore follow the device map's iteration order.
            int ordinal = ordinals.merge(kind, 1, Integer::sum);
            JsonObject row = new JsonObject();
            row.addProperty("kind", kind);
            row.addProperty("label", DeviceKinds.labelText(kind, ordinal));
            DeviceStatusSource.Status status = source.status(installation, device.getKey(), device.getValue(), now);
            // Live fields are reported only for devices the status source sees as loaded.
            boolean loaded = status != null && status.loaded();
            row.addProperty("loaded", loaded);
            // Unloaded devices report only kind, label and loaded:false; each live field is added
            // only when present.
            if (status != null && loaded) {
                if (status.powered() != null) row.addProperty("powered", status.powered());
                if (status.state() != null) row.addProperty("state", status.state());
                // Written only when true, and silencedUntil only when positive, so absence means
                // untripped or not silenced.
                if (status.tripped()) row.addProperty("tripped", true);
                if (status.silencedUntil() > 0) row.addProperty("silencedUntil", status.silencedUntil());
            }
            rows.add(row);
        }
        out.add("devices", rows);
        return out;
    }

    // ==================================================================
    // log
    // ==================================================================

    JsonObject log(SecurityInstallations store, UUID player) {
        LinkSettings settings = ctx.settings();
        long now = ctx.now();
        List<Installation> visible = SecurityLinkAccess.visible(ctx, store, player);
        int inLockdown = 0;
        JsonArray installationItems = new JsonArray();
        List<Row> recent = new ArrayList<>();
        for (Installation installation : visible) {
            // Uses the settings-gated state, so with lockdown disabled every installation counts
            // and shows as normal.
            boolean locked = lockdownActive(installation);
            if (locked) inLockdown++;
            JsonObject item = new JsonObject();
            item.addProperty("label", installation.name());
            // Every visible installation is listed, including member-rank ones, but only
            // officer-rank ones contribute events below.
            item.addProperty("value", locked ? "Lockdown" : "Normal");
            item.addProperty("status", locked ? "lockdown" : "ok");
            item.addProperty("severity", locked ? "critical" : "info");
            installationItems.add(item);
            if (settings.auditEnabled()
                    && SecurityLinkAccess.visibleRole(ctx, installation, player).atLeastOfficer()) {
                // Up to LOG_ROWS entries per installation; with three officer installations the
                // pool can hold 30.
                for (AuditEntry entry : ctx.peek(installation, LOG_ROWS)) recent.add(new Row(installation, entry));
            }
        }
        recent.sort(Comparator.comparingLong((Row r) -> r.entry().at()).reversed());
        int lastHour = 0;
        // Counted over the whole pool, not just the ten rows shown, inclusive of exactly one hour
        // (3,600,000 ms).
        for (Row r : recent) if (now - r.entry().at() <= 3_600_000L) lastHour++;

        JsonArray eventItems = new JsonArray();
        for (Row r : recent.subList(0, Math.min(LOG_ROWS, recent.size()))) {
            JsonObject item = new JsonObject();
            // The row label is the event phrase, an em dash, then the installation name.
            item.addProperty("label", PushCopy.phrase(r.entry().type()) + " \u2014 " + r.installation().name());
            item.addProperty("value", ago(now, r.entry().at()));
            item.addProperty("severity", lower(r.entry().severity().name()));
            eventItems.add(item);
        }

        JsonObject out = header(now);
        // One installation, none locked and two recent events gives "1 installation · 0 in
        // lockdown · 2 events in the last hour".
        out.addProperty("headline", visible.size() + " installation" + (visible.size() == 1 ? "" : "s")
                + " \u00b7 " + inLockdown + " in lockdown \u00b7 " + lastHour
                + " event" + (lastHour == 1 ? "" : "s") + " in the last hour");
        JsonArray sections = new JsonArray();
        JsonObject installationsSection = new JsonObject();
        installationsSection.addProperty("title", "Installations");
        installationsSection.add("items", installationItems);
        sections.add(installationsSection);
        JsonObject eventsSection = new JsonObject();
        eventsSection.addProperty("title", "Recent events");
        eventsSection.add("items", eventItems);
        sections.add(eventsSection);
        out.add("sections", sections);
        return out;
    }

    /** Rounded-down relative time: minutes under an hour, hours under two days, else days. */
    static String ago(long now, long at) {
        // Integer division rounds down and negatives clamp to 0: 90 minutes gives "1h ago", 47
        // hours "47h ago", 48 hours "2d ago".
        long minutes = Math.max(0L, (now - at) / 60_000L);
        if (minutes < 60L) return minutes + "m ago";
        long hours = minutes / 60L;
        return hours < 48L ? hours + "h ago" : (hours / 24L) + "d ago";
    }

    // ==================================================================
    // wiki
    // ==================================================================

    static JsonObject wiki(@Nullable Map<String, String> params) {
        // Static and context-free, so it uses the system clock and carries no schema_version
        // header.
        long now = System.currentTimeMillis();
        String slug = params == null ? null : params.get("page");
        if (slug == null || slug.isBlank()) {
            JsonObject out = new JsonObject();
            out.addProperty("mod", "nerosecurity");
            out.addProperty("title", "NeroSecurity");
            JsonArray pages = new JsonArray();
            for (WikiLibrary.Page page : WikiLibrary.pages()) {
                JsonObject p = new JsonObject();
                p.addProperty("slug", page.slug());
                p.addProperty("title", page.title());
                pages.add(p);
            }
            out.add("pages", pages);
            out.addProperty("asOf", now);
            return out;
        }
        Optional<String> content = WikiLibrary.content(slug);
        if (content.isEmpty()) {
            JsonObject out = new JsonObject();
            out.addProperty("error", "unknown page");
            // An unknown slug is echoed back only when isSafeSlug accepts it; otherwise the slug
            // field is empty.
            out.addProperty("slug", WikiLibrary.isSafeSlug(slug) ? slug : "");
            return out;
        }
        JsonObject out = new JsonObject();
        out.addProperty("mod", "nerosecurity");
        out.addProperty("slug", slug);
        out.addProperty("title", WikiLibrary.titleOf(slug));
        out.addProperty("format", "markdown");
        out.addProperty("content", content.get());
        out.addProperty("asOf", now);
        return out;
    }

    // ==================================================================
    // shared
    // ==================================================================

    /** The requester's alerts; a failing provider reads as none. */
    private List<LinkAlert> ownAlerts(UUID player) {
        // Any provider failure reads as no alerts, so alert counts and alertId fields drop out
        // instead of failing the section.
        try {
            return ctx.alerts(player);
        } catch (RuntimeException | LinkageError e) {
            return List.of();
        }
    }

    /** Unacked, un-snoozed NeroSecurity alerts for one installation. */
    static int unacked(List<LinkAlert> alerts, UUID installationId, long now) {
        // Alert ids are expected in the form nerosecurity.<installationId>.<rest>; the trailing
        // dot stops a bare id prefix from matching.
        String prefix = "nerosecurity." + installationId + ".";
        int n = 0;
        for (LinkAlert alert : alerts) {
            if ("nerosecurity".equals(alert.moduleId()) && alert.id() != null
                    && alert.id().startsWith(prefix) && !alert.acked() && alert.snoozedUntil() <= now) n++;
        }
        return n;
    }

    private boolean lockdownActive(Installation installation) {
        // Both the stored state and the lockdownEnabled setting must hold; either false reads as
        // not in lockdown.
        return installation.lockdown().active() && ctx.settings().lockdownEnabled();
    }

    /** Installation lockdown state with the same effective-gate rule as {@link #lockdownActive}. */
    private JsonObject lockdownJson(Installation installation) {
        return lockdownJson(installation.lockdown(), ctx.settings().lockdownEnabled());
    }

    static JsonObject lockdownJson(Lockdown lockdown, boolean lockdownEnabled) {
        // A null lockdown is read as NONE so the fields below always exist.
        Lockdown l = lockdown == null ? Lockdown.NONE : lockdown;
        boolean active = l.active() && lockdownEnabled;
        JsonObject out = new JsonObject();
        out.addProperty("active", active);
        // since, autoReleaseAt and byOwner are zeroed or false when inactive, including when the
        // setting gates out a stored lockdown; source is still reported.
        out.addProperty("since", active ? l.since() : 0L);
        out.addProperty("source", l.source().jsonName());
        out.addProperty("autoReleaseAt", active ? l.autoReleaseAt() : 0L);
        out.addProperty("byOwner", active && l.enteredByOwner());
        return out;
    }

    /** The installation's dimension: the hub's when bound, else the first device's, else JSON null. */
    private static void addDimension(JsonObject row, Installation installation) {
        DevicePos hub = installation.hubPos();
        Identifier dimension = hub != null ? hub.dimension() : null;
        if (dimension == null) {
            // Takes the first key in the map's iteration order and stops; an installation with no
            // hub and no devices gets JSON null.
            for (DevicePos pos : installation.devices().keySet()) {
                dimension = pos.dimension();
                break;
            }
        }
        if (dimension == null) row.add("dimension", JsonNull.INSTANCE);
        else row.addProperty("dimension", dimension.toString());
    }

    /** The visible-but-not-manageable shape: the installation id plus an empty {@code rowsKey} array. */
    private static JsonObject restricted(Installation installation, String rowsKey, long now) {
        JsonObject out = header(now);
        out.addProperty("installation", installation.id().toString());
        out.addProperty("restricted", true);
        out.add(rowsKey, new JsonArray());
        return out;
    }

    /** Schema-version + moment stamp shared by every document. */
    static JsonObject header(long now) {
        JsonObject out = new JsonObject();
        out.addProperty("schema_version", SecurityLinkModule.SCHEMA_VERSION);
        out.addProperty("asOf", now);
        return out;
    }

    private JsonObject error(String message) {
        JsonObject out = header(ctx.now());
        out.addProperty("error", message);
        return out;
    }

    /** The empty shape for a section that could not be built. */
    private JsonObject empty(String section) {
        JsonObject out = header(ctx.now());
        // Each key matches the array the full builder writes, with "sections" for log; an unknown
        // or null section gets only the header.
        if ("installations".equals(section)) out.add("installations", new JsonArray());
        else if ("events".equals(section)) out.add("events", new JsonArray());
        else if ("devices".equals(section)) out.add("devices", new JsonArray());
        else if ("log".equals(section)) out.add("sections", new JsonArray());
        return out;
    }

    /** Echoes only known section ids into the log line. */
    private static String safeSection(@Nullable String section) {
        // Unlisted or null ids become "?" so free-form client input stays out of the log.
        return section != null && SecurityLinkModule.SECTIONS.contains(section) ? section : "?";
    }

    static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
