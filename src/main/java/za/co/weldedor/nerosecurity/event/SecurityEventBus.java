package za.co.weldedor.nerosecurity.event;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * The in-process {@link SecurityEvent} fan-out.
 *
 * <p>Two delivery shapes, both isolated so one bad listener cannot break
 * dispatch ({@link #publish} catches a listener's {@link RuntimeException} or
 * {@link LinkageError}, warn-logs once per listener class, and continues):
 * <ul>
 *   <li>{@link #subscribe(Listener)} receives every published event.</li>
 *   <li>{@link #subscribe(UUID, Listener)} receives only events whose
 *       {@link SecurityEvent#installationId()} matches.</li>
 * </ul>
 *
 * <p>Listener storage is a {@link CopyOnWriteArrayList}, so publishing needs no
 * lock. Re-subscribing the <em>same</em> {@link Listener} instance registers a
 * second delivery: {@code publish} iterates the raw list and does not
 * de-duplicate by identity.
 */
public final class SecurityEventBus {

    /** A local event listener. */
    @FunctionalInterface
    public interface Listener {
        void on(SecurityEvent event);
    }

    /** Closeable handle returned by {@code subscribe}; calling {@link #close()} removes that listener. */
    public interface Subscription extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * One subscription: a {@code filter} UUID (the installation, or {@code null}
     * for the global stream) paired with the {@code listener}.
     */
    private record Entry(@Nullable UUID filter, Listener listener) {
    }

    /**
     * Iteration works on a snapshot of the list. A listener that subscribes or closes a
     * subscription during publish does not change the delivery already in progress.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();
    /**
     * Listener classes already warn-logged; bounds a persistently-broken
     * listener to one warning per class. Thread-safe so a concurrent first
     * failure stays idempotent.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private SecurityEventBus() {
    }

    /** Subscribe to every event published on the bus. */
    public static Subscription subscribe(Listener listener) {
        return add(new Entry(null, listener));
    }

    /** Subscribe to events for a single installation only. */
    public static Subscription subscribe(UUID installationId, Listener listener) {
        return add(new Entry(installationId, listener));
    }

    private static Subscription add(Entry entry) {
        // Rejecting null here keeps publish from reaching the catch block with a null listener,
        // where getClass() would throw outside the try.
        if (entry.listener() == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        ENTRIES.add(entry);
        // Entries compare by value. Closing therefore removes the first entry with the same filter
        // and listener, which may not be the one this call added.
        return () -> ENTRIES.remove(entry);
    }

    /**
     * Fan a {@link SecurityEvent} out to every matching listener. Exception-
     * isolated: a failing listener is warn-logged once and the rest still run.
     * A {@code null} event is ignored.
     */
    public static void publish(@Nullable SecurityEvent event) {
        if (event == null) {
            return;
        }
        for (Entry entry : ENTRIES) {
            // A null filter receives every event. A filtered entry receives only events whose
            // installationId equals its filter. An event with a null installationId reaches only
            // global listeners.
            if (entry.filter() != null && !entry.filter().equals(event.installationId())) {
                continue;
            }
            try {
                entry.listener().on(event);
            } catch (RuntimeException | LinkageError ex) {
                String klass = entry.listener().getClass().getName();
                // The set is keyed by class name, so every instance of one listener class shares a
                // single warning until reset() clears the set.
                if (WARNED.add(klass)) {
                    NeroSecurityCommon.LOGGER.warn(
                            "[NeroSecurity] security event listener {} failed on {} ({}); other "
                                    + "listeners still ran.",
                            klass, event.type(), ex.getClass().getName());
                }
            }
        }
    }

    /** Test-only: drop all listeners and the warn-set. */
    static void reset() {
        ENTRIES.clear();
        WARNED.clear();
    }
}
