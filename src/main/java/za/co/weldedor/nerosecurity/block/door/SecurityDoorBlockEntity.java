package za.co.weldedor.nerosecurity.block.door;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.protection.ClaimChecks;
import za.co.weldedor.nerolandcore.sideconfig.SideConfigComponent;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.VisualState;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.energy.InputOnlyEnergy;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.menu.door.DoorPayloadHandlers;
import za.co.weldedor.nerosecurity.menu.door.SecurityDoorMenu;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.SecurityTags;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * Controller entity of a Security Door: holds the modules, motor energy, access settings
 * and redstone mode for the whole door.
 *
 * <p>Server logic runs in {@link #serverTick(Level, BlockPos, BlockState)}: it steps the
 * open/close animation, applies the idle drain, the resident auto-pass, the auto-close
 * timer, lockdown closing, the redstone policy and the power-lost edge, then pushes the
 * render snapshot to clients.
 *
 * <p>A player use resolves {@code AccessAction.OPEN} at the door's
 * {@link DeviceAccessSettings#minLevel()}. Denials publish {@code DOOR_DENIED}, rate-limited
 * per player by {@link DoorRules#deniedEventDue}. Breaking a linked door publishes
 * {@code DOOR_FORCED} when no player broke it, or when the breaking player would not have
 * been allowed to open it, and unlinks the door from its installation.
 */
public class SecurityDoorBlockEntity extends AbstractMachineBlockEntity implements MenuProvider {
    /** Number of upgrade slots. */
    public static final int MODULE_SLOTS = 2;

    /** Energy transfer rate handed to the machine base. */
    public static final int MAX_TRANSFER = 1000;

    private static final String KEY_SETTINGS = "Settings";
    private static final String KEY_REDSTONE = "RedstoneMode";
    private static final String KEY_MODULES = "Modules";
    /**
     * OpenTicks and Opening are both saved to disk and sent to clients.
     */
    public static final String KEY_OPEN_TICKS = "OpenTicks";
    public static final String KEY_OPENING = "Opening";
    private static final String KEY_AUTO_CLOSE = "AutoClose";
    private static final String KEY_RESIDENTS_PASS = "ResidentsPass";

    /** Ticks between resident scans. */
    public static final int RESIDENT_SCAN_TICKS = 5;

    /** Horizontal reach around the door's parts in which a resident opens it. */
    private static final double RESIDENT_REACH = 1.5;

    /**
     * These keys are written only by getUpdateTag and read back in loadAdditional. A normal disk
     * load lacks them and falls back to the defaults.
     */
    public static final String KEY_DURATION = "Duration";
    public static final String KEY_SYNC_TIME = "SyncTime";
    public static final String KEY_MIN_LEVEL = "MinLevel";
    public static final String KEY_RECORDING = "Recording";
    public static final String KEY_POWER_LOW = "PowerLow";
    public static final String KEY_SEALED = "Sealed";
    public static final String KEY_HARDNESS = "Hardness";

    /** Configured policy for who may operate the door. */
    private DeviceAccessSettings settings = DeviceAccessSettings.DEFAULT;

    /** Redstone policy. */
    private RedstoneMode redstoneMode = RedstoneMode.IGNORE;

    /** Whether tagged resident mobs open the door automatically. */
    private boolean residentsPass;

    /** Hardness + Open-Speed upgrades. */
    private final SecurityModuleSlots modules =
            new SecurityModuleSlots(MODULE_SLOTS,
                    EnumSet.of(SecurityModule.HARDNESS, SecurityModule.OPEN_SPEED),
                    this::onModulesChanged);

    /** 0 = shut → {@link #openDuration()} = fully open; steps one per tick toward wherever {@link #opening} points. */
    private int openTicks;

    /** Direction the animation is walking. */
    private boolean opening;

    /** Ticks until the timed re-close fires once fully open; 0 = stays open. */
    private int autoCloseTicks;

    /** Power-lost latch so {@code POWER_LOST} publishes once. */
    private boolean powerLostReported;

    /** True when the current opening was a privileged grant; decides whether lockdown closes it. */
    private boolean openedPrivileged;

    /**
     * True when the current opening came from redstone. Such an open does not run the
     * auto-close timer and closes as soon as the signal drops.
     */
    private boolean openedByRedstone;

    /** True when the current opening came from a resident auto-pass. */
    private boolean openedByResident;

    /**
     * Set by {@link #onPlayerBreak} once a player breaks the door; {@link #preRemoveSideEffects}
     * publishes {@code DOOR_FORCED} unconditionally only when it is unset.
     */
    private boolean brokenByPlayer;

    /** Game time of the last {@link #sync()} on the server; the synced value on the client. */
    private long changedAt;

    /** Server open duration as received by the client ({@code -1} until the first sync). */
    private int clientDuration = -1;

    // ─────────────────────────── Render snapshot ──────────────────────────
    // Computed on the server and sent to clients through the update tag; renderers read
    // these through the render getters.

    /** Minimum access level of {@link #settings}. */
    private AccessLevel visualMinLevel = AccessLevel.MEMBER;

    /** Whether the door is linked and the audit log is on. */
    private boolean visualRecording;

    /** Whether the motor lacks power to open. */
    private boolean visualPowerLow;

    /** Whether the installation is in lockdown. */
    private boolean visualSealed;

    /** Installed Hardness modules. */
    private int visualHardness;

    // Transmission throttle: a non-urgent snapshot change is sent at most once per
    // VISUAL_SYNC_MIN_TICKS; the first send and seal changes go out immediately.

    private static final int VISUAL_SYNC_MIN_TICKS = 10; // 0.5 s
    /**
     * visualSent is false until the first snapshot goes out. Long.MIN_VALUE in visualSentAt marks
     * "never sent".
     */
    private boolean visualSent;
    private long visualSentAt = Long.MIN_VALUE;

    /**
     * Last access-denied event time per player. Once the map reaches
     * {@link #COOLDOWN_PRUNE_SIZE} entries, expired ones are swept out.
     */
    private static final int COOLDOWN_PRUNE_SIZE = 32;
    /**
     * This is kept only in memory. It is never saved, so cooldowns restart after the chunk
     * unloads.
     */
    private final Map<UUID, Long> deniedAt = new HashMap<>();

    /** Creates the controller entity with the configured energy capacity and input-only side config. */
    public SecurityDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState,
                NeroSecurityConfig.doorEnergyCapacity(), MAX_TRANSFER, 0,
                stack -> null);
        installSideConfig(InputOnlyEnergy.sideConfig());
    }

    @Override
    @Nullable
    public SideConfigComponent sideConfig() {
        // A side config is installed in the constructor, and enforceEnergyRouting and
        // loadAdditional still use the field, even though this accessor returns null.
        return null;
    }

    /** Forces every face to energy input only, marking the entity dirty when that changed anything. */
    private void enforceEnergyRouting() {
        // This runs every tick. The entity is marked dirty only when the routing actually had to
        // change.
        if (sideConfig != null && InputOnlyEnergy.enforceInputOnly(sideConfig.config())) {
            setChanged();
        }
    }

    /** The door's access policy. */
    public DeviceAccessSettings settings() {
        return settings;
    }

    /** The redstone policy. */
    public RedstoneMode redstoneMode() {
        return redstoneMode;
    }

    /** Whether residents open the door automatically. */
    public boolean residentsPass() {
        return residentsPass;
    }

    /** The upgrade slots. */
    public SecurityModuleSlots modules() {
        return modules;
    }

    /**
     * Installed Hardness upgrades. Counted from the slots on the server; the client returns
     * the synced value.
     */
    public int hardnessModules() {
        // Clients have no module contents, so they use the synced count.
        if (level != null && level.isClientSide()) {
            return visualHardness;
        }
        return modules.count(SecurityModule.HARDNESS);
    }

    // ─────────────────────────── Render snapshot ──────────────────────────

    /** Minimum access level shown by the model. */
    public AccessLevel renderMinLevel() {
        return visualMinLevel;
    }

    /** Whether the audit log records this door. */
    public boolean renderRecording() {
        return visualRecording;
    }

    /** Whether the motor lacks power to open. */
    public boolean renderPowerLow() {
        return visualPowerLow;
    }

    /** Whether the installation is in lockdown. */
    public boolean renderSealed() {
        return visualSealed;
    }

    /** Current open progress in ticks ({@code 0} shut .. {@link #openDuration()} fully open). */
    public int openTicks() {
        return openTicks;
    }

    /** Whether the animation is walking toward open. */
    public boolean opening() {
        return opening;
    }

    /** Game time of the last {@link #sync()}; on the client, the server time received with the last update. */
    public long changedAt() {
        return changedAt;
    }

    /** Ticks of open animation after upgrade scaling. */
    public int openDuration() {
        // Clients use the server-synced duration once one has arrived.
        if (level != null && level.isClientSide() && clientDuration > 0) {
            return clientDuration;
        }
        return DoorRules.openDuration(
                NeroSecurityConfig.doorOpenTicks(), modules.count(SecurityModule.OPEN_SPEED));
    }

    /** Continuous open progress: {@code 0} shut .. {@code 1} fully open. */
    public float openProgress() {
        // Math.max(1, ...) avoids a division by zero. Example: 10 of 20 ticks gives 0.5, and
        // progress past the duration is capped at 1.
        return Math.min(1.0f, (float) openTicks / Math.max(1, openDuration()));
    }

    /** Whether the door is fully open. */
    public boolean isFullyOpen() {
        // This is false while the door is closing from full open, because opening has already
        // turned false.
        return opening && openTicks >= openDuration();
    }

    /** Whether the door is fully shut, not opening, and linked to an installation. */
    public boolean isLocked() {
        // This is always false off the server, because installation() returns null there.
        return !opening && openTicks == 0 && installation() != null;
    }

    /** Whether the motor gate passes: power gating off, or the open cost is already stored. */
    public boolean hasPowerToOpen() {
        return DoorRules.hasPowerToOpen(NeroSecurityConfig.doorsRequirePower(),
                energy.getAmount(), NeroSecurityConfig.doorOpenCost());
    }

    /** The installation this door is linked to, or null (always null off the server). */
    @Nullable
    public Installation installation() {
        if (level instanceof ServerLevel serverLevel) {
            return SecurityInstallations.get(serverLevel.getServer())
                    .atDevice(devicePos(serverLevel))
                    .orElse(null);
        }
        return null;
    }

    /** This door's device reference at the controller position. */
    public DevicePos devicePos(ServerLevel serverLevel) {
        return DevicePos.of(serverLevel, worldPosition);
    }

    /** Whether lockdown is enabled and active for the given (possibly null) installation. */
    public static boolean lockdownActive(@Nullable Installation installation) {
        return installation != null && NeroSecurityConfig.isLockdownEnabled()
                && installation.lockdown().active();
    }

    /** Restores every setting to its default. */
    public void resetSettings() {
        applySettings(DeviceAccessSettings.DEFAULT, RedstoneMode.IGNORE, false);
    }

    /** Applies new access settings, keeping the residents-pass toggle. */
    public void applySettings(DeviceAccessSettings newSettings, RedstoneMode mode) {
        applySettings(newSettings, mode, this.residentsPass);
    }

    /**
     * Applies new access settings, including the residents-pass toggle.
     *
     * @param newSettings      the new access policy
     * @param mode             the redstone policy
     * @param residentsPass    true to let residents through automatically
     */
    public void applySettings(DeviceAccessSettings newSettings, RedstoneMode mode, boolean residentsPass) {
        // A null setting or mode falls back to its default.
        this.settings = newSettings == null ? DeviceAccessSettings.DEFAULT : newSettings;
        this.redstoneMode = mode == null ? RedstoneMode.IGNORE : mode;
        this.residentsPass = residentsPass;
        setChanged();
    }

    /** Module change: the open duration may have shortened, so the progress is clamped to it. */
    private void onModulesChanged() {
        setChanged();
        // The clamp runs only on the server. Example: a duration cut from 40 to 20 with the door
        // at 30 moves the progress to 20.
        if (level != null && !level.isClientSide()) {
            int duration = openDuration();
            if (openTicks > duration) {
                openTicks = duration;
            }
            sync();
        }
    }

    /** Advances the animation, runs the auto passes and timers, and handles motor energy. */
    @Override
    protected void serverTick(Level level, BlockPos pos, BlockState state) {
        enforceEnergyRouting();
        if (!(level instanceof ServerLevel serverLevel)
                || !(state.getBlock() instanceof AbstractSecurityDoorBlock door)) {
            return;
        }
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(devicePos(serverLevel)).orElse(null);
        boolean linked = installation != null;
        boolean lockdown = lockdownActive(installation);

        // Idle drain while linked and fully shut.
        int idle = NeroSecurityConfig.doorPowerPerTick();
        // The idle drain applies only to a linked, fully shut door that still holds some energy.
        // An open or moving door, or an empty store, is not drained.
        if (linked && idle > 0 && energy.getAmount() > 0L && !opening && openTicks == 0) {
            energy.consume(idle);
        }

        // Animation: one step per tick toward the current direction.
        int duration = openDuration();
        // Only one branch runs per tick. The last branch handles a door that is open past a
        // duration that has since shrunk.
        if (opening && openTicks < duration) {
            openTicks++;
            if (openTicks >= duration) {
                openTicks = duration;
                // The block is marked open only on full open. close() clears it at the start of
                // the closing animation, so the block does not stay open while it closes.
                door.setOpen(level, pos, true);
                // The auto-close timer is armed only when the door reaches full open, not when it
                // starts opening.
                autoCloseTicks = NeroSecurityConfig.doorAutoCloseTicks();
                (isBlast() ? SecuritySounds.BLAST_SETTLE : SecuritySounds.DOOR_SETTLE).play(level, pos);
                sync();
            }
        } else if (!opening && openTicks > 0) {
            openTicks--;
            if (openTicks == 0) {
                (isBlast() ? SecuritySounds.BLAST_SETTLE : SecuritySounds.DOOR_SETTLE).play(level, pos);
                sync();
            }
        } else if (openTicks > duration) {
            openTicks = duration; // the duration shrank below the current progress
        }

        // Resident auto-pass: skipped while the door is opening for any other reason.
        if (!opening || openedByResident) {
            tickResidents(serverLevel, pos, state, door, installation, linked, lockdown);
        }

        // Lockdown is checked first, so it closes an unprivileged open even when redstone or a
        // resident is holding the door.
        if (isFullyOpen()) {
            // Lockdown may close the open door; otherwise the auto-close timer runs,
            // except for a redstone-held open.
            if (DoorRules.lockdownCloses(lockdown, openedPrivileged)) {
                close();
            } else if (!openedByRedstone && autoCloseTicks > 0 && --autoCloseTicks == 0) {
                close();
            }
        }

        boolean redstoneActive = redstoneMode == RedstoneMode.OPEN_WHILE_POWERED
                && NeroSecurityConfig.doorRedstoneAllowed();
        if (!redstoneActive) {
            // Redstone control is off: nothing keeps the door open on its behalf.
            openedByRedstone = false;
        } else {
            // Open while any part is powered.
            boolean powered = door.anyPartPowered(level, pos, state.getValue(AbstractSecurityDoorBlock.FACING));
            if (!opening && DoorRules.redstoneMayOpen(redstoneMode, true, powered,
                    lockdown, hasPowerToOpen())) {
                startOpening(null, false, linked ? installation : null);
                // startOpening clears openedByRedstone, so the flag has to be set after the call;
                // the other order leaves a redstone open that never closes when the signal drops.
                openedByRedstone = true;
            } else if (!powered && opening && openedByRedstone) {
                // The signal dropped: a redstone-held open closes at once.
                close();
            }
        }

        // Power-lost edge: one event per transition.
        boolean starved = NeroSecurityConfig.doorsRequirePower()
                && energy.getAmount() < NeroSecurityConfig.doorOpenCost();
        // POWER_LOST fires once for each starved period, and only while the door is linked. The
        // latch resets when power returns even if the door is unlinked.
        if (linked && starved && !powerLostReported) {
            powerLostReported = true;
            setChanged();
            publish(SecurityEventType.POWER_LOST, installation, serverLevel, null);
        } else if (!starved && powerLostReported) {
            powerLostReported = false;
            setChanged();
        }

        // Push render-snapshot changes after the animation step.
        updateVisuals(level, pos, door, linked, lockdown);
    }

    /**
     * Resident auto-pass, run once every {@link #RESIDENT_SCAN_TICKS} ticks with a per-position
     * phase. Opens the door when a tagged resident mob is in reach and the rules allow it, or
     * keeps an already fully open door from auto-closing. The claim check runs only once a
     * resident is in reach.
     */
    private void tickResidents(ServerLevel serverLevel, BlockPos pos, BlockState state,
                               AbstractSecurityDoorBlock door, @Nullable Installation installation,
                               boolean linked, boolean lockdown) {
        // Offset by position so doors don't all scan on the same tick.
        if (Math.floorMod(serverLevel.getGameTime() + pos.asLong(), (long) RESIDENT_SCAN_TICKS) != 0L) {
            return;
        }
        // The first check passes true for the claim argument so that the claim lookup and the
        // entity search are skipped when the other rules already fail. The real claim result is
        // checked further down.
        boolean enabled = DoorRules.residentsPassEnabled(linked, residentsPass);
        // An unlinked door is treated as powered here; only a linked door has to pass the motor
        // gate.
        boolean power = !linked || hasPowerToOpen();
        if (!DoorRules.residentMayOpen(enabled, lockdown, power, true)) {
            return;
        }
        // An empty resident tag skips the entity search.
        if (!BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(SecurityTags.DOOR_RESIDENTS).iterator().hasNext()) {
            return; // no entity types are tagged as residents
        }
        if (!residentInReach(serverLevel, pos, state, door)) {
            return;
        }
        if (!DoorRules.residentMayOpen(enabled, lockdown, power, ClaimChecks.isProtected(serverLevel, pos))) {
            return;
        }
        // A door that is still animating open is left alone; the door is held open only once it is
        // fully open.
        if (!opening) {
            startOpening(null, false, installation);
            // Same ordering as the redstone case: startOpening resets openedByResident, so it is
            // set only after the call returns.
            openedByResident = true;
        } else if (isFullyOpen()) {
            // A resident is still in reach: hold the door open.
            autoCloseTicks = Math.max(autoCloseTicks, NeroSecurityConfig.doorAutoCloseTicks());
        }
    }

    /** Whether any living, non-player resident entity is within reach of this door's parts. */
    private static boolean residentInReach(ServerLevel serverLevel, BlockPos controller,
                                           BlockState state, AbstractSecurityDoorBlock door) {
        // One box enclosing every part, widened horizontally by the reach.
        List<BlockPos> parts = door.partPositions(controller, state.getValue(AbstractSecurityDoorBlock.FACING));
        // All parts share one box. Height is not widened, only X and Z.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : parts) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // Example: parts at x 0..1 and y 64..65 give a box from x -1.5 to 3.5 and from y 64 to 66.
        AABB box = new AABB(
                minX - RESIDENT_REACH, minY, minZ - RESIDENT_REACH,
                maxX + 1 + RESIDENT_REACH, maxY + 1, maxZ + 1 + RESIDENT_REACH);
        // Players and dead entities never count as residents.
        return !serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                entity -> !(entity instanceof Player)
                        && entity.isAlive()
                        && BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType())
                                .is(SecurityTags.DOOR_RESIDENTS))
                .isEmpty();
    }

    /**
     * Pushes the current render snapshot to clients without ticking.
     *
     * @param serverLevel the level this entity lives in
     */
    public void refreshVisual(ServerLevel serverLevel) {
        // A removed entity, or a block that is no longer a door, sends nothing.
        if (isRemoved() || !(getBlockState().getBlock() instanceof AbstractSecurityDoorBlock door)) {
            return;
        }
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(devicePos(serverLevel)).orElse(null);
        updateVisuals(serverLevel, worldPosition, door, installation != null, lockdownActive(installation));
    }

    private boolean isBlast() {
        return getBlockState().getBlock() instanceof BlastDoorBlock;
    }

    /**
     * Publishes the render snapshot. The animating and sealed block-state bits are updated
     * directly. The snapshot fields are sent with a sync only when they changed, at most once
     * per {@value #VISUAL_SYNC_MIN_TICKS} ticks, except for the first send and seal changes,
     * which go out at once.
     */
    private void updateVisuals(Level level, BlockPos pos, AbstractSecurityDoorBlock door,
                               boolean linked, boolean lockdown) {
        boolean sealed = lockdown;
        boolean animating = DoorRules.animating(opening, openTicks);
        BlockState now = level.getBlockState(pos);
        // The block-state bits are touched only while the block at this position is still this
        // door.
        if (now.getBlock() == door) {
            boolean wasSealed = now.getValue(AbstractSecurityDoorBlock.SEALED);
            if (now.getValue(AbstractSecurityDoorBlock.ANIMATING) != animating
                    || wasSealed != sealed) {
                door.setVisual(level, pos, animating, sealed);
                // Clamp sound only when the sealed state actually changed.
                if (wasSealed != sealed) {
                    (sealed ? SecuritySounds.CLAMP : SecuritySounds.UNCLAMP).play(level, pos);
                }
            }
        }

        AccessLevel minLevel = settings.minLevel();
        boolean recording = VisualState.recording(linked,
                NeroSecurityConfig.isAuditLogEnabled());
        boolean powerLow = DoorRules.powerLow(linked,
                NeroSecurityConfig.doorsRequirePower(), energy.getAmount(),
                NeroSecurityConfig.doorOpenCost());
        int hardness = modules.count(SecurityModule.HARDNESS);

        boolean changed = !visualSent
                || minLevel != visualMinLevel
                || recording != visualRecording
                || powerLow != visualPowerLow
                || sealed != visualSealed
                || hardness != visualHardness;
        if (!changed) {
            return;
        }
        long time = level.getGameTime();
        boolean urgent = !visualSent || sealed != visualSealed;
        // The time >= visualSentAt guard lets a send through when game time has moved backwards.
        // Example: sent at tick 100, a change at tick 105 waits, and tick 110 sends it.
        if (!urgent && visualSentAt != Long.MIN_VALUE
                && time - visualSentAt < VISUAL_SYNC_MIN_TICKS && time >= visualSentAt) {
            return; // inside the throttle window: a later tick sends the latest state
        }
        // The snapshot fields change only when a sync is actually sent. A throttled change
        // therefore still differs on the next tick and is retried.
        visualSent = true;
        visualSentAt = time;
        visualMinLevel = minLevel;
        visualRecording = recording;
        visualPowerLow = powerLow;
        visualSealed = sealed;
        visualHardness = hardness;
        sync();
    }

    /** Starts opening: drains the open cost, plays the sound, and publishes {@code DOOR_OPENED} when linked. */
    private void startOpening(@Nullable UUID actor, boolean privileged, @Nullable Installation installation) {
        // Every open clears all three source flags; a caller marks its source after this returns,
        // and a player open leaves all of them false.
        opening = true;
        // A door closed on this tick still stands at full open: one step back, so the next tick
        // marks it open and arms the auto-close.
        openTicks = Math.min(openTicks, openDuration() - 1);
        openedPrivileged = privileged;
        openedByRedstone = false;
        openedByResident = false;
        int cost = NeroSecurityConfig.doorOpenCost();
        // The open cost is taken whenever some energy is stored, even on an unlinked door and even
        // when power gating is off.
        if (cost > 0 && energy.getAmount() > 0L) {
            energy.consume(cost);
        }
        // The sync is sent before the sound and the event, so clients see opening=true on the same
        // tick.
        sync();
        if (level != null) {
            (isBlast() ? SecuritySounds.BLAST_OPEN : SecuritySounds.DOOR_OPEN).play(level, worldPosition);
        }
        if (installation != null && level instanceof ServerLevel serverLevel) {
            publish(SecurityEventType.DOOR_OPENED, installation, serverLevel, actor);
        }
    }

    /** Closes the door: syncs if it was moving or open, and plays the closing sound if it was opening. */
    public void close() {
        // A door that is already shut and not opening does not sync again. A door that is closing
        // does not replay the close sound.
        boolean wasMoving = opening || openTicks > 0;
        boolean wasOpening = opening; // the closing sound plays only when the door was opening
        opening = false;
        autoCloseTicks = 0;
        openedPrivileged = false;
        openedByRedstone = false;
        openedByResident = false;
        if (level != null && getBlockState().getBlock() instanceof AbstractSecurityDoorBlock door) {
            door.setOpen(level, worldPosition, false);
        }
        if (wasMoving) {
            sync();
        }
        if (wasOpening && level != null) {
            (isBlast() ? SecuritySounds.BLAST_CLOSE : SecuritySounds.DOOR_CLOSE).play(level, worldPosition);
        }
    }

    /**
     * Marks the entity dirty and, on the server, stamps {@link #changedAt} and sends a block
     * update to clients.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // The server stamps changedAt here. It reaches clients as SyncTime in the update tag,
            // and loadAdditional reads it back there.
            changedAt = level.getGameTime();
            BlockState state = getBlockState();
            // The old and new state passed are the same, so only clients are notified and the
            // block state is not changed.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Handles a right-click on the door. Sneaking opens the settings menu. An unlinked door
     * simply toggles. A linked door resolves {@code AccessAction.OPEN}; a denial or a failed
     * power gate gives deny feedback and a rate-limited {@code DOOR_DENIED}, otherwise the door
     * toggles.
     */
    public void use(ServerPlayer player, boolean sneaking) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        DevicePos at = devicePos(serverLevel);
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(at).orElse(null);

        // Sneaking goes to the settings menu before any link or access check for opening.
        if (sneaking) {
            openSettings(player, installation, at);
            return;
        }

        // An unlinked door toggles for anyone, without an access check or the power gate.
        if (installation == null) {
            if (opening) {
                close();
            } else {
                startOpening(null, false, null);
            }
            return;
        }

        AccessDecision decision = AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.OPEN, settings.minLevel(), at, settings.grantingSources());

        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            SecurityDevice.denyFeedback(player, worldPosition);
            denied(player, installation, serverLevel);
            return;
        }

        // The power gate runs after the access check. A power failure is also logged as
        // DOOR_DENIED and shares the same cooldown.
        if (!DoorRules.passesPowerGate(decision, hasPowerToOpen())) {
            VersionCompat.overlay(player, Component.translatable("door.nerosecurity.no_power"));
            SecurityDevice.denyFeedback(player, worldPosition);
            denied(player, installation, serverLevel);
            return;
        }

        SecurityDevice.acceptFeedback(player, worldPosition);
        // Using a door that is opening or open, even mid-animation, closes it.
        if (opening) {
            close();
        } else {
            startOpening(player.getUUID(), DoorRules.isPrivileged(decision), installation);
        }
    }

    /**
     * Opens the access-settings menu. An unlinked door only shows an overlay; a linked one
     * requires the {@link #resolveConfigure} decision to allow it.
     */
    private void openSettings(ServerPlayer player, @Nullable Installation installation, DevicePos at) {
        if (installation == null) {
            VersionCompat.overlay(player, Component.translatable("device.nerosecurity.unlinked"));
            return;
        }
        AccessDecision decision = resolveConfigure(player, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            SecurityDevice.denyFeedback(player, worldPosition);
            return;
        }
        DoorPayloadHandlers.sendSnapshot(player, this, installation, decision);
        MenuOpener.open(player, this);
    }

    /**
     * Builds the {@code CONFIGURE_DEVICE} decision: PUBLIC without an installation, OFFICER
     * with one, and no granting sources.
     */
    public static AccessDecision resolveConfigure(ServerPlayer player, @Nullable Installation installation, DevicePos at) {
        // An unlinked door lets PUBLIC configure it. A linked door requires OFFICER.
        AccessLevel required = installation == null ? AccessLevel.PUBLIC : AccessLevel.OFFICER;
        return AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.CONFIGURE_DEVICE, required, at, null);
    }

    /** Denial side effect: cooldown check, opportunistic prune, cooldown stamp, then {@code DOOR_DENIED} for the player. */
    private void denied(ServerPlayer player, Installation installation, ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        UUID actor = player.getUUID();
        long last = deniedAt.getOrDefault(actor, Long.MIN_VALUE);
        int cooldown = NeroSecurityConfig.doorDeniedEventCooldownTicks();
        if (!DoorRules.deniedEventDue(last, now, cooldown)) {
            return;
        }
        // The sweep runs only when an event is due and the map holds 32 or more entries. Example:
        // with a cooldown of 100 at tick 1000, a stamp at 850 is removed and one at 950 is kept.
        // If every entry is still within its cooldown, the map keeps growing.
        if (deniedAt.size() >= COOLDOWN_PRUNE_SIZE) {
            deniedAt.values().removeIf(at -> now - at >= cooldown);
        }
        deniedAt.put(actor, now);
        publish(SecurityEventType.DOOR_DENIED, installation, serverLevel, actor);
    }

    /**
     * A player broke the door. Marks the break as a player's and publishes
     * {@code DOOR_FORCED} when that player would not have been allowed to open the door.
     */
    public void onPlayerBreak(ServerPlayer player) {
        // The flag is set before any other check. preRemoveSideEffects then skips the
        // unconditional DOOR_FORCED for every player break, linked or not.
        brokenByPlayer = true;
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        DevicePos at = devicePos(serverLevel);
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(at).orElse(null);
        if (installation == null) {
            return;
        }
        // The power gate is not part of this judgement. A player who could open the door but lacks
        // motor power does not count as forcing it.
        AccessDecision decision = AccessResolver.DEFAULT.resolve(player, installation,
                AccessAction.OPEN, settings.minLevel(), at, settings.grantingSources());
        if (!decision.allowed()) {
            publish(SecurityEventType.DOOR_FORCED, installation, serverLevel, player.getUUID());
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Modules drop before the link check, so an unlinked door also returns them.
        Containers.dropContents(serverLevel, pos, modules.items());

        MinecraftServer server = serverLevel.getServer();
        DevicePos at = devicePos(serverLevel);
        Installation installation = SecurityInstallations.get(server).atDevice(at).orElse(null);
        if (installation == null) {
            return;
        }

        // A player break was already judged in onPlayerBreak; any other removal is forced.
        if (!brokenByPlayer) {
            // The event is published before the unlink while the door still belongs to the
            // installation.
            publish(SecurityEventType.DOOR_FORCED, installation, serverLevel, null);
        }

        InstallationService.unlinkByLoss(server, installation, at);
    }

    /** Clears the denial cooldowns on removal. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal drops every denial cooldown.
        deniedAt.clear();
    }

    /** Publishes one door event at the controller's {@code DevicePos}, after the recording notice. */
    private void publish(SecurityEventType type, Installation installation, ServerLevel serverLevel, @Nullable UUID actor) {
        // The notice is sent before the event is published, for every door event including ones
        // with a null actor.
        RecordingNotice.noticeBeforeLogging(serverLevel.getServer(), actor, installation);
        SecurityEventBus.publish(SecurityEvent.of(type,
                installation.id(), devicePos(serverLevel), actor, System.currentTimeMillis()));
    }

    // ─────────────────────────── Persistence ──────────────────────────────

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The render snapshot, duration and sync time are not saved here. They only travel in the
        // update tag.
        settings.save(output.child(KEY_SETTINGS));
        output.putString(KEY_REDSTONE, redstoneMode.serializedName());
        output.putBoolean(KEY_RESIDENTS_PASS, residentsPass);
        modules.save(output.child(KEY_MODULES));
        output.putInt(KEY_OPEN_TICKS, openTicks);
        output.putBoolean(KEY_OPENING, opening);
        output.putInt(KEY_AUTO_CLOSE, autoCloseTicks);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        if (sideConfig != null) {
            // The input-only routing is reapplied on load without marking the entity dirty. The
            // next tick does mark it dirty if it changed anything.
            InputOnlyEnergy.enforceInputOnly(sideConfig.config());
        }
        settings = DeviceAccessSettings.load(input.childOrEmpty(KEY_SETTINGS));
        redstoneMode = RedstoneMode.byName(input.getStringOr(KEY_REDSTONE, ""));
        residentsPass = input.getBooleanOr(KEY_RESIDENTS_PASS, false);
        modules.load(input.childOrEmpty(KEY_MODULES));
        // Negative saved values are clamped to 0.
        openTicks = Math.max(0, input.getIntOr(KEY_OPEN_TICKS, 0));
        opening = input.getBooleanOr(KEY_OPENING, false);
        autoCloseTicks = Math.max(0, input.getIntOr(KEY_AUTO_CLOSE, 0));
        // Client-sync fields, written by getUpdateTag.
        clientDuration = input.getIntOr(KEY_DURATION, -1);
        changedAt = input.getLongOr(KEY_SYNC_TIME, 0L);
        visualMinLevel = AccessLevel.byName(input.getStringOr(KEY_MIN_LEVEL, ""))
                .orElse(AccessLevel.MEMBER);
        visualRecording = input.getBooleanOr(KEY_RECORDING, false);
        visualPowerLow = input.getBooleanOr(KEY_POWER_LOW, false);
        visualSealed = input.getBooleanOr(KEY_SEALED, false);
        visualHardness = Math.max(0, input.getIntOr(KEY_HARDNESS, 0));
        // After any load the first snapshot the server evaluates is sent without throttling.
        visualSent = false; // the next evaluated snapshot is sent unconditionally
    }

    // ─────────────────────────── Client sync ──────────────────────────────

    /** Sends the {@link #getUpdateTag} contents on every block update. */
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The animation state and render snapshot sent to clients. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(KEY_OPEN_TICKS, openTicks);
        tag.putBoolean(KEY_OPENING, opening);
        tag.putLong(KEY_SYNC_TIME, changedAt);
        // The duration is computed on the server, so clients get the upgrade-scaled value without
        // reading the module slots.
        tag.putInt(KEY_DURATION, openDuration());
        tag.putString(KEY_MIN_LEVEL, visualMinLevel.jsonName());
        tag.putBoolean(KEY_RECORDING, visualRecording);
        tag.putBoolean(KEY_POWER_LOW, visualPowerLow);
        tag.putBoolean(KEY_SEALED, visualSealed);
        tag.putInt(KEY_HARDNESS, visualHardness);
        return tag;
    }

    // ─────────────────────────── Menu ─────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("door.nerosecurity.title");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SecurityDoorMenu(containerId, inventory, this);
    }
}
