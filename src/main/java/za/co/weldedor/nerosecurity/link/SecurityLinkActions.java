/*
 * Handles companion-app requests for three action ids (lockdown, ack_event and silence_alarm) by
 * passing each through a fixed chain of gates in run before the matching action method executes.
 * execute wraps run, so any runtime or linkage failure becomes an INTERNAL result with a fixed
 * message and a log line that carries only a known action id and the exception class. The dedup
 * and limiter instances, shared across requests, are consulted on every request. A result is
 * stored for replay only once an action method has produced it. The lockdown and silence actions
 * both obtain their installation through ownedInstallation.
 */
package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * Executes the companion-app actions of the NeroSecurity module: lockdown, acknowledging an alert
 * and silencing alarms.
 *
 * <p>Each request passes the module and per-action switches, the request de-dup, validation and
 * the rate limiter before it is executed. Installation-bound actions re-read the installation from
 * the store by id and re-resolve access live with {@code OWNER} required; a server admin who is
 * not an owner gets {@code NOT_OWNER}. Only result codes and short messages reach the app.
 */
final class SecurityLinkActions implements LinkActionHandler {

    /**
     * Source of everything live this class uses: settings, the installation store, the clock,
     * online state, alerts and the lockdown, silence and publish operations.
     */
    private final LinkContext ctx;

    private final LinkRequestDedup dedup;

    private final LinkRateLimiter limiter;

    SecurityLinkActions(LinkContext ctx, LinkRequestDedup dedup, LinkRateLimiter limiter) {
        this.ctx = ctx;
        this.dedup = dedup;
        this.limiter = limiter;
    }

    @Override
    public String moduleId() {
        return "nerosecurity";
    }

    @Override
    public List<String> actionIds() {
        return SecurityLinkModule.ACTIONS;
    }

    @Override
    public boolean allowOffline(String actionId) {
        // Only lockdown depends on a setting; if reading it fails, the answer falls back to false,
        // so offline use is refused rather than allowed.
        if ("lockdown".equals(actionId)) {
            try {
                return ctx.settings().lockdownOffline();
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        // Acknowledging and silencing are always allowed offline; any other id gets false.
        return "ack_event".equals(actionId) || "silence_alarm".equals(actionId);
    }

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        // Every failure inside run, including one raised after state was changed, is reported with
        // the same INTERNAL message.
        try {
            return run(playerId, actionId, params);
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn(
                "[NeroSecurity] link action {} failed ({}).",
                safeAction(actionId), e.getClass().getName()
            );
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL,
                "Something went wrong; nothing was changed."
            );
        }
    }

