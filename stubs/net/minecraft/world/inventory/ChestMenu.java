// Stand-in for Minecraft's ChestMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A chest menu: rows of nine slots over a container, then the player's inventory. Building it
 * tells the container the player started using it; closing it tells the container they stopped.
 */
public class ChestMenu extends AbstractContainerMenu {
    private static final int ROW_SLOTS = 9;
    private static final int SLOT_SIZE = 18;
    private static final int LEFT = 8;
    private static final int TOP = 18;
    /** Gap, in pixels, between the chest rows and the player inventory. */
    private static final int INVENTORY_GAP = 14;

    private final Container container;
    private final int containerSlots;

    private ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.containerSlots = rows * ROW_SLOTS;
        checkContainerSize(container, containerSlots);
        this.container = container;
        container.startOpen(inventory.player);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < ROW_SLOTS; column++) {
                addSlot(new Slot(container, row * ROW_SLOTS + column,
                        LEFT + column * SLOT_SIZE, TOP + row * SLOT_SIZE));
            }
        }
        addStandardInventorySlots(inventory, LEFT, TOP + rows * SLOT_SIZE + INVENTORY_GAP);
    }

    /** A three-row (27-slot) chest menu over {@code container}. */
    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container, 3);
    }

    /** Chest slots go to the player inventory (last slot first); inventory slots go into the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < containerSlots
                ? moveItemStackTo(stack, containerSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, containerSlots, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
