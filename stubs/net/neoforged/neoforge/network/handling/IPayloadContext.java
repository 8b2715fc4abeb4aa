// Stand-in for NeoForge's IPayloadContext: where a received payload arrived.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Handlers run on the receiving side's main thread. */
public interface IPayloadContext {
    /** On the server, the player who sent the payload; on the client, the client's own player. */
    Player player();
}
