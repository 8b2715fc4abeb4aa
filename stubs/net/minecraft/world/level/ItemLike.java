// Stand-in for Minecraft's ItemLike: anything that names an item (the mod's creative-tab entries).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item. */
public interface ItemLike {
    Item asItem();
}
