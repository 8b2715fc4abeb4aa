// Stand-in for Minecraft's ClientGamePacketListener: the client side's handler of game packets the mod sends.
package net.minecraft.network.protocol.game;

/** Receives game packets on the client. */
public interface ClientGamePacketListener {
    /** A block entity's update data arrived. */
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
