// Stand-in for FML's IModBusEvent: marks the events that travel on a mod's own event bus.
package net.neoforged.fml.event;

/** A mod's event bus accepts only listeners for events that implement this. */
public interface IModBusEvent {
}
