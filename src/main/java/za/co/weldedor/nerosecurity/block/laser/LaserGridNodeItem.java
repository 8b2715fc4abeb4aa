package za.co.weldedor.nerosecurity.block.laser;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The laser grid node's item; the node's beam points out of the face it is placed against. */
public class LaserGridNodeItem extends BlockItem {

    public LaserGridNodeItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
