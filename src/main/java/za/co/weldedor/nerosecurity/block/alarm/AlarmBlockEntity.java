package za.co.weldedor.nerosecurity.block.alarm;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.alarm.AlarmFiring;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;
import za.co.weldedor.nerosecurity.sound.AlarmTones;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * The alarm's block entity: which security events it subscribes to, how it
 * responds, and its local silence deadline.
 *
 * <p>Persistent: subscriptions, responses and the silence deadline. Transient:
 * the response windows and the removal bookkeeping.
 */
public class AlarmBlockEntity extends BlockEntity {

	/**
	 * Saved keys. Renaming one loses the settings stored in existing worlds.
	 */
	private static final String KEY_SUBSCRIBED = "Subscribed";
	private static final String KEY_RESPONSES = "Responses";
	private static final String KEY_SILENCED_UNTIL = "SilencedUntil";
	private static final Codec<List<String>> NAMES = Codec.STRING.listOf();

	/**
	 * These defaults hold until loadAdditional replaces them.
	 */
	private EnumSet<SecurityEventType> subscribed = AlarmRules.defaultSubscribed();
	private EnumSet<AlarmResponse> responses = AlarmRules.defaultResponses();
	private long silencedUntil;

	/**
	 * Not saved. After a reload both read 0, so the first serverTick clears any POWERED or ACTIVE
	 * state left on the block.
	 */
	private int activeTicks;
	private int pulseTicks;
	/** Remaining ticks of the current sound burst. */
	private int soundTicks;
	/** Ticks since the burst started; picks the tone to play. */
	private int soundElapsed;
	/** Set at the start of {@link #preRemoveSideEffects}; a removing alarm never fires. */
	private boolean removing;
	/**
	 * Game time of the last player break, so the removal that follows does not
	 * publish the forced-device event again. {@link Long#MIN_VALUE} means none yet.
	 */
	private long playerBreakAt = Long.MIN_VALUE;

	public AlarmBlockEntity(BlockPos pos, BlockState state) {
		super(AlarmRegistrations.ALARM_BLOCK_ENTITY.get(), pos, state);
	}

	/**
	 * Returns a copy, so callers cannot change the alarm's subscriptions.
	 */
	public Set<SecurityEventType> subscribed() {
		return EnumSet.copyOf(subscribed);
	}

	public Set<AlarmResponse> responses() {
		return EnumSet.copyOf(responses);
	}

	public long silencedUntil() {
		return silencedUntil;
	}

	/** Applies the event subscriptions and responses chosen in the settings. */
	public void applySettings(Set<SecurityEventType> wantedTypes, Set<AlarmResponse> wantedResponses) {
		this.subscribed = AlarmRules.sanitiseSubscribed(wantedTypes);
		this.responses = AlarmRules.copyResponses(wantedResponses);
		setChanged();
	}

	/** Restores the default subscriptions and responses and clears the local silence. */
	public void resetSettings() {
		this.subscribed = AlarmRules.defaultSubscribed();
		this.responses = AlarmRules.defaultResponses();
		this.silencedUntil = 0L;
		setChanged();
	}

	/** Silences this alarm until the given wall-clock time (epoch milliseconds); negative values clear it. */
	public void silenceUntil(long untilMillis) {
		// The clamp keeps 0 as the only "not silenced" value, which is what rearm checks for.
		this.silencedUntil = Math.max(0L, untilMillis);
		// A ringing alarm stops: no more tones, and the next serverTick puts out the light.
		this.soundTicks = 0;
		this.activeTicks = 0;
		setChanged();
	}

	/** Clears the local silence. */
	public void rearm() {
		// Marks the entity changed only when the deadline actually changes.
		if (this.silencedUntil != 0L) {
			this.silencedUntil = 0L;
			setChanged();
		}
	}

	/** The installation this alarm is linked to; {@code null} otherwise. */
	public @Nullable Installation installation() {
		// Always null on the client. The lookup uses the dimension-qualified position.
		return level instanceof ServerLevel serverLevel
				? SecurityInstallations.get(serverLevel.getServer())
						.atDevice(DevicePos.of(serverLevel, worldPosition)).orElse(null)
				: null;
	}

