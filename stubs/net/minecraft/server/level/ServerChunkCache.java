// Stand-in for Minecraft's ServerChunkCache: hands out a server level's chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** The chunks of one server level. The whole level is loaded, so every chunk is available. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk at chunk coordinates (x, z) if loaded, without loading it; here always loaded. */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }
}
