package za.co.weldedor.nerosecurity.block.monitor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.block.VisualState;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorMenu;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloadHandlers;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;

/**
 * Per-placement monitor state. The installation a monitor belongs to is looked up by its device
 * position; removal unlinks the placement from that installation.
 */
public class SecurityMonitorBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Set by {@link #onPlayerBreak} so {@link #preRemoveSideEffects} can tell the two removal
     * causes apart: a player break has already been judged there, while any other removal
     * publishes a {@code DEVICE_FORCED} event without an actor.
     */
    private boolean brokenByPlayer;

    public SecurityMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(MonitorRegistrations.BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * The monitor screen blanks when its installation enters lockdown. Refreshed on a staggered
     * cadence rather than every tick.
     */
    public void visualTick(Level level, BlockPos pos) {
        // Only the server side refreshes, since only it looks up installations. The position feeds
        // refreshDue so monitors spread their refreshes over different ticks.
        if (level instanceof ServerLevel serverLevel && VisualState.refreshDue(level.getGameTime(), pos.asLong())) {
            refreshVisual(serverLevel);
        }
    }

    /** Pushes the placement's lockdown flag into the block state so the block model can blank. */
    public void refreshVisual(ServerLevel serverLevel) {
        // A removed entity must not write into the world again.
        if (isRemoved()) {
            return;
        }
        BlockState state = serverLevel.getBlockState(worldPosition);
        // The block here may already be a different block, and getValue would throw for a state
        // that lacks the LOCKDOWN property.
        if (!(state.getBlock() instanceof SecurityMonitorBlock)) {
            return;
        }
        Installation installation = SecurityInstallations.get(serverLevel.getServer())
                .atDevice(DevicePos.of(serverLevel, worldPosition)).orElse(null);
        boolean lockdown = VisualState.lockdownShown(installation);
        // Writes only on a change, so a steady flag costs no block update. The flag sends the new
        // state to clients.
        if (state.getValue(SecurityMonitorBlock.LOCKDOWN) != lockdown) {
            serverLevel.setBlock(worldPosition, state.setValue(SecurityMonitorBlock.LOCKDOWN, lockdown), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Records that a player is about to mine this monitor. A player who can view it simply breaks
     * it; a player who cannot view has forced the device, and the event names them. The removal in
     * {@link #preRemoveSideEffects} then does not publish a second event for the same break.
     */
    public void onPlayerBreak(ServerPlayer player) {
        // Set before any other check, so preRemoveSideEffects never publishes for a player break.
        // This holds even when no installation is found or the level is not a server level.
        brokenByPlayer = true;
        if (level instanceof ServerLevel serverLevel) {
            DevicePos at = DevicePos.of(serverLevel, worldPosition);
            Installation installation = SecurityInstallations.get(serverLevel.getServer()).atDevice(at).orElse(null);
            if (installation == null) {
                return;
            }
            AccessDecision decision = MonitorPayloadHandlers.resolveView(player, installation, at);
            // A player who is allowed to view breaks the monitor without publishing any event.
            if (!decision.allowed()) {
                publish(SecurityEventType.DEVICE_FORCED, installation, at, player.getUUID());
            }
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The super call runs first, then the monitor's own removal handling.
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel serverLevel) {
            MinecraftServer server = serverLevel.getServer();
            DevicePos at = DevicePos.of(serverLevel, pos);
            Installation installation = SecurityInstallations.get(server).atDevice(at).orElse(null);
            if (installation == null) {
                return;
            }
            // Removals that did not come through onPlayerBreak have no actor, so the event carries
            // a null actor.
            if (!brokenByPlayer) {
                publish(SecurityEventType.DEVICE_FORCED, installation, at, null);
            }
            // The unlink runs for every removal with an installation, whether a player broke it or
            // not. It comes after the event is published.
            InstallationService.unlinkByLoss(server, installation, at);
        }
    }

    private void publish(SecurityEventType type, Installation installation, DevicePos at, @Nullable UUID actor) {
        // The recording notice runs before the event is published. It receives a null server when
        // the level is not a server level.
        RecordingNotice.noticeBeforeLogging(level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null,
                actor, installation);
        SecurityEventBus.publish(SecurityEvent.of(type, installation.id(), at, actor,
                System.currentTimeMillis()));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nerosecurity.security_monitor");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // No menu without a level.
        return level == null ? null : new MonitorMenu(containerId, inventory, this);
    }
}
