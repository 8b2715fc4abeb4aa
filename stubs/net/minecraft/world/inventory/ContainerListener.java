// Stand-in for Minecraft's ContainerListener: how a host mirrors a server menu into its client copy.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told what changed in a menu, so the change can be sent to the client's copy of it. */
public interface ContainerListener {
    /** Slot {@code slotIndex} of {@code menu} now holds {@code stack} (a copy). */
    void slotChanged(AbstractContainerMenu menu, int slotIndex, ItemStack stack);

    /** Data value {@code index} of {@code menu} is now {@code value}, as sent: 16 bits, sign-extended. */
    void dataChanged(AbstractContainerMenu menu, int index, int value);
}
