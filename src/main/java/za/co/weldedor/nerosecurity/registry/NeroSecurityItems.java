/*
 * Registers the mod's items through one provider: the hub's block item, the linking tool, the
 * keycard, and one module item for each listed SecurityModule constant, built by module(). Other
 * registration classes add their block items to ITEMS too. addToCreativeTab() queues these items
 * in a fixed order, which becomes their order in the creative tab.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.item.KeycardItem;
import za.co.weldedor.nerosecurity.item.LinkingToolItem;
import za.co.weldedor.nerosecurity.item.SecurityHubItem;
import za.co.weldedor.nerosecurity.upgrade.SecurityModule;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleItem;

public final class NeroSecurityItems {

    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "nerosecurity");

    public static final RegistryEntry<BlockItem> SECURITY_HUB = ITEMS.register("security_hub", key ->
            new SecurityHubItem(NeroSecurityBlocks.SECURITY_HUB.get(),
                    new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    /**
     * Linking tools do not stack; keycards and modules stack to 16.
     */
    public static final RegistryEntry<Item> LINKING_TOOL = ITEMS.register("linking_tool", key ->
            new LinkingToolItem(new Item.Properties().setId(key).stacksTo(1)));

    public static final RegistryEntry<Item> KEYCARD = ITEMS.register("keycard", key ->
            new KeycardItem(new Item.Properties().setId(key).stacksTo(16)));

    public static final RegistryEntry<Item> ENCRYPTION_MODULE = module(SecurityModule.ENCRYPTION);

    public static final RegistryEntry<Item> HARDNESS_MODULE = module(SecurityModule.HARDNESS);

    public static final RegistryEntry<Item> OPEN_SPEED_MODULE = module(SecurityModule.OPEN_SPEED);

    public static final RegistryEntry<Item> RANGE_MODULE = module(SecurityModule.RANGE);

    public static final RegistryEntry<Item> STRENGTH_MODULE = module(SecurityModule.STRENGTH);

    /**
     * Uses ITEMS while the static fields are being initialised, so ITEMS has to stay declared
     * above the module fields or it would still be null here. Each module item is registered under
     * its type's itemPath.
     */
    private static RegistryEntry<Item> module(SecurityModule type) {
        return ITEMS.register(type.itemPath, key ->
                new SecurityModuleItem(type, new Item.Properties().setId(key).stacksTo(16)));
    }

    private NeroSecurityItems() {}

    public static void init() {
    }

    public static void addToCreativeTab() {
        // The hub comes first, then the tool, the keycard and the modules, and the tab shows them
        // in this order.
        ModCreativeTab.add(SECURITY_HUB::get);
        ModCreativeTab.add(LINKING_TOOL::get);
        ModCreativeTab.add(KEYCARD::get);
        ModCreativeTab.add(ENCRYPTION_MODULE::get);
        ModCreativeTab.add(HARDNESS_MODULE::get);
        ModCreativeTab.add(OPEN_SPEED_MODULE::get);
        ModCreativeTab.add(RANGE_MODULE::get);
        ModCreativeTab.add(STRENGTH_MODULE::get);
    }
}
