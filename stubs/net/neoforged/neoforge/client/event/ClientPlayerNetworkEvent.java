// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client's connection to a server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Game-bus events of the client's connection. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client is leaving the world it played in. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
