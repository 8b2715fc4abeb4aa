// Stand-in for Minecraft's Level: only the members this mod calls (dimension, game time, block entities).
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** One dimension of the world: its key, its clock and the block entities placed in it. */
public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    /** Ticks this level has run; advanced by the server's tick. */
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** The key of this level's dimension. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Ticks this level has run. */
    public long getGameTime() {
        return gameTime;
    }

    /** Whether the position is loaded. This host keeps the whole of every level loaded. */
    public boolean isLoaded(BlockPos pos) {
        return pos != null;
    }

    /** The block entity at {@code pos}, or null. */
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return pos == null ? null : blockEntities.get(pos.immutable());
    }

    /** Places (or, with null, removes) the block entity at {@code pos}. */
    public void setBlockEntity(BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            blockEntities.remove(pos.immutable());
        } else {
            blockEntities.put(pos.immutable(), blockEntity);
        }
    }
}
