// Stand-in for NeoForge's WorldlyContainerWrapper: the slots a WorldlyContainer shows on one side, as an item handler.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Index i is the i-th slot the container shows on {@code side}. Moves go straight into the container's
 * slots under its slot and side rules; an aborted transaction puts every slot back, and the container
 * is told of the change when the transaction commits.
 */
public class WorldlyContainerWrapper implements ResourceHandler<ItemResource> {
    private final WorldlyContainer container;
    private final Direction side;

    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {
        this.container = container;
        this.side = side;
    }

    private int slot(int index) {
        return container.getSlotsForFace(side)[index];
    }

    @Override
    public int size() {
        return container.getSlotsForFace(side).length;
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(slot(index)));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(slot(index)).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        ItemStack stack = resource.toStack(1);
        return !resource.isEmpty() && container.canPlaceItem(slot(index), stack)
                && container.canPlaceItemThroughFace(slot(index), stack, side);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack current = container.getItem(slot(index));
        if (amount <= 0 || !isValid(index, resource) || !current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int put = (int) Math.min(amount, getCapacityAsLong(index, resource) - current.getCount());
        if (put <= 0) {
            return 0;
        }
        change(slot(index), current, resource.toStack(current.getCount() + put), transaction);
        return put;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (amount <= 0 || resource.isEmpty() || current.isEmpty() || !resource.matches(current)
                || !container.canTakeItemThroughFace(slot, current, side)) {
            return 0;
        }
        int take = Math.min(amount, current.getCount());
        change(slot, current, resource.toStack(current.getCount() - take), transaction);
        return take;
    }

    private void change(int slot, ItemStack before, ItemStack after, TransactionContext transaction) {
        ItemStack saved = before.copy();
        container.setItem(slot, after);
        transaction.onAbort(() -> container.setItem(slot, saved));
        transaction.onCommit(container::setChanged);
    }
}
