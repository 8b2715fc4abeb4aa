// Stand-in for Minecraft's Inventory: only the members this mod calls, plus the hands and filling the host uses.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: 36 main slots (0 to 8 are the hotbar, one of which is selected as the main
 * hand) and the offhand slot after them.
 */
public class Inventory implements Container {
    public static final int HOTBAR_SIZE = 9;
    /** Main slots: the hotbar plus three rows of nine. */
    private static final int MAIN_SIZE = 36;
    public static final int SLOT_OFFHAND = MAIN_SIZE;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(MAIN_SIZE + 1, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The hotbar slot (0 to 8) held in the main hand. */
    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= HOTBAR_SIZE) {
            throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        }
        selected = slot;
    }

    /** The stack in the main hand. */
    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /**
     * Puts as much of {@code stack} as fits into the main slots: first onto stacks of the same
     * item with the same components, then into empty slots, hotbar first. {@code stack} shrinks
     * by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            ItemStack present = items.get(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int amount = Math.min(getMaxStackSize(present) - present.getCount(), stack.getCount());
                if (amount > 0) {
                    present.grow(amount);
                    stack.shrink(amount);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(getMaxStackSize(stack)));
            }
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return ContainerHelper.removeItem(items, slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) {
            items.set(slot, stack == null ? ItemStack.EMPTY : stack);
        }
    }

    @Override
    public void setChanged() {
    }

    /** Only its own player may use an inventory, and only while alive. */
    @Override
    public boolean stillValid(Player player) {
        return player == this.player && player.isAlive();
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
