/*
 * Serves the two server-side entry points of the chest settings screen. openSettings opens the
 * screen when the player uses the chest, and handleConfigure applies a configure request sent from
 * that screen. Both run inside runSafely and both check access with resolveConfigure.
 * handleConfigure first uses bound() to match the payload to the player's open ChestSettingsMenu.
 * Each path replies with a ChestSnapshot built by sendSnapshot: directly when the screen opens,
 * and through refresh after a change. refresh checks access again before it sends anything.
 */
package za.co.weldedor.nerosecurity.menu.chest;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.chest.GatedChestAccess;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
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
 * Server handlers for the chest settings payloads: opening and reconfiguring are gated by
 * {@link AccessAction#CONFIGURE_DEVICE}, the {@code min_level} write is additionally checked by
 * {@link DeviceSettingsRules}, and an unlinked chest cannot be configured.
 */
public final class ChestPayloadHandlers {

    private ChestPayloadHandlers() {}

    /** Authorizes the player, sends the snapshot and opens the settings screen. */
    public static void openSettings(ServerPlayer player, SecureChestBlockEntity chest) {
        // An unlinked chest gets only an overlay message, and a denied player also gets
        // denyFeedback at the chest, so no snapshot is sent and no menu opens in either case.
        runSafely(player, "chest_open_settings", () -> {
            Installation installation = chest.installation();
            if (installation == null) {
                VersionCompat.overlay(player, Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolveConfigure(player, chest, installation);
            if (!decision.allowed()) {
                VersionCompat.overlay(player, decision.message());
                SecurityDevice.denyFeedback(player, chest.getBlockPos());
                return;
            }
            // The position is captured by the menu factory below and becomes both the menu's pos
            // and its ContainerLevelAccess, which bound() and stillValid later check against.
            BlockPos pos = chest.getBlockPos().immutable();
            // The client-side ChestSettingsMenu carries no data, so this snapshot is the only way
            // the screen receives the chest's settings.
            sendSnapshot(player, chest, installation, decision);
            MenuOpener.open(player, new SimpleMenuProvider(
                    (id, inv, p) -> new ChestSettingsMenu(id, inv, pos,
                            ContainerLevelAccess.create(chest.getLevel(), pos)),
                    Component.translatable("chest.nerosecurity.title")));
        });
    }

    /**
     * Binding to the open menu refuses a stale or forged {@code pos} before the access gate runs.
     */
    public static void handleConfigure(ChestPayloads.ChestConfigure payload, ServerPlayer player) {
        runSafely(player, "chest_configure", () -> {
            // A null result means the payload was dropped without any reply to the player. Only
            // the debug line in bound() records it.
            SecureChestBlockEntity chest = bound(player, payload.pos());
            if (chest == null) {
                return;
            }
            Installation installation = chest.installation();
            DeviceAccessSettings current = chest.settings();
            DeviceAccessSettings wanted = new DeviceAccessSettings(payload.minLevel(), payload.keycardOnly());
            // The linked and access checks run again here because the chest's link or the player's
            // rights can change while the screen is open. Either failure closes the screen instead
            // of leaving it open.
            if (installation == null) {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("device.nerosecurity.unlinked"));
                return;
            }
            AccessDecision decision = resolveConfigure(player, chest, installation);
            if (!decision.allowed()) {
                player.closeContainer();
                player.sendSystemMessage(decision.message());
                return;
            }
            // Changing min_level is restricted to owners/admins and enforced here; a refused change
            // gets a fresh snapshot carrying the refusal.
            boolean ownerOrAdmin = decision.admin() || decision.effective() == AccessLevel.OWNER;
            if (!DeviceSettingsRules.mayApply(ownerOrAdmin, current.minLevel(), wanted.minLevel())) {
                Component refusal = Component.translatable("chest.nerosecurity.owner_only_setting");
                player.sendSystemMessage(refusal);
                refresh(player, chest, false, refusal);
                return;
            }
            // Re-sending identical settings writes nothing and publishes no DEVICE_CONFIGURED
            // event, but the player still gets the "configured" reply and a refreshed snapshot.
            if (!wanted.equals(current)) {
                chest.applySettings(wanted);
                // The settings are already applied at this point, so if the level is not a
                // ServerLevel only the event is skipped.
                if ((Object) player.level() instanceof ServerLevel level) {
                    SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.DEVICE_CONFIGURED,
                            installation.id(), DevicePos.of(level, chest.getBlockPos()), player.getUUID(),
                            System.currentTimeMillis()));
                }
            }
            Component done = Component.translatable("chest.nerosecurity.configured");
            VersionCompat.overlay(player, done);
            // refresh resolves access again instead of reusing this decision, so the snapshot
            // reflects the state after the change.
            refresh(player, chest, true, done);
        });
    }

    /**
     * Package-private two-argument form used by openSettings. It sends ok=true with a null
     * message.
     */
    static void sendSnapshot(ServerPlayer player, SecureChestBlockEntity chest,
                              @Nullable Installation installation, @Nullable AccessDecision decision) {
        // Sends a successful snapshot without a message.
        sendSnapshot(player, chest, installation, decision, true, null);
    }

    /** Overload carrying an {@code ok} flag and an optional message in the snapshot. */
    static void sendSnapshot(ServerPlayer player, SecureChestBlockEntity chest,
                              @Nullable Installation installation, @Nullable AccessDecision decision,
                              boolean ok, @Nullable Component message) {
        DeviceAccessSettings settings = chest.settings();
        // A null decision reports OWNER as the viewer level. refresh passes null, for example,
        // when the chest is unlinked.
        AccessLevel viewer = decision == null ? AccessLevel.OWNER : decision.effective();
        boolean lockdown = SecureChestBlockEntity.lockdownActive(installation);
        // This is null for an unlinked chest. The codec then encodes it as an absent optional
        // level.
        AccessLevel policy = installation == null ? null : installation.automationLevel();
        // The automation reason is computed server-side.
        Services.NETWORK.sendToPlayer(player, new ChestPayloads.ChestSnapshot(
                chest.getBlockPos().immutable(), settings.minLevel(), settings.keycardOnly(),
                policy, chest.isAutomationAllowed(), lockdown, installation != null, viewer,
                GatedChestAccess.why(installation != null, policy, settings, lockdown), ok, message));
    }

    /** Re-sends the snapshot if the player may still configure the chest; otherwise closes the screen. */
    private static void refresh(ServerPlayer player, SecureChestBlockEntity chest,
                                 boolean ok, @Nullable Component message) {
        Installation installation = chest.installation();
        // An unlinked chest still gets a snapshot, with linked=false and no access check, so the
        // open screen can show that state.
        if (installation == null) {
            sendSnapshot(player, chest, null, null, ok, message);
            return;
        }
        AccessDecision decision = resolveConfigure(player, chest, installation);
        if (decision.allowed()) {
            sendSnapshot(player, chest, installation, decision, ok, message);
        } else {
            // If the player lost configure rights, the screen closes with the denial message and
            // no snapshot is sent.
            player.closeContainer();
            player.sendSystemMessage(decision.message());
        }
    }

    private static AccessDecision resolveConfigure(ServerPlayer player, SecureChestBlockEntity chest,
                                                    Installation installation) {
        // When the level is not a ServerLevel, the resolver receives a null device position.
        DevicePos at = (Object) player.level() instanceof ServerLevel level ? DevicePos.of(level, chest.getBlockPos())
                : null;
        // The required minimum is the action's own defaultMinimum, so the chest's min_level
        // setting plays no part in who may configure it.
        return AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.CONFIGURE_DEVICE, AccessAction.CONFIGURE_DEVICE.defaultMinimum, at, null);
    }

    @Nullable
    private static SecureChestBlockEntity bound(ServerPlayer player, @Nullable BlockPos claimed) {
        // Five conditions must all hold: a non-null pos, an open ChestSettingsMenu, the same pos
        // as that menu, a menu that is still valid, and a SecureChestBlockEntity at that pos. For
        // example, a payload naming a different chest than the open menu fails the third test and
        // is dropped.
        if (claimed == null
                || !(player.containerMenu instanceof ChestSettingsMenu menu)
                || !claimed.equals(menu.pos()) || !menu.stillValid(player)
                || !(player.level().getBlockEntity(claimed) instanceof SecureChestBlockEntity chest)) {
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] stale chest payload dropped");
            return null;
        }
        return chest;
    }

    /**
     * Handled-error boundary: only RuntimeException/LinkageError from the handler body are caught;
     * the log line names only the exception class.
     */
    private static void runSafely(ServerPlayer player, String payloadType, Runnable body) {
        // Checked exceptions cannot come out of a Runnable here. Errors other than LinkageError
        // are not caught and propagate to the caller.
        try {
            body.run();
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] chest payload {} failed ({}); nothing was changed after the failure.",
                    payloadType, e.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(e, "chest_payload", payloadType);
            // The reply is guarded separately, so a failure while closing or messaging cannot
            // escape after the warning and telemetry have already been recorded.
            try {
                player.closeContainer();
                player.sendSystemMessage(Component.translatable("hub.nerosecurity.failed"));
            } catch (RuntimeException | LinkageError ignored) {
                // Reply leg itself failed; the warn line stands.
            }
        }
    }
}
