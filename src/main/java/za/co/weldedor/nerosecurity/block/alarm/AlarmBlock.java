package za.co.weldedor.nerosecurity.block.alarm;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;

/**
 * The alarm: responds to its installation's events with sound, light, a redstone pulse and
 * lockdown, as configured on its block entity. The block state carries the two visible parts of
 * a response: {@link #POWERED} (the redstone pulse) and {@link #ACTIVE} (the beacon).
 */
public class AlarmBlock extends SecurityDeviceBlock<AlarmBlockEntity> {

    public static final MapCodec<AlarmBlock> CODEC = BlockCodecs.simple(AlarmBlock::new);

    /** Set true while the alarm emits its redstone pulse. */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    /** Set true while the alarm's beacon is lit. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /** Light level of a lit beacon. */
    private static final int ACTIVE_LIGHT = 15;

    /** Redstone power while {@link #POWERED}. */
    private static final int PULSE_SIGNAL = 15;

    public AlarmBlock(BlockBehaviour.Properties props) {
        super(props, AlarmBlockEntity.class);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false).setValue(ACTIVE, false));
    }

    /** The alarm gives light only while its beacon is lit. */
    public static int lightLevel(BlockState state) {
        return state.getValue(ACTIVE) ? ACTIVE_LIGHT : 0;
    }

    @Override
    protected MapCodec<AlarmBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, ACTIVE);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AlarmBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : createTickerHelper(type, AlarmRegistrations.ALARM_BLOCK_ENTITY.get(), AlarmBlockEntity::serverTick);
    }

    // The signal is weak, so it reaches direct neighbours only. Those are notified by the full
    // update the block entity writes POWERED with, and by the full update of the alarm's removal,
    // so no extra neighbour update is needed.

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(POWERED) ? PULSE_SIGNAL : 0;
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, AlarmBlockEntity alarm) {
        AlarmPayloadHandlers.openSettings(player, alarm);
    }

    @Override
    protected void breakOnServer(ServerPlayer player, AlarmBlockEntity alarm) {
        alarm.onPlayerBreak(player);
    }

    /** An alarm leaving an installation forgets the settings made for it. */
    @Override
    public void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
        if (level.getBlockEntity(pos) instanceof AlarmBlockEntity alarm) {
            alarm.resetSettings();
        }
    }
}
