// Stand-in for Forge's SidedInvWrapper: a WorldlyContainer's slots seen through one face as an IItemHandler.
package net.minecraftforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Handler slot i is the container slot the face lists at i ({@code getSlotsForFace}, asked on every
 * call); the container's and the face's placing and taking rules apply.
 */
public class SidedInvWrapper implements IItemHandler {
    private final WorldlyContainer container;
    private final @Nullable Direction side;

    public SidedInvWrapper(WorldlyContainer container, @Nullable Direction side) {
        this.container = container;
        this.side = side;
    }

    private int[] slots() {
        return container.getSlotsForFace(side);
    }

    /** The container slot behind handler slot {@code slot}, or -1 when the face has no such slot. */
    private int containerSlot(int slot) {
        int[] slots = slots();
        return slot >= 0 && slot < slots.length ? slots[slot] : -1;
    }

    @Override
    public int getSlots() {
        return slots().length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int at = containerSlot(slot);
        return at < 0 ? ItemStack.EMPTY : container.getItem(at);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int at = containerSlot(slot);
        if (stack.isEmpty() || at < 0 || !container.canPlaceItem(at, stack)
                || !container.canPlaceItemThroughFace(at, stack, side)) {
            return stack;
        }
        ItemStack current = container.getItem(at);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        int room = container.getMaxStackSize(stack) - current.getCount();
        int put = Math.min(room, stack.getCount());
        if (put <= 0) {
            return stack;
        }
        if (!simulate) {
            ItemStack next = stack.copy();
            next.setCount(current.getCount() + put);
            container.setItem(at, next);
            container.setChanged();
        }
        ItemStack rest = stack.copy();
        rest.shrink(put);
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int at = containerSlot(slot);
        if (amount <= 0 || at < 0) {
            return ItemStack.EMPTY;
        }
        ItemStack current = container.getItem(at);
        if (current.isEmpty() || side != null && !container.canTakeItemThroughFace(at, current, side)) {
            return ItemStack.EMPTY;
        }
        int take = Math.min(amount, current.getCount());
        ItemStack taken = current.copy();
        taken.setCount(take);
        if (!simulate) {
            // The stack is taken by storing a shrunk copy with setItem, so a container whose
            // removeItem does extra work never sees that call here, unlike Forge's wrapper, which
            // takes the items through the container's removeItem.
            ItemStack left = current.copy();
            left.shrink(take);
            container.setItem(at, left.isEmpty() ? ItemStack.EMPTY : left);
            container.setChanged();
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return container.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int at = containerSlot(slot);
        return at >= 0 && container.canPlaceItem(at, stack) && container.canPlaceItemThroughFace(at, stack, side);
    }
}
