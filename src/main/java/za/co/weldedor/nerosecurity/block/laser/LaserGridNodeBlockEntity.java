package za.co.weldedor.nerosecurity.block.laser;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.sideconfig.SideConfigComponent;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.energy.InputOnlyEnergy;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.sensor.SensorMenuHost;
import za.co.weldedor.nerosecurity.menu.sensor.SensorSettingsMenu;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDamageTypes;
import za.co.weldedor.nerosecurity.sensor.SensorPermission;
import za.co.weldedor.nerosecurity.sensor.SensorSettings;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * The laser grid node: owns the range module slots, the input-only energy side config, the
 * sensor settings and the partner link. Partner and last trip time are synced to clients for
 * the beam render.
 */
public class LaserGridNodeBlockEntity extends AbstractMachineBlockEntity implements SensorMenuHost {
    /** Range module slots. */
    public static final int MODULE_SLOTS = 2;
    public static final int MAX_TRANSFER = 1000;
    /** Cap on entities handled per scan. */
    public static final int MAX_ENTITIES_PER_SCAN = 32;
    /** Minimum gap in ticks between trip-driven client syncs. */
    public static final int TRIP_SYNC_MIN_TICKS = 10;

    private static final String KEY_SETTINGS = "Settings";
    private static final String KEY_MODULES = "Modules";
    private static final String KEY_HAS_PARTNER = "HasPartner";
    private static final String KEY_PARTNER = "Partner";
    private static final String KEY_TRIP_AT = "TripAt";
    private static final String KEY_ARMED = "Armed";

    private SensorSettings settings = SensorSettings.DEFAULT;
    private final SecurityModuleSlots modules = new SecurityModuleSlots(MODULE_SLOTS,
            EnumSet.of(SecurityModule.RANGE), this::onModulesChanged);

    /** Server-only link. */
    @Nullable
    private BlockPos partner;
    /** Forces a re-pair on the next tick; set on module changes, on load and on demand. */
    private boolean pairDirty = true;
    /**
     * One map per node, keyed by entity UUID; it is cleared in setRemoved.
     */
    private final LaserTripCooldowns cooldowns = new LaserTripCooldowns();
    /** Debounce for {@link SecurityEventType#POWER_LOST}; cleared once power returns. */
    private boolean powerLostReported;
    /** When true, removal came from a player breaking the node. */
    private boolean brokenByPlayer;
    /** Game time of the last trip, synced to clients. */
    private long lastTripAt = Long.MIN_VALUE;
    /** Game time of the last trip sync; throttled by {@link #TRIP_SYNC_MIN_TICKS}. */
    private long lastTripSyncAt = Long.MIN_VALUE;
    /** Round-robin cursor so entities over the per-scan budget are not always skipped. */
    private int sweepOffset;

    /** Client mirror of the server-side partner, synced for the beam render. */
    @Nullable
    private BlockPos clientPartner;
    /** Client mirror of {@link #lastTripAt}. */
    private long clientTripAt = Long.MIN_VALUE;

