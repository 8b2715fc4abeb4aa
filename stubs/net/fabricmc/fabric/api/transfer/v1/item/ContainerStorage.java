// Stand-in for Fabric API's ContainerStorage: a Container's slots as an item storage, seen from one side.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Moves items straight into and out of the container's slots, honouring the container's slot rules
 * and, for a {@link WorldlyContainer} reached through a side, the slots and rules of that side.
 * Every slot change is undone if the transaction is aborted; the container is told of the change
 * when it commits.
 */
public final class ContainerStorage implements Storage<ItemVariant> {
    private final Container container;
    private final @Nullable Direction side;

    private ContainerStorage(Container container, @Nullable Direction side) {
        this.container = container;
        this.side = side;
    }

    /** The storage of {@code container} as reached through {@code side} (null: no particular side). */
    public static ContainerStorage of(Container container, @Nullable Direction side) {
        // This stub builds a new wrapper on every call, so two calls for the same container never
        // return the same object; Fabric API instead keeps one wrapper per container and hands it
        // out again.
        return new ContainerStorage(container, side);
    }

    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        if (resource.isBlank() || maxAmount <= 0) {
            return 0L;
        }
        ItemStack probe = resource.toStack(1);
        long remaining = maxAmount;
        // Topping up stacks of the same item comes before filling empty slots.
        for (boolean emptySlots : new boolean[] {false, true}) {
            for (int slot : slots()) {
                if (remaining <= 0) {
                    break;
                }
                ItemStack current = container.getItem(slot);
                if (current.isEmpty() != emptySlots || !emptySlots && !resource.matches(current)
                        || !canInsert(slot, probe)) {
                    continue;
                }
                int limit = container.getMaxStackSize(probe);
                int put = (int) Math.min(remaining, limit - current.getCount());
                if (put <= 0) {
                    continue;
                }
                ItemStack next = emptySlots ? resource.toStack(put) : current.copy();
                if (!emptySlots) {
                    next.grow(put);
                }
                change(slot, current, next, transaction);
                remaining -= put;
            }
        }
        return maxAmount - remaining;
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        long taken = 0L;
        for (int slot : slots()) {
            if (taken >= maxAmount) {
                break;
            }
            taken += extractFrom(slot, resource, maxAmount - taken, transaction);
        }
        return taken;
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        List<StorageView<ItemVariant>> views = new ArrayList<>();
        for (int slot : slots()) {
            views.add(new SlotView(slot));
        }
        return views.iterator();
    }

    private long extractFrom(int slot, ItemVariant resource, long maxAmount, TransactionContext transaction) {
        ItemStack current = container.getItem(slot);
        if (resource.isBlank() || maxAmount <= 0 || current.isEmpty() || !resource.matches(current)
                || !canExtract(slot, current)) {
            return 0L;
        }
        int take = (int) Math.min(maxAmount, current.getCount());
        ItemStack next = current.copy();
        next.shrink(take);
        change(slot, current, next.isEmpty() ? ItemStack.EMPTY : next, transaction);
        return take;
    }

    private void change(int slot, ItemStack before, ItemStack after, TransactionContext transaction) {
        ItemStack saved = before.copy();
        container.setItem(slot, after);
        transaction.addRollback(() -> container.setItem(slot, saved));
        transaction.afterCommit(container::setChanged);
    }

    private int[] slots() {
        if (side != null && container instanceof WorldlyContainer worldly) {
            return worldly.getSlotsForFace(side);
        }
        int[] all = new int[container.getContainerSize()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private boolean canInsert(int slot, ItemStack stack) {
        return container.canPlaceItem(slot, stack)
                && (!(container instanceof WorldlyContainer worldly) || worldly.canPlaceItemThroughFace(slot, stack, side));
    }

    private boolean canExtract(int slot, ItemStack stack) {
        return side == null || !(container instanceof WorldlyContainer worldly)
                || worldly.canTakeItemThroughFace(slot, stack, side);
    }

    /** One slot of the container. */
    private final class SlotView implements StorageView<ItemVariant> {
        private final int slot;

        SlotView(int slot) {
            this.slot = slot;
        }

        @Override
        public ItemVariant getResource() {
            return ItemVariant.of(container.getItem(slot));
        }

        @Override
        public boolean isResourceBlank() {
            return container.getItem(slot).isEmpty();
        }

        @Override
        public long getAmount() {
            ItemStack stack = container.getItem(slot);
            return stack.isEmpty() ? 0L : stack.getCount();
        }

        @Override
        public long getCapacity() {
            ItemStack stack = container.getItem(slot);
            return stack.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(stack);
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return extractFrom(slot, resource, maxAmount, transaction);
        }
    }
}
