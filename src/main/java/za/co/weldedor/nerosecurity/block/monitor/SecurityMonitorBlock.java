/*
 * Handles use and breaking of the security monitor on the server. On use, it finds the
 * installation that holds the monitor's position and asks whether the player may view it. Only
 * when both succeed does it send a first snapshot and open the monitor menu. Ticking runs on the
 * server only, where each tick goes to the block entity's visualTick. The LOCKDOWN state property
 * starts false.
 */
package za.co.weldedor.nerosecurity.block.monitor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.SecurityDevice;
import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.MenuOpener;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloadHandlers;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;

/**
 * The security monitor: shows the state of its installation's devices to players who may view
 * the installation. The screen blanks while the installation is in lockdown.
 */
public class SecurityMonitorBlock extends SecurityDeviceBlock<SecurityMonitorBlockEntity> {

    public static final MapCodec<SecurityMonitorBlock> CODEC = BlockCodecs.simple(SecurityMonitorBlock::new);

    /** Set true while the installation is shown in lockdown. */
    public static final BooleanProperty LOCKDOWN = BooleanProperty.create("lockdown");

    public SecurityMonitorBlock(BlockBehaviour.Properties props) {
        super(props, SecurityMonitorBlockEntity.class);
        // The default state may only set LOCKDOWN because createBlockStateDefinition added it to
        // the definition; setting a property the definition lacks throws.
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
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityMonitorBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // On the client no ticker is returned, so nothing ticks there. createTickerHelper only
        // yields a ticker when the asked type is the registered monitor block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, MonitorRegistrations.BLOCK_ENTITY.get(),
                (tickLevel, pos, tickState, monitor) -> monitor.visualTick(tickLevel, pos));
    }

    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player,
            SecurityMonitorBlockEntity monitor) {
        DevicePos at = DevicePos.of(level, pos);
        // orElse(null) turns "no installation holds this position" into null, which the next check
        // reports as an unlinked device instead of opening anything.
        Installation installation = SecurityInstallations.get(level.getServer()).atDevice(at).orElse(null);
        if (installation == null) {
            VersionCompat.overlay(player, Component.translatable("device.nerosecurity.unlinked"));
            return;
        }
        AccessDecision decision = MonitorPayloadHandlers.resolveView(player, installation, at);
        // A refused viewer gets the decision's own message plus the deny feedback at the block,
        // and no snapshot or menu goes out.
        if (!decision.allowed()) {
            VersionCompat.overlay(player, decision.message());
            SecurityDevice.denyFeedback(player, pos);
            return;
        }
        // The screen can only refresh once it holds a first snapshot, so that goes out first.
        MonitorPayloadHandlers.sendSnapshot(player, monitor, level, installation);
        MenuOpener.open(player, monitor);
    }

    @Override
    protected void breakOnServer(ServerPlayer player, SecurityMonitorBlockEntity monitor) {
        // Player breaks go to the block entity, which receives the breaking player.
        monitor.onPlayerBreak(player);
    }
}
