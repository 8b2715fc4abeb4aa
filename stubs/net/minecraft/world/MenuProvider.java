// Stand-in for Minecraft's MenuProvider: only the member this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Something that can open a menu for a player; it names the menu's title. */
public interface MenuProvider {
    Component getDisplayName();
}
