// Stand-in for Open Parties and Claims' OpenPACServerAPI: chunk claims and who may use them.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

/**
 * Claims are held in memory, one per chunk of a dimension, set by the host or tests with
 * {@link #claim} and {@link #unclaim}. A chunk's owner and the players trusted on its claim have
 * access to it; an unclaimed chunk is open to everyone.
 */
public final class OpenPACServerAPI {
    private static final Map<ChunkKey, Claim> CLAIMS = new ConcurrentHashMap<>();

    private final ServerClaimsManager claimsManager = new ServerClaimsManager();
    private final ChunkProtection chunkProtection = new ChunkProtection();

    private OpenPACServerAPI() {
    }

    public static OpenPACServerAPI get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server is null");
        }
        return new OpenPACServerAPI();
    }

    /** Host/tests: {@code owner} claims chunk (chunkX, chunkZ) of {@code dimension}, trusting {@code trusted}. */
    public static void claim(Identifier dimension, int chunkX, int chunkZ, UUID owner, Set<UUID> trusted) {
        CLAIMS.put(new ChunkKey(dimension, chunkX, chunkZ), new Claim(owner, Set.copyOf(trusted)));
    }

    /** Host/tests: removes the claim on chunk (chunkX, chunkZ) of {@code dimension}, if any. */
    public static void unclaim(Identifier dimension, int chunkX, int chunkZ) {
        CLAIMS.remove(new ChunkKey(dimension, chunkX, chunkZ));
    }

    public ServerClaimsManager getServerClaimsManager() {
        return claimsManager;
    }

    public ChunkProtection getChunkProtection() {
        return chunkProtection;
    }

    /** Looks up the claim over a block. */
    public static final class ServerClaimsManager {
        private ServerClaimsManager() {
        }

        /** The claim on the chunk holding {@code pos}, or null when it is unclaimed. */
        @Nullable
        public IPlayerChunkClaimAPI get(Identifier dimension, BlockPos pos) {
            return CLAIMS.get(new ChunkKey(dimension, pos.getX() >> 4, pos.getZ() >> 4));
        }
    }

    /** Decides who may use a chunk. */
    public static final class ChunkProtection {
        private ChunkProtection() {
        }

        /** Whether {@code player} may use chunk (chunkX, chunkZ): it is unclaimed, theirs, or they are trusted. */
        public boolean hasChunkAccess(UUID player, Identifier dimension, int chunkX, int chunkZ) {
            Claim claim = CLAIMS.get(new ChunkKey(dimension, chunkX, chunkZ));
            return claim == null || claim.owner().equals(player) || claim.trusted().contains(player);
        }
    }

    private record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {
    }

    private record Claim(UUID owner, Set<UUID> trusted) implements IPlayerChunkClaimAPI {
        @Override
        public UUID getPlayerId() {
            return owner;
        }
    }
}
