/*
 * Plain block item for the alarm, passing its block and properties straight to BlockItem with no
 * extra behaviour.
 */
package za.co.weldedor.nerosecurity.block.alarm;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The alarm's item. */
public class AlarmItem extends BlockItem {

    public AlarmItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
