package za.co.weldedor.nerosecurity.menu.monitor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.monitor.SecurityMonitorBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * Server handlers for the security monitor's one serverbound signal. Every handler re-resolves the open
 * menu and its monitor from server truth instead of trusting the payload's claims, so a forged or stale
 * packet is dropped.
 */
public final class MonitorPayloadHandlers {
    private MonitorPayloadHandlers() {}

    /** Viewing the monitor needs MEMBER access to the installation. */
    public static AccessDecision resolveView(
            ServerPlayer player,
            @Nullable Installation inst,
            DevicePos at) {
        // A MEMBER-level view of the installation is the minimum for seeing the monitor.
        return AccessResolver.DEFAULT.resolve(player, inst, AccessAction.VIEW_INSTALLATION, AccessLevel.MEMBER, at, null);
    }

    /** Sends the current snapshot to the player. */
    public static void sendSnapshot(
            ServerPlayer player, SecurityMonitorBlockEntity be, ServerLevel level, Installation inst) {
        Services.NETWORK.sendToPlayer(player, MonitorSnapshots.build(level, inst, be.getBlockPos()));
    }

    /** Open menu + throttle + installation + view access, then a fresh snapshot. */
    public static void handleRefresh(MonitorPayloads.MonitorRefresh payload, ServerPlayer player) {
        runSafely(player, "monitor_refresh", () -> {
            MonitorMenu menu = bound(player, payload.pos());
            if (menu == null) {
                return;
            }
            SecurityMonitorBlockEntity be = menu.monitor();
            // The throttle is checked before the installation lookup and the access check, so
            // bursts of requests are dropped cheaply. An accepted tick re-arms the throttle even
            // if a later check then rejects the request.
            if (be == null || !(be.getLevel() instanceof ServerLevel level)
                    || !menu.tryRefresh(level.getGameTime())) {
                return;
            }
            DevicePos at = DevicePos.of(level, be.getBlockPos());
            // The installation this device currently belongs to; none means the monitor is unlinked.
            Installation inst = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
            if (inst == null) {
                // The menu is closed before the message is sent, so an unlinked monitor cannot
                // keep sending refreshes.
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolveView(player, inst, at);
            if (!decision.allowed()) {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
                return;
            }
            sendSnapshot(player, be, level, inst);
        });
    }

    /** Only the menu the player actually has open, still alive, and bound to exactly the claimed device. */
    private static @Nullable MonitorMenu bound(ServerPlayer player, @Nullable BlockPos claimed) {
        // Identity-bound to the live block entity at the claimed position in the player's level.
        if (!(player.containerMenu instanceof MonitorMenu menu)
                || claimed == null
                || !claimed.equals(menu.pos())
                || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale monitor payload dropped");
            return null;
        }
        // Beyond stillValid, the monitor must be in the player's own level. The reach check
        // compares coordinates only.
        SecurityMonitorBlockEntity be = menu.monitor();
        if (be == null || be.getLevel() != player.level() || be.getLevel().getBlockEntity(claimed) != be) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale monitor payload dropped");
            return null;
        }
        return menu;
    }

    /**
     * Catches RuntimeException and LinkageError only. Any failure closes the menu and sends a
     * generic failure message, and no snapshot is sent.
     */
    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] monitor payload {} failed ({}); nothing was sent.",
                    payloadType, e.getClass().getName());
            NeroSecurityTelemetry
                    .captureHandledException(e, "monitor_payload", payloadType);
            // Notifying the player is guarded separately so that a second failure cannot escape
            // the handler.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError e1) {
                // Player state was already broken; the warning above names the fault.
            }
        }
    }
}
