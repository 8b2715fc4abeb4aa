package za.co.weldedor.nerosecurity.menu;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.PlayerNames;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * Server-side application of the security hub's payloads. Every handler only acts when the payload names the installation of the
 * player's open hub menu, and the installation is reread by ID before each mutation and again before the reply.
 */
public final class HubPayloadHandlers {

    private HubPayloadHandlers() {}

    /** Opens with a fresh snapshot for the decision that allowed the open. */
    public static void sendSnapshot(ServerPlayer player, Installation installation, AccessDecision decision) {
        // A plain open carries no outcome notice, so it is marked ok with no message.
        sendSnapshot(player, installation, decision, true, null);
    }

    /** Pushes a snapshot carrying the outcome notice of the action that just ran. */
    public static void sendSnapshot(ServerPlayer player, Installation installation, AccessDecision decision, boolean ok, @Nullable Component message) {
        MinecraftServer server = player.level().getServer();
        Services.NETWORK.sendToPlayer(player, HubSnapshots.build(server, installation, decision, ok, message));
    }

    // =========================================================================
    // C2S — every handler re-checks that the open menu is still valid and
    // names the same installation.
    // =========================================================================

    public static void handleSetMember(HubPayloads.HubSetMember payload, ServerPlayer player) {
        runSafely(player, "hub_set_member", () -> {
            // A stale or mismatched payload is dropped here with no reply and no chat message.
            Installation installation = bound(player, payload.installationId());
            if (installation == null) return;
            UUID target = payload.target();
            // Only an owner or an existing member row may be changed by UUID; any other target is rejected.
            ServiceResult result;
            if (target != null && !installation.owners().contains(target)
                    && !InstallationService.isExistingMemberRow(installation, target))
                result = ServiceResult.failure(Component.translatable("hub.nerosecurity.member.unknown_player"));
            else result = InstallationService.setMember(player, installation, target, payload.level());
            finish(player, installation.id(), result);
        });
    }

    /** By name: only players ONLINE right now resolve. */
    public static void handleAddMember(HubPayloads.HubAddMember payload, ServerPlayer player) {
        runSafely(player, "hub_add_member", () -> {
            Installation installation = bound(player, payload.installationId());
            if (installation == null) return;
            // Only online players resolve here, so an offline player cannot be added by name and
            // gets the not_online notice.
            Optional<UUID> target = PlayerNames.lookupOnline(player.level().getServer(), payload.playerName());
            ServiceResult result = target.isEmpty()
                    ? ServiceResult.failure(Component.translatable("hub.nerosecurity.member.not_online"))
                    : InstallationService.setMember(player, installation, target.get(), payload.level());
            finish(player, installation.id(), result);
        });
    }

    public static void handleLockdown(HubPayloads.HubLockdown payload, ServerPlayer player) {
        runSafely(player, "hub_lockdown", () -> {
            Installation installation = bound(player, payload.installationId());
            if (installation == null) return;
            // Entering and leaving lockdown both answer through finish, so the viewer's access is
            // rechecked after either one.
            ServiceResult result = payload.enabled()
                    ? InstallationService.enterLockdown(player, installation)
                    : InstallationService.exitLockdown(player, installation);
            finish(player, installation.id(), result);
        });
    }

    public static void handleRename(HubPayloads.HubRename payload, ServerPlayer player) {
        runSafely(player, "hub_rename", () -> {
            Installation installation = bound(player, payload.installationId());
            if (installation == null) return;
            finish(player, installation.id(), InstallationService.rename(player, installation, payload.name()));
        });
    }

    /**
     * Resolves the installation a hub action is allowed to touch: the player must have a
     * security-hub menu OPEN, that menu must still be valid, and the action must name EXACTLY the
     * installation the menu is bound to. Returns the fresh lookup, or {@code null} (logged at
     * debug) once any link fails.
     */
    private static @Nullable Installation bound(ServerPlayer player, UUID claimed) {
        // The order matters: type check, then non-null claim before equals, then menu validity.
        // Any payload naming another installation is refused even if the player could open that
        // one too.
        if (player.containerMenu instanceof SecurityHubMenu menu && claimed != null && claimed.equals(menu.installationId()) && menu.stillValid(player)) {
            // This reads the installation by ID rather than trusting state held by the menu. An
            // installation removed since opening yields null, and the action is dropped.
            return SecurityInstallations.get(player.level().getServer()).byId(claimed).orElse(null);
        }
        NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale hub payload dropped");
        return null;
    }

    /**
     * Answers a mutation: word the outcome to the player, then push back a fresh snapshot, but only
     * after re-resolving viewer access so a player who lost access is bounced by closing, not snapshotted.
     * A vanished installation also closes the menu.
     */
    private static void finish(ServerPlayer player, UUID installationId, ServiceResult result) {
        // Failures go to chat so they persist. Successes only flash on the overlay.
        if (!result.ok()) {
            player.sendSystemMessage(result.message());
        } else {
            VersionCompat.overlay(player, result.message());
        }
        // The installation is read again because the mutation may have changed or removed it. The
        // copy the handler started with is not reused.
        Installation fresh = SecurityInstallations.get(player.level().getServer()).byId(installationId).orElse(null);
        if (fresh == null) {
            // A vanished installation has nothing to show, so the menu closes without a snapshot.
            player.closeContainer();
            return;
        }
        // Access is resolved at the hub position against the OPEN_HUB minimum. A player who just
        // demoted or removed themselves drops below it and is closed out.
        AccessDecision decision = AccessResolver.DEFAULT.resolve(new AccessQuery(player.level().getServer(), player.getUUID(), fresh, AccessAction.OPEN_HUB, fresh.hubPos()), AccessAction.OPEN_HUB.defaultMinimum);
        if (decision.allowed()) {
            // The snapshot carries the result so the screen can show the same notice the player
            // was just sent.
            sendSnapshot(player, fresh, decision, result.ok(), result.message());
        } else {
            player.closeContainer();
            player.sendSystemMessage(decision.message());
        }
    }

    /**
     * Applies one hub mutation behind a fail-closed contract. Catches only {@code RuntimeException |
     * LinkageError}, not other {@code Error}s. A failure is logged and reported, and the player's menu is
     * closed rather than re-snapshotted, with a failure notice.
     */
    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        // Errors other than LinkageError, such as OutOfMemoryError, are not caught and propagate.
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            // Only the exception class is logged, not its message.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] hub payload {} failed ({}); nothing was changed after the failure.", payloadType, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "hub_payload", payloadType);
            // If closing or messaging fails too, that second failure is swallowed, so the
            // exception already logged stays the only one raised.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
                // already logged; never let the feedback path escalate the one caught failure
            }
        }
    }
}
