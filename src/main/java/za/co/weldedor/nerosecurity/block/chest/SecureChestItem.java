package za.co.weldedor.nerosecurity.block.chest;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The secure chest's item. It carries no contents or settings. */
public class SecureChestItem extends BlockItem {

    public SecureChestItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
