// Stand-in for Minecraft's LevelChunk: one 16x16 column of a level, holding its block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The blocks of one chunk column. Positions never set hold air. The level does the rules of
 * placing and removing; this only stores.
 */
public class LevelChunk implements BlockGetter {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final Map<BlockPos, BlockState> states = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private volatile boolean unsaved;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public Level getLevel() {
        return level;
    }

    public int getX() {
        return chunkX;
    }

    public int getZ() {
        return chunkZ;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state (air clears the position) and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? states.remove(pos.immutable()) : states.put(pos.immutable(), state);
        markUnsaved();
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Stores the block entity at its own position. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        markUnsaved();
    }

    /** Drops the block entity at {@code pos} from this chunk and returns it. */
    public @Nullable BlockEntity removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            markUnsaved();
        }
        return removed;
    }

    /** Every set (non-air) position and its state, read-only. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Collections.unmodifiableMap(states);
    }

    /** Every block entity by position, read-only. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public void markUnsaved() {
        unsaved = true;
    }

    /** Whether something changed since the last {@link #tryMarkSaved}. */
    public boolean isUnsaved() {
        return unsaved;
    }

    public void tryMarkSaved() {
        unsaved = false;
    }
}
