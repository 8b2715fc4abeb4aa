// Stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls or overrides, plus the sync the host drives.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A menu a player has open: slots over containers, plus int data values. The server's menu
 * reports what changed to its listeners ({@link #broadcastChanges}); the client's copy takes
 * the values through {@link Slot#set} and {@link #setData}.
 */
public abstract class AbstractContainerMenu {
    /** Player inventory rows above the hotbar, and slots per row. */
    private static final int INVENTORY_ROWS = 3;
    private static final int ROW_SLOTS = 9;
    private static final int SLOT_SIZE = 18;
    /** Gap, in pixels, between the last inventory row and the hotbar row. */
    private static final int HOTBAR_GAP = 4;

    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    /** Each data value as (data, index in data), in menu order. */
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    /** What the listeners last heard, per slot and per data value. */
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    /** The stack the player holds on the cursor. */
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The type this menu was built as (which the client uses to build its copy). */
    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Menu " + getClass().getName() + " has no type");
        }
        return menuType;
    }

    /** Moves the stack in slot {@code index} somewhere sensible, as a shift-click does; what moved, or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Whether {@code player} may keep this menu open; the server closes it once this is false. */
    public abstract boolean stillValid(Player player);

    /**
     * Whether the block at the access's position is still {@code block} and {@code player} stands
     * within 8 blocks of its centre; true when the access has no level.
     */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                        <= Container.MAX_USE_DISTANCE_SQR, true);
    }

    /** Fails when {@code container} has fewer than {@code minSize} slots. */
    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize()
                    + " is smaller than expected " + minSize);
        }
    }

    /** Fails when {@code data} has fewer than {@code minCount} values. */
    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount()
                    + " is smaller than expected " + minCount);
        }
    }

    /** Adds {@code slot} as the next menu slot and returns it. */
    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /**
     * Adds the player's 27 inventory slots as three rows of nine with their top-left slot at
     * ({@code left}, {@code top}), then the nine hotbar slots in a row below them.
     */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < INVENTORY_ROWS; row++) {
            for (int column = 0; column < ROW_SLOTS; column++) {
                addSlot(new Slot(inventory, Inventory.HOTBAR_SIZE + row * ROW_SLOTS + column,
                        left + column * SLOT_SIZE, top + row * SLOT_SIZE));
            }
        }
        int hotbarTop = top + INVENTORY_ROWS * SLOT_SIZE + HOTBAR_GAP;
        for (int column = 0; column < Inventory.HOTBAR_SIZE; column++) {
            addSlot(new Slot(inventory, column, left + column * SLOT_SIZE, hotbarTop));
        }
    }

    /** Adds every value of {@code data} as the next data values of this menu. */
    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            lastData.add(0);
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** How many data values this menu has. */
    public int getDataCount() {
        return dataSources.size();
    }

    /** Data value {@code index} as this side of the menu sees it now. */
    public int getData(int index) {
        return dataSources.get(index).get(dataIndices.get(index));
    }

    /** Sets data value {@code index}; the client's copy takes synced values this way. */
    public void setData(int index, int value) {
        dataSources.get(index).set(dataIndices.get(index), value);
    }

    /**
     * Moves as much of {@code stack} as fits into the slots from {@code start} (inclusive) to
     * {@code end} (exclusive), last slot first when {@code reverse}: first onto slots already
     * holding the same item with the same components, then into the first empty slot that
     * accepts it. {@code stack} shrinks by what moved; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack present = slot.getItem();
                if (present.isEmpty() || !ItemStack.isSameItemSameComponents(stack, present)) {
                    continue;
                }
                int room = slot.getMaxStackSize(present) - present.getCount();
                if (room > 0) {
                    int amount = Math.min(room, stack.getCount());
                    present.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
            Slot slot = slots.get(reverse ? end - 1 - step : start + step);
            if (slot.hasItem() || !slot.mayPlace(stack)) {
                continue;
            }
            int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
            if (amount <= 0) {
                continue;
            }
            slot.setByPlayer(stack.split(amount));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }

    /**
     * A left click on slot {@code slotId} by {@code player}. {@link ClickType#QUICK_MOVE} moves the
     * slot's stack through {@link #quickMoveStack} until it stops moving; {@link ClickType#PICKUP}
     * picks the stack up onto the cursor, or puts the cursor's stack down (as much as fits, or
     * swapped with a different stack).
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (slot.mayPickup(player)) {
                ItemStack moved;
                do {
                    moved = quickMoveStack(player, slotId);
                } while (!moved.isEmpty() && slot.getItem().is(moved.getItem()));
            }
            return;
        }
        ItemStack present = slot.getItem();
        if (carried.isEmpty()) {
            if (!present.isEmpty() && slot.mayPickup(player)) {
                carried = present.copy();
                slot.set(ItemStack.EMPTY);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, carried)) {
                int amount = Math.min(carried.getCount(), slot.getMaxStackSize(carried) - present.getCount());
                if (amount > 0) {
                    ItemStack put = carried.split(amount);
                    put.grow(present.getCount());
                    slot.setByPlayer(put);
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                slot.setByPlayer(carried);
                carried = present.copy();
            }
        }
    }

    /** The stack on the player's cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    /** Told when {@code player} closes this menu: the cursor's stack goes back to the inventory. Menus over shared containers override it too. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Starts telling {@code listener} about changes; it first hears every slot and data value as
     * they are now.
     */
    public void addSlotListener(ContainerListener listener) {
        listeners.add(listener);
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem().copy();
            lastSlots.set(i, now);
            listener.slotChanged(this, i, now.copy());
        }
        for (int i = 0; i < dataSources.size(); i++) {
            int now = sent(getData(i));
            lastData.set(i, now);
            listener.dataChanged(this, i, now);
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners every slot and data value that changed since they last heard. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : List.copyOf(listeners)) {
                    listener.slotChanged(this, i, copy.copy());
                }
            }
        }
        for (int i = 0; i < dataSources.size(); i++) {
            int now = sent(getData(i));
            if (now != lastData.get(i)) {
                lastData.set(i, now);
                for (ContainerListener listener : List.copyOf(listeners)) {
                    listener.dataChanged(this, i, now);
                }
            }
        }
    }

    /** A data value as it travels to the client: its low 16 bits, sign-extended. */
    private static int sent(int value) {
        return (short) value;
    }
}
