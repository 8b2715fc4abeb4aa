/*
 * Handles the client's door-configuration packet on the server and replies with a full state
 * snapshot. handleConfigure runs inside runSafely and first resolves the door through bound, so
 * only the door in the menu the player has open at the claimed position is touched. It then checks
 * installation, configure access and the owner-only rule before it applies settings, publishes a
 * DEVICE_CONFIGURED event and sends a snapshot with a confirmation. An unlinked or denied player
 * has the menu closed. A refused setting instead gets a snapshot flagged not ok, so the client can
 * resync.
 */
package za.co.weldedor.nerosecurity.menu.door;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.door.RedstoneMode;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.platform.Services;

/** Server-authoritative handling for the door packets. */
public final class DoorPayloadHandlers {
    private DoorPayloadHandlers() {}

    /**
     * Shorthand for a successful snapshot with no message.
     */
    public static void sendSnapshot(net.minecraft.server.level.ServerPlayer player, za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity door, @Nullable za.co.weldedor.nerosecurity.installation.Installation installation, za.co.weldedor.nerosecurity.access.AccessDecision decision) {
        sendSnapshot(player, door, installation, decision, true, null);
    }

    /**
     * Builds the snapshot from the door's live settings, redstone mode and energy. An admin
     * decision is sent as viewer level OWNER, otherwise the decision's effective level. A null
     * installation gives linked false, an empty name and whatever lockdownActive returns for null.
     * The config's redstone-allowed flag goes in each snapshot.
     */
    public static void sendSnapshot(net.minecraft.server.level.ServerPlayer player, za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity door, @Nullable za.co.weldedor.nerosecurity.installation.Installation installation, za.co.weldedor.nerosecurity.access.AccessDecision decision, boolean ok, @Nullable net.minecraft.network.chat.Component message) {
        za.co.weldedor.nerosecurity.block.DeviceAccessSettings settings = door.settings();
        Services.NETWORK.sendToPlayer(player, new DoorPayloads.DoorSnapshot(
                door.getBlockPos(), settings.minLevel(), settings.keycardOnly(), door.redstoneMode(),
                door.residentsPass(), door.getEnergy().getAmount(), door.getEnergy().getCapacity(),
                za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity.lockdownActive(installation),
                installation != null,
                decision.admin() ? za.co.weldedor.nerosecurity.access.AccessLevel.OWNER : decision.effective(),
                installation == null ? "" : installation.name(), za.co.weldedor.nerosecurity.config.NeroSecurityConfig.doorRedstoneAllowed(),
                ok, message));
    }

    public static void handleConfigure(DoorPayloads.DoorConfigure payload, net.minecraft.server.level.ServerPlayer player) {
        // The payload type string labels the warning and the telemetry report if the body throws.
        runSafely(player, "door_configure", () -> {
        // Null means the packet does not match the open menu, and the handler then silently does
        // nothing.
        SecurityDoorBlockEntity door = bound(player, payload.pos());
        if (door != null && door.getLevel() instanceof ServerLevel level) {
            DevicePos at = DevicePos.of(level, door.getBlockPos());
            Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
            // An unlinked door cannot be configured: the menu is closed and the player told, and
            // no snapshot is sent.
            if (installation == null) {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            // Access is resolved again for each packet instead of relying on the menu having been
            // opened.
            AccessDecision decision = SecurityDoorBlockEntity.resolveConfigure(player, installation, at);
            if (!decision.allowed()) {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
                return;
            }
            // A missing level in the payload falls back to MEMBER.
            za.co.weldedor.nerosecurity.access.AccessLevel minLevel =
                    payload.minLevel() == null ? za.co.weldedor.nerosecurity.access.AccessLevel.MEMBER : payload.minLevel();
            // Admins count as owners for the owner-only rule.
            boolean owner = decision.admin()
                    || decision.effective() == za.co.weldedor.nerosecurity.access.AccessLevel.OWNER;
            // mayApply decides from owner status, the door's current minimum level and the
            // requested one. On refusal nothing is changed and the snapshot carries the refusal
            // with ok false, so the client can return to the server's values.
            if (!za.co.weldedor.nerosecurity.block.DeviceSettingsRules.mayApply(owner,
                    door.settings().minLevel(), minLevel)) {
                net.minecraft.network.chat.Component refusal =
                        Component.translatable("door.nerosecurity.owner_only_setting");
                player.sendSystemMessage(refusal);
                sendSnapshot(player, door, installation, decision, false, refusal);
                return;
            }
            // A missing mode falls back to IGNORE.
            RedstoneMode mode = payload.mode() == null ? RedstoneMode.IGNORE : payload.mode();
            if (mode == RedstoneMode.OPEN_WHILE_POWERED
                    && !NeroSecurityConfig.doorRedstoneAllowed()) {
                // The config can disable this option, so refuse it at the server rather than rely
                // on the client greying it out; a door already set to it keeps it.
                mode = door.redstoneMode() == RedstoneMode.OPEN_WHILE_POWERED
                        ? mode : RedstoneMode.IGNORE;
            }
            // Minimum level, keycard flag, mode and residents flag are applied together in one
            // call, only after every check has passed.
            door.applySettings(new za.co.weldedor.nerosecurity.block.DeviceAccessSettings(minLevel, payload.keycardOnly()),
                    mode, payload.residentsPass());
            // The event carries the installation id, device position, the player's UUID and
            // wall-clock milliseconds.
            SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.DEVICE_CONFIGURED,
                    installation.id(), at, player.getUUID(), System.currentTimeMillis()));
            net.minecraft.network.chat.Component done = Component.translatable("door.nerosecurity.configured");
            // The confirmation is shown both as an overlay and inside the snapshot.
            za.co.weldedor.nerosecurity.platform.VersionCompat.overlay(player, done);
            sendSnapshot(player, door, installation, decision, true, done);
        }
        });
    }

    /**
     * The claimed BE position against the exact BE the open menu holds. A packet is dropped
     * unless the menu is still valid, the position matches and the menu's door is still the
     * block entity at that position in the player's level.
     */
    @Nullable
    private static SecurityDoorBlockEntity bound(net.minecraft.server.level.ServerPlayer player, @Nullable BlockPos claimed) {
        // Checks run cheapest first. The menu's stillValid also covers removal, distance and
        // whether the player may still configure the door.
        if (!(player.containerMenu instanceof SecurityDoorMenu menu)
                || claimed == null || !claimed.equals(menu.pos())
                || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale door payload dropped");
            return null;
        }
        SecurityDoorBlockEntity door = menu.door();
        // A door broken and replaced since the menu opened fails here, because a different block
        // entity at the same position is not the same object.
        if (door == null || door.getLevel() != player.level()
                || door.getLevel().getBlockEntity(claimed) != door) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale door payload dropped");
            return null;
        }
        return door;
    }

    /**
     * Catches RuntimeException and LinkageError from the body, logs only the exception's class
     * name and reports it to telemetry. It then closes the menu and sends a generic failure
     * message.
     */
    private static void runSafely(net.minecraft.server.level.ServerPlayer player, String payloadType,
                                  Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError thrown) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] door payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, thrown.getClass().getName());
            za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry
                    .captureHandledException(thrown, "door_payload", payloadType);
            // The inner try keeps a failure while notifying the player from escaping the handler.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
                // The failure has already been reported.
            }
        }
    }
}
