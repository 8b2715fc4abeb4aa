// Stand-in for Minecraft's MenuProvider: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that can open a menu for a player; it builds the menu and names its title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
