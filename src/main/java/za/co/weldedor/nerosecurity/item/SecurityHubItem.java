package za.co.weldedor.nerosecurity.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The security hub's item. The installation is created when the placed hub block reports its
 * placer (see {@link za.co.weldedor.nerosecurity.block.SecurityHubBlock}).
 */
public class SecurityHubItem extends BlockItem {

    public SecurityHubItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
