// Stand-in for Fabric API's Event: a list of listeners called through one combined invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Listeners of type T, called in registration order through {@link #invoker()}. The combiner given
 * at creation builds the invoker from the current listener list, so listeners added later are seen.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** An event whose invoker is {@code combiner} applied to the live listener list. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host: fires the event; calling a method on this calls every listener. */
    public T invoker() {
        return invoker;
    }
}
