// Stand-in for Minecraft's ContainerHelper: only the members this mod calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    /** The child that {@link #saveAllItems} writes the stacks into, one entry per filled slot. */
    private static final String ITEMS = "Items";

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

    /** Saves every non-empty stack of {@code items} under its slot number. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ValueOutput child = output.child(ITEMS);
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                child.store(Integer.toString(slot), ItemStack.OPTIONAL_CODEC, stack);
            }
        }
    }

    /**
     * Reads back what {@link #saveAllItems} wrote into the slots of {@code items}; slots with no
     * saved stack (or one that no longer reads) are left as they are.
     */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        ValueInput child = input.childOrEmpty(ITEMS);
        for (int slot = 0; slot < items.size(); slot++) {
            int index = slot;
            child.read(Integer.toString(slot), ItemStack.OPTIONAL_CODEC).ifPresent(stack -> items.set(index, stack));
        }
    }
}
