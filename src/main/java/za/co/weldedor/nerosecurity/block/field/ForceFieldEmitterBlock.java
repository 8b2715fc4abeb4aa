package za.co.weldedor.nerosecurity.block.field;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity.CollapseReason;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * The force field emitter: projects a field of {@link ForceFieldBlock} cells out of its
 * {@link #FACING}. {@link #ACTIVE} mirrors whether the field is up.
 */
public class ForceFieldEmitterBlock extends BaseEntityBlock implements SecurityDevice {

    public static final MapCodec<ForceFieldEmitterBlock> CODEC = BlockCodecs.simple(ForceFieldEmitterBlock::new);

    /** The direction the field is projected; any of the six. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /** Set true while the field is projected. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ForceFieldEmitterBlock(BlockBehaviour.Properties props) {
        super(props);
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
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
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
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && serverLevel.getBlockEntity(pos) instanceof ForceFieldEmitterBlockEntity emitter) {
            FieldPayloadHandlers.openSettings(serverPlayer, emitter);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && serverLevel.getBlockEntity(pos) instanceof ForceFieldEmitterBlockEntity emitter) {
            emitter.onPlayerBreak(serverPlayer);
        }
        return super.playerWillDestroy(level, pos, state, player);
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
