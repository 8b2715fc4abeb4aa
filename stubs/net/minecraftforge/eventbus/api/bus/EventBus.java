// Stand-in for Forge's EventBus: the listeners of one event class within one bus group.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners run in the order they were added, on the thread that posts. */
public final class EventBus<E> {
    private final BusGroup group;
    private final Class<E> type;
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    EventBus(BusGroup group, Class<E> type) {
        this.group = group;
        this.type = type;
    }

    /** The bus of {@code type} in the game's group. */
    public static <E> EventBus<E> create(Class<E> type) {
        return create(BusGroup.DEFAULT, type);
    }

    /** The bus of {@code type} in {@code group}; the same bus each time. */
    public static <E> EventBus<E> create(BusGroup group, Class<E> type) {
        return group.bus(type);
    }

    public Consumer<E> addListener(Consumer<E> listener) {
        listeners.add(listener);
        return listener;
    }

    /** Runs every listener with {@code event}; a listener's exception stops the post. */
    public void post(E event) {
        if (!type.isInstance(event)) {
            throw new IllegalArgumentException(event + " is not a " + type.getName());
        }
        for (Consumer<E> listener : listeners) {
            listener.accept(event);
        }
    }

    @Override
    public String toString() {
        return "EventBus[" + type.getSimpleName() + " in " + group.name() + "]";
    }
}
