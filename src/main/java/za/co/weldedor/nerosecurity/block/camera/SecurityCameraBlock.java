/*
 * Camera block state and wiring: FACING is fixed at placement from the clicked face, ARMED starts
 * false, and the block entity's server ticker does the watching. Player use and break are
 * forwarded by the base device block, on the server only, to open the sensor settings or notify
 * the entity, and unlinking from an installation resets the entity's settings.
 */
package za.co.weldedor.nerosecurity.block.camera;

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
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloadHandlers;
import za.co.weldedor.nerosecurity.registry.CameraRegistrations;

/**
 * The security camera: watches a cone out of its {@link #FACING} and reports who it sees to its
 * installation. {@link #ARMED} mirrors whether it is linked, enabled and powered.
 */
public class SecurityCameraBlock extends SecurityDeviceBlock<SecurityCameraBlockEntity> {

    public static final MapCodec<SecurityCameraBlock> CODEC = BlockCodecs.simple(SecurityCameraBlock::new);

    /** The direction the camera looks; any of the six. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    /** Set true while the camera is armed. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public SecurityCameraBlock(BlockBehaviour.Properties props) {
        super(props, SecurityCameraBlockEntity.class);
        // A fresh camera defaults to facing north and disarmed; placement replaces the facing but
        // leaves ARMED false.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ARMED, false));
    }

    @Override
    protected MapCodec<SecurityCameraBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ARMED);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity is built with the registered camera type, the same type the ticker below is
        // matched against.
        return new SecurityCameraBlockEntity(CameraRegistrations.SECURITY_CAMERA_ENTITY.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker, so the camera's tick runs only on the server; createTickerHelper
        // also returns none for any block entity type other than the camera's.
        return level.isClientSide() ? null : createTickerHelper(type, CameraRegistrations.SECURITY_CAMERA_ENTITY.get(),
                (tickLevel, pos, tickState, camera) -> camera.serverTick(tickLevel, pos, tickState));
    }

    /**
     * Placing against the top of a block gives a clicked face of UP, so the camera looks straight
     * up; placing against a block's north face gives NORTH, so it looks away from that block.
     */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The camera looks out of the face it was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, SecurityCameraBlockEntity camera) {
        // Settings open through the shared sensor handlers rather than a camera-specific one.
        SensorPayloadHandlers.openSettings(player, camera);
    }

    @Override
    protected void breakOnServer(ServerPlayer player, SecurityCameraBlockEntity camera) {
        // Runs from the base playerWillDestroy before the block is removed, so the entity still
        // holds its state.
        camera.onPlayerBreak(player);
    }

    /** A camera leaving an installation forgets the settings made for it. */
    @Override
    public void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
        // A missing or different entity at pos leaves nothing to reset; the installation id is not
        // used.
        if (level.getBlockEntity(pos) instanceof SecurityCameraBlockEntity camera) {
            camera.resetSettings();
        }
    }
}
