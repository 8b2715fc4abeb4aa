// Stand-in for Minecraft's Slot: only the members this mod calls or overrides.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a window onto one slot of a container, drawn at (x, y) on the screen. */
public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's index in its menu; set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** The index of the container slot this slot shows. */
    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** Whether {@code stack} may be put here. Any stack may, unless a subclass says otherwise. */
    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** Whether {@code player} may take the stack out. Always, unless a subclass says otherwise. */
    public boolean mayPickup(Player player) {
        return true;
    }

    /** Whether the slot is in use; an inactive slot is neither shown nor filled. */
    public boolean isActive() {
        return true;
    }

    /** Puts {@code stack} into the container slot and signals the change. */
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** Puts {@code stack} here on a player's behalf. */
    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    /** The most items this slot holds: the container's limit. */
    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    /** The most of {@code stack} this slot holds: the slot's limit or the item's, whichever is lower. */
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Told when {@code player} has taken {@code stack} out of this slot. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }
}
