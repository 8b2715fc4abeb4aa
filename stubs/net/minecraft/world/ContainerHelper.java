// Stand-in for Minecraft's ContainerHelper: only the members this mod calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits {@code count} off the stack in {@code slot}; EMPTY when out of range or empty. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && count > 0
                ? items.get(slot).split(count) : ItemStack.EMPTY;
    }

    /** Empties {@code slot} and returns what it held. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }
}
