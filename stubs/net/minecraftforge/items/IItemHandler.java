// Stand-in for Forge's IItemHandler: item slots that automation reads, fills and empties.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in {@code slot}; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Puts {@code stack} into {@code slot}; returns what did not fit (the whole stack when nothing did). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to {@code amount} out of {@code slot}; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
