package za.co.weldedor.nerosecurity.block.camera;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The security camera's item; the camera looks out of the face it is placed against. */
public class SecurityCameraItem extends BlockItem {

    public SecurityCameraItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
