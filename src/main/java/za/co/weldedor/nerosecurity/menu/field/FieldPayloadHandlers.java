/*
 * Server handlers for the force field screen. openSettings checks that the emitter is linked and
 * the player may configure it, sends a settings snapshot, then opens the menu. handleConfigure
 * takes the emitter only from the player's open, still-valid FieldMenu, repeats the link and
 * access checks, runs FieldConfigureRules.refusal, and only then writes settings, publishes
 * DEVICE_CONFIGURED, reconciles and sends a result snapshot. runSafely wraps the configure path so
 * runtime failures are logged, reported to telemetry, and end with the menu closed and a failure
 * message.
 */
package za.co.weldedor.nerosecurity.menu.field;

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
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * FieldPayloadHandlers — server handlers for the field payloads.
 *
 * <p>The emitter is always resolved from the player's open, still-valid menu
 * and the live block position; a configure payload only applies settings
 * after access is re-resolved and the change is validated.
 */
public final class FieldPayloadHandlers {

    private FieldPayloadHandlers() {
        /* utility class: no instances */
    }

    // --- Open path ---

    /**
     * Opens the field menu for a player allowed to configure the linked
     * emitter; unlinked emitters and denied players get feedback instead.
     */
    public static void openSettings(ServerPlayer player, ForceFieldEmitterBlockEntity emitter) {
        // Returns silently when the emitter is not on a server level.
        if (!(emitter.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DevicePos at = DevicePos.of(level, emitter.getBlockPos());
        Installation installation = SecurityInstallations.get(level.getServer())
                .atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(player,
                    Component.translatable("device.nerosecurity.unlinked"));
            return;
        }
        // A denied player gets the decision's message plus deny feedback, and the menu is not
        // opened.
        AccessDecision decision = resolveConfigure(player, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            SecurityDevice.denyFeedback(player, emitter.getBlockPos());
            return;
        }
        // The snapshot goes out before the menu opens.
        sendSnapshot(player, level, emitter, decision);
        MenuOpener.open(player, emitter);
    }

    /** Configure check shared by every field-screen entry: OFFICER when linked, PUBLIC otherwise. */
    public static AccessDecision resolveConfigure(ServerPlayer player,
            @Nullable Installation installation, DevicePos at) {
        // Every caller in this file passes a non-null installation, so OFFICER is the level
        // applied there.
        AccessLevel required = installation == null ? AccessLevel.PUBLIC : AccessLevel.OFFICER;
        return AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.CONFIGURE_DEVICE, required, at, null);
    }

    public static void sendSnapshot(ServerPlayer player, ServerLevel level,
            ForceFieldEmitterBlockEntity emitter, AccessDecision decision) {
        // Plain snapshot: ok is true and there is no result message.
        sendSnapshot(player, level, emitter, decision, true, null);
    }

    /** {@link #sendSnapshot} carrying a pending success/error result line. */
    public static void sendSnapshot(ServerPlayer player, ServerLevel level,
            ForceFieldEmitterBlockEntity emitter, AccessDecision decision,
            boolean ok, @Nullable Component message) {
        Services.NETWORK.sendToPlayer(player,
                FieldSnapshots.build(level, emitter, decision, ok, message));
    }

    // --- Apply path ---

    public static void handleConfigure(FieldPayloads.FieldConfigure payload, ServerPlayer player) {
        runSafely(player, "field_configure", () -> {
            // Stale or mismatched payloads are dropped here without any reply.
            ForceFieldEmitterBlockEntity emitter = bound(player, payload.pos());
            if (emitter == null) {
                return;
            }
            if (!(emitter.getLevel() instanceof ServerLevel level)) {
                return;
            }
            DevicePos at = DevicePos.of(level, emitter.getBlockPos());
            Installation installation = SecurityInstallations.get(level.getServer())
                    .atDevice(at).orElse(null);
            // Unlike openSettings, which uses an overlay, this path closes the menu and sends a
            // chat message.
            if (installation == null) {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolveConfigure(player, installation, at);
            if (!decision.allowed()) {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
                SecurityDevice.denyFeedback(player, emitter.getBlockPos());
                return;
            }
            FieldSettings current = emitter.settings();
            FieldSettings wanted = payload.settings();
            // Equal settings trigger only a fresh snapshot, with no write and no event.
            if (wanted.equals(current)) {
                // Idempotent: nothing to apply, no event churn.
                sendSnapshot(player, level, emitter, decision);
                return;
            }
            // OFFICER access passes resolveConfigure, but only admins or OWNER-level players count
            // as owner for the owner-only clauses in refusal.
            boolean owner = decision.admin()
                    || decision.effective() == AccessLevel.OWNER;
            Component refusal = FieldConfigureRules.refusal(
                    NeroSecurityConfig.isForceFieldsEnabled(), owner, current, wanted,
                    emitter.range(), NeroSecurityConfig.maxFieldArea());
            // On refusal, settings stay unchanged; the player gets the message in chat and again
            // inside a snapshot with ok = false.
            if (refusal != null) {
                player.sendSystemMessage(refusal);
                sendSnapshot(player, level, emitter, decision, false, refusal);
                return;
            }
            // Order: write settings, publish the event, reconcile the field, then send the
            // snapshot that reflects the reconciled state.
            emitter.setSettings(wanted);
            SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.DEVICE_CONFIGURED,
                    installation.id(), at, player.getUUID(), System.currentTimeMillis()));
            // Apply the new settings right away, then send the caller a result
            // snapshot that matches the state it caused.
            emitter.reconcileNow(level);
            Component done = Component.translatable(
                    "field.nerosecurity.configured");
            VersionCompat.overlay(player, done);
            sendSnapshot(player, level, emitter, decision, true, done);
        });
    }

    /** Resolve the open emitter iff the bound menu matches AND is still valid. */
    @Nullable
    private static ForceFieldEmitterBlockEntity bound(ServerPlayer player,
            @Nullable BlockPos claimed) {
        // Drops the payload unless the player has a FieldMenu open, the claimed position equals
        // the menu's position, and the menu is still valid.
        if (!(player.containerMenu instanceof FieldMenu menu)
                || claimed == null || !claimed.equals(menu.pos())
                || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale field payload dropped");
            return null;
        }
        ForceFieldEmitterBlockEntity emitter = menu.emitter();
        // The emitter must also share the player's level and still be the block entity at the
        // claimed position.
        if (emitter == null || emitter.isRemoved() || emitter.getLevel() != player.level()
                || emitter.getLevel().getBlockEntity(claimed) != emitter) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale field payload dropped");
            return null;
        }
        return emitter;
    }

    /**
     * Server-side handler boundary: the settings write happens before
     * publish/refresh, so a handled failure ends in a close-and-deny.
     */
    private static void runSafely(
            ServerPlayer player, String payloadType, Runnable body) {
        // Catches only RuntimeException and LinkageError; any other Throwable propagates.
        try {
            body.run();
        } catch (RuntimeException | LinkageError failure) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] field payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, failure.getClass().getName());
            NeroSecurityTelemetry
                    .captureHandledException(failure, "field_payload", payloadType);
            // Nested so that a failure while notifying the player does not escape the handler.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
                // The player can no longer be notified; nothing more to do.
            }
        }
    }
}
