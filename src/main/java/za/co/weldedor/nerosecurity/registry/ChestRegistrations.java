/*
 * Registers the secure chest's block, block entity type and block item, plus a separate settings
 * menu, and puts the item in the creative tab. The block, the entity type and the item share the
 * path secure_chest, while the menu is registered as secure_chest_settings. The entity type and
 * item factories call SECURE_CHEST.get(), so they depend on the block entry.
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
import net.minecraft.world.level.material.PushReaction;

import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlock;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.chest.SecureChestItem;
import za.co.weldedor.nerosecurity.menu.chest.ChestSettingsMenu;

/**
 * Registrations for the secure chest.
 */
public final class ChestRegistrations {
    /**
     * Hardness 8 and resistance 1200, compared with 3 and 300 for the alarm and camera. The chest
     * is therefore much slower to mine and far harder to destroy with explosions.
     */
    public static final RegistrationProvider.RegistryEntry<Block> SECURE_CHEST = NeroSecurityBlocks.BLOCKS.register("secure_chest", key -> new SecureChestBlock(BlockBehaviour.Properties.of()
        .setId(key)
        .mapColor(MapColor.METAL)
        .strength(8.0F, 1200.0F)
        .requiresCorrectToolForDrops()
        .pushReaction(PushReaction.IMMOVEABLE)
        .sound(SoundType.METAL)));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SecureChestBlockEntity>> SECURE_CHEST_BLOCK_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(
        "secure_chest",
        key -> BlockEntityTypeCompat.create(SecureChestBlockEntity::new, SECURE_CHEST.get()));

    public static final RegistrationProvider.RegistryEntry<BlockItem> SECURE_CHEST_ITEM = NeroSecurityItems.ITEMS.register("secure_chest", key -> new SecureChestItem(
        SECURE_CHEST.get(),
        new Item.Properties().setId(key).useBlockDescriptionPrefix()
    ));

    /**
     * Its path differs from the block's, so it is a separate id in the menu registry.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<ChestSettingsMenu>> SECURE_CHEST_SETTINGS_MENU = NeroSecurityMenus.MENUS.register("secure_chest_settings", key ->
        new MenuType<>(ChestSettingsMenu::new, FeatureFlags.VANILLA_SET));

    private ChestRegistrations() {
    }

    public static void init() {
    }

    /**
     * Only the chest item is listed; the settings menu has nothing to add to a tab.
     */
    public static void addToCreativeTab() {
        ModCreativeTab.add(SECURE_CHEST_ITEM::get);
    }
}
