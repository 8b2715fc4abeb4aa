package za.co.weldedor.nerosecurity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * A linkable security device block drawn from its model. The linking tool is left to its own use;
 * using or breaking the block is handed, on the server only, to the device's block entity
 * {@code E} through {@link #useOnServer} and {@link #breakOnServer}.
 */
public abstract class SecurityDeviceBlock<E extends BlockEntity> extends BaseEntityBlock implements SecurityDevice {

    private final Class<E> entityClass;

    protected SecurityDeviceBlock(BlockBehaviour.Properties props, Class<E> entityClass) {
        super(props);
        this.entityClass = entityClass;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * The device entity of the block {@code state} at {@code pos}, or null. By default this is the
     * entity at {@code pos} itself.
     */
    @Nullable
    protected E deviceEntity(Level level, BlockPos pos, BlockState state) {
        BlockEntity entity = level.getBlockEntity(pos);
        return entityClass.isInstance(entity) ? entityClass.cast(entity) : null;
    }

    /** A server-side use of the device with nothing the block acts on in hand. */
    protected abstract void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, E entity);

    /** Called on the server as {@code player} breaks the device; does nothing by default. */
    protected void breakOnServer(ServerPlayer player, E entity) {
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The linking tool links and unlinks through its own use.
        if (stack.is(NeroSecurityItems.LINKING_TOOL.get())) {
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            E entity = deviceEntity(level, pos, state);
            if (entity != null) {
                useOnServer(serverLevel, pos, serverPlayer, entity);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel && player instanceof ServerPlayer serverPlayer) {
            E entity = deviceEntity(level, pos, state);
            if (entity != null) {
                breakOnServer(serverPlayer, entity);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
