// Stand-in for NeoForge's RegisterPayloadHandlersEvent: where mods declare their payload types and handlers.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod's bus during start; only payloads registered here may be sent. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A registrar whose payloads carry this network version. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
