package za.co.weldedor.nerosecurity.client.screen.monitor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.audit.ActorKind;
import za.co.weldedor.nerosecurity.installation.LockdownSource;

/**
 * Tiny shared renderers for monitor records - turning snapshot data into the
 * words the sensor rows and the status line show.
 *
 * <p>The actor is named only by its kind: a {@code WITHHELD} actor reads as
 * withheld, never as a person.</p>
 */
public final class MonitorText {

	private MonitorText() {
	}

	/** Position readout "x, y, z", or the "none" text when there is no position. */
	public static Component position(@Nullable BlockPos pos) {
		if (pos == null) {
			return Component.translatable("monitor.nerosecurity.pos.none");
		}
		// A literal, untranslated "x, y, z", the same in every language.
		return Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
	}

	/** Who-clause for an event line, derived solely from what the kind discloses. */
	public static Component actor(ActorKind kind) {
		// Null is mapped before the switch because switching on a null enum throws a
		// NullPointerException.
		return switch (kind == null ? ActorKind.NONE : kind) {
			case PLAYER -> Component.translatable("monitor.nerosecurity.actor.player");
			case WITHHELD -> Component.translatable("monitor.nerosecurity.actor.withheld");
			// A missing kind is treated as NONE.
			case NONE -> Component.translatable("monitor.nerosecurity.actor.none");
		};
	}

	/**
	 * The installation's current state in plain words. Only an alarm lockdown with
	 * time left names the remaining minutes; every other lockdown speaks no time.
	 *
	 * @param autoReleaseInSeconds seconds left for an alarm lockdown; 0 = none known
	 */
	public static MutableComponent status(boolean lockdown, LockdownSource source, int autoReleaseInSeconds) {
		if (!lockdown) {
			return Component.translatable("monitor.nerosecurity.status.normal");
		}
		// Zero seconds means no known release time. The minutes round up, so 61 s gives (61 + 59)
		// / 60 = 2 and 60 s gives 1. A lockdown from any other source never shows a time, even
		// when seconds are given.
		if (source == LockdownSource.ALARM && autoReleaseInSeconds > 0) {
			// Whole minutes, rounded up.
			return Component.translatable("monitor.nerosecurity.status.lockdown_alarm",
					Math.max(1, (autoReleaseInSeconds + 59) / 60));
		}
		return Component.translatable("monitor.nerosecurity.status.lockdown");
	}
}