	/** Whether this alarm answers events now, taking local and installation silence into account. */
	public boolean armed(@Nullable Installation installation, long now) {
		// The later of the local and installation deadlines wins. For example, local 100 and
		// installation 250 stay silenced until 250.
		long silenced = installation == null
				? silencedUntil : Math.max(silencedUntil, installation.alarmSilencedUntil());
		return AlarmRules.armed(
				installation != null, now, silenced,
				NeroSecurityConfig.isLockdownEnabled(),
				installation != null && installation.lockdown().active());
	}

	/** Whether {@code firing} would make this alarm fire now. */
	public boolean wouldFire(@Nullable Installation installation, AlarmFiring firing, long now) {
		// removing is checked first, so an alarm in the middle of removal never reports that it
		// would fire.
		return !removing && !isRemoved() && armed(installation, now) && firing.matches(subscribed);
	}

	/**
	 * Fires the alarm: starts each enabled response.
	 *
	 * @return whether the chat response is enabled
	 */
	public boolean fire(ServerLevel level, Installation installation, AlarmFiring firing, long now) {
		if (removing || isRemoved()) {
			return false;
		}
		// Null when none of the firing's events are subscribed.
		AlarmFiring mine = AlarmRules.effective(firing, subscribed);
		if (mine == null) {
			return false;
		}
		BlockState state = level.getBlockState(worldPosition);
		// The block may have been replaced while this entity remains. Setting AlarmBlock
		// properties on another block's state would throw.
		if (!(state.getBlock() instanceof AlarmBlock)) {
			return false;
		}

		BlockState next = state;
		if (responses.contains(AlarmResponse.REDSTONE)) {
			// At least 1 tick, so a config of zero or less still gives a pulse that serverTick
			// later clears.
			pulseTicks = Math.max(1, NeroSecurityConfig.alarmRedstonePulseTicks());
			next = next.setValue(AlarmBlock.POWERED, true);
		}
		if (responses.contains(AlarmResponse.HIGHLIGHT)) {
			activeTicks = Math.max(1, NeroSecurityConfig.alarmActiveTicks());
			next = next.setValue(AlarmBlock.ACTIVE, true);
		}
		// A single update covers both properties. It is skipped when neither REDSTONE nor
		// HIGHLIGHT is enabled.
		if (next != state) {
			level.setBlock(worldPosition, next, Block.UPDATE_ALL);
		}
		if (responses.contains(AlarmResponse.SOUND)) {
			// Starts a sound burst; later tones play from serverTick.
			soundTicks = Math.max(1, NeroSecurityConfig.alarmActiveTicks());
			soundElapsed = 0;
			SecuritySounds tone = AlarmTones.toneAt(0);
			if (tone != null) {
				tone.play(level, worldPosition);
			}
		}
		// Passes the severity of the firing narrowed to this alarm's subscriptions, not the
		// severity of the raw firing.
		if (AlarmRules.attemptsLockdown(responses)) {
			InstallationService.enterLockdownByAlarm(
					level.getServer(), installation, DevicePos.of(level, worldPosition), mine.severity(), now);
		}
		// Chat is sent by the caller; this only reports whether it is enabled.
		return responses.contains(AlarmResponse.CHAT);
	}

