package za.co.weldedor.nerosecurity.client.screen;

import net.minecraft.network.chat.Component;

/**
 * Turns a second count into the phrase shown to players, in the largest whole unit people
 * recognise: just then, seconds, minutes, hours, or days.
 *
 * The phrase is a translation key with one count argument; nothing here names a language.
 *
 * <p>A negative input clamps to zero rather than throwing.
 */
public final class Ages {
	/** Under this many seconds, say "just now" rather than a misleading "3 seconds ago". */
	public static final long NOW_SECONDS = 5L;

	private static final long MINUTE = 60L;
	private static final long HOUR = 60L * MINUTE;
	private static final long DAY = 24L * HOUR;

	private Ages() {
	}

	/** The largest whole unit an age of a given length falls in. */
	public enum Unit {
		NOW("now"),
		SECONDS("seconds"),
		MINUTES("minutes"),
		HOURS("hours"),
		DAYS("days");

		private final String key;

		Unit(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}
	}

	/** An age as its unit and how many of it. {@code count} is zero for {@link Unit#NOW}. */
	public record Bucket(Unit unit, long count) {
	}

	/** @return the largest whole unit in which {@code seconds} is at least one */
	public static Bucket bucket(long seconds) {
		// Clamping once here means every later branch sees zero or more, so no unit ever gets a
		// negative count.
		long s = Math.max(0L, seconds);
		if (s < NOW_SECONDS) {
			return new Bucket(Unit.NOW, 0L);
		}
		if (s < MINUTE) {
			return new Bucket(Unit.SECONDS, s);
		}
		if (s < HOUR) {
			// Integer division rounds down, so 119 seconds reads "1 minute" and 3599 reads "59
			// minutes". The same holds for hours and days.
			return new Bucket(Unit.MINUTES, s / MINUTE);
		}
		if (s < DAY) {
			return new Bucket(Unit.HOURS, s / HOUR);
		}
		return new Bucket(Unit.DAYS, s / DAY);
	}

	/** @return the translation key for {@code unit}, with one {@code count} argument except for {@link Unit#NOW} */
	public static String agoKey(Unit unit) {
		return "time.nerosecurity.ago." + unit.key();
	}

	/** @return a relative time, e.g. "2 minutes ago" or "just now" */
	public static Component ago(long seconds) {
		Bucket b = bucket(seconds);
		if (b.unit() == Unit.NOW) {
			// Only NOW is built without a count argument, because its key takes none.
			return Component.translatable(agoKey(Unit.NOW));
		}
		return Component.translatable(agoKey(b.unit()), b.count());
	}

	/** @return a countdown, e.g. "in 2 minutes" or "in 20 seconds" */
	public static Component in(long seconds) {
		long s = Math.max(0L, seconds);
		// From 60 seconds on, the countdown switches to minutes rounded up: 60 reads "in 1
		// minute", 61 reads "in 2 minutes".
		if (s >= MINUTE) {
			return Component.translatable("time.nerosecurity.in.minutes", ceilMinutes(s));
		}
		// Zero or less still reads "in 1 second", so a countdown never shows zero while it is
		// displayed.
		return Component.translatable("time.nerosecurity.in.seconds", Math.max(1L, s));
	}

	/** Whole minutes a countdown rounds up to, so it never reads fewer than it has left. */
	public static long ceilMinutes(long seconds) {
		long s = Math.max(0L, seconds);
		// Adding 59 before dividing rounds up: 60 gives 1, 61 gives 2, 0 gives 0.
		return (s + MINUTE - 1L) / MINUTE;
	}
}
