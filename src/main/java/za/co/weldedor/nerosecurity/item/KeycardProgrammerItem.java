/*
 * Item form of the keycard programmer block; it adds nothing to BlockItem, so placement follows
 * vanilla block-item behaviour.
 */
package za.co.weldedor.nerosecurity.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The keycard programmer's item. */
public class KeycardProgrammerItem extends BlockItem {

    public KeycardProgrammerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
