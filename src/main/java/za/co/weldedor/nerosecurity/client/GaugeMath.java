package za.co.weldedor.nerosecurity.client;

import java.util.Locale;

/**
 * Shared gauge math: the windowed rate tracker, time-to-edge estimates, duration formatting and
 * the compact-number rules behind the live gauges. Free of any Minecraft dependency.
 */
public final class GaugeMath {

    /** The server ticks 20x per second; all rates below divide by this. */
    public static final int TICKS_PER_SECOND = 20;

    private GaugeMath() {}

    /**
     * Exact grouped number ({@code 12,480}) for hover tooltips — the compact form is for the needle
     * readout, the exact figure is one hover away.
     */
    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Compact magnitude ({@code 2.4k} / {@code 1.3M} / {@code 999}) with negatives carried as a
     * leading minus — {@code Math.abs(Long.MIN_VALUE)} overflows, so the minimum is special-cased.
     * One decimal only below 100 of a unit.
     */
    public static String compact(long value) {
        // Long.MIN_VALUE has no positive long counterpart. It renders as the negated form of
        // MAX_VALUE.
        if (value == Long.MIN_VALUE) {
            return "-" + compact(Long.MAX_VALUE); // 9.2E; hover shows grouped() exactly
        }
        long abs = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (abs < 1000) {
            return sign + abs;
        }
        final String[] suffix = {"k", "M", "G", "T", "P", "E"};
        double scaled = abs;
        int unit = -1;
        // Stops at the last suffix. Long.MAX_VALUE gives 9.22 E, printed "9.2E".
        while (scaled >= 1000.0 && unit < suffix.length - 1) {
            scaled /= 1000.0;
            unit++;
        }
        // Rounding crossed the boundary ("999.5k" -> 1000k): roll to the next unit.
        if (scaled >= 999.5 && unit < suffix.length - 1) {
            scaled /= 1000.0;
            unit++;
        }
        // Magnitudes under 100 keep one decimal, e.g. 2,400 -> "2.4k" and 123,456 -> "123k".
        return sign + decimal(scaled, scaled < 100.0 ? 1 : 0) + suffix[unit];
    }

    /**
     * A rate with its sign and compact units: {@code +2.4k} / {@code -180} / {@code 0}. NaN,
     * infinite and rates below 0.05 in magnitude print as a bare {@code 0}.
     */
    public static String signedRate(double perUnit) {
        if (Double.isNaN(perUnit) || Double.isInfinite(perUnit)) {
            return "0";
        }
        double abs = Math.abs(perUnit);
        // Anything under 0.05 would round to "0.0" and show as a signed zero.
        if (abs < 0.05) {
            return "0";
        }
        String body;
        // Values under 10 keep one decimal with a trailing .0 dropped, so 2.0 -> "+2" and 2.43 ->
        // "+2.4".
        if (abs < 10.0) {
            body = decimal(abs, 1);
        } else if (abs < 1000.0) {
            body = Long.toString(Math.round(abs));
        } else {
            body = compact(Math.round(abs));
        }
        return (perUnit > 0 ? "+" : "-") + body;
    }

    /** The unsigned sibling for line breakdowns where the noun carries the sign: {@code 2.4k}. */
    public static String rate(double perUnit) {
        // The input is non-negative, so the result is never "-…"; only a leading "+" needs
        // removing.
        String signed = signedRate(Math.abs(perUnit));
        return signed.startsWith("+") ? signed.substring(1) : signed;
    }

    /**
     * Stored/capacity as a whole percent, rounded half-up. Non-positive capacities read {@code 0}
     * and overfill clamps to {@code 100}.
     */
    public static int percent(long amount, long capacity) {
        if (capacity <= 0) {
            return 0;
        }
        // A negative amount counts as 0 and the result is rounded, e.g. 1 of 3 -> 33. Overfill is
        // capped to 100 on the next line.
        long pct = Math.round(Math.max(0L, amount) * 100.0 / capacity);
        return (int) Math.max(0L, Math.min(100L, pct));
    }