    public LaserGridNodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, NeroSecurityConfig.laserEnergyCapacity(), MAX_TRANSFER, 0,
                stack -> null);
        // Installed in the constructor so the first tick and load both have a config to keep
        // input-only.
        installSideConfig(InputOnlyEnergy.sideConfig());
    }

    /**
     * Not exposed through this accessor; the installed side config is kept input-only by
     * {@link #enforceEnergyRouting}.
     */
    @Nullable
    public SideConfigComponent sideConfig() {
        return null;
    }

    private void enforceEnergyRouting() {
        // setChanged runs only when enforceInputOnly reports a change, so an already input-only
        // config does not dirty the block every tick.
        if (sideConfig != null && InputOnlyEnergy.enforceInputOnly(sideConfig.config())) {
            setChanged();
        }
    }

    @Override
    public SensorSettings sensorSettings() {
        return settings;
    }

    @Override
    public void setSensorSettings(SensorSettings newSettings) {
        // A null argument falls back to DEFAULT, so settings is never null when saved or when
        // minLevel() is read.
        this.settings = newSettings == null ? SensorSettings.DEFAULT : newSettings;
        setChanged();
    }

    /** Restores {@link SensorSettings#DEFAULT}. */
    public void resetSettings() {
        setSensorSettings(SensorSettings.DEFAULT);
    }

    @Override
    public boolean armed() {
        // Server-side the state is computed live; on the client the blockstate mirror is read.
        if (level instanceof ServerLevel serverLevel) {
            // This matches the armed flag in serverTick, but it is computed live rather than read
            // from the blockstate, which may lag by a tick.
            return installation(serverLevel) != null && partner != null && powered();
        }
        BlockState state = getBlockState();
        // The hasProperty guard makes a state without ARMED read as unarmed instead of throwing.
        return state.hasProperty(LaserGridNodeBlock.ARMED) && state.getValue(LaserGridNodeBlock.ARMED);
    }

    @Override
    public long energyAmount() {
        return energy.getAmount();
    }

    @Override
    public long energyCapacity() {
        return energy.getCapacity();
    }

    @Override
    public boolean isLaser() {
        return true;
    }

    @Override
    public BlockEntity sensorBlockEntity() {
        return this;
    }

    @Override
    public SecurityModuleSlots modules() {
        return modules;
    }

    /** True once a partner link exists; the arm state additionally requires power and a link. */
    @Override
    public boolean paired() {
        return beamPartner() != null;
    }

    @Nullable
    public BlockPos beamPartner() {
        // Clients read the mirror filled from the update tag; the server field itself is never
        // read there.
        return level != null && level.isClientSide() ? clientPartner : partner;
    }

    public long lastTripGameTime() {
        return level != null && level.isClientSide() ? clientTripAt : lastTripAt;
    }

    /** Effective beam length for the current module count. */
    public int range() {
        // Example with base 8 and max 16: one module gives 12, two give 16, three are still capped
        // at 16.
        return LaserPairing.range(NeroSecurityConfig.laserBaseRange(), NeroSecurityConfig.laserMaxRange(),
                modules.count(SecurityModule.RANGE));
    }

    public void markPairDirty() {
        pairDirty = true;
    }

    private void onModulesChanged() {
        setChanged();
        pairDirty = true;
    }

    private boolean powered() {
        int draw = NeroSecurityConfig.laserPowerPerTick();
        // A draw of 0 or less means the node is always powered; with a draw of 5, a store of 4 is
        // unpowered.
        return draw <= 0 || energy.getAmount() >= draw;
    }

    @Nullable
    private Installation installation(ServerLevel serverLevel) {
        return SecurityInstallations.get(serverLevel.getServer())
                .atDevice(DevicePos.of(serverLevel, worldPosition))
                .orElse(null);
    }

    protected void serverTick(Level level, BlockPos pos, BlockState state) {
        enforceEnergyRouting();
        // enforceEnergyRouting has already run, so routing stays input-only even when this returns
        // early.
        if (!(level instanceof ServerLevel serverLevel) || !(state.getBlock() instanceof LaserGridNodeBlock)) {
            return;
        }
        final long now = level.getGameTime();
        final long key = pos.asLong();
        final Direction facing = state.getValue(LaserGridNodeBlock.FACING);
        final Installation installation = installation(serverLevel);

        // Re-pair when marked dirty or on the staggered pairing interval.
        if (pairDirty || LaserPairing.pairDue(now, key)) {
            pairDirty = false;
            // With no installation the partner is cleared; only nodes confirmed by
            // sameInstallation can pair.
            setPartner(installation == null ? null : LaserPairing.findPartner(level, pos, facing, range(),
                    at -> sameInstallation(serverLevel, installation, at)));
        }

        boolean linked = installation != null;
        boolean powered = powered();
        // This uses the energy before this tick's draw, so a store holding exactly one tick's draw
        // stays armed this tick and drops next tick.
        boolean armed = linked && partner != null && powered;
        if (state.getValue(LaserGridNodeBlock.ARMED) != armed) {
            // Mirror the arm state into the blockstate for clients.
            level.setBlock(pos, state.setValue(LaserGridNodeBlock.ARMED, armed), Block.UPDATE_ALL);
        }

        // The armed beam draws power every tick.
        int draw = NeroSecurityConfig.laserPowerPerTick();
        if (armed && draw > 0) {
            energy.consume(draw);
        }
        // POWER_LOST is reported once per outage of a linked node.
        if (linked && !powered && !powerLostReported) {
            // Only a linked node reports. The flag clears as soon as power is back, so the next
            // outage reports again.
            powerLostReported = true;
            publish(SecurityEventType.POWER_LOST, installation, serverLevel, null);
        } else if (powered && powerLostReported) {
            powerLostReported = false;
        }

        // Past this point partner and installation are non-null, because armed requires both.
        if (!armed || !LaserPairing.scanDue(now, key, NeroSecurityConfig.laserScanIntervalTicks())) {
            return;
        }
        BlockPos other = partner;
        BlockState otherState = level.getBlockState(other);
        if (!(otherState.getBlock() instanceof LaserGridNodeBlock)
                || otherState.getValue(LaserGridNodeBlock.FACING) != facing.getOpposite()) {
            // Something else now sits at the last-known partner; re-pair before sweeping.
            pairDirty = true;
            return;
        }
        if (!sameInstallation(serverLevel, installation, other)) {
            // The cached partner now belongs to another installation; re-pair.
            pairDirty = true;
            return;
        }
        // Unarmed nodes return before this point, so an armed end always takes the sweep.
        if (!LaserPairing.sweeps(key, other.asLong(), otherState.getValue(LaserGridNodeBlock.ARMED))) {
            return; // the partner polices the shared beam
        }
        sweep(serverLevel, installation, other, now);
    }

    /** Whether the device at {@code other} belongs to the same installation. */
    private static boolean sameInstallation(ServerLevel serverLevel, Installation installation,
            BlockPos other) {
        return SecurityInstallations.get(serverLevel.getServer())
                .atDevice(DevicePos.of(serverLevel, other))
                .map(found -> found.id().equals(installation.id()))
                .orElse(false);
    }

    /**
     * Scans the beam for living entities, reports intruders (subject to the per-entity
     * cooldown) and damages those {@link LaserDamageRule} allows.
     */
    private void sweep(ServerLevel serverLevel, Installation installation, BlockPos other, long now) {
        if (worldPosition.distManhattan(other) <= 1) {
            return; // adjacent pair: no gap to sweep
        }
        AABB box = LaserPairing.beamBox(worldPosition, other);
        // Spectators and non-living entities are filtered out before the budget applies, so they
        // never use a slot.
        List<Entity> found = serverLevel.getEntities((Entity) null, box,
                entity -> entity instanceof LivingEntity && !entity.isSpectator());
        int size = found.size();
        if (size == 0) {
            return;
        }
        MinecraftServer server = serverLevel.getServer();
        DevicePos at = DevicePos.of(serverLevel, worldPosition);
        int cooldown = NeroSecurityConfig.laserTripCooldownTicks();
        double damage = NeroSecurityConfig.laserTripDamage();
        // Budget cap with a rotating start so entities beyond the cap get their turn.
        int limit = Math.min(size, MAX_ENTITIES_PER_SCAN);
        // Example with 40 entities: the first scan takes indices 0 to 31, and the next starts at
        // 32 and wraps through 0 to 23. floorMod keeps start non-negative even after sweepOffset
        // overflows.
        int start = size > limit ? Math.floorMod(sweepOffset, size) : 0;
        sweepOffset += limit;
        boolean tripped = false;
        for (int i = 0; i < limit; i++) {
            Entity entity = found.get((start + i) % size);
            SensorPermission.Sensed sensed = SensorPermission.describe(entity);
            // The node's own settings go into the classification, so they decide who counts as an
            // intruder.
            SensorPermission.Classification verdict = SensorPermission.classify(AccessResolver.DEFAULT,
                    server, installation, at, sensed, settings);
            // Only intruders are stamped, so vetted entities never enter the cooldown map. An
            // intruder still within its cooldown is neither reported nor damaged.
            if (verdict != SensorPermission.Classification.INTRUDER
                    || !cooldowns.tryTrip(entity.getUUID(), now, cooldown)) {
                continue;
            }
            tripped = true;
            if (entity instanceof ServerPlayer player) {
                // A player receives the notice through its own handle before publish logs the
                // trip.
                RecordingNotice.noticeBeforeLogging(player, installation);
            }
            publish(SecurityEventType.LASER_TRIPPED, installation, serverLevel,
                    SensorPermission.loggedActor(sensed));
            // Damage follows the report. A damage setting of 0 stops the harm, but trips are still
            // logged.
            if (damage > 0 && LaserDamageRule.mayHarm(installation, sensed.subject())) {
                // If the laser damage type is absent from the registry, ifPresent skips the hit
                // and the trip still counts.
                serverLevel.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .get(NeroSecurityDamageTypes.LASER)
                        .ifPresent(type -> entity.hurtServer(serverLevel,
                                new DamageSource(type), (float) damage));
            }
        }
        if (tripped) {
            // The sound plays once per scan, however many entities tripped.
            SecuritySounds.LASER_TRIP.play(serverLevel, worldPosition);
            lastTripAt = now;
            // The MIN_VALUE check is needed because now - Long.MIN_VALUE overflows to a negative
            // value and would block the first sync. Example: trips at 100, 105 and 112 sync at 100
            // and 112, while lastTripAt still records 105.
            if (lastTripSyncAt == Long.MIN_VALUE
                    || now - lastTripSyncAt >= TRIP_SYNC_MIN_TICKS) {
                lastTripSyncAt = now;
                sync();
            }
        }
    }

    private void setPartner(@Nullable BlockPos found) {
        // This is a null-safe equality check: an unchanged partner returns without sending a
        // client update.
        if (found == null ? partner == null : found.equals(partner)) {
            return;
        }
        this.partner = found;
        sync();
    }

    /** Pushes current state out to tracking clients without marking the chunk dirty for disk. */
    private void sync() {
        // The update goes only to clients with no setChanged, since neither the partner nor the
        // trip time is saved.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Player break: marks the removal as player-caused and reports it as forced when the player
     * lacks OPEN access to the linked installation.
     */
    public void onPlayerBreak(ServerPlayer player) {
        // This is set before any early return, so preRemoveSideEffects never reports this removal
        // as a forced one with no actor.
        brokenByPlayer = true;
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Installation installation = installation(serverLevel);
        if (installation == null) {
            return;
        }
        // A player without OPEN access at the node's minimum level is logged as the actor of a
        // forced removal; an allowed player breaks the node silently.
        AccessDecision decision = AccessResolver.DEFAULT.resolve(player, installation, AccessAction.OPEN,
                settings.minLevel(), DevicePos.of(serverLevel, worldPosition), null);
        if (!decision.allowed()) {
            publish(SecurityEventType.DEVICE_FORCED, installation, serverLevel, player.getUUID());
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Modules drop before the installation lookup, so they also drop from an unlinked node.
        Containers.dropContents(serverLevel, pos, modules.items());
        DevicePos at = DevicePos.of(serverLevel, pos);
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(at).orElse(null);
        if (installation == null) {
            return;
        }
        if (!brokenByPlayer) {
            // Removed without a player break: report it as forced with no actor.
            publish(SecurityEventType.DEVICE_FORCED, installation, serverLevel, null);
        }
        // Unlinking comes after publishing, so the event goes out while the device is still part
        // of the installation.
        InstallationService.unlinkByLoss(serverLevel.getServer(), installation, at);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // This releases the cooldown map and the link once the node leaves the level.
        cooldowns.clear();
        partner = null;
    }

    private void publish(SecurityEventType type, Installation installation,
            ServerLevel serverLevel, @Nullable UUID actor) {
        // The recording notice goes out before the event is logged.
        RecordingNotice.noticeBeforeLogging(serverLevel.getServer(), actor, installation);
        // The event time is wall-clock milliseconds, unlike the game-tick times used for trips and
        // cooldowns.
        SecurityEventBus.publish(SecurityEvent.of(type, installation.id(),
                DevicePos.of(serverLevel, worldPosition), actor, System.currentTimeMillis()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Partner and trip time are left out of the save; after load the partner is rebuilt by
        // re-pairing.
        settings.save(output.child(KEY_SETTINGS));
        modules.save(output.child(KEY_MODULES));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A stored config with non-input sides is reset here, before the first tick runs.
        if (sideConfig != null) {
            InputOnlyEnergy.enforceInputOnly(sideConfig.config());
        }
        settings = SensorSettings.load(input.childOrEmpty(KEY_SETTINGS));
        modules.load(input.childOrEmpty(KEY_MODULES));
        // The server link is not persisted; the client mirrors come from the update tag.
        clientPartner = input.getBooleanOr(KEY_HAS_PARTNER, false) ? BlockPos.of(input.getLongOr(KEY_PARTNER, 0L)) : null;
        clientTripAt = input.getLongOr(KEY_TRIP_AT, Long.MIN_VALUE);
        // Forces a re-pair on the first tick, because the server link is never restored from disk.
        pairDirty = true;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag is built fresh without super's data, so clients receive only the arm state, the
        // partner and the trip time.
        CompoundTag tag = new CompoundTag();
        BlockState state = getBlockState();
        tag.putBoolean(KEY_ARMED, state.hasProperty(LaserGridNodeBlock.ARMED)
                && state.getValue(LaserGridNodeBlock.ARMED));
        // HasPartner separates "no partner" from a partner packed as 0, which the 0L fallback on
        // load would otherwise match.
        tag.putBoolean(KEY_HAS_PARTNER, partner != null);
        if (partner != null) {
            tag.putLong(KEY_PARTNER, partner.asLong());
        }
        // Long.MIN_VALUE is sent when the node has never tripped.
        tag.putLong(KEY_TRIP_AT, lastTripAt);
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("sensor.nerosecurity.title.laser");
    }

    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SensorSettingsMenu(containerId, inventory, this);
    }
}
