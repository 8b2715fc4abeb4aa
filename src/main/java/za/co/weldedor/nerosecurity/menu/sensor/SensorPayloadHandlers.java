/*
 * Server-side handling for the sensor settings screen: opening it from a block and applying a
 * configure request the client sends back. Both paths look up the installation that owns the
 * sensor's position. They require the player to pass the default access resolver for
 * CONFIGURE_DEVICE at OFFICER level. They then answer with a snapshot payload holding the sensor's
 * current settings, link state and the viewer's level. A configure request is handled only while
 * the player's open menu is a settings menu bound to the same block. Its body runs inside a guard
 * that logs, reports, closes the menu and tells the player on any runtime or linkage error.
 */
package za.co.weldedor.nerosecurity.menu.sensor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.sensor.SensorSettings;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

public final class SensorPayloadHandlers {

    private SensorPayloadHandlers() {}

    /**
     * Does nothing when the block entity is not in a server level. An unlinked sensor or a refused
     * player gets an overlay message, and the menu is never opened. On success the snapshot is
     * sent first and the menu is opened afterwards.
     */
    public static void openSettings(ServerPlayer player, SensorMenuHost host) {
        BlockEntity be = host.sensorBlockEntity();
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        DevicePos at = DevicePos.of(level, be.getBlockPos());
        Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(player, Component.translatable("device.nerosecurity.unlinked"));
            return;
        }
        AccessDecision decision = resolveConfigure(player, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            SecurityDevice.denyFeedback(player, be.getBlockPos());
            return;
        }
        sendSnapshot(player, host, installation, decision);
        MenuOpener.open(player, host);
    }

    /**
     * A null installation lowers the requirement to PUBLIC. Every caller in this file checks for
     * null first, so in practice they always need OFFICER.
     */
    public static AccessDecision resolveConfigure(ServerPlayer player, @Nullable Installation installation, DevicePos at) {
        AccessLevel required = installation == null ? AccessLevel.PUBLIC : AccessLevel.OFFICER;
        return AccessResolver.DEFAULT.resolve(player, installation, AccessAction.CONFIGURE_DEVICE, required, at, null);
    }

    public static void sendSnapshot(ServerPlayer player, SensorMenuHost host,
                                    @Nullable Installation installation, AccessDecision decision) {
        // Shorthand for a successful snapshot with no message, as used when the menu is opened.
        sendSnapshot(player, host, installation, decision, true, null);
    }

    public static void sendSnapshot(ServerPlayer player, SensorMenuHost host,
                                    @Nullable Installation installation, AccessDecision decision,
                                    boolean ok, @Nullable Component message) {
        // Admins are reported as OWNER whatever their effective level. The linked flag is simply
        // whether an installation was passed.
        Services.NETWORK.sendToPlayer(player, new SensorPayloads.SensorSnapshot(
                host.sensorBlockEntity().getBlockPos(), host.sensorSettings(), host.isLaser(),
                installation != null,
                decision.admin() ? AccessLevel.OWNER : decision.effective(),
                ok, message));
    }

    public static void handleConfigure(SensorPayloads.SensorConfigure payload, ServerPlayer player) {
        // Everything below runs inside runSafely, so an exception ends with the menu closed rather
        // than escaping the network handler.
        runSafely(player, "sensor_configure", () -> {
            // Null means the payload no longer matches the player's open sensor menu, and the
            // request is dropped silently.
            SensorMenuHost host = bound(player, payload.pos());
            if (host == null) return;
            Level sensorLevel = host.sensorBlockEntity().getLevel();
            if (!(sensorLevel instanceof ServerLevel level)) return;
            DevicePos at = DevicePos.of(level, host.sensorBlockEntity().getBlockPos());
            Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
            // Unlike openSettings, failures here close the open container and use a chat message,
            // because the panel is already showing.
            if (installation == null) {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolveConfigure(player, installation, at);
            if (!decision.allowed()) {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
                return;
            }
            SensorSettings current = host.sensorSettings();
            SensorSettings wanted = payload.settings();
            // A laser keeps its current field of view: whatever fov the client sent is overwritten
            // before the comparison, so it can never change here.
            if (host.isLaser()) wanted = wanted.withFov(current.fovDegrees());
            // Admins count as owners for owner-only settings.
            boolean owner = decision.admin() || decision.effective() == AccessLevel.OWNER;
            if (!SensorSettings.mayApply(true, owner, current, wanted)) {
                Component refusal = Component.translatable("door.nerosecurity.owner_only_setting");
                player.sendSystemMessage(refusal);
                // The refusal snapshot carries the unchanged server settings with ok false,
                // alongside the chat message.
                sendSnapshot(player, host, installation, decision, false, refusal);
                return;
            }
            Component done = null;
            // Only a real change stores settings, publishes DEVICE_CONFIGURED and shows the
            // overlay. An identical request still gets a snapshot with ok true and a null message.
            if (!wanted.equals(current)) {
                host.setSensorSettings(wanted);
                SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.DEVICE_CONFIGURED,
                        installation.id(), at, player.getUUID(), System.currentTimeMillis()));
                done = Component.translatable("sensor.nerosecurity.configured");
                VersionCompat.overlay(player, done);
            }
            sendSnapshot(player, host, installation, decision, true, done);
        });
    }

    /** Resolve the bound sensor only when open; otherwise log and drop. */
    @Nullable
    private static SensorMenuHost bound(ServerPlayer player, @Nullable BlockPos claimed) {
        // Drops the payload unless the open menu is a sensor settings menu, the claimed position
        // equals the menu's bound position, and the menu still passes stillValid.
        if (!(player.containerMenu instanceof SensorSettingsMenu menu)
                || claimed == null || !claimed.equals(menu.pos()) || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale sensor payload dropped");
            return null;
        }
        SensorMenuHost host = menu.host();
        BlockEntity be = host == null ? null : host.sensorBlockEntity();
        // The block entity must sit in the player's own level and still be the one at the claimed
        // position, so a broken or replaced block is rejected.
        if (be == null || be.getLevel() != player.level() || be.getLevel().getBlockEntity(claimed) != be) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale sensor payload dropped");
            return null;
        }
        return host;
    }

    /**
     * Catches RuntimeException and LinkageError only; checked exceptions cannot leave a Runnable.
     * The cleanup has its own catch so that a second failure cannot hide the first.
     */
    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] sensor payload {} failed ({})"
                    + "; nothing was changed after the failure.", payloadType, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "sensor_payload", payloadType);
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
                // Best effort; the original failure was already logged.
            }
        }
    }
}
