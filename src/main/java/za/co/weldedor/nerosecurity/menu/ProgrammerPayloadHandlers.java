package za.co.weldedor.nerosecurity.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.installation.ServiceResult;
import za.co.weldedor.nerosecurity.item.KeycardItem;
import za.co.weldedor.nerosecurity.keycard.KeycardService;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/// Server-side handlers for the keycard programmer's Write / Clone / Wipe
/// payloads on [za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity].
///
/// The block entity is re-bound from the open menu, never trusted from the
/// payload.
public final class ProgrammerPayloadHandlers {
    private ProgrammerPayloadHandlers() {
    }

    /// The view decision gating the programmer's snapshot: at least `MEMBER`
    /// access to the installation at [at].
    public static AccessDecision resolveView(ServerPlayer player, Installation installation, DevicePos at) {
        // Viewing needs at least MEMBER access on the VIEW_INSTALLATION action.
        return AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.VIEW_INSTALLATION, AccessLevel.MEMBER, at, null);
    }

    /// Send the programmer's state with a successful outcome.
    public static void sendSnapshot(ServerPlayer player, KeycardProgrammerBlockEntity programmer,
                                    Installation installation, AccessDecision decision,
                                    @Nullable Component message) {
        sendSnapshot(player, programmer, installation, decision, true, message);
    }

    /// As above with an explicit outcome flag.
    public static void sendSnapshot(ServerPlayer player, KeycardProgrammerBlockEntity programmer,
                                    Installation installation, AccessDecision decision, boolean ok,
                                    @Nullable Component message) {
        // The immutable position is echoed to the client, which must send it back as the claimed
        // position in its payloads.
        Services.NETWORK.sendToPlayer(player, new ProgrammerPayloads.ProgrammerSnapshot(
                programmer.getBlockPos().immutable(), decision.effective(),
                programmer.hasEncryptionModule(), NeroSecurityConfig.keycardBasicMaxLevel(),
                installation.cardCount(), NeroSecurityConfig.keycardsPerInstallation(), ok, message));
    }

    public static void handleWrite(ProgrammerPayloads.ProgrammerWrite payload, ServerPlayer player) {
        runSafely(player, "programmer_write", () -> {
            // A payload that cannot be bound is dropped without a snapshot or a message.
            Bound bound = bound(player, payload.pos());
            if (bound == null) {
                return;
            }
            // The service acts on the stack held in the programmer's card slot.
            ServiceResult result = KeycardService.write(player, bound.installation, bound.at,
                    bound.programmer.cardStack(), payload.level(), payload.encrypted(), payload.bind(),
                    bound.programmer.hasEncryptionModule());
            // The display and container are refreshed even on failure, since the service may have
            // touched the stack.
            KeycardItem.syncDisplay(bound.programmer.cardStack());
            // Marking the container changed is what gets the edited stack saved and resynced.
            bound.programmer.container().setChanged();
            if (result.ok()) {
                SecuritySounds.CARD_WRITE.play(player.level(), bound.programmer.getBlockPos());
            }
            finish(player, bound, result);
        });
    }

    public static void handleClone(ProgrammerPayloads.ProgrammerClone payload, ServerPlayer player) {
        runSafely(player, "programmer_clone", () -> {
            Bound bound = bound(player, payload.pos());
            if (bound == null) {
                return;
            }
            // Clone reads the card and writes the blank, so it is the blank whose display is
            // synced.
            ServiceResult result = KeycardService.clone(player, bound.installation, bound.at,
                    bound.programmer.cardStack(), bound.programmer.blankStack(),
                    bound.programmer.hasEncryptionModule());
            KeycardItem.syncDisplay(bound.programmer.blankStack());
            bound.programmer.container().setChanged();
            if (result.ok()) {
                SecuritySounds.CARD_WRITE.play(player.level(), bound.programmer.getBlockPos());
            }
            finish(player, bound, result);
        });
    }

    public static void handleWipe(ProgrammerPayloads.ProgrammerWipe payload, ServerPlayer player) {
        runSafely(player, "programmer_wipe", () -> {
            Bound bound = bound(player, payload.pos());
            if (bound == null) {
                return;
            }
            ServiceResult result = KeycardService.wipe(player, bound.installation, bound.at,
                    bound.programmer.cardStack());
            KeycardItem.syncDisplay(bound.programmer.cardStack());
            bound.programmer.container().setChanged();
            if (result.ok()) {
                SecuritySounds.CARD_WIPE.play(player.level(), bound.programmer.getBlockPos());
            }
            finish(player, bound, result);
        });
    }

    /// A payload bound to the block entity of the player's open programmer —
    /// the authority is the menu, not the payload.
    private record Bound(KeycardProgrammerBlockEntity programmer, Installation installation, DevicePos at) {
    }

    /// Re-bind the acting block entity from the open menu at the *claimed*
    /// position: the claim must name the menu's programmer, the menu must still
    /// be valid, and the block entity must exist. Returns null otherwise, and
    /// closes the menu when the programmer is no longer linked.
    @Nullable
    private static Bound bound(ServerPlayer player, BlockPos claimed) {
        // Checks run cheapest first. The open menu and the claim must match before stillValid does
        // the distance and link lookup.
        if (player.containerMenu instanceof KeycardProgrammerMenu menu
                && claimed != null && claimed.equals(menu.pos())
                && menu.stillValid(player)
                && (Object) player.level() instanceof ServerLevel level
                && level.getBlockEntity(claimed) instanceof KeycardProgrammerBlockEntity programmer) {
            DevicePos at = DevicePos.of(level, claimed);
            Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
            if (installation == null) {
                // The programmer no longer belongs to an installation: never
                // guess a target — close it out.
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("programmer.nerosecurity.unlinked"));
                return null;
            }
            return new Bound(programmer, installation, at);
        }
        NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale programmer payload dropped");
        return null;
    }

    /// Push a fresh snapshot with the result, or close the menu when the
    /// installation is gone or the viewer lost access.
    private static void finish(ServerPlayer player, Bound bound, ServiceResult result) {
        if ((Object) player.level() instanceof ServerLevel level) {
            // The installation is looked up again because the action itself may have removed or
            // changed it.
            Installation fresh = SecurityInstallations.get(level.getServer()).atDevice(bound.at).orElse(null);
            if (fresh == null) {
                player.closeContainer();
                // If the installation is gone, the action's own message explains the close.
                player.sendSystemMessage(result.message());
                return;
            }
            // Access is re-resolved because the action may have cost the viewer their access.
            AccessDecision decision = resolveView(player, fresh, bound.at);
            if (decision.allowed()) {
                sendSnapshot(player, bound.programmer, fresh, decision, result.ok(), result.message());
            } else {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
            }
        }
    }

    /// Fail an action, not the server thread. A payload that throws is logged,
    /// reported to telemetry, and the menu is closed with a failure message.
    /// `LinkageError` is fenced too, so a failed link drops the interaction
    /// rather than unwinding the server thread.
    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            // The log records only the exception class; the full exception goes to telemetry.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] programmer payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "programmer_payload", payloadType);
            // Closing and messaging are fenced, so a second failure cannot escape the handler.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
