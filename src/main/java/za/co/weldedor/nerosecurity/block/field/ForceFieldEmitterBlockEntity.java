package za.co.weldedor.nerosecurity.block.field;

import com.mojang.serialization.Codec;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.machine.AbstractMachineBlockEntity;
import za.co.weldedor.nerolandcore.sideconfig.SideConfigComponent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.field.FieldStateMachine;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.field.FieldMenu;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * Joins an installation. While {@code PROJECTING} it holds the computed field cells (maintained and reconciled by
 * {@link FieldProjector}).
 */
public class ForceFieldEmitterBlockEntity extends AbstractMachineBlockEntity
        implements FieldPassability.Emitter, MenuProvider {

	/** Module slots (strength and range modules). */
	public static final int MODULE_SLOTS = 4;
	/** Maximum energy transfer per tick. */
	public static final int MAX_TRANSFER = 4_000;
	/** Cap on projected positions read back from saved data. */
	public static final int MAX_PROJECTED = 4_096;
	/** Tick interval for retrying positions held back by entities. */
	public static final int HELD_RETRY_TICKS = 5;
	/** Minimum ticks between two FIELD_OBSTRUCTED emissions from one device. */
	public static final int OBSTRUCTED_EVENT_COOLDOWN_TICKS = 20 * 300;
	/** Short-projection reconciles needed before a field counts as obstructed. */
	public static final int OBSTRUCTED_AFTER_RECONCILES = 2;

	private static final String KEY_SETTINGS = "Settings";
	private static final String KEY_MODULES = "Modules";
	private static final String KEY_STATE = "State";
	private static final String KEY_LOAD = "Load";
	private static final String KEY_COOLDOWN = "CooldownUntil";
	private static final String KEY_PROJECTED = "Projected";
	private static final String KEY_LOAD_BOOSTED = "LoadBoosted";
	private static final String KEY_DRAW_BUCKET = "DrawBucket";
	private static final String KEY_LOCKDOWN = "Lockdown";

	private FieldSettings settings = FieldSettings.DEFAULT;
	private final SecurityModuleSlots modules = new SecurityModuleSlots(MODULE_SLOTS,
			EnumSet.of(SecurityModule.STRENGTH, SecurityModule.RANGE), this::onModulesChanged);

	// ===== field state =====

	private FieldState fieldState = FieldState.IDLE;
	private double load;
	private long cooldownUntil;
	private final Set<BlockPos> projected = new HashSet<>();
	private int brownoutTicks;
	private boolean lockdownBoost;
	private boolean powerLostReported;
	private boolean restorePending;
	private boolean brokenByPlayer;
	private boolean reconcileRequested = true;
	/** Pending FieldSync push; flushed on the sync interval. */
	private boolean syncRequested = true;
	/** Dedupe so one explosion loads this field at most once. */
	private long lastExplosionTick = Long.MIN_VALUE;
	private int lastExplosionId;
	// whether the session cooldown store has been consulted since this block entity was created
	private boolean cooldownAdopted;
	private int shortReconciles;
	private long lastObstructedAt = Long.MIN_VALUE;

	/** Field positions held back because an entity occupies them; retried periodically. */
	private final Set<BlockPos> heldByEntity = new HashSet<>();
	/** Memoised passability verdicts per actor. */
	private final PassabilityCache verdicts = new PassabilityCache();
	/** Server-only: the last field sync state sent to each player. */
	private final Map<UUID, FieldSync.Sent> lastSent = new HashMap<>();
	/** Server-only: per-breacher melee-swing pacing + per-attacker event cooldown. */
	private final BreachCooldowns breachCooldowns = new BreachCooldowns();

	// ===== cached installation lookup =====

	@Nullable
	private Installation installation;
	private long installationTick = Long.MIN_VALUE;
	private long installationGeneration = Long.MIN_VALUE;

	// ===== render replication =====

	/** Field state at the last render update sent to clients. */
	@Nullable
	private za.co.weldedor.nerosecurity.field.FieldState sentState;
	private int sentBucket;
	private boolean sentLockdown;
	/** Last time (gameTime) any part of the render payload was sent; throttles routine re-sends. */
	private long sentAt = Long.MIN_VALUE;
	// client-side values from the update tag
	private int clientDrawBucket;
	private boolean clientLockdown;

	public ForceFieldEmitterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state, za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldEnergyCapacity(),
				MAX_TRANSFER, 0, stack -> null);
		// energy is input-only on every side
		installSideConfig(za.co.weldedor.nerosecurity.energy.InputOnlyEnergy.sideConfig());
	}

	// no side configuration is exposed; energy routing stays input-only
	@Override
	public @Nullable SideConfigComponent sideConfig() {
		// The public accessor hides side config, but the inherited sideConfig field is still
		// installed and enforced internally.
		return null;
	}

	private void enforceEnergyRouting() {
		// Re-applied every tick; setChanged only runs when enforcement reports a change.
		if (sideConfig != null && za.co.weldedor.nerosecurity.energy.InputOnlyEnergy.enforceInputOnly(sideConfig.config())) setChanged();
	}

	// ===== accessors =====

	public FieldSettings settings() {
		return settings;
	}

	public SecurityModuleSlots modules() {
		return modules;
	}

	public FieldState fieldState() {
		return fieldState;
	}

	public double load() {
		return load;
	}

	public long cooldownUntil() {
		return cooldownUntil;
	}

	public boolean lockdownBoost() {
		return lockdownBoost;
	}

	/**
	 * The render state: the live machine state on the server, the replicated state on the client.
	 */
	public za.co.weldedor.nerosecurity.field.FieldState renderState() {
		return fieldState;
	}

	/** Draw bucket 0..4: live on the server, the replicated value on the client. */
	public int renderDrawBucket() {
		// A null level is treated as server side, so the live bucket is used.
		return (level == null || !level.isClientSide()) ? currentDrawBucket() : clientDrawBucket;
	}

	/** Lockdown-boost flag for the renderer: live on the server, replicated on the client. */
	public boolean renderLockdown() {
		return (level == null || !level.isClientSide()) ? lockdownBoost : clientLockdown;
	}

	/** The render draw bucket from the live draw against the maximum possible draw. */
	private int currentDrawBucket() {
		return RenderSync.drawBucket(fieldState, drawPerTick(),
				za.co.weldedor.nerosecurity.field.FieldPower.drawPerTick(
						za.co.weldedor.nerosecurity.config.NeroSecurityConfig.maxFieldArea(),
						za.co.weldedor.nerosecurity.config.NeroSecurityConfig.maxFieldStrength(),
						za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldBasePowerPerTick(),
						za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldPowerPerBlockStrength()));
	}

	/** Record that the current render payload was just sent (resets the routine-update timer). */
	private void markRenderSent(long now) {
		sentState = fieldState;
		sentBucket = currentDrawBucket();
		sentLockdown = lockdownBoost;
		sentAt = now;
	}

	public long energyAmount() {
		return energy.getAmount();
	}

	public long energyCapacity() {
		return energy.getCapacity();
	}

	public int strength() {
		return za.co.weldedor.nerosecurity.field.FieldPower.strength(modules.count(SecurityModule.STRENGTH),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.maxFieldStrength());
	}

	/** Strength as the load model sees it: raised under lockdown when configured. */
	public int effectiveStrength() {
		return za.co.weldedor.nerosecurity.field.FieldStrength.effective(strength(), lockdownBoost,
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldLockdownRaisesToMax(),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.maxFieldStrength());
	}

	public int range() {
		return za.co.weldedor.nerosecurity.field.FieldPower.range(modules.count(SecurityModule.RANGE),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldBaseRange(),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldMaxRange());
	}

	/** Number of cells the current settings cover. */
	public int area() {
		return za.co.weldedor.nerosecurity.field.FieldGeometry.count(settings);
	}

	public int drawPerTick() {
		return za.co.weldedor.nerosecurity.field.FieldPower.drawPerTick(area(), strength(),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldBasePowerPerTick(),
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldPowerPerBlockStrength());
	}

	/**
	 * Scaled by effective strength, so a lockdown-boosted field takes more load before collapsing.
	 */
	public double loadCapacity() {
		return za.co.weldedor.nerosecurity.field.FieldPower.loadCapacity(
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldLoadCapacityPerStrength(),
				effectiveStrength());
	}

	public float loadFraction() {
		double cap = loadCapacity();
		// A non-positive capacity reads as 0 rather than dividing by it. The result is clamped to
		// [0, 1], so overloaded values show as full.
		return cap <= 0 ? 0f : (float) Math.max(0.0, Math.min(1.0, load / cap));
	}

	public int cooldownSeconds(long gameTime) {
		long remaining = cooldownUntil - gameTime;
		// Rounds remaining ticks up to whole seconds: 21 ticks show 2, 20 show 1, 0 or past shows
		// 0.
		return remaining <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (remaining + 19) / 20);
	}

	/** True when the settings fit the current range and the area limit. */
	public boolean settingsValid() {
		return za.co.weldedor.nerosecurity.field.FieldGeometry
				.validate(settings, range(), za.co.weldedor.nerosecurity.config.NeroSecurityConfig.maxFieldArea())
				.isEmpty();
	}

	/** The emitter's facing, or north if the block state has none. */
	public Direction facing() {
		BlockState s = getBlockState();
		return s.hasProperty(ForceFieldEmitterBlock.FACING)
				? s.getValue(ForceFieldEmitterBlock.FACING) : Direction.NORTH;
	}

	/** True while this emitter currently materialises {@code pos}. */
	public boolean projects(@Nullable BlockPos pos) {
		// A null position is never projected.
		return pos != null && projected.contains(pos);
	}

	public boolean holdsBlocks() {
		return !projected.isEmpty();
	}

	public int projectedCount() {
		return projected.size();
	}

	// ===== internal mutable views =====

	Set<BlockPos> projectedMutable() {
		return projected;
	}

	Set<BlockPos> heldMutable() {
		return heldByEntity;
	}

	Map<UUID, FieldSync.Sent> lastSent() {
		return lastSent;
	}

	BreachCooldowns breachCooldowns() {
		return breachCooldowns;
	}

	public DevicePos devicePos(ServerLevel level) {
		return DevicePos.of(level, worldPosition);
	}

	/** The linked installation — cached for the current game tick and passability generation only. */
	@Nullable
	public Installation installationNow(ServerLevel level) {
		long now = level.getGameTime();
		long gen = FieldPassability.GENERATION;
		// Cached per tick and per passability generation; either changing forces a fresh lookup.
		if (installationTick != now || installationGeneration != gen) {
			installation = SecurityInstallations.get(level.getServer()).atDevice(devicePos(level)).orElse(null);
			installationTick = now;
			installationGeneration = gen;
		}
		return installation;
	}

	private void forgetInstallation() {
		installation = null;
		installationTick = Long.MIN_VALUE;
		installationGeneration = Long.MIN_VALUE;
	}

	/**
	 * Whether this emitter lets {@code actor} through right now; delegates to the verdict cache.
	 */
	@Override
	public boolean isPassableFor(ServerLevel level, @Nullable UUID actor) {
		// A null actor, null level or removed emitter is never let through.
		if (level == null || actor == null || isRemoved()) return false;
		return verdicts.isPassable(level, this, actor);
	}

	// ===== settings changes =====

	/** Replace the settings (null resets to the default) and request a re-projection. */
	public void setSettings(FieldSettings newSettings) {
		// Null resets to the default. Held positions are cleared because they belong to the old
		// geometry.
		this.settings = newSettings == null ? FieldSettings.DEFAULT : newSettings;
		heldByEntity.clear();
		reconcileRequested = true;
		syncRequested = true;
		setChanged();
	}

	public void resetSettings() {
		setSettings(FieldSettings.DEFAULT);
	}

	/** Reconcile the field now if it is projecting; otherwise request a reconcile for later. */
	public void reconcileNow(ServerLevel level) {
		if (fieldState == FieldState.PROJECTING) {
			// When not projecting, nothing is placed now; the flag makes the next projecting tick
			// reconcile.
			if (FieldProjector.reconcile(level, this, installationNow(level))) setChanged();
		} else {
			reconcileRequested = true;
		}
	}

	/**
	 * Module inventory changed: the field size/strength/draw may change, so the held block set must be
	 * re-reconciled and viewers re-synced.
	 */
	private void onModulesChanged() {
		setChanged();
		heldByEntity.clear();
		// Reconcile is requested, not run, so a module change takes effect on the next tick.
		reconcileRequested = true;
		syncRequested = true;
	}

	/** Collapse the field if it holds any blocks. */
	public void collapse(CollapseReason reason) {
		if (level instanceof ServerLevel sl && holdsBlocks()) {
			// A field holding no blocks is left alone, and reason does not change what happens.
			FieldProjector.collapse(sl, this);
			setChanged();
		}
	}

	// ===== lockdown wiring =====

	/**
	 * React to lockdown state flipping: re-derive the boost. The load pool is carried over ratio-wise
	 * ({@link za.co.weldedor.nerosecurity.field.FieldStrength#rescaleLoad}).
	 */
	public void onLockdownChanged(ServerLevel level, boolean lockdownActive) {
		// Forces the next lookup to read the installation again instead of the cached copy from
		// this tick.
		forgetInstallation();
		boolean boost = lockdownActive && za.co.weldedor.nerosecurity.config.NeroSecurityConfig.isLockdownEnabled();
		if (boost != lockdownBoost) applyLockdownBoost(level, boost);
		if (holdsBlocks()) FieldSync.pass(level, this);
		// Any pending sync request, including the one applyLockdownBoost just set, is cleared here
		// whether or not a pass was sent.
		syncRequested = false;
	}

	/**
	 * The single place the boost changes, so the repaint and the load ceiling stay consistent.
	 */
	private void applyLockdownBoost(ServerLevel level, boolean boost) {
		// Must be read before the flag flips; loadCapacity depends on lockdownBoost through
		// effectiveStrength.
		double oldCapacity = loadCapacity();
		lockdownBoost = boost;
		// Keeps the load at the same fraction of the new ceiling, so toggling the boost alone
		// neither collapses nor refills the field.
		load = za.co.weldedor.nerosecurity.field.FieldStrength.rescaleLoad(load, oldCapacity, loadCapacity());
		FieldProjector.repaint(level, this, boost);
		syncRequested = true;
		setChanged();
	}

	// ===== breach input =====

	/**
	 * Add load from a breach attempt. {@code actor} may be {@code null} (e.g. an explosion).
	 */
	public void absorb(LoadSource src, @Nullable UUID actor, double explosionRadius, int explosionId) {
		if (!(level instanceof ServerLevel sl) || isRemoved() || fieldState != FieldState.PROJECTING
				|| !za.co.weldedor.nerosecurity.config.NeroSecurityConfig.isForceFieldBreachable()) return;
		long now = sl.getGameTime();
		// one explosion touching many field cells loads the field only once
		if (src == LoadSource.EXPLOSION) {
			// Dedupe needs both the same tick and the same explosion id; a second explosion in the
			// same tick still adds load.
			if (lastExplosionTick == now && lastExplosionId == explosionId) return;
			lastExplosionTick = now;
			lastExplosionId = explosionId;
		}
		// actors the field lets through add no load
		if (actor != null && isPassableFor(sl, actor)) return;
		// melee loads are paced per actor
		if (src == LoadSource.MELEE
				&& !breachCooldowns.tryMelee(actor, now)) return;

		double add = switch (src) {
			case MELEE -> za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldMeleeLoad();
			case PROJECTILE -> za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldProjectileLoad();
			// A negative radius counts as zero.
			case EXPLOSION -> za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldExplosionLoadPerRadius() * Math.max(0.0, explosionRadius);
		};
		// The negated comparison also rejects NaN. A zero or negative configured load adds nothing
		// and drains nothing.
		if (!(add > 0) || Double.isInfinite(add)) return;

		// Load is capped at 1e9, matching the clamp applied on load.
		load = Math.min(1e9, load + add);
		// absorbed load also drains the emitter's energy
		long drain = Math.round(add
				* Math.max(0, za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldEnergyPerLoad()));
		if (drain > 0) energy.consume((int) Math.min(Integer.MAX_VALUE, drain));
		setChanged();
		// flood guard: at most one FIELD_BREACH_ATTEMPT per attacker per config cooldown
		Installation install = installationNow(sl);
		// The event is published only while linked, and at most once per attacker per configured
		// cooldown.
		if (install != null && breachCooldowns.tryFire(actor, now,
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldBreachEventCooldownTicks())) {
			publish(SecurityEventType.FIELD_BREACH_ATTEMPT, install, sl, actor);
		}
	}

	// ===== server tick =====

	@Override
	protected void serverTick(Level level, BlockPos pos, BlockState state) {
		// keep energy input-only on every side
		enforceEnergyRouting();
		if (!(level instanceof ServerLevel sl) || !(state.getBlock() instanceof ForceFieldEmitterBlock)) return;
		long now = level.getGameTime();
		// Seeds the sent values without sending. An unseeded null sentState would make resendDue
		// return true on the first tick.
		if (sentState == null) markRenderSent(now); // seed from the current render state
		// on the first server tick, adopt any cooldown recorded in the session store
		if (!cooldownAdopted) {
			cooldownAdopted = true;
			long durable = FieldCooldowns.session()
					.adopt(devicePos(sl), now);
			if (durable > cooldownUntil) {
				cooldownUntil = durable;
				setChanged();
			}
		}

		// Drops the cache even within the same tick and generation, so lockdown and link changes
		// are seen at least once per tick.
		forgetInstallation(); // re-read the installation once per tick
		Installation inst = installationNow(sl);
		// lockdown may change without a notification; check it every tick
		boolean boost = inst != null && za.co.weldedor.nerosecurity.config.NeroSecurityConfig.isLockdownEnabled()
				&& inst.lockdown().active();
		if (boost != lockdownBoost) applyLockdownBoost(sl, boost);

		FieldState before = fieldState;
		int draw = drawPerTick();
		FieldStateMachine.Inputs in = new FieldStateMachine.Inputs(
				inst != null,
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.isForceFieldsEnabled(),
				settings.enabled(),
				settingsValid(),
				energy.getAmount(),
				draw,
				za.co.weldedor.nerosecurity.field.FieldPower.restartThreshold(draw,
						za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldRestartTicks()),
				load,
				loadCapacity(), // effective-strength-scaled inside the method
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.isForceFieldBreachable(),
				cooldownUntil,
				now,
				brownoutTicks,
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldBrownoutGraceTicks(),
				// overload cooldown, seconds to ticks
				za.co.weldedor.nerosecurity.config.NeroSecurityConfig.forceFieldOverloadSeconds() * 20,
				holdsBlocks());

		FieldStateMachine.Result r = FieldStateMachine.step(fieldState, in);
		// Compared before the fields below are overwritten, so it reflects whether this step
		// changed any saved value.
		boolean persisted = r.state() != fieldState || r.cooldownUntil() != cooldownUntil || r.load() != load;
		fieldState = r.state();
		brownoutTicks = r.brownoutTicks();
		cooldownUntil = r.cooldownUntil();
		load = r.load();

		apply(r.action(), sl, inst);

		// Marked dirty only when state, cooldown or load changed in this step, not on every tick.
		if (persisted) setChanged();

		// mirror the projecting state into the ACTIVE block state property
		boolean active = fieldState == FieldState.PROJECTING;
		// Block state is written only on a change, so steady ticks send no block updates.
		if (state.getValue(ForceFieldEmitterBlock.ACTIVE) != active) {
			level.setBlock(pos, state.setValue(ForceFieldEmitterBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
		}

		if (fieldState != before) syncRequested = true;

		if (!active) {
			heldByEntity.clear();
			shortReconciles = 0;
		} else {
			// running draw
			if (draw > 0) energy.consume(draw);
			// load decays over time
			double decay = Math.max(0.0, za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldLoadDecayPerSecond()) / 20.0;
			// Decay is configured per second and applied per tick; 10 per second removes 0.5 each
			// tick, never going below zero.
			if (load > 0 && decay > 0) load = Math.max(0.0, load - decay);
			// At least 1, so a zero or negative configured interval cannot make floorMod divide by
			// zero.
			int interval = Math.max(1, za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldReprojectIntervalTicks());
			// Adding the packed position staggers emitters across ticks. floorMod keeps the result
			// non-negative when the packed long is negative. With interval 20, two emitters whose
			// packed positions differ by 1 reconcile one tick apart.
			if (reconcileRequested
					|| Math.floorMod(now + pos.asLong(), (long) interval) == 0) {
				// eager while flagged, then back to the interval cadence
				reconcileRequested = false;
				if (FieldProjector.reconcile(sl, this, inst)) setChanged();
				noteObstruction(sl, inst, now);
			} else if (!heldByEntity.isEmpty()
					&& Math.floorMod(now + pos.asLong(), HELD_RETRY_TICKS) == 0) {
				// retry only the positions held back by entities
				if (FieldProjector.retryHeld(sl, this, inst)) setChanged();
			}
		}

		// push the field sync when requested or on the sync interval
		int syncInterval = Math.max(1, za.co.weldedor.nerosecurity.config.NeroSecurityConfig.fieldSyncIntervalTicks());
		if (syncRequested || Math.floorMod(now + pos.asLong(), (long) syncInterval) == 0) {
			syncRequested = false;
			// Also runs with no blocks held while any viewer has sent state, so a viewer that
			// still has state gets one more pass after a collapse.
			if (holdsBlocks() || !lastSent.isEmpty()) FieldSync.pass(sl, this);
		}

		// resend the render payload (the update tag) to clients when RenderSync says it is due
		if (RenderSync.resendDue(sentState, sentBucket, sentLockdown, sentAt,
				fieldState, currentDrawBucket(), lockdownBoost, now)) {
			markRenderSent(now);
			BlockState st = getBlockState();
			level.sendBlockUpdated(pos, st, st, Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Obstruction monitor: after {@value #OBSTRUCTED_AFTER_RECONCILES} consecutive reconciles that projected fewer cells
	 * than the area, publishes FIELD_OBSTRUCTED, at most once per cooldown per device.
	 */
	private void noteObstruction(ServerLevel sl, @Nullable Installation inst, long now) {
		// A full projection resets the count, so the short reconciles must be consecutive.
		if (projectedCount() >= area()) {
			shortReconciles = 0;
			return;
		}
		// The counter saturates at the threshold, so a long obstruction keeps it at 2 instead of
		// growing.
		shortReconciles = Math.min(OBSTRUCTED_AFTER_RECONCILES, shortReconciles + 1);
		if (shortReconciles < OBSTRUCTED_AFTER_RECONCILES || inst == null) return;
		// If game time is earlier than the last emission, the cooldown is ignored and the event
		// may fire again.
		if (lastObstructedAt != Long.MIN_VALUE && now >= lastObstructedAt
				&& now - lastObstructedAt < OBSTRUCTED_EVENT_COOLDOWN_TICKS) return;
		lastObstructedAt = now;
		publish(SecurityEventType.FIELD_OBSTRUCTED, inst, sl, null);
	}

	private void apply(FieldStateMachine.Action action, ServerLevel sl, @Nullable Installation inst) {
		switch (action) {
			case PROJECT -> {
				if (restorePending) za.co.weldedor.nerosecurity.sound.SecuritySounds.FIELD_RESTORE.play(sl, worldPosition);
				if (restorePending && inst != null) publish(SecurityEventType.FIELD_RESTORED, inst, sl, null);
				// Cleared even when unlinked, so a later link does not publish a stale restore.
				restorePending = false;
				// a fresh projection starts with a reconcile
				reconcileRequested = true;
			}
			case RESTORE -> {
				za.co.weldedor.nerosecurity.sound.SecuritySounds.FIELD_RESTORE.play(sl, worldPosition);
				if (inst != null) publish(SecurityEventType.FIELD_RESTORED, inst, sl, null);
				restorePending = false;
				powerLostReported = false;
				reconcileRequested = true;
			}
			case COLLAPSE_BROWNOUT -> {
				FieldProjector.collapse(sl, this);
				za.co.weldedor.nerosecurity.sound.SecuritySounds.FIELD_COLLAPSE.play(sl, worldPosition);
				// Set on collapse so the next PROJECT plays the restore sound and publishes
				// FIELD_RESTORED.
				restorePending = true;
				if (inst != null) {
					publish(SecurityEventType.FIELD_COLLAPSED, inst, sl, null);
					// POWER_LOST is published once per outage; only RESTORE clears
					// powerLostReported, and PROJECT does not.
					if (!powerLostReported) {
						powerLostReported = true;
						publish(SecurityEventType.POWER_LOST, inst, sl, null);
					}
				}
				setChanged();
			}
			case COLLAPSE_OVERLOAD -> {
				FieldProjector.collapse(sl, this);
				za.co.weldedor.nerosecurity.sound.SecuritySounds.FIELD_COLLAPSE.play(sl, worldPosition);
				// mirror the cooldown to the session store
				FieldCooldowns.session()
						.record(devicePos(sl), cooldownUntil, sl.getGameTime());
				restorePending = true;
				if (inst != null) publish(SecurityEventType.FIELD_OVERLOADED, inst, sl, null);
				setChanged();
			}
			case COLLAPSE_IDLE -> {
				FieldProjector.collapse(sl, this);
				setChanged();
			}
			default -> { }
		}
	}

	private void publish(za.co.weldedor.nerosecurity.event.SecurityEventType type, Installation inst,
			ServerLevel sl, @Nullable UUID actor) {
		// stamp recording notices before the event is logged
		za.co.weldedor.nerosecurity.notice.RecordingNotice.noticeBeforeLogging(sl.getServer(), actor, inst);
		za.co.weldedor.nerosecurity.event.SecurityEventBus.publish(za.co.weldedor.nerosecurity.event.SecurityEvent.of(
				type, inst.id(), devicePos(sl), actor, System.currentTimeMillis()));
	}

	// ===== breaking =====

	/**
	 * A player breaking the emitter: if the resolver denies the player, it counts as a forced device.
	 */
	public void onPlayerBreak(ServerPlayer player) {
		// Set before any early return, so preRemoveSideEffects does not also report this removal
		// as forced.
		brokenByPlayer = true;
		if (level instanceof ServerLevel serverLevel) {
			Installation installation = installationNow(serverLevel);
			if (installation == null) return;
			za.co.weldedor.nerosecurity.access.AccessDecision decision =
					za.co.weldedor.nerosecurity.access.AccessResolver.DEFAULT.resolve(player, installation,
							za.co.weldedor.nerosecurity.access.AccessAction.OPEN, settings.access().minLevel(),
							devicePos(serverLevel), settings.access().grantingSources());
			if (!decision.allowed()) {
				publish(SecurityEventType.DEVICE_FORCED, installation, serverLevel, player.getUUID());
			}
			return;
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		// pull the field down, drop the modules and unlink from the installation
		if (level instanceof ServerLevel serverLevel) {
			// collapse runs first, so field cells are cleared before the emitter unlinks.
			collapse(CollapseReason.REMOVED);
			// Modules drop into the world when the emitter is removed.
			Containers.dropContents(serverLevel, pos, modules.items());
			DevicePos removedPos = DevicePos.of(serverLevel, pos);
			// Looked up directly rather than from the per-tick cache, keyed on the removed
			// position.
			Installation installation = SecurityInstallations.get(serverLevel.getServer()).atDevice(removedPos).orElse(null);
			if (installation == null) return;
			// a removal not done by a player counts as forced
			if (!brokenByPlayer) {
				// Published before the unlink below, while the installation still lists this
				// device.
				publish(SecurityEventType.DEVICE_FORCED, installation, serverLevel, null);
			}
			InstallationService.unlinkByLoss(serverLevel.getServer(), installation, removedPos);
		}
	}

	// ===== persistence =====

	@Override
	public void setRemoved() {
		super.setRemoved();
		verdicts.clear();
		lastSent.clear();
		breachCooldowns.clear();
		heldByEntity.clear();
		forgetInstallation();
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		settings.save(output.child(KEY_SETTINGS));
		modules.save(output.child(KEY_MODULES));
		output.putString(KEY_STATE, fieldState.jsonName());
		output.putDouble(KEY_LOAD, load);
		output.putBoolean(KEY_LOAD_BOOSTED, lockdownBoost);
		output.putLong(KEY_COOLDOWN, cooldownUntil);
		// store the projected positions as packed longs
		output.store(KEY_PROJECTED, Codec.LONG_STREAM, projected.stream().mapToLong(BlockPos::asLong));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Enforced right after super loads the side config, so saved data cannot enable outputs.
		if (sideConfig != null) za.co.weldedor.nerosecurity.energy.InputOnlyEnergy.enforceInputOnly(sideConfig.config());
		settings = FieldSettings.load(input.childOrEmpty(KEY_SETTINGS));
		modules.load(input.childOrEmpty(KEY_MODULES));
		fieldState = FieldState.byName(input.getStringOr(KEY_STATE, FieldState.IDLE.jsonName()));
		// non-finite values read as zero; the rest is clamped to [0, 1e9]
		double loadIn = input.getDoubleOr(KEY_LOAD, 0.0);
		// Non-finite values read as zero; other values are clamped to [0, 1e9], the same cap
		// absorb uses.
		load = Double.isFinite(loadIn) ? Math.max(0.0, Math.min(1e9, loadIn)) : 0.0;
		lockdownBoost = input.getBooleanOr(KEY_LOAD_BOOSTED, false);
		cooldownUntil = input.getLongOr(KEY_COOLDOWN, 0L);
		projected.clear();
		// At most MAX_PROJECTED packed positions are read back; any beyond that are dropped.
		input.read(KEY_PROJECTED, Codec.LONG_STREAM).ifPresent(stream ->
				stream.limit(MAX_PROJECTED).forEach(packed -> projected.add(BlockPos.of(packed))));
		// render-relevant values from the update tag, clamped to the valid bucket range
		clientDrawBucket = Math.max(0, Math.min(RenderSync.MAX_BUCKET, input.getIntOr(KEY_DRAW_BUCKET, 0)));
		clientLockdown = input.getBooleanOr(KEY_LOCKDOWN, false);
		// re-derive the field and re-sync viewers after loading
		reconcileRequested = true;
		syncRequested = true;
	}

	// ===== client sync =====

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// render-relevant values only
		CompoundTag tag = new CompoundTag();
		// Uses the same key loadAdditional reads, so the client's fieldState and renderState
		// follow this tag.
		tag.putString(KEY_STATE, fieldState.jsonName());
		// Sends a bucket rather than raw draw, so small draw changes leave the tag unchanged.
		tag.putInt(KEY_DRAW_BUCKET, currentDrawBucket());
		tag.putBoolean(KEY_LOCKDOWN, lockdownBoost);
		return tag;
	}

	// ===== menu =====

	@Override
	public Component getDisplayName() {
		return Component.translatable("field.nerosecurity.title");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new FieldMenu(containerId, inventory, this);
	}

	/** What triggered a collapse. */
	public enum CollapseReason {
		REMOVED, UNLINKED
	}

	/**
	 * Render-side replication policy as pure decisions over plain values. Both inputs are integer buckets, so small
	 * draw changes do not resend the payload every tick.
	 */
	public static final class RenderSync {

		/** Highest draw bucket. */
		public static final int MAX_BUCKET = 4;

		/** Minimum ticks between routine render resends. */
		public static final int MIN_SPACING_TICKS = 10;

		private RenderSync() {
		}

		/**
		 * Draw bucket 0..4. {@code 0} when not projecting or for a draw of 0; {@link #MAX_BUCKET} when {@code max} is not
		 * positive or the draw reaches it; otherwise {@code ceil(4*draw/max)} clamped to {@code [1, 4]}.
		 */
		public static int drawBucket(FieldState state, int draw, int max) {
			if (state != FieldState.PROJECTING || draw <= 0) return 0;
			// A non-positive max would otherwise divide by zero; it reads as full draw.
			if (max <= 0 || draw >= max) return MAX_BUCKET;
			// Example: draw 300, max 1000 gives ceil(1.2) = 2.
			int bucket = (int) Math.ceil(draw * (double) MAX_BUCKET / max);
			// The lower clamp keeps any positive draw at least bucket 1, visibly above idle.
			return Math.max(1, Math.min(MAX_BUCKET, bucket));
		}

		/**
		 * Should the render payload be re-sent this tick? Always on a field state change; draw-bucket / lockdown-boost
		 * changes wait at least {@link #MIN_SPACING_TICKS} since the last send.
		 */
		public static boolean resendDue(@Nullable FieldState sentState, int sentBucket, boolean sentLockdown,
				long sentAt, FieldState fs, int drawBucket, boolean lockdownBoost, long gameTime) {
			if (sentState != fs) return true;                  // always send a changed field state
			// No bucket or lockdown change means no resend, however long since the last one.
			if (sentBucket == drawBucket && sentLockdown == lockdownBoost) return false;
			// Sends on the first send, or when game time is earlier than sentAt, instead of
			// waiting for the spacing.
			return sentAt == Long.MIN_VALUE || gameTime < sentAt
					|| gameTime - sentAt >= MIN_SPACING_TICKS; // first send / clock reset; otherwise throttled
		}
	}
}
