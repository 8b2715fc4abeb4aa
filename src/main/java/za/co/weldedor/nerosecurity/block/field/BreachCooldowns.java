package za.co.weldedor.nerosecurity.block.field;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Per-emitter breach-event spam guard, split by trigger: actor breaches, entity melee and
 * actor-less (explosion) breaches each keep their own timestamps. Actor keys follow the
 * {@code fieldBreachEventCooldownTicks} window; entity melee enforces
 * {@link #MELEE_SPACING_TICKS} per victim. Once a table holds {@link #MAX_ENTRIES} entries it
 * prunes itself and refuses new keys while still full, so a swarm of fresh UUIDs cannot grow an
 * emitter's memory without bound.
 */
public final class BreachCooldowns {
    /** Entries allowed per table before new keys force an eviction pass. */
    public static final int MAX_ENTRIES = 64;

    /** Minimum ticks between successive melee shocks on the same victim. */
    public static final int MELEE_SPACING_TICKS = 4;

    /** Actor breach timestamps, bounded to {@link #MAX_ENTRIES}. */
    private final Map<UUID, Long> lastAt = new HashMap<>();

    /** Melee-only per-victim timestamps — cannot evict actor breach state. */
    private final Map<UUID, Long> lastMeleeAt = new HashMap<>();

    /** Stamp for actor-less breaches; {@link Long#MIN_VALUE} when idle. */
    private long explosionAt = Long.MIN_VALUE;

    /** Records a breach for {@code actor} (or an actor-less one) unless one was recorded within {@code cooldownTicks}. */
    public boolean tryFire(@Nullable UUID actor, long now, int cooldownTicks) {
        // All actor-less breaches share one stamp, so any explosion inside the window suppresses
        // every other one at this emitter.
        if (actor == null) {
            if (!expired(explosionAt, now, cooldownTicks)) return false;
            explosionAt = now;
            return true;
        }
        Long at = lastAt.get(actor);
        if (at != null && !expired(at, now, cooldownTicks)) return false;
        // Over the cap with this actor absent: clear what has cooled, then refuse if still
        // full — new UUIDs must not enter the table and grow it.
        if (at == null && lastAt.size() >= MAX_ENTRIES) {
            prune(now, cooldownTicks);
            // Known actors are never evicted to make room; a newcomer is refused until entries
            // cool off.
            if (lastAt.size() >= MAX_ENTRIES) return false;
        }
        lastAt.put(actor, now);
        return true;
    }

    /** Records an entity-melee hit for {@code actor} with a short per-victim spacing cooldown. */
    public boolean tryMelee(@Nullable UUID actor, long now) {
        // A melee hit with no actor is always allowed and never recorded.
        if (actor == null) return true;
        Long at = lastMeleeAt.get(actor);
        if (at != null && !expired(at, now, MELEE_SPACING_TICKS)) return false;
        if (at == null && lastMeleeAt.size() >= MAX_ENTRIES) {
            // Only the melee table is pruned here; actor breach stamps are left alone.
            lastMeleeAt.values().removeIf(t -> expired(t, now, MELEE_SPACING_TICKS));
            if (lastMeleeAt.size() >= MAX_ENTRIES) return false;
        }
        lastMeleeAt.put(actor, now);
        return true;
    }

    /** Drops every cooled-off entry (all tables, explosion included). */
    public void prune(long now, int cooldownTicks) {
        lastAt.values().removeIf(at -> expired(at, now, cooldownTicks));
        lastMeleeAt.values().removeIf(at -> expired(at, now, MELEE_SPACING_TICKS));
        if (expired(explosionAt, now, cooldownTicks)) explosionAt = Long.MIN_VALUE;
    }

    public void clear() {
        lastAt.clear();
        lastMeleeAt.clear();
        explosionAt = Long.MIN_VALUE;
    }

    /** Actor table occupancy — the growth surface the cap bounds. */
    public int size() {
        return lastAt.size();
    }

    /** Melee table occupancy. */
    public int meleeSize() {
        return lastMeleeAt.size();
    }

    /**
     * MIN_VALUE means never fired. A stamp later than now counts as expired, so a clock that goes
     * backwards cannot block firing. A negative cooldown acts as zero. Example: at 100, now 105,
     * cooldown 5 gives 5 >= 5, so it has expired.
     */
    private static boolean expired(long at, long now, int cooldownTicks) {
        return at == Long.MIN_VALUE || now < at || now - at >= Math.max(0, cooldownTicks);
    }
}
