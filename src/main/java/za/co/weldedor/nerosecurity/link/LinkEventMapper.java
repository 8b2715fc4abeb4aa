package za.co.weldedor.nerosecurity.link;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;

/**
 * Push selection: which bus event becomes which outbound push kind, and, for
 * the denial streak, WHEN.
 */
final class LinkEventMapper {
    /** One mapped event: its type and the push kind to raise, if any. */
    record Mapped(SecurityEventType type, @Nullable PushKind push) {
    }

    /** Denial-class events counted toward the repeated-denied push. */
    static final Set<SecurityEventType> DENIALS = EnumSet.of(
            SecurityEventType.DOOR_DENIED,
            SecurityEventType.CHEST_DENIED,
            SecurityEventType.KEYCARD_REJECTED);

    /** Security events that reach the link without a push. */
    static final Set<SecurityEventType> ROW_ONLY = EnumSet.of(
            SecurityEventType.LOCKDOWN_CONFIRMED,
            SecurityEventType.ALARM_TRIGGERED,
            SecurityEventType.ALARM_SILENCED,
            SecurityEventType.ALARM_LOCKDOWN_SUPPRESSED);

    /**
     * Hard cap on distinct per-installation denial-streak counters; at the cap
     * the oldest counter is evicted, which only forgets a running streak.
     */
    static final int MAX_COUNTERS = 4096;

    /**
     * A fixed window: start is the first denial of the window and never slides. fired ensures at
     * most one push per window.
     */
    private static final class Count {
        final long start;
        int n;
        boolean fired;

        Count(long start) {
            this.start = start;
        }
    }

    /**
     * Both suppliers are read on every denial, so config changes apply from the next event.
     */
    private final IntSupplier threshold;
    private final LongSupplier windowMs;
    // Insertion-ordered so the oldest counter is evicted first; bounded by MAX_COUNTERS.
    private final Map<UUID, Count> denials = new LinkedHashMap<>();

    LinkEventMapper(IntSupplier threshold, LongSupplier windowMs) {
        this.threshold = threshold;
        this.windowMs = windowMs;
    }

    /**
     * True when the bus event has ANY handling in the link add-on: a direct
     * push kind, a counted denial, or a row-only event.
     */
    static boolean reachesLink(SecurityEventType type) {
        return PushKind.of(type).isPresent()
                || DENIALS.contains(type)
                || ROW_ONLY.contains(type);
    }

    /**
     * Maps one security event. Direct kinds map 1:1; repeated denied is
     * emitted ONCE when the per-installation streak first reaches the
     * threshold inside the window (and again only once a new window starts);
     * other denials and the row-only events carry no push kind.
     */
    synchronized Optional<Mapped> map(SecurityEvent event, long now) {
        // Null events or types map to nothing rather than throwing.
        if (event == null || event.type() == null) {
            return Optional.empty();
        }
        SecurityEventType type = event.type();
        Optional<PushKind> direct = PushKind.of(type);
        // A direct push kind wins, so a type that is both direct and a denial never touches the
        // streak counter.
        if (direct.isPresent()) {
            return Optional.of(new Mapped(type, direct.get()));
        }
        if (DENIALS.contains(type)) {
            boolean trip = countDenial(event.installationId(), now);
            return Optional.of(new Mapped(type, trip ? PushKind.REPEATED_DENIED : null));
        }
        if (ROW_ONLY.contains(type)) {
            return Optional.of(new Mapped(type, null));
        }
        return Optional.empty();
    }

    private boolean countDenial(UUID installationId, long now) {
        // Denials without an installation never count toward a streak.
        if (installationId == null) {
            return false;
        }
        Count count = denials.get(installationId);
        // A window of 0 or less is treated as 1 ms. With threshold 3 and window 60000: denials at
        // 0, 10s and 20s push at 20s, one at 30s does not, and one at 60s starts a new window at
        // count 1.
        if (count == null || now - count.start >= Math.max(1L, windowMs.getAsLong())) {
            // Eviction happens only when adding a new installation. Renewing an existing counter
            // keeps its original insertion position.
            if (count == null && denials.size() >= MAX_COUNTERS) {
                Iterator<UUID> oldest = denials.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            count = new Count(now);
            denials.put(installationId, count);
        }
        count.n++;
        // A threshold of 0 or less is treated as 1.
        if (!count.fired && count.n >= Math.max(1, threshold.getAsInt())) {
            count.fired = true;
            return true;
        }
        return false;
    }

    /** Drops every denial-streak counter. */
    synchronized void clear() {
        denials.clear();
    }
}
