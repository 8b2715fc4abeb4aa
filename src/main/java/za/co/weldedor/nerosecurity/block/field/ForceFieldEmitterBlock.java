package za.co.weldedor.nerosecurity.block.field;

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

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity.CollapseReason;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;

/**
 * The force field emitter: projects a field of {@link ForceFieldBlock} cells out of its
 * {@link #FACING}. {@link #ACTIVE} mirrors whether the field is up.
 */
public class ForceFieldEmitterBlock extends SecurityDeviceBlock<ForceFieldEmitterBlockEntity> {

    public static final MapCodec<ForceFieldEmitterBlock> CODEC = BlockCodecs.simple(ForceFieldEmitterBlock::new);

    /** The direction the field is projected; any of the six. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /** Set true while the field is projected. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ForceFieldEmitterBlock(BlockBehaviour.Properties props) {
        super(props, ForceFieldEmitterBlockEntity.class);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<ForceFieldEmitterBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ForceFieldEmitterBlockEntity(FieldRegistrations.EMITTER_BE.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, FieldRegistrations.EMITTER_BE.get(),
                (tickLevel, pos, tickState, emitter) -> emitter.serverTick(tickLevel, pos, tickState));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The field is projected out of the face the emitter was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player,
            ForceFieldEmitterBlockEntity emitter) {
        FieldPayloadHandlers.openSettings(player, emitter);
    }

    @Override
    protected void breakOnServer(ServerPlayer player, ForceFieldEmitterBlockEntity emitter) {
        emitter.onPlayerBreak(player);
    }

    /**
     * An emitter leaving an installation pulls its field down at once, rather than leaving cells
     * the installation's members were let through, and forgets the settings made for it.
     */
    @Override
    public void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
        if (level.getBlockEntity(pos) instanceof ForceFieldEmitterBlockEntity emitter) {
            emitter.collapse(CollapseReason.UNLINKED);
            emitter.resetSettings();
        }
    }
}
