/*
 * Serves the alarm settings screen on the server: one entry point opens the menu, and two handlers
 * react to the configure and silence packets. Opening checks that the alarm is linked and that the
 * player may configure it, sends a state snapshot and then opens an AlarmMenu that remembers the
 * alarm's position. Each packet handler first uses bound to tie the claimed position to the menu
 * the player has open. It then re-resolves access, writes to the block entity, publishes a
 * security event and sends back a fresh snapshot. Every body runs inside runSafely, which turns a
 * runtime failure into a log line, a telemetry capture, a closed menu and a generic chat message.
 */
package za.co.weldedor.nerosecurity.menu.alarm;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.alarm.AlarmResponse;
import za.co.weldedor.nerosecurity.block.alarm.AlarmRules;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * Server-side handlers for the siren's settings payloads. Every payload is bound to the alarm menu
 * the player holds open and re-authorises the viewer before anything changes.
 *
 * <h2>Lockdown</h2>
 * Edits that touch the lockdown response additionally need the
 * {@link AccessAction#CONFIGURE_ALARM_LOCKDOWN} right, and are only possible when both server
 * lockdown switches are on.
 */
public final class AlarmPayloadHandlers {

    private AlarmPayloadHandlers() {
    }

    /**
     * Opens the settings menu. An unlinked or unauthorised source is refused up front so the player
     * is never handed a menu that could not save.
     */
    public static void openSettings(ServerPlayer player, AlarmBlockEntity alarm) {
        // The whole open path is wrapped, so a failure while building the snapshot or the menu
        // closes whatever the player has open instead of propagating.
        runSafely(player, "alarm_open_settings", () -> {
            Installation installation = alarm.installation();
            // No menu has been opened at this point, so refusals here go to the action-bar overlay
            // rather than closing a container.
            if (installation == null) {
                VersionCompat.overlay(player, Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolve(player, alarm, installation, AccessAction.CONFIGURE_DEVICE);
            if (!decision.allowed()) {
                VersionCompat.overlay(player, decision.message());
                SecurityDevice.denyFeedback(player, alarm.getBlockPos());
                return;
            }
            // An immutable copy is captured, so the menu factory and its level access both keep a
            // fixed position. That position is the one later compared against every incoming
            // payload.
            BlockPos pos = alarm.getBlockPos().immutable();
            // The snapshot is sent before the menu is opened.
            sendSnapshot(player, alarm, decision);
            // ContainerLevelAccess.create ties the menu's stillValid check to this level and
            // position. The menu stays valid only while the alarm block is still there and the
            // player is within reach.
            MenuOpener.open(player, new SimpleMenuProvider(
                    (containerId, inventory, opener) -> new AlarmMenu(containerId, inventory, pos,
                            ContainerLevelAccess.create(alarm.getLevel(), pos)),
                    Component.translatable("alarm.nerosecurity.title")));
        });
    }

    /**
     * Applies a settings change. The change is re-authorised at the instant of the write, and a
     * lockdown edit is reachable only by a viewer allowed to configure alarm lockdown.
     */
    public static void handleConfigure(AlarmPayloads.AlarmConfigure payload, ServerPlayer player) {
        runSafely(player, "alarm_configure", () -> {
            // Drops the packet unless its position matches the open AlarmMenu and that menu is
            // still valid.
            AlarmBlockEntity alarm = bound(player, payload.pos());
            if (alarm == null) {
                return;
            }
            // Needs the CONFIGURE_DEVICE right. On failure the menu has already been closed, so
            // returning is enough.
            Installation installation = authorised(player, alarm);
            if (installation == null) {
                return;
            }

            Set<SecurityEventType> wantedTypes = AlarmRules.sanitiseSubscribed(payload.subscribed());
            Set<AlarmResponse> wantedResponses = AlarmRules.copyResponses(payload.responses());
            Set<AlarmResponse> currentResponses = alarm.responses();
            Set<SecurityEventType> currentTypes = alarm.subscribed();
            // Works out from the current and wanted sets whether this edit touches the owner-only
            // lockdown part.
            boolean needsOwner = AlarmRules.editNeedsOwner(currentTypes, currentResponses,
                    wantedTypes, wantedResponses);
            // The lockdown right is only resolved when the edit needs it, because &&
            // short-circuits. Otherwise ownerMay stays false.
            boolean ownerMay = needsOwner && resolve(player, alarm, installation,
                    AccessAction.CONFIGURE_ALARM_LOCKDOWN).allowed();

            // Each refusal outcome sends its own reason and returns before anything is written.
            // The server switch is passed in, so a lockdown edit can be refused even for a viewer
            // who has the right.
            switch (AlarmRules.configureChange(currentTypes, currentResponses, wantedTypes,
                    wantedResponses, ownerMay, serverAllowsLockdown())) {
                case OWNER_ONLY -> {
                    refuse(player, alarm, Component.translatable("alarm.nerosecurity.lockdown.owner_only"));
                    return;
                }
                case LOCKDOWN_ARMED_OWNER_ONLY -> {
                    refuse(player, alarm, Component.translatable("alarm.nerosecurity.lockdown.owner_only_armed"));
                    return;
                }
                case SERVER_DISABLED -> {
                    refuse(player, alarm, Component.translatable("alarm.nerosecurity.lockdown.server_disabled"));
                    return;
                }
                // Every other outcome falls through to the write below.
                default -> {
                }
            }

            // Resubmitting identical sets writes nothing and publishes no DEVICE_CONFIGURED event,
            // but the player still gets the confirmation and a refreshed snapshot.
            boolean changed = !wantedTypes.equals(currentTypes) || !wantedResponses.equals(currentResponses);
            if (changed) {
                alarm.applySettings(wantedTypes, wantedResponses);
                publish(player, alarm, installation, SecurityEventType.DEVICE_CONFIGURED);
            }
            Component done = Component.translatable("alarm.nerosecurity.configured");
            VersionCompat.overlay(player, done);
            // refresh re-resolves access, so the confirming snapshot is only sent if the viewer
            // may still configure the alarm.
            refresh(player, alarm, true, done);
        });
    }

    /**
     * Silences the siren for a player-chosen span of minutes, clamped to the configured maximum.
     */
    public static void handleSilence(AlarmPayloads.AlarmSilence payload, ServerPlayer player) {
        runSafely(player, "alarm_silence", () -> {
            AlarmBlockEntity alarm = bound(player, payload.pos());
            if (alarm == null) {
                return;
            }
            // This handler checks linkage itself instead of calling authorised, because silencing
            // needs the SILENCE_ALARM right rather than CONFIGURE_DEVICE.
            Installation installation = alarm.installation();
            if (installation == null) {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            // A denied silence keeps the menu open through refuse. refresh still closes it if the
            // viewer also lacks CONFIGURE_DEVICE.
            AccessDecision decision = resolve(player, alarm, installation, AccessAction.SILENCE_ALARM);
            if (!decision.allowed()) {
                refuse(player, alarm, decision.message());
                return;
            }
            // The clamped value drives both the end time and the message, so the player sees the
            // minutes actually applied, not the ones requested.
            int minutes = AlarmRules.clampSilenceMinutes(payload.minutes(),
                    NeroSecurityConfig.alarmSilenceMaxMinutes());
            // The silence end is an absolute wall-clock time in milliseconds. sendSnapshot turns
            // it back into remaining seconds.
            alarm.silenceUntil(AlarmRules.silencedUntil(System.currentTimeMillis(), minutes));
            publish(player, alarm, installation, SecurityEventType.ALARM_SILENCED);
            Component silenced = Component.translatable("alarm.nerosecurity.silenced", minutes);
            VersionCompat.overlay(player, silenced);
            refresh(player, alarm, true, silenced);
        });
    }

    /** Whether both master switches leave the lockdown capability available. */
    static boolean serverAllowsLockdown() {
        // Both settings must be true; turning off either one disables lockdown edits.
        return NeroSecurityConfig.isLockdownEnabled() && NeroSecurityConfig.isAlarmLockdownEnabled();
    }

    /**
     * Re-resolves the viewer against the alarm they actually hold open. An alarm torn out of its
     * installation closes the menu rather than editing an orphan.
     */
    @Nullable
    private static Installation authorised(ServerPlayer player, AlarmBlockEntity alarm) {
        // Unlike refuse, both failure paths here close the menu and report through chat, since the
        // viewer may no longer edit this alarm at all.
        Installation installation = alarm.installation();
        if (installation == null) {
            player.closeContainer();
            player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
            return null;
        }
        AccessDecision decision = resolve(player, alarm, installation, AccessAction.CONFIGURE_DEVICE);
        if (!decision.allowed()) {
            player.closeContainer();
            player.sendSystemMessage(decision.message());
            return null;
        }
        return installation;
    }

    static void sendSnapshot(ServerPlayer player, AlarmBlockEntity alarm, AccessDecision decision) {
        // The plain form reports success with no message, as used when the screen is first opened.
        sendSnapshot(player, alarm, decision, true, null);
    }

    /**
     * Sends the alarm state together with the outcome of the operation, so the screen can show it
     * without being closed.
     */
    static void sendSnapshot(ServerPlayer player, AlarmBlockEntity alarm, AccessDecision decision,
            boolean ok, @Nullable Component message) {
        // One timestamp is taken so the remaining-silence seconds are computed against a single
        // "now".
        long now = System.currentTimeMillis();
        // Auto-release seconds are rounded up to whole minutes with a floor of 1. For example 61 s
        // gives (61+59)/60 = 2, 120 s gives 2, and 0 s gives 0, which becomes 1.
        Services.NETWORK.sendToPlayer(player, new AlarmPayloads.AlarmSnapshot(
                alarm.getBlockPos().immutable(),
                alarm.subscribed(),
                alarm.responses(),
                AlarmRules.silencedForSeconds(now, alarm.silencedUntil()),
                decision.effective(),
                decision.admin(),
                serverAllowsLockdown(),
                Math.max(1, (NeroSecurityConfig.alarmLockdownAutoReleaseSeconds() + 59) / 60),
                ok,
                message));
    }

    /** Tells the player an edit was refused and re-sends the current state with the reason. */
    private static void refuse(ServerPlayer player, AlarmBlockEntity alarm, Component reason) {
        // The reason goes both to chat and into the refreshed snapshot with ok=false, so an open
        // screen can show it too.
        player.sendSystemMessage(reason);
        refresh(player, alarm, false, reason);
    }

    /** Re-sends the snapshot only if the viewer is still entitled to see it. */
    private static void refresh(ServerPlayer player, AlarmBlockEntity alarm, boolean ok, @Nullable Component message) {
        // An alarm unlinked since the edit closes the menu without a message. A viewer who has
        // lost CONFIGURE_DEVICE gets the closing reason in chat.
        Installation installation = alarm.installation();
        if (installation == null) {
            player.closeContainer();
            return;
        }
        AccessDecision decision = resolve(player, alarm, installation, AccessAction.CONFIGURE_DEVICE);
        if (decision.allowed()) {
            sendSnapshot(player, alarm, decision, ok, message);
        } else {
            player.closeContainer();
            player.sendSystemMessage(decision.message());
        }
    }

    /** Passes the block's position to the resolver when the player is in a server level. */
    private static AccessDecision resolve(
            ServerPlayer player, AlarmBlockEntity alarm, Installation installation, AccessAction action) {
        // Outside a ServerLevel no device position is built, and the resolver receives null for
        // it.
        net.minecraft.world.level.Level level = player.level();
        DevicePos at = level instanceof net.minecraft.server.level.ServerLevel serverLevel
                ? DevicePos.of(serverLevel, alarm.getBlockPos())
                : null;
        return AccessResolver.DEFAULT.resolve(player, installation, action, at);
    }

    private static void publish(
            ServerPlayer player, AlarmBlockEntity alarm, Installation installation, SecurityEventType type) {
        // Events are published only from a ServerLevel; otherwise nothing is published.
        if ((Object) player.level() instanceof net.minecraft.server.level.ServerLevel level) {
            SecurityEventBus.publish(SecurityEvent.of(type, installation.id(),
                    DevicePos.of(level, alarm.getBlockPos()), player.getUUID(),
                    System.currentTimeMillis()));
        }
    }

    @Nullable
    private static AlarmBlockEntity bound(ServerPlayer player, @Nullable BlockPos claimed) {
        // Four conditions must all hold: a position was sent, the open menu is an AlarmMenu, its
        // stored position equals the claim, and it is still valid. A menu built with the
        // two-argument constructor has a null position, so every payload against it is dropped.
        if (claimed == null
                || !(player.containerMenu instanceof AlarmMenu menu)
                || !claimed.equals(menu.pos())
                || !menu.stillValid(player)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale alarm payload dropped");
            return null;
        }
        // Even a matching, valid menu is rejected if the block entity at that spot is no longer an
        // alarm.
        BlockEntity raw = player.level().getBlockEntity(claimed);
        if (raw instanceof AlarmBlockEntity alarm) {
            return alarm;
        }
        NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale alarm payload dropped");
        return null;
    }

    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        // Only RuntimeException and LinkageError are caught; other errors propagate. Work done
        // before the failure is not undone.
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            // Only the exception class name is logged, not its message.
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] alarm payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "alarm_payload", payloadType);
            // Closing the menu and messaging the player can fail too. Those failures are swallowed
            // so the handler never throws after a failure has been reported.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
