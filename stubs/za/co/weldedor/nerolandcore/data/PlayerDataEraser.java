// Stand-in for NeroLandCore's PlayerDataEraser: a mod's hook that forgets one player's data.
package za.co.weldedor.nerolandcore.data;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

@FunctionalInterface
public interface PlayerDataEraser {

    /** Forgets {@code player}; throws (e.g. IllegalStateException) when the erasure is incomplete. */
    void erase(MinecraftServer server, UUID player);
}
