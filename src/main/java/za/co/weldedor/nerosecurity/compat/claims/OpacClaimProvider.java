/*
 * Claim check backed by the Open Parties and Claims server API: unclaimed positions and the
 * claim's owner are allowed, anyone else needs chunk access granted by that mod, and missing input
 * or any thrown error refuses.
 */
package za.co.weldedor.nerosecurity.compat.claims;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

public final class OpacClaimProvider implements ClaimProvider {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("nerosecurity", "opac");

    /**
     * Shared by all instances, so only the first failure in the process is logged; later failures
     * refuse silently.
     */
    private static volatile boolean warned;

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public boolean mayInteract(MinecraftServer server, Identifier dimension, BlockPos pos, UUID actor) {
        if (server == null) return false;
        if (dimension == null || pos == null || actor == null) return false;
        try {
            OpenPACServerAPI api = OpenPACServerAPI.get(server);

            IPlayerChunkClaimAPI claim = api.getServerClaimsManager().get(dimension, pos);
            // No claim at this position means nothing restricts the actor.
            if (claim == null) return true;
            if (actor.equals(claim.getPlayerId())) return true;

            // The arithmetic shift floors to the chunk: x = 17 gives chunk 1, and x = -1 gives
            // chunk -1.
            return api.getChunkProtection().hasChunkAccess(
                    actor, dimension, pos.getX() >> 4, pos.getZ() >> 4);
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                NeroSecurityCommon.LOGGER.warn(
                        "[NeroSecurity] Open Parties and Claims check failed ({}); treating the position as claimed against the player.",
                        e.getClass().getSimpleName());
            }
            return false;
        }
    }
}
