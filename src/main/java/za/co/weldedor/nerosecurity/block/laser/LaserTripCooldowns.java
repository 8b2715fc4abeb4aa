package za.co.weldedor.nerosecurity.block.laser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-UUID trip cooldown shared by one beam. Stale entries are pruned once the map reaches
 * {@link #PRUNE_ABOVE}, and a hard cap evicts the oldest entry so the map stays bounded.
 */
public final class LaserTripCooldowns {
    /** Prune stale UUIDs once the map reaches this size... */
    public static final int PRUNE_ABOVE = 64;
    /** ...and never let it exceed this, evicting the oldest entry on overflow. */
    public static final int HARD_CAP = 256;

    private final Map<UUID, Long> lastTrip = new HashMap<>();

    /** Whether {@code entity} is non-null and outside its cooldown window at {@code now}. */
    public boolean due(UUID entity, long now, int cooldownTicks) {
        if (entity == null) {
            return false;
        }
        Long last = lastTrip.get(entity);
        // A cooldown below 1 counts as 1, so an entity never trips twice in one tick. Example:
        // last trip at 100 with cooldown 20 is due again at 120.
        return last == null || now - last >= Math.max(1, cooldownTicks);
    }

    /**
     * Stamps a trip for {@code entity} if it is {@link #due}, pruning/capping the store first so
     * growth stays bounded. Returns whether a trip was recorded.
     */
    public boolean tryTrip(UUID entity, long now, int cooldownTicks) {
        if (!due(entity, now, cooldownTicks)) {
            return false;
        }
        int cooldown = Math.max(1, cooldownTicks);
        // Pruning runs only when a new UUID would be added; refreshing a known entity never grows
        // the map.
        if (lastTrip.size() >= PRUNE_ABOVE && !lastTrip.containsKey(entity)) {
            // Drop entries whose cooldown has elapsed; forgetting them changes nothing.
            lastTrip.values().removeIf(at -> now - at >= cooldown);
        }
        // Together with the eviction below, this keeps the map at 256 entries or fewer after the
        // put.
        if (lastTrip.size() >= HARD_CAP && !lastTrip.containsKey(entity)) {
            // Still at the cap (every entry in cooldown): evict the single oldest. Forgetting an
            // entry just lets that entity trip again early.
            UUID oldest = null;
            long oldestAt = Long.MAX_VALUE;
            for (Map.Entry<UUID, Long> e : lastTrip.entrySet()) {
                if (e.getValue() < oldestAt) {
                    oldestAt = e.getValue();
                    oldest = e.getKey();
                }
            }
            if (oldest != null) {
                lastTrip.remove(oldest);
            }
        }
        // The put overwrites any existing stamp, so a known entity never adds an entry.
        lastTrip.put(entity, now);
        return true;
    }

    public int size() {
        return lastTrip.size();
    }

    public void clear() {
        lastTrip.clear();
    }
}
