// Stand-in for Open Parties and Claims' IPlayerChunkClaimAPI: the claim on one chunk.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {

    /** The player who owns the claim. */
    UUID getPlayerId();
}
