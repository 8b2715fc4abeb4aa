// Stand-in for NeroLandCore's BlockEntityTypeCompat: builds a block-entity type for some blocks.
package za.co.weldedor.nerolandcore.registry;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityTypeCompat {

    private BlockEntityTypeCompat() {
    }

    /** A type whose entities {@code factory} makes, valid on {@code blocks}. */
    public static <T extends BlockEntity> BlockEntityType<T> create(BlockEntityType.BlockEntitySupplier<T> factory,
            Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }
}
