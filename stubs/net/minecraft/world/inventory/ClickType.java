// Stand-in for Minecraft's ClickType: how a click on a menu slot acts (only the kinds the host clicks).
package net.minecraft.world.inventory;

/** A plain click picks up or puts down; a shift-click moves the slot's stack across the menu. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
