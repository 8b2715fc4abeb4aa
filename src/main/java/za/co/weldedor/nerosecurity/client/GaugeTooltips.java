package za.co.weldedor.nerosecurity.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Hover-tooltip composition for the line gauges, building on {@link GaugeMath}.
 *
 * <p>Every string goes through {@link Component#translatable} with keys under
 * {@code "gauge.nerosecurity.*"}.
 */
public final class GaugeTooltips {

    /** Energy rates below this magnitude per tick read as steady (no time-to-edge projection). */
    public static final double ENERGY_DEADBAND_PER_TICK = 0.05;

    /** Load trends within 0.5 %/s read as steady. */
    public static final double LOAD_DEADBAND_PER_SECOND = 0.5;

    private GaugeTooltips() {}

    /** Renders a translatable key under the gauge namespace. */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gauge.nerosecurity." + key, args);
    }

    /** The client level's game time, or 0 without a level. */
    public static long gameTick() {
        Minecraft mc = Minecraft.getInstance();
        // A missing level reads as tick 0, not as an error.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Energy gauge tooltip: exact stored/capacity with percent, the current flow, the time until
     * full or empty, and the cause beneath when there is one. With a draw this tick the flow line
     * splits into gross-in ({@code netPerTick + usedPerTick}) over the draw.
     *
     * @param netPerTick net buffer change per tick
     * @param usedPerTick this tick's draw (0 = the simple net line)
     * @param cause an extra explanatory line, or null
     */
    public static void energy(List<Component> out, long stored, long capacity, double netPerTick, long usedPerTick, @Nullable Component cause) {
        out.add(tr("energy"));
        if (capacity <= 0) {
            out.add(tr("energy.no_buffer"));
            return;
        }
        out.add(
            tr(
                "energy.amount",
                GaugeMath.grouped(Math.max(0L, stored)),
                GaugeMath.grouped(capacity),
                GaugeMath.percent(stored, capacity)
            )
        );
        if (usedPerTick > 0) {
            // Show both sides instead of a net that hides the gross input.
            double in = Math.max(0.0, netPerTick + usedPerTick);
            out.add(tr("energy.flow", GaugeMath.signedRate(in), GaugeMath.signedRate(-usedPerTick)));
        } else {
            out.add(tr("energy.net", GaugeMath.signedRate(netPerTick)));
        }
        // Full and empty are reported directly, with no projection, even when the rate would point
        // further past the edge.
        if (stored >= capacity) {
            out.add(tr("energy.full"));
        } else if (stored <= 0) {
            out.add(tr("energy.empty"));
        } else {
            long ticks = ticksUntilEdge(stored, capacity, netPerTick);
            // Returns -1 inside the deadband, so a steady buffer gets no time line.
            if (ticks >= 0) {
                out.add(tr(netPerTick < 0 ? "energy.empty_in" : "energy.full_in", GaugeMath.duration(ticks)));
            }
        }
        if (cause != null) {
            out.add(cause);
        }
    }

    /**
     * Server ticks until a buffer reaches full (positive rate) or empty (negative rate) at a
     * steady rate, rounded up, or {@code -1} for NaN or a rate inside
     * {@link #ENERGY_DEADBAND_PER_TICK}.
     */
    public static long ticksUntilEdge(long stored, long capacity, double perTick) {
        if (Double.isNaN(perTick) || Math.abs(perTick) < ENERGY_DEADBAND_PER_TICK) {
            return -1L;
        }
        // Example: 4,000 of 10,000 rising at 60/tick gives 100 ticks.
        double left = perTick > 0 ? Math.max(0L, capacity - stored) / perTick : Math.max(0L, stored) / -perTick;
        return (long) Math.ceil(left);
    }

    /**
     * Load gauge tooltip: the percent, then either the overload cooldown or the trend with a
     * projection until overload when rising, and a closing hint line.
     *
     * @param percentPerSecond the load trend in percent/s
     */
    public static void load(List<Component> out, int percent, double percentPerSecond, boolean overloaded, int cooldownSeconds) {
        int p = Math.max(0, Math.min(100, percent));
        out.add(tr("load"));
        out.add(tr("load.amount", p));
        if (overloaded) {
            // The cooldown is in seconds, while duration() takes ticks, hence the multiplication
            // by 20.
            out.add(tr("load.overloaded", GaugeMath.duration(Math.max(0L, cooldownSeconds) * GaugeMath.TICKS_PER_SECOND)));
        } else {
            int trend = GaugeMath.trend(percentPerSecond, LOAD_DEADBAND_PER_SECOND);
            out.add(
                trend > 0
                    ? tr("load.rising", GaugeMath.rate(percentPerSecond))
                    : trend < 0 ? tr("load.falling", GaugeMath.rate(percentPerSecond)) : tr("load.steady")
            );
            if (trend > 0) {
                // A rising trend means percentPerSecond is above the 0.5 deadband, so the divisor
                // is positive. Example: 80% rising at 2%/s is 0.1%/tick -> 200 ticks -> "10s".
                long ticks = (long) Math.ceil((100 - p) / (percentPerSecond / GaugeMath.TICKS_PER_SECOND));
                out.add(tr("load.overload_in", GaugeMath.duration(ticks)));
            }
        }
        out.add(tr("load.hint"));
    }
}
