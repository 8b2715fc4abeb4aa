package za.co.weldedor.nerosecurity.block.field;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The force field emitter's item; the emitter projects out of the face it is placed against. */
public class ForceFieldEmitterItem extends BlockItem {

    public ForceFieldEmitterItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
