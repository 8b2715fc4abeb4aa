package za.co.weldedor.nerosecurity.menu.monitor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.monitor.SecurityMonitorBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;

/**
 * The monitor's UI shim, present only so clicking a {@link SecurityMonitorBlockEntity} can open its device
 * UI. A monitor has no items, so the menu carries no slots.
 */
public class MonitorMenu extends AbstractContainerMenu {
    /** Minimum ticks between accepted refresh samples. */
    public static final int REFRESH_INTERVAL_TICKS = 10;

    @Nullable
    private final SecurityMonitorBlockEntity monitor;

    @Nullable
    private final BlockPos pos;

    /** Far in the past so the first sample after opening always passes the throttle. */
    private long lastRefresh = -4611686018427387904L;

    /** Server side: bound to the block entity. */
    public MonitorMenu(int containerId, Inventory playerInventory, SecurityMonitorBlockEntity monitor) {
        this(containerId, monitor);
    }

    /** Client side: no block entity. */
    public MonitorMenu(int containerId, Inventory playerInventory) {
        this(containerId, (SecurityMonitorBlockEntity) null);
    }

    /**
     * The position is cached immutably at construction and is null on the client. Each menu
     * instance has its own throttle, so reopening the menu resets it.
     */
    private MonitorMenu(int containerId, @Nullable SecurityMonitorBlockEntity monitor) {
        super(MonitorRegistrations.MENU.get(), containerId);
        this.monitor = monitor;
        this.pos = monitor == null ? null : monitor.getBlockPos().immutable();
    }

    public @Nullable BlockPos pos() {
        return pos;
    }

    public @Nullable SecurityMonitorBlockEntity monitor() {
        return monitor;
    }

    /**
     * Whether a refresh should run at {@code gameTime}; on an accepted tick it re-arms the throttle.
     */
    public boolean tryRefresh(long gameTime) {
        if (!refreshDue(lastRefresh, gameTime)) {
            return false;
        }
        // The throttle is re-armed only on an accepted tick, so rejected calls do not push the
        // next allowed refresh further away.
        lastRefresh = gameTime;
        return true;
    }

    /** True when at least {@link #REFRESH_INTERVAL_TICKS} have passed since the last accepted sample. */
    public static boolean refreshDue(long last, long now) {
        // Inclusive; a clock that went backwards (now < last) also counts as due.
        return now - last >= REFRESH_INTERVAL_TICKS || now < last;
    }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The bound block entity must still be the live one at its position, within reach, and still
        // part of an installation.
        if (monitor == null) {
            return true; // client side
        }
        if (monitor.isRemoved() || !(monitor.getLevel() instanceof ServerLevel level)
                || level.getBlockEntity(monitor.getBlockPos()) != monitor) {
            return false;
        }
        BlockPos at = monitor.getBlockPos();
        // The 64.0 is a squared distance: 8 blocks from the block's centre.
        if (player.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 64.0) {
            return false;
        }
        return SecurityInstallations.get(level.getServer())
                .atDevice(DevicePos.of(level, at)).isPresent();
    }
}
