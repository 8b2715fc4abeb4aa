package za.co.weldedor.nerosecurity.block.laser;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;

/**
 * A laser grid node: pairs with a node of the same installation facing it along its
 * {@link #FACING} and trips when something crosses the beam between them. {@link #ARMED} mirrors
 * whether the node is linked, paired and powered.
 */
public class LaserGridNodeBlock extends SecurityDeviceBlock<LaserGridNodeBlockEntity> {

    public static final MapCodec<LaserGridNodeBlock> CODEC = BlockCodecs.simple(LaserGridNodeBlock::new);

    /** The direction the beam leaves the node; any of the six. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /** Set true while the node is armed. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public LaserGridNodeBlock(BlockBehaviour.Properties props) {
        super(props, LaserGridNodeBlockEntity.class);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ARMED, false));
    }

    @Override
    protected MapCodec<LaserGridNodeBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ARMED);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserGridNodeBlockEntity(LaserRegistrations.LASER_GRID_NODE_ENTITY.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, LaserRegistrations.LASER_GRID_NODE_ENTITY.get(),
                (tickLevel, pos, tickState, node) -> node.serverTick(tickLevel, pos, tickState));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The beam leaves through the face the node was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    /** A change next to the node may open or block its beam path, so it re-pairs on its next tick. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
        if (level instanceof ServerLevel serverLevel
                && serverLevel.getBlockEntity(pos) instanceof LaserGridNodeBlockEntity node) {
            node.markPairDirty();
        }
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, LaserGridNodeBlockEntity node) {
        SensorPayloadHandlers.openSettings(player, node);
    }

    @Override
    protected void breakOnServer(ServerPlayer player, LaserGridNodeBlockEntity node) {
        node.onPlayerBreak(player);
    }

    /** Only nodes of one installation pair, so a new link re-pairs at once. */
    @Override
    public void onLinked(ServerLevel level, BlockPos pos, UUID installationId) {
        if (level.getBlockEntity(pos) instanceof LaserGridNodeBlockEntity node) {
            node.markPairDirty();
        }
    }

    /** An unlinked node drops its pairing at once and forgets the settings made for it. */
    @Override
    public void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
        if (level.getBlockEntity(pos) instanceof LaserGridNodeBlockEntity node) {
            node.resetSettings();
            node.markPairDirty();
        }
    }
}
