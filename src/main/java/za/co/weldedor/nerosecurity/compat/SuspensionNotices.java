package za.co.weldedor.nerosecurity.compat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;

/**
 * Announces an integration suspension <em>once</em> per bound installation and binding key, rather
 * than every time it is observed.
 */
public final class SuspensionNotices {
    private final SecurityEventType type;

    private final LongSupplier clock;

    /** {@code installationId + '|' + bindingKey} for every suspension already reported. */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public SuspensionNotices(SecurityEventType type, LongSupplier clock) {
        this.type = type;
        this.clock = clock;
    }

    /**
     * Publishes a suspension event for {@code bindingKey} on this installation, unless it was
     * already reported since the last {@link #clear()}.
     */
    public void suspended(UUID installation, String bindingKey) {
        // Set.add both tests and marks in one step, so concurrent callers publish at most once per
        // key. A null installation is ignored. A null bindingKey becomes the text "null" in the
        // key.
        if (installation == null || !reported.add(installation + "|" + bindingKey)) return;
        try {
            // The key is marked before publishing, so a failed publish still counts as reported
            // and is not retried until clear.
            SecurityEventBus.publish(SecurityEvent.of(type, installation, null, null, clock.getAsLong()));
        } catch (RuntimeException ignored) {
            // A failing subscriber must not break the caller.
        }
    }

    /** Forget every reported suspension. */
    public void clear() {
        // After this, the next observed suspension of each key is announced again.
        reported.clear();
    }
}
