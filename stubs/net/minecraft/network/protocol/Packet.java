// Stand-in for Minecraft's Packet: a message to one side, handled by that side's listener.
package net.minecraft.network.protocol;

/** A message handled by a listener of type T on the receiving side. */
public interface Packet<T> {
    /** Hands this packet to the receiving side's listener. */
    void handle(T listener);
}
