// Stand-in for Minecraft's Container: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots that a menu or block can read and write. */
public interface Container {

    int getContainerSize();

    boolean isEmpty();

    /** The stack in {@code slot}; never null. */
    ItemStack getItem(int slot);

    /** Takes up to {@code count} items out of {@code slot} and returns them. */
    ItemStack removeItem(int slot, int count);

    /** Takes the whole stack out of {@code slot} without signalling a change. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    /** The most items one slot of this container holds. */
    int getMaxStackSize();

    /** Whether {@code stack} may be placed into {@code slot}. */
    boolean canPlaceItem(int slot, ItemStack stack);

    /** Signals that the contents changed. */
    void setChanged();

    boolean stillValid(Player player);

    /** Empties every slot. */
    void clearContent();
}
