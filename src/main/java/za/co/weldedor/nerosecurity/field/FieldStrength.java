/*
 * Works out a field's effective strength and rescales accumulated load when capacity changes. Load
 * is kept finite and within 0 to 1e9.
 */
package za.co.weldedor.nerosecurity.field;

public final class FieldStrength {

    private FieldStrength() {
    }

    public static int effective(int moduleStrength, boolean lockdownBoost,
            boolean raisesToMax, int maxFieldStrength) {
        int max = Math.max(1, maxFieldStrength);
        // Lockdown lifts strength to the maximum only when both flags are set, whatever the module
        // count.
        if (lockdownBoost && raisesToMax) {
            return max;
        }
        return Math.max(1, Math.min(max, moduleStrength));
    }

    public static double rescaleLoad(double load, double oldCapacity, double newCapacity) {
        if (Double.isNaN(load) || load <= 0D) {
            return 0D;
        }
        double capped = Math.min(1e9D, load);
        // Zero, negative or infinite capacities leave the capped load unscaled.
        if (oldCapacity <= 0D || newCapacity <= 0D
                || Double.isInfinite(oldCapacity) || Double.isInfinite(newCapacity)) {
            return capped;
        }
        // Load keeps its share of capacity, e.g. load 10 at capacity 20 becomes 15 at capacity 30.
        double scaled = capped * newCapacity / oldCapacity;
        if (!Double.isFinite(scaled)) {
            return capped;
        }
        return Math.max(0D, Math.min(1e9D, scaled));
    }
}
