// Stand-in for Forge's EventBus BusGroup: a named set of event buses, one per event class.
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A group of buses: {@link #DEFAULT} carries the game's events (the static {@code BUS} fields of the
 * event classes); each mod gets a group of its own for its loading events.
 */
public final class BusGroup {
    /** The game's events. */
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    private BusGroup(String name) {
        this.name = name;
    }

    /** A new, empty group. */
    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    public String name() {
        return name;
    }

    /** The bus of {@code type} in this group, made on first use. */
    @SuppressWarnings("unchecked")
    <E> EventBus<E> bus(Class<E> type) {
        return (EventBus<E>) buses.computeIfAbsent(type, t -> new EventBus<>(this, type));
    }

    @Override
    public String toString() {
        return "BusGroup[" + name + "]";
    }
}
