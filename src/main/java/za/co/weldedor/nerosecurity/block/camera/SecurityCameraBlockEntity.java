package za.co.weldedor.nerosecurity.block.camera;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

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
import za.co.weldedor.nerosecurity.sensor.SensorPermission;
import za.co.weldedor.nerosecurity.sensor.SensorSettings;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * Security Camera block entity.
 *
 * <p>The <strong>line of sight</strong> sensor: on its scan cadence it checks
 * a view cone for living targets and runs them through the shared sensor
 * permission classification. Targets in clear sight are reported through the
 * recording-notice gate, and the device points at the nearest confirmed mover
 * (yaw/pitch quantised and synced only when it changes). State (armed,
 * rotation) syncs through block update packets.
 */
public class SecurityCameraBlockEntity extends AbstractMachineBlockEntity implements SensorMenuHost {

    /** Module slots — one (range). */
    public static final int MODULE_SLOTS = 1;

    /** Per-tick energy throughput. */
    public static final int MAX_TRANSFER = 1_000;

    private static final String KEY_SETTINGS = "Settings";
    private static final String KEY_MODULES = "Modules";
    private static final String KEY_ARMED = "Armed";
    private static final String KEY_HAS_LOOK = "HasLook";
    private static final String KEY_LOOK_YAW = "LookYaw";
    private static final String KEY_LOOK_PITCH = "LookPitch";
    private static final String KEY_SEEN_AT = "SeenAt";
    private static final String KEY_SWEEP = "Sweep";

    private SensorSettings settings = SensorSettings.DEFAULT;
    private final SecurityModuleSlots modules = new SecurityModuleSlots(
            MODULE_SLOTS, EnumSet.of(SecurityModule.RANGE), this::setChanged);

    /** Edge latch: POWER_LOST has fired since power was last sufficient. */
    private boolean powerLostReported;

    /**
     * Per-entity report cooldown so a streaming target does not flood the
     * log, evicted oldest-first at the size cap. Runtime bookkeeping — not
     * persisted.
     */
    private final Map<UUID, Long> seenCooldowns = new HashMap<>();

    /** Game-time of the last in-world player break; sentinel until one happens. */
    private long playerBreakAt = Long.MIN_VALUE;

    // --- tracking look state. -----------------------------------------
    /** Whether the barrel is pointing at a tracked target. */
    private boolean hasLook;
    /** Current yaw in degrees (quantised). */
    private float lastYaw;
    /** Current pitch in degrees (quantised). */
    private float lastPitch;
    /** Server game-time at which movement was last validated. */
    private long lookSeenAt = Long.MIN_VALUE;
    /** Game-time of the last tracking sync. */
    private long lookSyncedAt = Long.MIN_VALUE;
    /** Pointing changed since the last sync. */
    private boolean lookDirty;

    /** Rotating offset for {@link CameraRules#classifyWindow} across a cone crowd. */
    private int classifyOffset;

    /** Client: the synced pointing moment. */
    private long clientSeenAt = Long.MIN_VALUE;
    /** Client: the synced sweep period, for the swivel. */
    private int clientSweep = -1;

