/*
 * Registers the keycard programmer's block, block entity type, block item and menu type under the
 * same path in each of the mod's shared providers. The block entity and item factories resolve the
 * block through BLOCK.get(). init() only loads the class so the registrations run, and
 * addToCreativeTab() queues the item for the creative tab.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.block.KeycardProgrammerBlock;
import za.co.weldedor.nerosecurity.block.entity.KeycardProgrammerBlockEntity;
import za.co.weldedor.nerosecurity.item.KeycardProgrammerItem;
import za.co.weldedor.nerosecurity.menu.KeycardProgrammerMenu;

public final class ProgrammerRegistrations {

    /**
     * Hardness 3.5 with blast resistance 6.0 is far below the hub and monitor, and
     * requiresCorrectToolForDrops is not set, so breaking it does not need the correct tool for
     * its drops.
     */
    public static final RegistryEntry<Block> BLOCK = NeroSecurityBlocks.BLOCKS.register("keycard_programmer", key ->
            new KeycardProgrammerBlock(BlockBehaviour.Properties.of()
                    .setId(key)
                    .mapColor(MapColor.METAL)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)));

    public static final RegistryEntry<BlockEntityType<KeycardProgrammerBlockEntity>> BLOCK_ENTITY =
            NeroSecurityBlockEntities.BLOCK_ENTITIES.register("keycard_programmer", key ->
                    BlockEntityTypeCompat.create(KeycardProgrammerBlockEntity::new, BLOCK.get()));

    public static final RegistryEntry<BlockItem> ITEM = NeroSecurityItems.ITEMS.register("keycard_programmer", key ->
            new KeycardProgrammerItem(BLOCK.get(), new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    public static final RegistryEntry<MenuType<KeycardProgrammerMenu>> MENU =
            NeroSecurityMenus.MENUS.register("keycard_programmer", key ->
                    new MenuType<>(KeycardProgrammerMenu::new, FeatureFlags.VANILLA_SET));

    private ProgrammerRegistrations() {}

    public static void init() {
    }

    public static void addToCreativeTab() {
        // A method reference, so the item is only looked up when the tab fills its contents.
        ModCreativeTab.add(ITEM::get);
    }
}
