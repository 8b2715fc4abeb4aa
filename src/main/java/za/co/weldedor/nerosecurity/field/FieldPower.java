/*
 * Arithmetic for a field's energy draw, restart threshold, strength, range and load capacity. Each
 * calculation clamps negative inputs and guards against int overflow.
 */
package za.co.weldedor.nerosecurity.field;

public final class FieldPower {

    public static final int RANGE_PER_MODULE = 4;

    private FieldPower() {
    }

    public static int drawPerTick(int area, int strength, int basePerTick, double perBlockStrength) {
        // Draw is the base cost plus area times strength times per-block cost, rounded up. For
        // example, area 25, strength 2 and 0.5 per block give 25 plus the base.
        double variable = Math.ceil(
                (double) Math.max(0, area) * Math.max(0, strength) * Math.max(0D, perBlockStrength));
        long total = Math.max(0, basePerTick) + (long) Math.min(Integer.MAX_VALUE, variable);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public static long restartThreshold(int drawPerTick, int restartTicks) {
        return (long) Math.max(0, drawPerTick) * Math.max(0, restartTicks);
    }

    public static int strength(int strengthModules, int maxFieldStrength) {
        int max = Math.max(1, maxFieldStrength);
        // One strength comes free and each module adds one, capped at the maximum; e.g. 3 modules
        // with a maximum of 3 gives 3.
        return Math.max(1, Math.min(max, 1 + Math.max(0, strengthModules)));
    }

    public static int range(int rangeModules, int baseRange, int maxRange) {
        // Computed in long so a large module count cannot wrap before it is clamped to between 0
        // and maxRange.
        long r = baseRange + (long) RANGE_PER_MODULE * Math.max(0, rangeModules);
        return (int) Math.max(0, Math.min(maxRange, r));
    }

    public static double loadCapacity(double perStrength, int effectiveStrength) {
        return Math.max(0D, perStrength) * Math.max(1, effectiveStrength);
    }
}
