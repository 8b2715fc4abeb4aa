package za.co.weldedor.nerosecurity.block.monitor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloadHandlers;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/**
 * The security monitor: shows the state of its installation's devices to players who may view
 * the installation. The screen blanks while the installation is in lockdown.
 */
public class SecurityMonitorBlock extends BaseEntityBlock implements SecurityDevice {

    public static final MapCodec<SecurityMonitorBlock> CODEC = BlockCodecs.simple(SecurityMonitorBlock::new);

    /** Set true while the installation is shown in lockdown. */
    public static final BooleanProperty LOCKDOWN = BooleanProperty.create("lockdown");

    public SecurityMonitorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(LOCKDOWN, false));
    }

    @Override
    protected MapCodec<SecurityMonitorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LOCKDOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityMonitorBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, MonitorRegistrations.BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, monitor) -> monitor.visualTick(tickLevel, pos));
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
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)
                || !(serverLevel.getBlockEntity(pos) instanceof SecurityMonitorBlockEntity monitor)) {
            return InteractionResult.SUCCESS;
        }
        DevicePos at = DevicePos.of(serverLevel, pos);
        Installation installation = SecurityInstallations.get(serverLevel.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(serverPlayer, Component.translatable("device.nerosecurity.unlinked"));
            return InteractionResult.SUCCESS;
        }
        AccessDecision decision = MonitorPayloadHandlers.resolveView(serverPlayer, installation, at);
        if (!decision.allowed()) {
            VersionCompat.overlay(serverPlayer, decision.message());
            SecurityDevice.denyFeedback(serverPlayer, pos);
            return InteractionResult.SUCCESS;
        }
        // The screen can only refresh once it holds a first snapshot, so that goes out first.
        MonitorPayloadHandlers.sendSnapshot(serverPlayer, monitor, serverLevel, installation);
        MenuOpener.open(serverPlayer, monitor);
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && serverLevel.getBlockEntity(pos) instanceof SecurityMonitorBlockEntity monitor) {
            monitor.onPlayerBreak(serverPlayer);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