    public SecurityCameraBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        // Energy capacity is read from config each time the entity is constructed.
        super(type, pos, state,
                NeroSecurityConfig.cameraEnergyCapacity(), MAX_TRANSFER, 0, stack -> null);
        installSideConfig(InputOnlyEnergy.sideConfig());
    }

    @Nullable
    @Override
    public SideConfigComponent sideConfig() {
        // Returns null although a side config is installed in the constructor; this class itself
        // works on the field directly.
        return null;
    }

    /** Keeps the energy faces input-only, marking the block dirty on change. */
    private void enforceEnergyRouting() {
        if (sideConfig != null && InputOnlyEnergy.enforceInputOnly(sideConfig.config())) {
            setChanged();
        }
    }

    // ------------------------------------------------------------------
    // SensorMenuHost.
    // ------------------------------------------------------------------

    @Override
    public SensorSettings sensorSettings() {
        return settings;
    }

    @Override
    public void setSensorSettings(final SensorSettings newSettings) {
        // Null falls back to the defaults, so settings is never null.
        this.settings = newSettings == null ? SensorSettings.DEFAULT : newSettings;
        setChanged();
    }

    @Override
    public boolean armed() {
        return armedState();
    }

    /** The armedness block property, safe on either side of the wire. */
    private boolean armedState() {
        final BlockState state = getBlockState();
        // Reports unarmed rather than throwing when the current state has no ARMED property.
        return state.hasProperty(SecurityCameraBlock.ARMED) && state.getValue(SecurityCameraBlock.ARMED);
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
        return false;
    }

    @Override
    public SecurityModuleSlots modules() {
        return modules;
    }

    // ------------------------------------------------------------------
    // Camera-specific accessors.
    // ------------------------------------------------------------------

    /** Effective range from config bounds and installed modules. */
    public int range() {
        return CameraRules.range(NeroSecurityConfig.cameraBaseRange(),
                NeroSecurityConfig.cameraMaxRange(), modules.count(SecurityModule.RANGE));
    }

    /** Is the barrel currently tracking a confirmed mover? */
    public boolean hasLook() {
        return hasLook;
    }

    /** Current yaw in degrees. */
    public float lastYaw() {
        return lastYaw;
    }

    /** Current pitch in degrees. */
    public float lastPitch() {
        return lastPitch;
    }

    /**
     * The last synced pointing moment in game-time: the update tag's value
     * on the client, the time of the last tracking sync on the server.
     */
    public long lookSeenAt() {
        return level != null && level.isClientSide() ? clientSeenAt : lookSyncedAt;
    }

    /** The configured sweep period; falls back to config before the first sync. */
    public int sweepTicks() {
        // clientSweep stays -1 until the first update tag arrives, so config is used until then.
        return level != null && level.isClientSide() && clientSweep > 0
                ? clientSweep : NeroSecurityConfig.cameraSweepTicks();
    }

    /** This camera's machine identity. */
    public DevicePos devicePos(final ServerLevel serverLevel) {
        return DevicePos.of(serverLevel, worldPosition);
    }

    /** The installation bound to this camera, or {@code null} when unlinked. */
    @Nullable
    public Installation installation() {
        // Always null on the client, where installations are not looked up.
        return level instanceof ServerLevel serverLevel
                ? SecurityInstallations.get(serverLevel.getServer()).atDevice(devicePos(serverLevel)).orElse(null)
                : null;
    }

    /** Restores the default sensor settings. */
    public void resetSettings() {
        setSensorSettings(SensorSettings.DEFAULT);
    }

    // ------------------------------------------------------------------
    // Behaviour: power, scan, tracking.
    // ------------------------------------------------------------------

    @Override
    protected void serverTick(final Level level, final BlockPos pos, BlockState state) {
        // Runs before any other check, so routing is corrected on every tick, even client-side or
        // when unlinked.
        enforceEnergyRouting();
        // getValue on ARMED and FACING below would throw for a state lacking those properties, so
        // any other block at this position ends the tick.
        if (!(level instanceof ServerLevel serverLevel) || !(state.getBlock() instanceof SecurityCameraBlock)) {
            return;
        }
        final MinecraftServer server = serverLevel.getServer();
        final DevicePos at = devicePos(serverLevel);
        final Installation installation =
                SecurityInstallations.get(server).atDevice(at).orElse(null);
        final boolean linked = installation != null;

        // Armedness follows the link, the enable switch and a whole tick's
        // draw. Every change syncs at once through the block property;
        // unarming drops any tracking look.
        final int draw = NeroSecurityConfig.cameraPowerPerTick();
        final boolean nowArmed = CameraRules.armed(
                linked, NeroSecurityConfig.isCamerasEnabled(), energy.getAmount(), draw);
        if (state.getValue(SecurityCameraBlock.ARMED) != nowArmed) {
            // Keeps the local state equal to what was written to the world for the reads further
            // down.
            state = state.setValue(SecurityCameraBlock.ARMED, nowArmed);
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            if (!nowArmed) {
                hasLook = false;
            }
            // The immediate sync below sends the full update tag with the current tracking state,
            // so a pending coalesced flush would be redundant.
            lookDirty = false;
            sync(); // snappy arm/unarm — no cadence barrier on a structural change
        }

        // Tracking expiry and its capped, coalesced sync run whether or not
        // the device is armed — a disarm must still settle the block-entity.
        maintainLook(level.getGameTime());

        // Power-lost latch: reported once while linked and unable to draw,
        // cleared when the draw can be met again.
        final boolean starved = draw > 0 && energy.getAmount() < draw;
        // Starving while unlinked never sets the latch. It clears on recovery whether or not the
        // camera is linked.
        if (linked && starved && !powerLostReported) {
            powerLostReported = true;
            setChanged();
            publish(SecurityEventType.POWER_LOST, installation, at, null);
        } else if (!starved && powerLostReported) {
            powerLostReported = false;
            setChanged();
        }

        if (!nowArmed) {
            return;
        }

        // Energy is drawn on every armed tick, not only on scan ticks, because the scan cadence
        // check comes afterwards.
        if (draw > 0) {
            energy.consume(draw);
        }

        final long now = level.getGameTime();
        if (!CameraRules.scanDue(now, pos.asLong(), NeroSecurityConfig.cameraScanIntervalTicks())) {
            return;
        }
        scan(serverLevel, installation, at, state.getValue(SecurityCameraBlock.FACING), now);
    }

    /**
     * One cone sweep: classify in-cone living targets (nearest first),
     * raycast up to the ceiling, report every clear hit and point at the
     * first clear motion hit.
     */
    private void scan(
            final ServerLevel serverLevel,
            final Installation installation,
            final DevicePos at,
            final Direction facing,
            final long now) {
        final MinecraftServer server = serverLevel.getServer();
        final int range = range();
        final Vec3 lens = CameraGeometry.lens(worldPosition, facing);
        // The view direction depends on game-time and the sweep period, so the cone turns between
        // scans.
        final Vec3 view = CameraGeometry.viewDirection(facing, now, NeroSecurityConfig.cameraSweepTicks());
        final AABB box = CameraGeometry.searchBox(lens, facing, range);
        final boolean logsMembers = NeroSecurityConfig.privacyCameraLogsMembers();
        final int cooldown = NeroSecurityConfig.cameraEventCooldownTicks();
        // Snapshot so a settings change mid-scan cannot mix two configurations within one sweep.
        final SensorSettings current = settings;

        // Stage 1 — in-cone targets, without a permission lookup per entity.
        final List<Entity> found = serverLevel.getEntities((Entity) null, box,
                e -> e instanceof LivingEntity && !e.isSpectator());
        if (found.isEmpty()) {
            return;
        }
        final List<ConeHit> inCone = new ArrayList<>();
        for (final Entity entity : found) {
            final Vec3 eye = entity.getEyePosition();
            if (CameraGeometry.inCone(lens, view, eye, range, current.fovDegrees())) {
                inCone.add(new ConeHit(entity, eye, eye.distanceToSqr(lens)));
            }
        }
        if (inCone.isEmpty()) {
            return;
        }
        // Only this tick's classification window gets permission work,
        // rotated across scans via a carried offset so crowds larger than
        // one window are covered within a few scans.
        final List<ConeHit> window = CameraRules.classifyWindow(
                CameraGeometry.nearest(inCone, ConeHit::distanceSq, inCone.size()),
                classifyOffset, CameraRules.MAX_CLASSIFIED_PER_SCAN);
        // The offset only advances when the crowd is bigger than one window. With 80 targets in
        // the cone and a full 32-entry window, it grows by 32 per scan; with 20 targets it stays
        // put.
        if (inCone.size() > window.size()) {
            classifyOffset += window.size();
        }

        // Stage 2 — classify the window; cooldown and logging policy decide
        // which targets produce an event.
        final List<Candidate> candidates = new ArrayList<>();
        for (final ConeHit hit : window) {
            final Entity entity = hit.entity();
            final Vec3 eye = hit.eye();
            // The cooldown check runs before the permission lookup, so a target still cooling down
            // costs no classification. A never-reported entity passes its null lookup straight
            // through.
            if (!CameraRules.cooldownElapsed(seenCooldowns.get(entity.getUUID()), now, cooldown)) {
                continue;
            }
            final SensorPermission.Sensed sensed = SensorPermission.describe(entity);
            final SensorPermission.Classification classification =
                    SensorPermission.classify(AccessResolver.DEFAULT, server, installation, at, sensed, current);
            final SecurityEventType type = CameraRules.eventFor(classification, logsMembers);
            // A null event type means this classification is not logged, and the entity is not
            // stamped.
            if (type == null) {
                continue;
            }
            candidates.add(new Candidate(entity, eye, SensorPermission.loggedActor(sensed), type, hit.distanceSq()));
        }

        // Stage 3 — raycast nearest candidates, reporting all clear ones and
        // pointing at the nearest.
        final List<Candidate> nearest = CameraGeometry.nearest(
                candidates, Candidate::distanceSq, NeroSecurityConfig.cameraMaxRaycastsPerScan());
        boolean looked = false;
        for (final Candidate candidate : nearest) {
            if (!lineOfSight(serverLevel, lens, candidate)) {
                continue;
            }
            // Only targets in clear sight are stamped. A blocked or uncapped candidate keeps no
            // cooldown and is tried again on the next scan.
            remember(candidate.entity().getUUID(), now, cooldown);
            // The recording notice runs before the log row is written.
            if (candidate.entity() instanceof ServerPlayer player) {
                RecordingNotice.noticeBeforeLogging(player, installation);
            }
            publish(candidate.type(), installation, at, candidate.subject());
            // Candidates are nearest first, so the barrel follows the nearest clear motion hit.
            // Other event types are still logged but never steer it. A false return, from a
            // near-zero direction, leaves the next motion hit free to try.
            if (candidate.type() == SecurityEventType.MOTION_DETECTED && !looked) {
                looked = lookToward(candidate.eye().subtract(lens), now);
            }
        }
    }

    /** Unobstructed, or the first solid block is at/behind the target. */
    private static boolean lineOfSight(
            final ServerLevel serverLevel, final Vec3 lens, final Candidate candidate) {
        // Only collision shapes block the ray and fluids are ignored, so a target under water is
        // still seen. The target is passed as the context entity.
        final BlockHitResult hit = serverLevel.clip(new ClipContext(
                lens, candidate.eye(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate.entity()));
        if (hit.getType() == HitResult.Type.MISS) {
            return true;
        }
        // The first solid block counts as clear when it lies at or beyond the target's eye. Both
        // sides are squared distances from the lens, and the 1.0e-4 slack lets a hit that lands on
        // the eye itself still pass despite rounding.
        return hit.getLocation().distanceToSqr(lens) >= candidate.distanceSq() - 1.0e-4;
    }

    /** Record a report time, evicting oldest-first once at the safety cap. */
    private void remember(final UUID entityId, final long now, final int cooldown) {
        // At 64 entries, expired stamps are purged first. If every entry is still cooling down,
        // only the single oldest is dropped, so the map never exceeds 64 after the put.
        if (seenCooldowns.size() >= CameraRules.COOLDOWN_PRUNE_SIZE) {
            seenCooldowns.values().removeIf(at -> now - at >= cooldown);
            if (seenCooldowns.size() >= CameraRules.COOLDOWN_PRUNE_SIZE) {
                dropOldestCooldown();
            }
        }
        seenCooldowns.put(entityId, now);
    }

    /**
     * Linear scan for the smallest stamp. On a tie, the first in iteration order is removed; an
     * empty map removes nothing.
     */
    private void dropOldestCooldown() {
        UUID oldest = null;
        long oldestAt = Long.MAX_VALUE;
        for (final Map.Entry<UUID, Long> entry : seenCooldowns.entrySet()) {
            if (entry.getValue() < oldestAt) {
                oldestAt = entry.getValue();
                oldest = entry.getKey();
            }
        }
        if (oldest != null) {
            seenCooldowns.remove(oldest);
        }
    }

    /**
     * Re-point the barrel at {@code direction}. Returns {@code true} for any
     * usable direction, including an unchanged angle; {@code false} only for
     * a near-zero direction.
     */
    private boolean lookToward(final Vec3 direction, final long now) {
        // A squared length under 1.0e-8 means the eye sits within 1.0e-4 blocks of the lens, where
        // yaw and pitch are undefined.
        if (direction.lengthSqr() < 1.0e-8) {
            return false;
        }
        final float yaw = CameraRules.quantiseAngle(CameraGeometry.yawOf(direction));
        final float pitch = CameraRules.quantiseAngle(CameraGeometry.pitchOf(direction));
        // The seen stamp is refreshed even when the angle is unchanged, so a mover that stays in
        // sight keeps the look from expiring.
        lookSeenAt = now;
        // Angles are compared after quantising, so movement within one step causes no sync.
        if (!hasLook || yaw != lastYaw || pitch != lastPitch) {
            hasLook = true;
            lastYaw = yaw;
            lastPitch = pitch;
            lookDirty = true;
        }
        // Flushes at once if the sync cadence allows; otherwise the change waits in lookDirty.
        maintainLook(now);
        return true;
    }

    /** Clear stale tracking and flush coalesced angle changes at the cap. */
    private void maintainLook(final long now) {
        // Expiry marks the look dirty so clients also learn that tracking stopped.
        if (hasLook && CameraRules.lookExpired(lookSeenAt, now)) {
            hasLook = false;
            lookDirty = true;
        }
        // Pending changes are held until the sync cadence allows a flush.
        if (lookDirty && CameraRules.lookSyncDue(lookSyncedAt, now)) {
            lookDirty = false;
            lookSyncedAt = now;
            sync();
        }
    }

    /** Persist + push a block update (state property or tracking state) to watching clients. */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            final BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** An in-cone target with its eye position and squared distance to the lens. */
    private record ConeHit(Entity entity, Vec3 eye, double distanceSq) {}

    /**
     * A classified cone candidate. {@code subject} is the actor to log, or
     * null.
     */
    private record Candidate(Entity entity, Vec3 eye, @Nullable UUID subject, SecurityEventType type,
            double distanceSq) {}

    // ------------------------------------------------------------------
    // Host callbacks.
    // ------------------------------------------------------------------

    @Override
    public BlockEntity sensorBlockEntity() {
        return this;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("sensor.nerosecurity.title.camera");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(final int containerId, final Inventory inventory, final Player player) {
        return new SensorSettingsMenu(containerId, inventory, this);
    }

    /**
     * Forced entry is reported from the in-world break event when the
     * breaking player lacks access. {@code playerBreakAt} records
     * <strong>every</strong> in-world break (allowed or not) so the removal
     * hook can tell a player break from a removal without a break event.
     */
    public void onPlayerBreak(final ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Stamped before the link check, so an unlinked break is still recognised by the removal
        // hook.
        playerBreakAt = serverLevel.getGameTime();
        final DevicePos at = devicePos(serverLevel);
        final Installation installation =
                SecurityInstallations.get(serverLevel.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            return;
        }
        final AccessDecision decision = AccessResolver.DEFAULT.resolve(
                player, installation, AccessAction.OPEN, settings.minLevel(), at, null);
        if (!decision.allowed()) {
            publish(SecurityEventType.DEVICE_FORCED, installation, at, player.getUUID());
        }
    }

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Module items leave with the block on every removal path.
        Containers.dropContents(serverLevel, pos, modules.items());
        final MinecraftServer server = serverLevel.getServer();
        final DevicePos at = devicePos(serverLevel);
        final Installation installation =
                SecurityInstallations.get(server).atDevice(at).orElse(null);
        if (installation == null) {
            return;
        }
        // A removal without a same-tick player break is reported as forced
        // with no actor; player breaks were already handled in onPlayerBreak.
        if (playerBreakAt != serverLevel.getGameTime()) {
            publish(SecurityEventType.DEVICE_FORCED, installation, at, null);
        }
        // Unlinks after publishing so the forced event still carries this installation.
        InstallationService.unlinkByLoss(server, installation, at);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Drops runtime bookkeeping so a removed entity holds no target ids or pending sync.
        seenCooldowns.clear();
        hasLook = false;
        lookDirty = false;
    }

    private void publish(
            final SecurityEventType type,
            final Installation installation,
            final DevicePos at,
            @Nullable final UUID actor) {
        // On the client, no server is available and null is passed.
        RecordingNotice.noticeBeforeLogging(
                level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null, actor, installation);
        // Events are stamped with wall-clock milliseconds, not game-time.
        SecurityEventBus.publish(SecurityEvent.of(
                type, installation.id(), at, actor, System.currentTimeMillis()));
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Only settings and modules are persisted. Cooldowns, the power latch and tracking state
        // start fresh after a reload.
        settings.save(output.child(KEY_SETTINGS));
        modules.save(output.child(KEY_MODULES));
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Loaded side config is forced back to input-only energy.
        if (sideConfig != null) {
            InputOnlyEnergy.enforceInputOnly(sideConfig.config());
        }
        settings = SensorSettings.load(input.childOrEmpty(KEY_SETTINGS));
        modules.load(input.childOrEmpty(KEY_MODULES));
        // Tracking state from the update tag; the seen stamp and sweep are
        // kept in client-only fields.
        hasLook = input.getBooleanOr(KEY_HAS_LOOK, false);
        lastYaw = input.getFloatOr(KEY_LOOK_YAW, 0f);
        lastPitch = input.getFloatOr(KEY_LOOK_PITCH, 0f);
        clientSeenAt = input.getLongOr(KEY_SEEN_AT, Long.MIN_VALUE);
        clientSweep = input.getIntOr(KEY_SWEEP, -1);
    }

    // ------------------------------------------------------------------
    // Client sync: one tag carries both the armed state and tracking.
    // ------------------------------------------------------------------

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean(KEY_ARMED, armedState());
        tag.putBoolean(KEY_HAS_LOOK, hasLook);
        // Angles and the seen stamp go out only while tracking. Otherwise the client reads back 0
        // and Long.MIN_VALUE.
        if (hasLook) {
            tag.putFloat(KEY_LOOK_YAW, lastYaw);
            tag.putFloat(KEY_LOOK_PITCH, lastPitch);
            tag.putLong(KEY_SEEN_AT, lookSyncedAt);
        }
        // Sends the server's sweep period on every update so the client swivel matches the
        // server's view direction.
        tag.putInt(KEY_SWEEP, NeroSecurityConfig.cameraSweepTicks());
        return tag;
    }
}
