/*
 * Adapts a door's SecurityModuleSlots to the vanilla Container interface so menu slots can read
 * and write modules. Reads and writes go straight to the slots' backing item list. getItem and
 * setItem turn an out-of-range index into EMPTY or a no-op. Each slot holds at most one item, and
 * placement follows the slots' own accept rule.
 */
package za.co.weldedor.nerosecurity.menu.door;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

/**
 * A {@link Container} view over a door's {@link SecurityModuleSlots}.
 */
public final class ModuleContainer implements Container {
    private final SecurityModuleSlots slots;

    public ModuleContainer(SecurityModuleSlots slots) {
        this.slots = slots;
    }

    @Override public int getContainerSize() { return slots.slots(); }

    @Override
    public boolean isEmpty() {
        // Empty only when every stack in the backing list is empty.
        for (ItemStack stack : slots.items()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.slots() ? slots.getStack(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // Marks a change only when something was actually taken out.
        ItemStack removed = net.minecraft.world.ContainerHelper.removeItem(slots.items(), slot, count);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without calling setChanged, as the NoUpdate contract asks.
        return net.minecraft.world.ContainerHelper.takeItem(slots.items(), slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.slots()) slots.setStack(slot, stack);
    }

    @Override public int getMaxStackSize() { return 1; }

    /** The slot predicate: only stacks the module slots accept may be placed. */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slots.isAccepted(stack); }

    /** Re-sets the first stack so the module slots register the change. */
    @Override public void setChanged() { if (slots.slots() > 0) slots.setStack(0, slots.getStack(0)); }

    /**
     * Validity is judged by SecurityDoorMenu.stillValid, not by this container.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        // Writes straight into the backing list, then makes one setChanged call so the slots
        // register the clear.
        for (int i = 0; i < slots.slots(); i++) slots.items().set(i, ItemStack.EMPTY);
        setChanged();
    }
}
