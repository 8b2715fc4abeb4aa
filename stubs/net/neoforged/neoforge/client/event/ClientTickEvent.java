// Stand-in for NeoForge's ClientTickEvent: posted on the game bus around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Listeners pick the phase: {@link Post} runs after the tick's own work. */
public abstract class ClientTickEvent extends Event {
    /** The end of one client tick. */
    public static class Post extends ClientTickEvent {
    }
}
