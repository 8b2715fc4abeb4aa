package za.co.weldedor.nerosecurity.menu.alarm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;

/**
 * Server-side container for the alarm's settings screen. The alarm has nothing to insert or extract,
 * so there are no slots; the menu carries the block entity's position so incoming payloads can be
 * matched against the alarm the player actually holds open.
 */
public class AlarmMenu extends AbstractContainerMenu {

    /**
     * Null only on the client-side menu; a payload always carries a non-null position, so it can
     * never match a menu without one.
     */
    @Nullable
    private final BlockPos pos;

    private final ContainerLevelAccess access;

    public AlarmMenu(int containerId, Inventory inventory) {
        // Used where no world position is known, so the menu has no position and no level to check
        // against.
        this(containerId, inventory, null, ContainerLevelAccess.NULL);
    }

    public AlarmMenu(int containerId, Inventory inventory, @Nullable BlockPos pos, ContainerLevelAccess access) {
        super(AlarmRegistrations.ALARM_MENU.get(), containerId);
        // An immutable copy, so a mutable position handed in cannot shift after the menu is built.
        this.pos = pos == null ? null : pos.immutable();
        this.access = access;
    }

    @Nullable
    public BlockPos pos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, AlarmRegistrations.ALARM.get());
    }
}
