/*
 * Registers the laser grid node's block, item and block entity type under the path from
 * DeviceIds.LASER_GRID_NODE, plus a sensor settings menu type, and adds the node item to the
 * creative tab. The item and block entity factories call LASER_GRID_NODE.get(). The block entity
 * factory reads LASER_GRID_NODE_ENTITY inside its lambda, which runs only once the field is
 * assigned. The menu gets its own path, sensor_settings, not the node's.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.resources.ResourceKey;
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
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlock;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeItem;
import za.co.weldedor.nerosecurity.menu.sensor.SensorSettingsMenu;

/**
 * Registrations for the laser grid node and the sensor settings menu.
 */
public final class LaserRegistrations {
    /**
     * The path comes from DeviceIds, as the camera's does, so the block, item and entity type stay
     * in step with that constant.
     */
    public static final RegistrationProvider.RegistryEntry<Block> LASER_GRID_NODE = NeroSecurityBlocks.BLOCKS.register(DeviceIds.LASER_GRID_NODE.getPath(),
        key -> new LaserGridNodeBlock(nodeProperties(key)));

    public static final RegistrationProvider.RegistryEntry<BlockItem> LASER_GRID_NODE_ITEM = NeroSecurityItems.ITEMS.register(DeviceIds.LASER_GRID_NODE.getPath(),
        key -> new LaserGridNodeItem(LASER_GRID_NODE.get(),
            new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<LaserGridNodeBlockEntity>> LASER_GRID_NODE_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(
        DeviceIds.LASER_GRID_NODE.getPath(),
        key -> BlockEntityTypeCompat.create((pos, state) -> new LaserGridNodeBlockEntity(LaserRegistrations.LASER_GRID_NODE_ENTITY.get(), pos, state),
            LASER_GRID_NODE.get()));

    /**
     * The menu type is built from SensorSettingsMenu::new under the vanilla feature flags.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<SensorSettingsMenu>> SENSOR_MENU = NeroSecurityMenus.MENUS.register("sensor_settings",
        key -> new MenuType<>(SensorSettingsMenu::new, FeatureFlags.VANILLA_SET));

    private LaserRegistrations() {
    }

    /**
     * Same values as the force field emitter: hardness 5 and resistance 600. The node needs the
     * correct tool to drop and cannot be moved by pistons.
     */
    private static BlockBehaviour.Properties nodeProperties(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.METAL)
            .strength(5.0F, 600.0F)
            .requiresCorrectToolForDrops()
            .pushReaction(PushReaction.IMMOVEABLE)
            .sound(SoundType.METAL);
    }

    /**
     * The body is empty; calling it only loads the class, so the static register calls above run.
     */
    public static void init() {
    }

    public static void addToCreativeTab() {
        ModCreativeTab.add(LASER_GRID_NODE_ITEM::get);
    }
}
