// Stand-in for NeroLandCore's MapViewer: the player a map query is answered for.
package za.co.weldedor.nerolandcore.map;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/** The server, the viewing player's id and, when known, where they stand. */
public record MapViewer(MinecraftServer server, UUID id, Optional<BlockPos> position) {
}
