/*
 * Declares the alarm's block, block entity type, block item and menu type as registry entries, and
 * adds the item to the creative tab. The static fields call register in declaration order when the
 * class loads. The block entity and item factories call ALARM.get(), so they rely on the block
 * entry resolving by the time they run. init has an empty body, so calling it only forces the
 * class to load, which runs these registrations.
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
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlock;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.alarm.AlarmItem;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmMenu;

/**
 * Registrations for the alarm.
 */
public final class AlarmRegistrations {
    /**
     * Hardness 3 and blast resistance 300. Light level comes per state from AlarmBlock.lightLevel,
     * and IMMOVEABLE stops pistons from moving the block.
     */
    public static final RegistrationProvider.RegistryEntry<Block> ALARM = NeroSecurityBlocks.BLOCKS.register("alarm", key -> new AlarmBlock(BlockBehaviour.Properties.of()
        .setId(key)
        .mapColor(MapColor.METAL)
        .strength(3.0F, 300.0F)
        .requiresCorrectToolForDrops()
        .lightLevel(AlarmBlock::lightLevel)
        .pushReaction(PushReaction.IMMOVEABLE)
        .sound(SoundType.METAL)));

    /**
     * The block entity type is bound only to the alarm block.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<AlarmBlockEntity>> ALARM_BLOCK_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register("alarm",
        key -> BlockEntityTypeCompat.create(AlarmBlockEntity::new, ALARM.get()));

    public static final RegistrationProvider.RegistryEntry<BlockItem> ALARM_ITEM = NeroSecurityItems.ITEMS.register("alarm", key -> new AlarmItem(
        ALARM.get(),
        new Item.Properties().setId(key).useBlockDescriptionPrefix()
    ));

    /**
     * The menu is constructed with AlarmMenu::new and enabled under the vanilla feature flags.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<AlarmMenu>> ALARM_MENU = NeroSecurityMenus.MENUS.register("alarm", key -> new MenuType<>(
        AlarmMenu::new,
        FeatureFlags.VANILLA_SET
    ));

    private AlarmRegistrations() {
    }

    public static void init() {
    }

    /**
     * Passes ALARM_ITEM::get rather than the item itself, so the entry is not resolved by this
     * call.
     */
    public static void addToCreativeTab() {
        ModCreativeTab.add(ALARM_ITEM::get);
    }
}
