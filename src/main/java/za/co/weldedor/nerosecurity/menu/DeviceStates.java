package za.co.weldedor.nerosecurity.menu;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.alarm.AlarmBlock;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.door.AbstractSecurityDoorBlock;
import za.co.weldedor.nerosecurity.block.door.DoorRules;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.sensor.SensorHost;

/**
 * Resolves the live status of a bound device from its observable state.
 *
 * <p>The per-kind mapping is pure and level-free ({@link #door}, {@link #sensor}, {@link #alarm},
 * {@link #emitter}) so it is testable without a world; {@link #of} is the thin reader that pulls
 * the facts off a loaded block entity and defers to those.
 */
public final class DeviceStates {

	/** Status the hub lamp resolves to. Declaration order is the wire format. */
	public enum DeviceState {
		/**
		 * Each constant's ordinal is what the snapshot sends, so reordering changes what the
		 * client decodes. A value past the client's list makes its decoder throw.
		 */
		OK, UNPOWERED, UNPAIRED, IDLE, UNLOADED, SEALED, ACTIVE, OVERLOADED;

		/** Client-resolvable label key, rendered by the hub screen. */
		public String translationKey() {
			// Locale.ROOT keeps the lowercasing independent of the default locale, e.g. OVERLOADED
			// becomes "device.nerosecurity.state.overloaded".
			return "device.nerosecurity.state." + name().toLowerCase(Locale.ROOT);
		}
	}

	private DeviceStates() {}

	/**
	 * Best-effort status for the device at the given position. A missing level or position, an
	 * unloaded position, or a missing block entity resolves to {@link DeviceState#UNLOADED}; any
	 * other unknown block entity reads {@link DeviceState#OK}.
	 */
	public static DeviceState of(@Nullable ServerLevel level, BlockPos pos) {
		// Rejecting an unloaded position first means neither lookup below ever reads a position
		// that isn't loaded.
		if (level == null || pos == null || !level.isLoaded(pos)) return DeviceState.UNLOADED;
		BlockEntity be = level.getBlockEntity(pos);
		BlockState state = level.getBlockState(pos);

		if (be instanceof SecurityDoorBlockEntity door) {
			// Compares the stored energy against the open cost without drawing any.
			boolean low = DoorRules.powerLow(true, NeroSecurityConfig.doorsRequirePower(),
					door.getEnergy().getAmount(), NeroSecurityConfig.doorOpenCost());
			// The hasProperty guard makes a door state without SEALED read as unsealed instead of
			// making getValue throw.
			return door(state.hasProperty(AbstractSecurityDoorBlock.SEALED)
					&& state.getValue(AbstractSecurityDoorBlock.SEALED), low);
		}
		if (be instanceof SensorHost sensor) {
			// Math.max(1, perTick) means a configured cost of zero or less still needs at least 1
			// stored energy to count as powered.
			long perTick = sensor.isLaser()
					? NeroSecurityConfig.laserPowerPerTick()
					: NeroSecurityConfig.cameraPowerPerTick();
			return sensor(sensor.isLaser(), sensor.armed(),
					sensor.energyAmount() >= Math.max(1, perTick));
		}
		if (be instanceof AlarmBlockEntity) {
			return alarm(state.hasProperty(AlarmBlock.ACTIVE) && state.getValue(AlarmBlock.ACTIVE));
		}
		if (be instanceof ForceFieldEmitterBlockEntity emitter) {
			return emitter(emitter.fieldState());
		}
		// A loaded position with no block entity still reads UNLOADED, not OK.
		return be == null ? DeviceState.UNLOADED : DeviceState.OK;
	}

	/** Door row: a sealed door is sealed before it is anything else; then power decides. */
	public static DeviceState door(boolean sealed, boolean powerLow) {
		if (sealed) return DeviceState.SEALED;
		return powerLow ? DeviceState.UNPOWERED : DeviceState.OK;
	}

	/**
	 * Sensor row: live while armed. An unarmed laser reads UNPAIRED when it has power; otherwise
	 * an unarmed sensor is UNPOWERED.
	 */
	public static DeviceState sensor(boolean laser, boolean armed, boolean hasPower) {
		if (armed) return DeviceState.OK;
		// Only a laser can read UNPAIRED. An unarmed camera reads UNPOWERED even when it has
		// energy.
		return (laser && hasPower) ? DeviceState.UNPAIRED : DeviceState.UNPOWERED;
	}

	/** Alarm row: only an active siren is not OK. */
	public static DeviceState alarm(boolean active) {
		return active ? DeviceState.ACTIVE : DeviceState.OK;
	}

	/** Emitter row: maps the machine's own field state onto the hub vocabulary. */
	public static DeviceState emitter(@Nullable FieldState state) {
		if (state == null) return DeviceState.IDLE;
		// This switch has no default, so a new FieldState constant fails compilation here until it
		// is mapped.
		return switch (state) {
			case PROJECTING -> DeviceState.OK;
			case BROWNOUT -> DeviceState.UNPOWERED;
			case OVERLOADED -> DeviceState.OVERLOADED;
			case IDLE -> DeviceState.IDLE;
		};
	}
}