	/**
	 * Counts down the response windows and clears the block state when they end.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, AlarmBlockEntity alarm) {
		if (!(level instanceof ServerLevel) || !(state.getBlock() instanceof AlarmBlock)) {
			return;
		}
		BlockState next = state;
		// Decrements before the check, so a pulse of N ticks clears on the Nth tick. A pulse of 1
		// clears on the very next tick.
		if (alarm.pulseTicks > 0) {
			alarm.pulseTicks--;
		}
		// Also clears POWERED that was left on with a zero counter, for example after a reload.
		if (alarm.pulseTicks == 0 && state.getValue(AlarmBlock.POWERED)) {
			next = next.setValue(AlarmBlock.POWERED, false);
		}
		if (alarm.activeTicks > 0) {
			alarm.activeTicks--;
		}
		if (alarm.soundTicks > 0) {
			alarm.soundTicks--;
			alarm.soundElapsed++;
			// Tones play only while the burst lasts.
			SecuritySounds tone = alarm.soundTicks > 0 ? AlarmTones.toneAt(alarm.soundElapsed) : null;
			if (tone != null) {
				tone.play(level, pos);
			}
		}
		if (alarm.activeTicks == 0 && state.getValue(AlarmBlock.ACTIVE)) {
			next = next.setValue(AlarmBlock.ACTIVE, false);
		}
		// At most one block update per tick.
		if (next != state) {
			level.setBlock(pos, next, Block.UPDATE_ALL);
		}
	}

	/**
	 * Records a player break and publishes a forced-device event if the breaker
	 * may not configure this device.
	 */
	public void onPlayerBreak(ServerPlayer breaker) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		// Lets preRemoveSideEffects skip publishing the event a second time.
		playerBreakAt = serverLevel.getGameTime();
		Installation installation = installation();
		if (installation == null) {
			return;
		}
		boolean couldConfigure;
		try {
			couldConfigure = AccessResolver.DEFAULT
					.resolve(breaker, installation, AccessAction.CONFIGURE_DEVICE,
							DevicePos.of(serverLevel, worldPosition))
					.allowed();
		} catch (RuntimeException | LinkageError e) {
			// A failed access check counts as no permission.
			couldConfigure = false;
		}
		// This event names the breaker. The removal path publishes without a player.
		if (!couldConfigure) {
			publish(serverLevel, SecurityEventType.DEVICE_FORCED, installation, breaker.getUUID());
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Set before super and before any early return, so fire and wouldFire refuse during
		// removal side effects.
		removing = true;
		super.preRemoveSideEffects(pos, state);
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		try {
			MinecraftServer server = serverLevel.getServer();
			DevicePos at = DevicePos.of(serverLevel, pos);

			Installation installation = SecurityInstallations.get(server)
					.atDevice(at).orElse(null);
			if (installation == null) {
				return;
			}
			// Only a player break recorded in this same game tick suppresses the event. Any other
			// removal publishes it here with no player.
			if (playerBreakAt != serverLevel.getGameTime()) {
				// Not a player break this tick: publish the forced-device event here.
				publish(serverLevel, SecurityEventType.DEVICE_FORCED, installation, null);
			}
			// Unlinks after publishing, so the event is still tied to the installation.
			InstallationService.unlinkByLoss(server, installation, at);
		} catch (RuntimeException | LinkageError e) {
			// Bookkeeping failure must not stop the block from being removed.
			NeroSecurityCommon.LOGGER.debug(
					"[NeroSecurity] alarm removal bookkeeping failed ({})",
					e.getClass().getName());
		}
	}

	@Override
	public void setRemoved() {
		this.activeTicks = 0;
		this.pulseTicks = 0;
		super.setRemoved();
	}

	/** Gives the recording notice, then publishes the event. */
	private void publish(
			ServerLevel world,
			SecurityEventType type,
			Installation installation,
			@Nullable UUID player
	) {
		// The notice goes out before the event is logged. player is null for removals without a
		// breaker.
		RecordingNotice.noticeBeforeLogging(world.getServer(), player, installation);
		SecurityEventBus.publish(SecurityEvent.of(
				type, installation.id(), DevicePos.of(world, worldPosition),
				player, System.currentTimeMillis()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		List<String> types = new ArrayList<>();
		for (SecurityEventType type : subscribed) {
			// Saved as string keys rather than ordinals, so reordering the enum constants keeps
			// saved data readable.
			types.add(AlarmRules.typeKey(type));
		}
		List<String> answers = new ArrayList<>();
		for (AlarmResponse response : responses) {
			answers.add(response.key());
		}
		output.store(KEY_SUBSCRIBED, NAMES, types);
		output.store(KEY_RESPONSES, NAMES, answers);
		output.putLong(KEY_SILENCED_UNTIL, silencedUntil);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Missing lists fall back to the defaults.
		this.subscribed = input.read(KEY_SUBSCRIBED, NAMES)
				.map(AlarmRules::typesFromNames)
				.orElseGet(AlarmRules::defaultSubscribed);
		this.responses = input.read(KEY_RESPONSES, NAMES)
				.map(AlarmRules::responsesFromNames)
				.orElseGet(AlarmRules::defaultResponses);
		// Negative stored values clamp to 0, the same as in silenceUntil.
		this.silencedUntil = Math.max(0L, input.getLongOr(KEY_SILENCED_UNTIL, 0L));
	}
}
