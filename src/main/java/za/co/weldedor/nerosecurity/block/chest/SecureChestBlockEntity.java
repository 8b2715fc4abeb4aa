package za.co.weldedor.nerosecurity.block.chest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.VisualState;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * A 27-slot chest whose opening and automation are gated by its NeroSecurity installation, if it
 * has one. Access is decided on the server through the {@link AccessResolver}.
 *
 * <p>The number of players with the chest open is broadcast to clients as a block event
 * ({@link #EVENT_OPENERS}), which also plays the open/close sounds on the server. The renderer
 * samples {@link #isOpenForRender} to animate the lid.
 */
public class SecureChestBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * 27 slots is the three rows of nine that ChestMenu.threeRows expects.
     */
    public static final int SIZE = 27;
    /**
     * Built once and shared by every getSlotsForFace call.
     */
    private static final int[] ALL_SLOTS = IntStream.range(0, SIZE).toArray();
    /** Returned to automation when it is not allowed: no face exposes any slot. */
    private static final int[] NO_SLOTS = new int[0];
    private static final String KEY_SETTINGS = "Settings";
    /** Max tracked denied-open cooldown entries; the map is cleared once it reaches this size. */
    private static final int MAX_DENY_ENTRIES = 64;
    private static final Component TITLE = Component.translatable("container.nerosecurity.secure_chest");

    /** triggerEvent id carrying the number of players with the chest open (drives the lid). */
    public static final int EVENT_OPENERS = 1;

    /** Client sync keys: the minimum access level and the recording flag for the renderer. */
    public static final String KEY_MIN_LEVEL = "MinLevel";
    public static final String KEY_RECORDING = "Recording";

    /** Client sync keys: whether the chest is linked and whether its installation is in lockdown. */
    public static final String KEY_LINKED = "Linked";
    public static final String KEY_LOCKDOWN = "Lockdown";

    /** Minimum ticks between non-urgent visual syncs. */
    private static final int VISUAL_SYNC_MIN_TICKS = 10;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private DeviceAccessSettings settings = DeviceAccessSettings.DEFAULT;
    /** Who currently has the chest open → whether they changed it; a change is reported on close. */
    private final Map<UUID, Boolean> sessions = new HashMap<>();
    /** Per-player cooldown stamps for denied-open events (game ticks, bounded). */
    private final Map<UUID, Long> deniedAt = new HashMap<>();
    /** Last change event published for changes made while no player had the chest open. */
    private long lastAutomationEventAt = Long.MIN_VALUE;
    /** Game tick of the last player break, so removal does not report it as forced a second time. */
    private long playerBreakAt = Long.MIN_VALUE;

    /** Client-side: open-player count received via {@code triggerEvent}; drives the lid animation. */
    private int openersForRender;
    /**
     * Shown until the first sync or load replaces it.
     */
    private AccessLevel visualMinLevel = AccessLevel.MEMBER;
    private boolean visualRecording;
    /** Synced flag: the chest belongs to an installation. */
    private boolean visualLinked;
    /** Synced flag: the installation's lockdown is shown. */
    private boolean visualLockdown;
    /**
     * False until the first sync. While false, every refresh sends and the rate limit is skipped.
     */
    private boolean visualSent;
    /** Game tick of the last visual sync. */
    private long visualSentAt = Long.MIN_VALUE;

    public SecureChestBlockEntity(BlockPos pos, BlockState state) {
        super(ChestRegistrations.SECURE_CHEST_BLOCK_ENTITY.get(), pos, state);
    }

    /** The access settings of this chest. */
    public DeviceAccessSettings settings() {
        return settings;
    }

    /** Applies a settings update (null resets to the defaults) and refreshes the visual state. */
    public void applySettings(DeviceAccessSettings next) {
        // Passing null resets to the defaults.
        this.settings = next == null ? DeviceAccessSettings.DEFAULT : next;
        // super.setChanged rather than this.setChanged, so a settings change neither marks open
        // sessions as changed nor publishes CHEST_CHANGED.
        super.setChanged();
        if (level instanceof ServerLevel serverLevel) refreshVisual(serverLevel);
    }

    /** Whether at least one player has the chest open — render facet. */
    public boolean isOpenForRender() {
        return openersForRender > 0;
    }

    /** The synced minimum access level — read by the renderer. */
    public AccessLevel renderMinLevel() {
        return visualMinLevel;
    }

    /** The synced recording flag — read by the renderer. */
    public boolean renderRecording() {
        return visualRecording;
    }

    /** The synced linked flag — read by the renderer. */
    public boolean renderLinked() {
        return visualLinked;
    }

    /** The synced lockdown flag — read by the renderer. */
    public boolean renderLockdown() {
        return visualLockdown;
    }

    public void visualTick(Level tickLevel, BlockPos pos) {
        // The first server tick always syncs; after that VisualState.refreshDue decides from game
        // time and the packed position.
        if (
            tickLevel instanceof ServerLevel serverLevel &&
            (!visualSent || VisualState.refreshDue(tickLevel.getGameTime(), pos.asLong()))
        ) {
            refreshVisual(serverLevel);
        }
    }

    /** Syncs a changed visual state to clients; link and lockdown changes skip the rate limit. */
    public void refreshVisual(ServerLevel serverLevel) {
        // A removed chest never sends updates.
        if (isRemoved()) return;
        var installation = installation();
        var minLevel = settings.minLevel();
        var recording = VisualState.recording(installation);
        var linked = installation != null;
        var lockdown = VisualState.lockdownShown(installation);
        // Compared with the last values sent, not the last values computed.
        var changed =
            !visualSent ||
            minLevel != visualMinLevel ||
            recording != visualRecording ||
            linked != visualLinked ||
            lockdown != visualLockdown;
        if (!changed) return;
        var time = serverLevel.getGameTime();
        // Link and lockdown changes count as urgent and bypass the rate limit.
        var urgent = !visualSent || linked != visualLinked || lockdown != visualLockdown;
        // Example: last sent at 100. A min-level change at 105 is held; the stored values stay
        // old, so a refresh at 110 or later still sees the change and sends it. If the clock went
        // backwards, the update is not held.
        if (!urgent && visualSentAt != Long.MIN_VALUE && time - visualSentAt < VISUAL_SYNC_MIN_TICKS && time >= visualSentAt)
            return;
        // The fields are stored before sending because getUpdateTag reads them.
        visualSent = true;
        visualSentAt = time;
        visualMinLevel = minLevel;
        visualRecording = recording;
        visualLinked = linked;
        visualLockdown = lockdown;
        var state = getBlockState();
        // The block itself is unchanged, so the same state is passed as old and new.
        // UPDATE_CLIENTS makes the client receive getUpdatePacket.
        serverLevel.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == EVENT_OPENERS) {
            // Negative counts are clamped so the lid reads closed.
            openersForRender = Math.max(0, param);
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Server-side: broadcast the opener count and play the matching lid sound on a 0↔1 crossing. */
    private void signalOpeners(int previous) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The current count is the number of open sessions, one per player UUID.
        int current = sessions.size();
        // Sounds play only on a 0↔1 crossing, so a second player opening an already open chest is
        // silent.
        if (previous == 0 && current > 0) {
            SecuritySounds.CHEST_OPEN.play(serverLevel, worldPosition);
        } else if (previous > 0 && current == 0) {
            SecuritySounds.CHEST_CLOSE.play(serverLevel, worldPosition);
        }
        // Nothing is broadcast when the count is unchanged, e.g. when the same UUID reopens.
        if (previous != current) {
            serverLevel.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_OPENERS, current);
        }
    }

    @Nullable
    public Installation installation() {
        // Always null on the client, so client-side code treats every chest as unlinked.
        if (!(level instanceof ServerLevel serverLevel)) return null;
        return SecurityInstallations.get(serverLevel.getServer())
            .atDevice(DevicePos.of(serverLevel, worldPosition))
            .orElse(null);
    }

    /** Whether lockdown is enabled in the config and active for the installation. */
    public static boolean lockdownActive(@Nullable Installation installation) {
        // Lockdown counts only if the config enables it.
        return installation != null && NeroSecurityConfig.isLockdownEnabled() && installation.lockdown().active();
    }

    public AccessDecision resolveOpen(ServerPlayer player, Installation installation) {
        // Null when not on a server level.
        DevicePos at = level instanceof ServerLevel serverLevel ? DevicePos.of(serverLevel, worldPosition) : null;
        return AccessResolver.DEFAULT.resolve(
            player,
            installation,
            AccessAction.OPEN,
            settings.minLevel(),
            at,
            settings.grantingSources()
        );
    }

    /**
     * Consulted by the automation gate and the sided-container methods; see
     * {@link GatedChestAccess#automationAllowed}.
     */
    public boolean isAutomationAllowed() {
        // Client copies and removed chests always deny.
        if (!(level instanceof ServerLevel) || isRemoved()) return false;
        // Any failure while resolving denies automation.
        try {
            Installation installation = installation();
            return GatedChestAccess.automationAllowed(
                installation != null,
                installation == null ? null : installation.automationLevel(),
                settings,
                lockdownActive(installation)
            );
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Gated open: unlinked chests open freely; linked chests resolve access and either give
     * denial feedback and report it, or give accept feedback and open the menu.
     */
    public void tryOpen(ServerPlayer player) {
        Installation installation = installation();
        // Unlinked chests skip access resolution and feedback entirely.
        if (installation != null) {
            AccessDecision decision = resolveOpen(player, installation);
            if (!decision.allowed()) {
                VersionCompat.overlay(player, decision.message());
                SecurityDevice.denyFeedback(player, worldPosition);
                reportDenied(player, installation);
                return;
            }
            SecurityDevice.acceptFeedback(player, worldPosition);
        }
        // createMenu re-checks access, so paths that reach it without tryOpen are still gated.
        MenuOpener.open(player, this);
    }

    /** Publishes a denied-open event, at most once per player per configured cooldown. */
    private void reportDenied(ServerPlayer player, Installation installation) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        long now = serverLevel.getGameTime();
        // A missing stamp maps to the "never stamped" sentinel.
        Long last = deniedAt.get(player.getUUID());
        if (
            !GatedChestAccess.cooldownElapsed(
                last == null ? Long.MIN_VALUE : last,
                now,
                NeroSecurityConfig.doorDeniedEventCooldownTicks()
            )
        ) return;
        // The map is wiped wholesale. The 65th distinct player clears every stamp, so others may
        // report again before their cooldown ends.
        if (deniedAt.size() >= MAX_DENY_ENTRIES) deniedAt.clear();
        deniedAt.put(player.getUUID(), now);
        publish(
            SecurityEventType.CHEST_DENIED,
            installation,
            player.getUUID()
        );
    }

    /**
     * Records the break tick and reports a forced break when the breaker could not have opened
     * the chest.
     */
    public void onPlayerBreak(ServerPlayer breaker) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Stamped before the installation lookup. preRemoveSideEffects in the same tick then skips
        // its own forced report.
        playerBreakAt = serverLevel.getGameTime();
        Installation installation = installation();
        if (installation == null) return;
        boolean couldOpen;
        try {
            // A resolution failure counts as "could not open", so the break is reported as forced.
            couldOpen = resolveOpen(breaker, installation).allowed();
        } catch (RuntimeException | LinkageError e) {
            couldOpen = false;
        }
        if (!couldOpen) {
            publish(
                SecurityEventType.CHEST_FORCED,
                installation,
                breaker.getUUID()
            );
        }
    }

    /**
     * Every removal path ends here. Removals not made by a player this tick are reported as
     * forced (player breaks were already handled in {@link #onPlayerBreak}), and the chest is
     * unlinked from its installation.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Open sessions are dropped here without a close sound or opener broadcast.
        sessions.clear();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The stored items spill into the world, as every other container's do.
        Containers.dropContents(serverLevel, pos, items);
        try {
            MinecraftServer server = serverLevel.getServer();
            DevicePos at = DevicePos.of(serverLevel, pos);
            Installation installation = SecurityInstallations.get(server).atDevice(at).orElse(null);
            if (installation == null) return;
            // Example: a player break at tick 5000 followed by removal at 5000 is not reported
            // twice. Removal at any other tick reports CHEST_FORCED with no actor.
            if (playerBreakAt != serverLevel.getGameTime()) {
                publish(SecurityEventType.CHEST_FORCED, installation, null);
            }
            // Runs after publishing, so the event still refers to a linked device.
            InstallationService.unlinkByLoss(server, installation, at);
        } catch (RuntimeException | LinkageError e) {
            // A failure here must not interrupt block removal; logged at debug only.
            NeroSecurityCommon.LOGGER.debug(
                "[NeroSecurity] secure chest removal bookkeeping failed ({})",
                e.getClass().getName()
            );
        }
    }

    @Override
    public void setRemoved() {
        // Cooldown stamps do not outlive the block entity.
        deniedAt.clear();
        super.setRemoved();
    }

    // --- Container ---

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack result = ContainerHelper.removeItem(items, slot, count);
        // Only a removal that actually took something counts as a change.
        if (!result.isEmpty()) setChanged();
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Skips setChanged, so this path neither flags sessions nor publishes events.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The same stack object is stored, so trimming it also trims the slot's contents.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public void clearContent() {
        // Does not call setChanged.
        items.clear();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only server players can keep the menu valid.
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!(level instanceof ServerLevel) || isRemoved()) return false;
        // Enforces the vanilla distance check first.
        if (!Container.stillValidBlockEntity(this, player)) return false;
        // Access is re-resolved while the menu is open, so losing access closes the screen.
        try {
            var installation = installation();
            return installation == null || resolveOpen(sp, installation).allowed();
        } catch (RuntimeException | LinkageError e) {
            // Any failure while resolving closes the menu.
            return false;
        }
    }

    @Override
    public void startOpen(ContainerUser user) {
        if (isRemoved() || !(level instanceof ServerLevel)) return;
        if (user instanceof ServerPlayer player) {
            // The count is read before put so signalOpeners can detect the 0→1 crossing.
            int previous = sessions.size();
            // Marked unchanged until a setChanged happens while this session is open.
            sessions.put(player.getUUID(), Boolean.FALSE);
            signalOpeners(previous);
            var installation = installation();
            // CHEST_OPENED is published only for linked chests.
            if (installation != null) publish(SecurityEventType.CHEST_OPENED, installation, player.getUUID());
        }
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (user instanceof ServerPlayer player) {
            int previous = sessions.size();
            // Null when the player had no session, e.g. after removal cleared them. No
            // CHEST_CHANGED follows, and signalOpeners sends nothing because the size did not
            // change.
            Boolean changed = sessions.remove(player.getUUID());
            signalOpeners(previous);
            if (Boolean.TRUE.equals(changed)) {
                var installation = installation();
                if (installation != null) publish(SecurityEventType.CHEST_CHANGED, installation, player.getUUID());
            }
        }
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // While anyone has the menu open, a change is credited to every current viewer and
        // reported when each closes, not immediately.
        if (!sessions.isEmpty()) {
            sessions.replaceAll((id, changed) -> Boolean.TRUE);
            return;
        }
        // Changes with nobody in the menu publish at most one event per configured interval.
        long now = serverLevel.getGameTime();
        // Example: interval 100 with changes at 0, 50 and 100 publishes at 0 and 100 only.
        if (!GatedChestAccess.cooldownElapsed(
                lastAutomationEventAt,
                now,
                NeroSecurityConfig.chestAutomationEventIntervalTicks()
            )) return;
        var installation = installation();
        // Unlinked chests do not stamp, so they never use up the interval.
        if (installation == null) return;
        lastAutomationEventAt = now;
        publish(SecurityEventType.CHEST_CHANGED, installation, null);
    }

    @Override
    public int[] getSlotsForFace(Direction direction) {
        // No face exposes any slot unless automation is allowed.
        return isAutomationAllowed() ? ALL_SLOTS : NO_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Ignores slot and direction; the decision is per chest.
        return isAutomationAllowed();
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return isAutomationAllowed();
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return TITLE;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            var installation = installation();
            // Returning null opens no menu for a player without access.
            if (installation != null && !resolveOpen(serverPlayer, installation).allowed()) return null;
        }
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    // --- Persistence ---

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        settings.save(output.child(KEY_SETTINGS));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list, so slots absent from the input end up empty instead of keeping old stacks.
        // The update tag carries no items, so the client copy is emptied on each sync.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        settings = DeviceAccessSettings.load(input.childOrEmpty(KEY_SETTINGS));
        // The visual keys are read here because the client applies the update tag through loading.
        // If byName finds no match, the loaded settings' minimum level is used.
        visualMinLevel = AccessLevel.byName(input.getStringOr(KEY_MIN_LEVEL, "")).orElse(settings.minLevel());
        visualRecording = input.getBooleanOr(KEY_RECORDING, false);
        visualLinked = input.getBooleanOr(KEY_LINKED, false);
        visualLockdown = input.getBooleanOr(KEY_LOCKDOWN, false);
    }

    // --- Client sync: minimum level, recording, linked and lockdown flags for the renderer ---

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Holds only the four visual keys; items and settings are not sent.
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_MIN_LEVEL, visualMinLevel.jsonName());
        tag.putBoolean(KEY_RECORDING, visualRecording);
        tag.putBoolean(KEY_LINKED, visualLinked);
        tag.putBoolean(KEY_LOCKDOWN, visualLockdown);
        return tag;
    }

    private void publish(
        SecurityEventType type,
        Installation installation,
        @Nullable UUID actor
    ) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The recording notice is given before the event is logged.
        RecordingNotice.noticeBeforeLogging(
            serverLevel.getServer(),
            actor,
            installation
        );
        SecurityEventBus.publish(
            SecurityEvent.of(
                type,
                installation.id(),
                DevicePos.of(serverLevel, worldPosition),
                actor,
                System.currentTimeMillis()
            )
        );
    }
}
