// Stand-in for Fabric API's BlockApiLookup: finds an API object (energy, items, ...) offered at a block.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Providers of an API of type A, asked with a context C (usually the side). Providers are kept per
 * block and per block-entity type; {@link #find} asks the block's providers first, then those of the
 * block entity's type, and returns the first non-null answer. Providers run on every lookup.
 */
public final class BlockApiLookup<A, C> {
    private final Map<Block, List<BlockProvider<A, C>>> byBlock = new ConcurrentHashMap<>();
    private final Map<BlockEntityType<?>, List<BlockEntityProvider<A, ?, C>>> byType = new ConcurrentHashMap<>();

    /** A lookup with no providers yet. */
    public BlockApiLookup() {
    }

    /** Registers a provider for block entities of {@code type}; it is given the block entity itself. */
    public <T extends BlockEntity> void registerForBlockEntity(BlockEntityProvider<A, T, C> provider,
            BlockEntityType<T> type) {
        byType.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(provider);
    }

    /** Registers a provider for these blocks, whatever block entity they have. */
    public void registerForBlocks(BlockProvider<A, C> provider, Block... blocks) {
        for (Block block : blocks) {
            byBlock.computeIfAbsent(block, b -> new CopyOnWriteArrayList<>()).add(provider);
        }
    }

    /** The API offered at {@code pos} for {@code context}, or null when no provider answers. */
    @Nullable
    public A find(Level level, BlockPos pos, @Nullable C context) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        for (BlockProvider<A, C> provider : byBlock.getOrDefault(state.getBlock(), List.of())) {
            A found = provider.find(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        if (blockEntity != null) {
            for (BlockEntityProvider<A, ?, C> provider : byType.getOrDefault(blockEntity.getType(), List.of())) {
                A found = ask(provider, blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <A, T extends BlockEntity, C> A ask(BlockEntityProvider<A, T, C> provider, BlockEntity blockEntity,
            @Nullable C context) {
        return provider.find((T) blockEntity, context);
    }

    @FunctionalInterface
    public interface BlockEntityProvider<A, T extends BlockEntity, C> {
        @Nullable
        A find(T blockEntity, @Nullable C context);
    }

    @FunctionalInterface
    public interface BlockProvider<A, C> {
        @Nullable
        A find(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, @Nullable C context);
    }
}
