// Stand-in for NeoForge's BlockCapability: an API (energy, items, ...) that blocks offer, asked with a context such as the side.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Providers are added during {@link RegisterCapabilitiesEvent}, per block or per block-entity type.
 * {@link #getCapability} asks the providers that match the block (or its block entity's type) in the
 * order they were registered and returns the first non-null answer; providers run on every query.
 */
public final class BlockCapability<T, C> {
    private record Entry<T, C>(@Nullable Block block, @Nullable BlockEntityType<?> type,
            IBlockCapabilityProvider<T, C> provider) {
    }

    private final Identifier name;
    private final List<Entry<T, C>> providers = new CopyOnWriteArrayList<>();

    private BlockCapability(Identifier name) {
        this.name = name;
    }

    /** A capability asked with the side it is reached through (null: no particular side). */
    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    public Identifier name() {
        return name;
    }

    void register(@Nullable Block block, @Nullable BlockEntityType<?> type, IBlockCapabilityProvider<T, C> provider) {
        providers.add(new Entry<>(block, type, provider));
    }

    /**
     * The capability offered at {@code pos} for {@code context}, or null. {@code state} and
     * {@code blockEntity} are read from the level when not given.
     */
    public @Nullable T getCapability(Level level, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        BlockState at = state != null ? state : level.getBlockState(pos);
        BlockEntity entity = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        for (Entry<T, C> entry : providers) {
            boolean matches = entry.type() == null ? at.getBlock() == entry.block()
                    : entity != null && entity.getType() == entry.type();
            T found = matches ? entry.provider().getCapability(level, pos, at, entity, context) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
