package za.co.weldedor.nerosecurity.alarm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * Gathers the alarm events one installation raised in quick succession into a
 * window, so one incident does not fire the alarms once per event.
 *
 * <p>The first event of a window fires at once. Events arriving while the
 * window is open are folded into it, raising its severity if they are more
 * severe; once the window has run out, it owes one follow-up firing covering
 * the events it swallowed, handed out by {@link #drain}.
 *
 * <p>Pure: time is an argument and nothing is scheduled, so the window is
 * tested directly.
 *
 * <p>The window length is read per call, so a config change applies without
 * a restart.
 */
public final class AlarmCoalescer {

    /** Default bound on windows held at once. */
    public static final int DEFAULT_MAX_WINDOWS = 4096;

    /**
     * Read on every offer and drain through period(), never cached.
     */
    private final LongSupplier windowMs;

    /** What a spent window still owes: one firing covering the events it swallowed. */
    public record Emit(UUID installationId, AlarmFiring firing) {}

    /** Mutable on purpose - this lives only under the coalescer's own monitor. */
    private static final class Window {
        final long openedAt;
        final SecurityEventType firstType;
        SecuritySeverity maxSeverity;
        SecurityEventType maxType;
        /**
         * Counts events folded in after the leading one and stops at Integer.MAX_VALUE instead of
         * wrapping.
         */
        int extra;
        /** Every distinct type folded in, leading event included. */
        final EnumSet<SecurityEventType> types;
        /** Highest severity seen per type. */
        final EnumMap<SecurityEventType, SecuritySeverity> severities =
                new EnumMap<>(SecurityEventType.class);

        Window(long openedAt, SecurityEventType type, SecuritySeverity severity) {
            this.openedAt = openedAt;
            this.firstType = type;
            this.maxSeverity = severity;
            this.maxType = type;
            this.types = EnumSet.of(type);
            this.severities.put(type, severity);
        }

        /** Folds one more event in, raising the severity of its type only. */
        void see(SecurityEventType type, SecuritySeverity severity) {
            types.add(type);
            // The higher severity is kept per type. On a tie the stored value stays.
            severities.merge(type, severity, (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }

        AlarmFiring summary() {
            return new AlarmFiring(maxType, maxSeverity, extra, types, severities);
        }
    }

    private final Map<UUID, Window> windows = new HashMap<>();
    /** Waiting for {@link #drain}; oldest first. */
    private final List<Emit> overdue = new ArrayList<>();
    private final int maxWindows;

    /**
     * @param windowMs     how long one firing keeps gathering, in milliseconds
     * @param maxWindows   most windows held at once, and most firings waiting
     *                     for {@link #drain}
     */
    public AlarmCoalescer(LongSupplier windowMs, int maxWindows) {
        this.windowMs = windowMs;
        // At least 1 and used for two bounds: open windows, and follow-ups waiting in overdue.
        this.maxWindows = Math.max(1, maxWindows);
    }

    private long period() {
        long ms;
        try {
            ms = this.windowMs.getAsLong();
        } catch (RuntimeException | LinkageError e) {
            // A failing supplier falls back to a 10 s window instead of throwing into offer or
            // drain.
            ms = 10_000L;
        }
        // Never under 1 ms: a configured 0 still gives each window one millisecond.
        return Math.max(1L, ms);
    }

    /** A window runs for {@code [openedAt, openedAt + period)}. */
    private static boolean open(Window w, long now, long period) {
        // Example: opened at 1000 with a 10000 ms period, it is open for 1000 to 10999 and closed
        // at 11000. A now earlier than openedAt, after a clock step back, counts as closed.
        return now >= w.openedAt && now - w.openedAt < period;
    }

    /**
     * Offers one event.
     *
     * @return the firing to send right now when the event opens a window, or
     *         {@code null} while a window is still gathering, when the input is
     *         incomplete, or when no window can be held
     */
    public synchronized @Nullable AlarmFiring offer(UUID installationId,
                                                    SecurityEventType type,
                                                    SecuritySeverity severity,
                                                    long now) {
        if (installationId == null || type == null || severity == null) {
            return null;
        }
        long period = period();
        Window w = this.windows.get(installationId);
        if (w != null) {
            if (open(w, now, period)) {
                // Saturates rather than overflowing to a negative count.
                if (w.extra < Integer.MAX_VALUE) {
                    w.extra++;
                }
                w.see(type, severity);
                // Strictly greater, so on a tie the earlier type remains the headline type.
                if (severity.compareTo(w.maxSeverity) > 0) {
                    w.maxSeverity = severity;
                    w.maxType = type;
                }
                return null;
            }
            // Expired but not yet drained: settle it before opening a new one.
            close(installationId, w);
        } else if (this.windows.size() >= this.maxWindows) {
            // Pruning runs only when a new installation needs a slot and the map is full; expired
            // windows then settle into overdue first.
            pruneExpired(now, period);
            // Still full: every window is live, so the event is dropped.
            if (this.windows.size() >= this.maxWindows) {
                return null;
            }
        }
        // Replaces any window just closed for this installation, so its clock restarts at now.
        this.windows.put(installationId, new Window(now, type, severity));
        // A lone event fires the moment it arrives.
        return AlarmFiring.single(type, severity);
    }

    /**
     * Closes any window that has run out.
     *
     * @return the firings the elapsed windows owe: each covers the events it
     *         swallowed behind the one already fired
     */
    public synchronized List<Emit> drain(long now) {
        // Pruning first moves windows that have run out into overdue, so they are returned in this
        // same drain.
        pruneExpired(now, period());
        if (this.overdue.isEmpty()) {
            return List.of();
        }
        // The caller gets an immutable copy, and overdue is cleared so each follow-up is handed
        // out once.
        List<Emit> out = List.copyOf(this.overdue);
        this.overdue.clear();
        return out;
    }

    private void pruneExpired(long now, long period) {
        Iterator<Map.Entry<UUID, Window>> it = this.windows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Window> entry = it.next();
            if (!open(entry.getValue(), now, period)) {
                owe(entry.getKey(), entry.getValue());
                // Removed through the iterator, so the walk over the map stays valid.
                it.remove();
            }
        }
    }

    /** Moves an expired window into {@link #overdue} and forgets it. */
    private void close(UUID id, Window w) {
        owe(id, w);
        this.windows.remove(id);
    }

    /** A window owes a follow-up only when more events actually joined the leading one. */
    private void owe(UUID id, Window w) {
        // A window with no extra events owes nothing. Once overdue holds maxWindows entries,
        // further follow-ups are dropped.
        if (w.extra > 0 && this.overdue.size() < this.maxWindows) {
            this.overdue.add(new Emit(id, w.summary()));
        }
    }

    /** Windows currently held. */
    public synchronized int openWindows() {
        return this.windows.size();
    }

    /** The type that opened {@code id}'s window, or {@code null} if it has none; for tests. */
    synchronized @Nullable SecurityEventType firstType(UUID id) {
        Window w = this.windows.get(id);
        return w == null ? null : w.firstType;
    }

    /** Drops every window and pending follow-up. */
    public synchronized void clear() {
        this.windows.clear();
        this.overdue.clear();
    }
}
