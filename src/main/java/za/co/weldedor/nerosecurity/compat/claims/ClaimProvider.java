/*
 * Contract for a claim integration: an identifier plus a check of whether a player may interact at
 * a position in a dimension.
 */
package za.co.weldedor.nerosecurity.compat.claims;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

public interface ClaimProvider {

    Identifier id();

    boolean mayInteract(MinecraftServer server, Identifier dimension, BlockPos pos, UUID actor);
}
