/*
 * Registers the security monitor's block, block entity type, block item and menu type under one
 * shared id path, each through the mod's matching registration provider. The block entity and item
 * factories look the block up through BLOCK.get(), so both are tied to the block entry. Nothing is
 * registered until the class loads, which init() triggers, and addToCreativeTab() separately
 * queues the item for the mod's creative tab.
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
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorItem;
import za.co.weldedor.nerosecurity.block.monitor.SecurityMonitorBlock;
import za.co.weldedor.nerosecurity.block.monitor.SecurityMonitorBlockEntity;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorMenu;

public final class MonitorRegistrations {

    /**
     * One path is used in all four registries, so the block, block entity, item and menu share the
     * same id.
     */
    private static final String PATH = DeviceIds.SECURITY_MONITOR.getPath();

    public static final RegistryEntry<Block> BLOCK = NeroSecurityBlocks.BLOCKS.register(PATH, key ->
            new SecurityMonitorBlock(BlockBehaviour.Properties.of()
                    .setId(key)
                    .mapColor(MapColor.METAL)
                    .strength(3.0F, 300.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)));

    public static final RegistryEntry<BlockEntityType<SecurityMonitorBlockEntity>> BLOCK_ENTITY =
            NeroSecurityBlockEntities.BLOCK_ENTITIES.register(PATH, key ->
                    BlockEntityTypeCompat.create(SecurityMonitorBlockEntity::new, BLOCK.get()));

    /**
     * Built as a SecurityDoorItem that carries the monitor's tooltip translation key;
     * useBlockDescriptionPrefix gives the item the block's translation key for its name.
     */
    public static final RegistryEntry<BlockItem> ITEM = NeroSecurityItems.ITEMS.register(PATH, key ->
            new SecurityDoorItem(BLOCK.get(), new Item.Properties().setId(key).useBlockDescriptionPrefix(),
                    "block.nerosecurity.security_monitor.tooltip"));

    public static final RegistryEntry<MenuType<MonitorMenu>> MENU = NeroSecurityMenus.MENUS.register(PATH, key ->
            new MenuType<>(MonitorMenu::new, FeatureFlags.VANILLA_SET));

    private MonitorRegistrations() {}

    public static void init() {
        // Class load triggers the block, block entity, item and menu registrations.
    }

    public static void addToCreativeTab() {
        // Passing a method reference means the item is only resolved when the tab builds its
        // contents, not at this call.
        ModCreativeTab.add(ITEM::get);
    }
}