    /** {@code permille * capacity / 1000}, rounded, with the permille clamped to 0..1000. */
    public static long fromPermille(int permille, long capacity) {
        if (capacity <= 0) {
            return 0L;
        }
        int p = Math.max(0, Math.min(1000, permille));
        // Example: 250 permille of 8,000 gives 2,000.
        return Math.round(capacity * (p / 1000.0));
    }

    /** An amount in millibuckets as a count of {@code unitMb}-sized units; 0 for a non-positive unit. */
    public static double units(long mb, int unitMb) {
        return unitMb <= 0 ? 0.0 : (double) mb / unitMb;
    }

    /**
     * A unit count to one decimal, without a trailing {@code .0}; magnitudes of 1000+ use the
     * compact form.
     */
    public static String unitCount(double units) {
        if (units < 0) {
            // Formats negatives by their magnitude, so rounding is symmetric around zero.
            return "-" + unitCount(-units);
        }
        if (units >= 1000) {
            return compact(Math.round(units));
        }
        double rounded = Math.round(units * 10.0) / 10.0;
        // Example: 2.04 -> "2" and 2.25 -> "2.3".
        return decimal(rounded, rounded == Math.rint(rounded) ? 0 : 1);
    }

    /**
     * Ticks until a permille level crosses empty ({@code permillePerTick < 0}) or full (> 0),
     * extrapolating the rate; {@code -1} when the rate is NaN or effectively zero. Rounded up.
     */
    public static long ticksRemaining(int permille, double permillePerTick) {
        if (Double.isNaN(permillePerTick) || Math.abs(permillePerTick) < 1.0e-6) {
            return -1L;
        }
        int p = Math.max(0, Math.min(1000, permille));
        // Example: permille 400 falling at 2/tick leaves 200 ticks. The same level rising at
        // 2/tick leaves 300 ticks.
        double left = permillePerTick > 0 ? (1000 - p) / permillePerTick : p / -permillePerTick;
        return (long) Math.ceil(left);
    }

    /**
     * Renders a tick span: tenths of a second under ten seconds ({@code 4.5s}, at least
     * {@code 0.1s}), whole seconds under a minute ({@code 42s}), {@code Mm SSs} under an hour
     * ({@code 3m 20s}), {@code Hh MMm} past it ({@code 2h 05m}). Negative spans read {@code ?}.
     * Values are rounded up.
     */
    public static String duration(long ticks) {
        if (ticks < 0) {
            return "?";
        }
        double seconds = ticks / (double) TICKS_PER_SECOND;
        if (seconds < 10.0) {
            // Never shows less than 0.1s, even for 0 ticks. Example: 90 ticks is 4.5 s -> "4.5s".
            return decimal(Math.max(0.1, Math.ceil(seconds * 10.0) / 10.0), 1) + "s";
        }
        long whole = (long) Math.ceil(seconds);
        if (whole < 60L) {
            return whole + "s";
        }
        if (whole < 3600L) {
            // Example: 4,000 ticks is 200 s -> "3m 20s".
            return String.format(Locale.ROOT, "%dm %02ds", whole / 60L, whole % 60L);
        }
        // Example: 150,000 ticks is 7,500 s -> "2h 05m".
        return String.format(Locale.ROOT, "%dh %02dm", whole / 3600L, (whole % 3600L) / 60L);
    }

    /**
     * Sign over a deadband: {@code 1} rising, {@code -1} falling, {@code 0} within the noise band
     * or for NaN.
     */
    public static int trend(double perSecond, double deadband) {
        // The deadband's sign is ignored, so a negative deadband behaves like its magnitude.
        if (Double.isNaN(perSecond) || Math.abs(perSecond) <= Math.abs(deadband)) {
            return 0;
        }
        return perSecond > 0 ? 1 : -1;
    }

    /** Clamps a {@code long} into the {@code int} range. */
    public static int clampInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** Fixed decimals with a trailing {@code .0} dropped: {@code 2.0} -> {@code 2}. */
    private static String decimal(double value, int places) {
        String text = String.format(Locale.ROOT, "%." + places + "f", value);
        if (places > 0 && text.endsWith(".0")) {
            return text.substring(0, text.length() - 2);
        }
        return text;
    }

