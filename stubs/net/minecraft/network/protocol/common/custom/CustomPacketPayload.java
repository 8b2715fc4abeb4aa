// Stand-in for Minecraft's CustomPacketPayload: only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod network message; its {@link Type} names the channel it travels on. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** The channel id of payload class T. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
