package za.co.weldedor.nerosecurity.block.chest;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.menu.chest.ChestPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;

/**
 * The secure chest: a 27-slot chest that only opens for players its installation admits. Using
 * it while sneaking opens its access settings instead. Body and lid are drawn by the block
 * entity renderer, so the block itself has no model.
 */
public class SecureChestBlock extends SecurityDeviceBlock<SecureChestBlockEntity> {

    public static final MapCodec<SecureChestBlock> CODEC = BlockCodecs.simple(SecureChestBlock::new);

    /** The side the lock face looks toward; horizontal only. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /** Body plus closed lid: 1..15 x 0..14 x 1..15 pixels, the same at every facing. */
    private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);

    public SecureChestBlock(BlockBehaviour.Properties props) {
        super(props, SecureChestBlockEntity.class);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<SecureChestBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The renderer draws the whole chest, so a block model would only be drawn inside it.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecureChestBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The lid is animated client-side from the opener count, so only the server ticks.
        return level.isClientSide() ? null : createTickerHelper(type, ChestRegistrations.SECURE_CHEST_BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, chest) -> chest.visualTick(tickLevel, pos));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The lock face looks at the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Sneaking opens the access settings; otherwise the chest opens if access allows. */
    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, SecureChestBlockEntity chest) {
        if (player.isShiftKeyDown()) {
            ChestPayloadHandlers.openSettings(player, chest);
        } else {
            chest.tryOpen(player);
        }
    }

    @Override
    protected void breakOnServer(ServerPlayer player, SecureChestBlockEntity chest) {
        chest.onPlayerBreak(player);
    }
}