    private LinkActionResult run(@Nullable UUID player, @Nullable String actionId, @Nullable JsonObject params) {
        // Rejected before any settings are read, so a bad request never reaches the store, de-dup
        // or limiter.
        if (player == null || actionId == null || !SecurityLinkModule.ACTIONS.contains(actionId)) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown action.");
        }
        LinkSettings settings = ctx.settings();
        if (!settings.moduleEnabled()) {
            return disabled("NeroSecurity's companion-app module is switched off on this server.");
        }
        SecurityInstallations store = ctx.installations();
        // Checked before the per-action switches, so an unready server answers INTERNAL even for a
        // switched-off action.
        if (store == null) {
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL, "The server is not ready.");
        }

        // Per-action switches, re-read per request and checked before the de-dup lookup.
        LinkActionResult off = switchedOff(actionId, settings);
        if (off != null) {
            return off;
        }

        String requestId = SecurityLinkAccess.string(params, "requestId");
        long now = ctx.now();
        // A replay returns the stored result without validation, rate limiting or side effects.
        // Because the switch check comes first, an action switched off since the first call is
        // refused even when a stored result exists.
        LinkActionResult replay = dedup.lookup(player, actionId, requestId, now);
        if (replay != null) {
            return replay;
        }

        // Schema and bounds before rate limiting and before touching state.
        LinkActionResult invalid = validate(actionId, params, settings);
        if (invalid != null) {
            return invalid;
        }

        // A positive wait is the remaining delay in milliseconds. Rate-limited results are not
        // remembered, so retrying with the same requestId goes through the limiter again.
        long wait = limiter.tryAcquire(player, actionId, now);
        if (wait > 0L) {
            // Rounds up to whole seconds with a floor of 1: wait 1 gives 1 s, 1500 gives 2 s and
            // 2000 gives 2 s.
            long seconds = Math.max(1L, (wait + 999L) / 1000L);
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION,
                "Too many requests; try again in " + seconds + " s."
            );
        }

        LinkActionResult result = switch (actionId) {
            case "lockdown" -> lockdown(store, player, params, settings, now);
            case "ack_event" -> ack(player, params);
            case "silence_alarm" -> silence(store, player, params, settings, now);
            default -> LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown action.");
        };
        // Error results from the action methods, such as NOT_OWNER or PLAYER_OFFLINE_REQUIRED, are
        // stored too, so a repeat with the same requestId returns the same error.
        dedup.remember(player, actionId, requestId, result, now);
        return result;
    }

    @Nullable
    private static LinkActionResult switchedOff(String actionId, LinkSettings settings) {
        // Lockdown is refused when its mode is OFF or it is disabled outright; ids not listed here
        // pass through as null.
        return switch (actionId) {
            case "lockdown" -> settings.lockdownMode() == NeroSecurityConfig.LinkLockdownMode.OFF
                || !settings.lockdownEnabled()
                ? disabled("Changing lockdown from the app is switched off on this server.") : null;
            case "ack_event" -> settings.ackEnabled()
                ? null : disabled("Acknowledging alerts from the app is switched off on this server.");
            case "silence_alarm" -> settings.silenceEnabled()
                ? null : disabled("Silencing alarms from the app is switched off on this server.");
            default -> null;
        };
    }

    /** Schema + safe-bounds validation; {@code null} when the action may proceed. */
    @Nullable
    private static LinkActionResult validate(String actionId, @Nullable JsonObject params, LinkSettings settings) {
        switch (actionId) {
            case "lockdown" -> {
                // A missing or malformed installation id answers NOT_OWNER rather than VALIDATION,
                // so the app cannot tell it apart from someone else's installation.
                if (SecurityLinkAccess.exactUuid(SecurityLinkAccess.string(params, "installationId")) == null) {
                    return notOwner();
                }
                if (SecurityLinkAccess.bool(params, "enabled") == null) {
                    return LinkActionResult.error(LinkActionResult.Error.VALIDATION,
                        "Say whether lockdown should be on or off."
                    );
                }
            }
            case "ack_event" -> {
                String eventId = SecurityLinkAccess.string(params, "eventId");
                // The id must carry this module's prefix and be at most 128 characters; ack
                // repeats the same check before reading alerts.
                if (eventId == null || !eventId.startsWith("nerosecurity.")
                    || eventId.length() > 128) {
                    return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown alert.");
                }
            }
            case "silence_alarm" -> {
                if (SecurityLinkAccess.exactUuid(SecurityLinkAccess.string(params, "installationId")) == null) {
                    return notOwner();
                }
                Integer minutes = SecurityLinkAccess.integer(params, "minutes");
                // The configured cap is clamped to at least 1, so a setting of 0 still gives max
                // 1, and only minutes = 1 is accepted.
                int max = Math.max(1, settings.silenceMaxMinutes());
                if (minutes == null || minutes < 1 || minutes > max) {
                    return LinkActionResult.error(LinkActionResult.Error.VALIDATION,
                        "Choose between 1 and " + max + " minutes."
                    );
                }
            }
            default -> { }
        }
        return null;
    }

    // -------- nerosecurity.lockdown --------

    private LinkActionResult lockdown(
        SecurityInstallations store, UUID player, @Nullable JsonObject params, LinkSettings settings, long now
    ) {
        Boolean enabled = SecurityLinkAccess.bool(params, "enabled");
        // The owner check runs before the enabled check, so a non-owner gets NOT_OWNER whatever
        // the flag says.
        Installation installation = ownedInstallation(store, player, params, AccessAction.LOCKDOWN_TOGGLE);
        if (installation == null) {
            return notOwner();
        }
        if (enabled == null) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Say whether lockdown should be on or off.");
        }
        // Unless the server allows lockdown changes while offline, the player must be in the game.
        if (!settings.lockdownOffline() && !ctx.isOnline(player)) {
            return LinkActionResult.error(
                LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED,
                "Log in to the game to change lockdown from the app on this server."
            );
        }

        // Read from the installation just reloaded by ownedInstallation, not from any state the
        // app sent.
        Lockdown current = installation.lockdown();
        if (enabled) {
            // Starting needs FULL mode; a pending alarm is confirmed rather than entered anew.
            if (settings.lockdownMode() != NeroSecurityConfig.LinkLockdownMode.FULL) {
                return disabled("This server allows lockdown to be released from the app, not started.");
            }
            // A lockdown already active and not in the alarm state is returned unchanged.
            // Otherwise an alarm state is confirmed and an inactive one is entered.
            if (current.active() && !current.isAlarm()) {
                return ok(lockdownState(installation.id(), current, settings)); // already settled — no-op
            }
            Lockdown next = current.isAlarm()
                ? ctx.confirmLockdown(installation, player, now)
                : ctx.enterLockdown(installation, player, now);
            // When the context returns no Lockdown, the state shown to the app is read back from
            // the store.
            return ok(lockdownState(installation.id(), next != null ? next : reread(store, installation), settings));
        }

        // "off" only ever releases.
        if (!current.active()) {
            return ok(lockdownState(installation.id(), current, settings)); // idempotent no-op
        }
        // Releasing is not limited to FULL mode; any mode other than OFF, which switchedOff
        // already refused, allows it.
        Lockdown next = ctx.exitLockdown(installation, player, now);
        return ok(lockdownState(installation.id(), next != null ? next : reread(store, installation), settings));
    }

    private static Lockdown reread(SecurityInstallations store, Installation installation) {
        // Falls back to Lockdown.NONE when the installation is no longer in the store.
        return store.byId(installation.id()).map(Installation::lockdown).orElse(Lockdown.NONE);
    }

    private static JsonObject lockdownState(UUID installationId, Lockdown lockdown, LinkSettings settings) {
        JsonObject state = new JsonObject();
        state.addProperty("installationId", installationId.toString());
        // The snapshot also receives whether lockdown is enabled on the server, together with the
        // lockdown value.
        state.add("lockdown", SecurityLinkSnapshots.lockdownJson(lockdown, settings.lockdownEnabled()));
        return state;
    }

    // -------- nerosecurity.ack_event --------

    private LinkActionResult ack(UUID player, @Nullable JsonObject params) {
        // Only an alert THIS player currently holds from OUR module, naming one of OUR events.
        String eventId = SecurityLinkAccess.string(params, "eventId");
        if (eventId == null
            || !eventId.startsWith("nerosecurity.")
            || eventId.length() > 128) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown alert.");
        }
        boolean mine = false;
        // Both the id and the owning module must match, so an alert this player holds from another
        // module with the same id is not acknowledged.
        for (LinkAlert alert : ctx.alerts(player)) {
            if (eventId.equals(alert.id()) && "nerosecurity".equals(alert.moduleId())) {
                mine = true;
                break;
            }
        }
        // A missing alert, another module's alert and a failed acknowledgement all return the same
        // "Unknown alert." answer.
        if (!mine || !ctx.ackAlert(player, eventId)) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown alert.");
        }
        JsonObject state = new JsonObject();
        state.addProperty("eventId", eventId);
        state.addProperty("acked", true);
        return ok(state);
    }

    // -------- nerosecurity.silence_alarm --------

    private LinkActionResult silence(
        SecurityInstallations store, UUID player, @Nullable JsonObject params, LinkSettings settings, long now
    ) {
        // Silences the installation's alarms for a bounded number of minutes.
        Installation installation = ownedInstallation(store, player, params, AccessAction.SILENCE_ALARM);
        if (installation == null) {
            return notOwner();
        }
        // Re-checked here with the same bounds as validate, from the same params.
        Integer minutes = SecurityLinkAccess.integer(params, "minutes");
        int max = Math.max(1, settings.silenceMaxMinutes());
        if (minutes == null || minutes < 1 || minutes > max) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION,
                "Choose between 1 and " + max + " minutes."
            );
        }
        // minutes is widened to long by the 60_000L literal: 15 minutes at now = 1_000 gives until
        // = 901_000.
        long until = now + minutes * 60_000L;
        ctx.silenceAlarms(installation, until);
        // The silence is applied first, then an ALARM_SILENCED event naming the installation and
        // the player is published.
        ctx.publish(SecurityEvent.of(SecurityEventType.ALARM_SILENCED, installation.id(), null, player, now));
        JsonObject state = new JsonObject();
        state.addProperty("installationId", installation.id().toString());
        // The end time is sent as the raw clock value computed above.
        state.addProperty("silencedUntil", until);
        return ok(state);
    }

    // -------- owner resolution --------

    /**
     * Re-reads the installation named in the request and re-resolves access live with
     * {@code OWNER} required. Returns {@code null} unless the player is an owner and the decision
     * is allowed without relying on admin rights.
     */
    @Nullable
    private Installation ownedInstallation(
        SecurityInstallations store, UUID player, @Nullable JsonObject params, AccessAction action
    ) {
        UUID id = SecurityLinkAccess.exactUuid(SecurityLinkAccess.string(params, "installationId"));
        // An unparseable id, an unknown installation or a non-owner returns null before the
        // resolver is consulted.
        Installation installation = id == null ? null : store.byId(id).orElse(null);
        if (installation == null || !installation.isOwner(player)) {
            return null;
        }
        // Resolved live per request with OWNER as the required level; the last AccessQuery
        // argument is passed as null.
        AccessDecision decision = ctx.resolver().resolve(
            new AccessQuery(ctx.server(), player, installation, action, null), AccessLevel.OWNER
        );
        // An allowed decision that rests on admin rights is still rejected.
        return decision.allowed() && !decision.admin() ? installation : null;
    }

    // -------- result helpers --------

    private static LinkActionResult ok(JsonObject state) {
        return LinkActionResult.ok(state);
    }

    private static LinkActionResult notOwner() {
        // Also returned by validate for a malformed installation id.
        return LinkActionResult.error(LinkActionResult.Error.NOT_OWNER,
            "Only an owner of that installation can do this."
        );
    }

    private static LinkActionResult disabled(String message) {
        return LinkActionResult.error(LinkActionResult.Error.ACTION_DISABLED, message);
    }

    /** The action id for the log line; {@code "?"} for a null or unknown id. */
    private static String safeAction(@Nullable String actionId) {
        // Keeps unknown, client-supplied action strings out of the log.
        return actionId != null && SecurityLinkModule.ACTIONS.contains(actionId) ? actionId : "?";
    }
}
