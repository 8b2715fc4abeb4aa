/*
 * Server-side handlers for the Hub menu's privacy tab. Both entry points run inside runSafely and
 * call authorised first, which checks that the player's open menu is a valid Hub menu, applies the
 * menu's privacy rate check, looks up the installation and checks OPEN_HUB access. A null result
 * drops the payload. A request only sends a fresh snapshot, while an action first runs export,
 * opt-out or opt-in through PrivacyActions and then sends the snapshot with the outcome. send
 * reads the live config, audit log, retention policy and opt-out status, and passes them to the
 * pure assemble.
 */
package za.co.weldedor.nerosecurity.privacy;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.audit.RetentionPolicy;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * The privacy-tab handlers of {@link PrivacyPayloads}.
 *
 * <p>Every payload must come from a player with a valid open Hub menu, pass the menu's
 * privacy rate check and be allowed to open the Hub. The snapshot is built on the server
 * from the live config and the live log; {@link #assemble} is pure.</p>
 */
public final class PrivacyPayloadHandlers {

    private PrivacyPayloadHandlers() {
    }

    public static void handleRequest(final PrivacyPayloads.HubPrivacyRequest payload, final ServerPlayer player) {
        runSafely(player, "hub_privacy_request", () -> {
            // authorised has already logged, closed the menu or messaged the player as needed, so
            // a null result simply sends nothing back.
            final Installation installation = authorised(player);
            if (installation != null) {
                // ok is true and the message is null, so the client gets a plain refresh with no
                // result line.
                send(player, installation, true, null);
            }
        });
    }

    public static void handleAction(final PrivacyPayloads.HubPrivacyAction payload, final ServerPlayer player) {
        runSafely(player, "hub_privacy_action", () -> {
            final Installation installation = authorised(player);
            if (installation == null) return;

            // PrivacyActions is fetched for each payload, and send fetches it again for the status
            // and availability.
            final PrivacyActions actions = PrivacyActions.current();
            // Each action constant maps to one PrivacyActions call, and OPT_IN is setOptOut with
            // false.
            PrivacyActions.Outcome outcome = switch (payload.action()) {
                case EXPORT -> actions.export(player);
                case OPT_OUT -> actions.setOptOut(player, true);
                case OPT_IN -> actions.setOptOut(player, false);
            };
            // A null outcome becomes a failure carrying the unavailable message, so the client
            // still gets a reply.
            if (outcome == null) {
                outcome = new PrivacyActions.Outcome(false,
                        Component.translatable(PrivacyActions.UNAVAILABLE_KEY));
            }
            // send reads the opt-out status after the action has run, so the snapshot shows the
            // state the action left behind.
            send(player, installation, outcome.ok(), outcome.message());
        });
    }

    /** Sends the snapshot, optionally completing a requested action. */
    public static void send(final ServerPlayer player, final Installation installation,
                            final boolean ok, final @Nullable Component message) {
        // The audit log is looked up on the server of the player's own level.
        final MinecraftServer server = player.level().getServer();
        final SecurityAuditLog log = SecurityAuditLog.get(server);
        // The installation's retention override goes through RetentionPolicy.fromConfig, and the
        // policy's days and max entries become snapshot fields.
        final RetentionPolicy policy = RetentionPolicy.fromConfig(installation.auditRetentionDaysOverride());
        final PrivacyActions actions = PrivacyActions.current();
        // status may be null, and then the snapshot reports the player as not opted out.
        final PrivacyActions.Status status = actions.status(player);

        Services.NETWORK.sendToPlayer(player, assemble(
                NeroSecurityConfig.isAuditLogEnabled(),
                policy,
                log.size(installation.id()),
                log.oldestAt(installation.id()),
                System.currentTimeMillis(),
                NeroSecurityConfig.isCamerasEnabled(),
                NeroSecurityConfig.privacyCameraLogsMembers(),
                status != null && status.optedOut(),
                actions.available(),
                ok, message));
    }

    /** The snapshot from plain inputs. */
    public static PrivacyPayloads.PrivacySnapshot assemble(final boolean auditEnabled,
                                                           final RetentionPolicy policy,
                                                           final int entryCount,
                                                           final long oldestAt,
                                                           final long now,
                                                           final boolean camerasEnabled,
                                                           final boolean cameraLogsMembers,
                                                           final boolean optedOut,
                                                           final boolean available,
                                                           final boolean ok,
                                                           final @Nullable Component message) {
        // Age in seconds of the oldest row still held, capped at Integer.MAX_VALUE.
        final int oldestAge = oldestAt <= 0L || now <= oldestAt
                ? 0
                : (int) Math.min(Integer.MAX_VALUE, (now - oldestAt) / 1000L);
        // oldestAge is 0 when there is no oldest row or the clock is behind it. For example, now
        // minus oldestAt of 90,500 ms gives 90 seconds.
        return new PrivacyPayloads.PrivacySnapshot(
                auditEnabled,
                policy.auditDays(),
                policy.maxEntries(),
                entryCount,
                oldestAge,
                camerasEnabled,
                cameraLogsMembers,
                optedOut,
                available,
                ok,
                message);
    }

    /** The installation whose open menu entitles {@code player} to the privacy-tab handlers, or {@code null}. */
    private static @Nullable Installation authorised(final ServerPlayer player) {
        // A payload counts as stale unless the open container is a SecurityHubMenu bound to an
        // installation and still valid for this player. A stale payload is dropped with only a
        // debug log, and the menu is left open.
        if (!(player.containerMenu instanceof SecurityHubMenu menu)
                || menu.installationId() == null
                || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale privacy payload dropped");
            return null;
        }
        // The rate check uses the level's game time. A throttled payload is dropped silently,
        // without closing the menu.
        if (!menu.tryPrivacy(player.level().getGameTime())) return null;

        final MinecraftServer server = player.level().getServer();
        final Installation installation = SecurityInstallations.get(server).byId(menu.installationId()).orElse(null);
        // If the installation the menu points at no longer exists, the menu is closed so the
        // client stops sending for it.
        if (installation == null) {
            player.closeContainer();
            return null;
        }
        // Checked against OPEN_HUB's minimum.
        final AccessDecision decision = AccessResolver.DEFAULT.resolve(
                new AccessQuery(server, player.getUUID(), installation, AccessAction.OPEN_HUB, installation.hubPos()),
                AccessAction.OPEN_HUB.defaultMinimum);
        // On denial, the menu is closed and the player gets the resolver's own message.
        if (!decision.allowed()) {
            player.closeContainer();
            player.sendSystemMessage(decision.message());
            return null;
        }
        return installation;
    }

    /**
     * Isolates one privacy payload so a failing handler does not propagate: the failure
     * is logged and reported, the menu is closed and the player gets the failure line.
     */
    private static void runSafely(final ServerPlayer player, final String payloadType, final Runnable body) {
        // Only RuntimeException and LinkageError are caught, and other Errors propagate. A
        // Runnable cannot throw checked exceptions.
        try {
            body.run();
        } catch (final RuntimeException | LinkageError failure) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] privacy payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, failure.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(failure, "privacy_payload", payloadType);
            // Closing the menu and messaging the player are guarded separately, so a failure here
            // never escapes the handler.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (final RuntimeException | LinkageError ignored) {
                // The player or server is already gone.
            }
        }
    }
}
