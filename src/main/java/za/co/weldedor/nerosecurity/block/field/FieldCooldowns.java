package za.co.weldedor.nerosecurity.block.field;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Global, per-{@link DevicePos} breach cooldowns that outlive unloaded BlockEntities.
 *
 * <p>Session-scoped ({@link #session()}); clears on server stop. Bounded by a hard entry cap:
 * expired entries are pruned first, then the entry ending soonest is evicted.
 */
public final class FieldCooldowns {
    /** Hard cap on tracked positions. */
    public static final int MAX_ENTRIES = 1024;

    /**
     * One shared instance per process; it is emptied on stop, never replaced.
     */
    private static final FieldCooldowns SESSION = new FieldCooldowns();
    private static boolean hooked;

    private final Map<DevicePos, Long> until = new HashMap<>();

    /**
     * The stop hook is registered once, on first access; the lock keeps two first callers from
     * registering it twice.
     */
    public static synchronized FieldCooldowns session() {
        if (!hooked) {
            hooked = true;
            ServerHooks.onStopping(server -> SESSION.clear());
        }
        return SESSION;
    }

    /** Records that {@code at} is cooling until {@code cooldownUntil} — only ever extends an entry. */
    public synchronized void record(DevicePos at, long cooldownUntil, long now) {
        // A null position or a deadline not after now is ignored, so a lapsed entry is never
        // stored.
        if (at == null || cooldownUntil <= now) return;
        if (!until.containsKey(at) && until.size() >= MAX_ENTRIES) {
            prune(now);
            // After eviction the map holds MAX_ENTRIES - 1, so the merge below brings it back to
            // the cap at most.
            if (until.size() >= MAX_ENTRIES) evictSoonest();
        }
        // Keeps the later deadline: an entry ending at 500 stays at 500 when 300 is recorded.
        until.merge(at, cooldownUntil, Math::max);
    }

    /**
     * The in-effect cooldown deadline for {@code at}, or {@code 0} if none — self-pruning a
     * lapsed entry on read so a stale record can never suppress a first breach.
     */
    public synchronized long adopt(DevicePos at, long now) {
        if (at == null) return 0L;
        Long end = until.get(at);
        if (end == null) return 0L;
        // A deadline equal to now has lapsed, the same rule record uses.
        if (end <= now) {
            until.remove(at);
            return 0L;
        }
        return end;
    }

    /** Drops entries whose cooldown has lapsed. Called opportunistically from {@link #record}. */
    public synchronized void prune(long now) {
        until.values().removeIf(end -> end <= now);
    }

    public synchronized void clear() {
        until.clear();
    }

    /** Current cooldown-entry count. */
    public synchronized int size() {
        return until.size();
    }

    /**
     * Runs only under record's lock. On a tie the first entry iterated is evicted.
     */
    private void evictSoonest() {
        DevicePos soonest = null;
        long soonestEnd = Long.MAX_VALUE;
        Iterator<Map.Entry<DevicePos, Long>> it = until.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DevicePos, Long> e = it.next();
            if (e.getValue() < soonestEnd) {
                soonestEnd = e.getValue();
                soonest = e.getKey();
            }
        }
        if (soonest != null) until.remove(soonest);
    }
}
