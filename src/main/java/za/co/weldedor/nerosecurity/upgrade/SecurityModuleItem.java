package za.co.weldedor.nerosecurity.upgrade;

import net.minecraft.world.item.Item;

/** An upgrade module item; {@link SecurityModule#of} reads its type. */
public class SecurityModuleItem extends Item {
    final SecurityModule type;

    public SecurityModuleItem(SecurityModule type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }
}