    /**
     * Rolling-window rate over server ticks. Feed it a counter each time it is observed and read
     * {@link #perSecond()}.
     *
     * <ul>
     *   <li>A sample on the same tick as the previous one is ignored.</li>
     *   <li>A sample arriving {@link #GAP_TICKS} or more after its predecessor (or before it)
     *       restarts the window. With {@link #RateWindow(long)} the same applies to any value jump
     *       past the given bound.</li>
     * </ul>
     */
    public static final class RateWindow {
        /** Samples older than this (server ticks) stop contributing. */
        public static final int WINDOW_TICKS = 20;
        /** A gap this long between samples resets the window. */
        public static final int GAP_TICKS = 40;
        /**
         * 21 slots hold one sample per tick across a 20-tick span, both ends included.
         */
        private final long[] ticks = new long[WINDOW_TICKS + 1];
        private final long[] values = new long[WINDOW_TICKS + 1];
        /** Beyond-bound value jumps rebaseline the window; max value disables the guard. */
        private final long jumpReset;
        private int head;
        private int size;

        public RateWindow() {
            this(Long.MAX_VALUE);
        }

        /**
         * @param jumpReset a |value delta| beyond this between consecutive samples restarts the
         *     window; non-positive values and {@link Long#MAX_VALUE} disable the guard.
         */
        public RateWindow(long jumpReset) {
            // Treating MAX_VALUE as off means a single comparison switches the guard on or off.
            this.jumpReset = jumpReset <= 0 ? Long.MAX_VALUE : jumpReset;
        }

        /** Records one observation of the counter at a server tick. */
        public void sample(long tick, long value) {
            if (size > 0) {
                int last = Math.floorMod(head - 1, ticks.length);
                long lastTick = ticks[last];
                // The first sample recorded on a tick wins, and later ones on that tick are
                // dropped.
                if (tick == lastTick) { // same tick: keep the sample already recorded
                    return;
                }
                long delta = value - values[last];
                // When the window resets, the current sample still becomes the first entry of the
                // new window.
                if (tick < lastTick || tick - lastTick >= GAP_TICKS || jumpReset != Long.MAX_VALUE && Math.abs(delta) > jumpReset) {
                    reset(); // clock went back, samples stalled past GAP_TICKS, or the value jumped past its bound
                }
            }
            ticks[head] = tick;
            values[head] = value;
            head = (head + 1) % ticks.length;
            size = Math.min(ticks.length, size + 1);
            // At least two samples always remain, so sparse feeds still yield a rate. Samples at
            // ticks 0 and 30 keep a 30-tick span because 30 < GAP_TICKS.
            while (size > 2 && tick - ticks[oldestIndex()] > WINDOW_TICKS) {
                size--; // evict samples older than the window, keeping the two newest anchors
            }
        }

        public void reset() {
            // Old slots are not cleared. They fall outside size and are overwritten later.
            size = 0;
            head = 0;
        }

        public int size() {
            return size;
        }

        /** The tick span the samples cover (0 with fewer than two samples). */
        public long span() {
            if (size < 2) {
                return 0L;
            }
            return ticks[Math.floorMod(head - 1, ticks.length)] - ticks[oldestIndex()];
        }

        /** Mean per-tick rate over the window; 0 with no span to divide by. */
        public double perTick() {
            long span = span();
            if (span <= 0) {
                return 0.0;
            }
            long newest = values[Math.floorMod(head - 1, ticks.length)];
            long oldest = values[oldestIndex()];
            // Example: value 100 at tick 0 and 160 at tick 20 give 3 per tick, which is 60 per
            // second.
            return (newest - oldest) / (double) span;
        }

        /** Mean per-second rate over the window. */
        public double perSecond() {
            return perTick() * TICKS_PER_SECOND;
        }

        private int oldestIndex() {
            // floorMod keeps the index in range when head - size is negative.
            return Math.floorMod(head - size, ticks.length);
        }
    }
}
