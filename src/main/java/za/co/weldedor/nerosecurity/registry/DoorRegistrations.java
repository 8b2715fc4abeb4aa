/*
 * Registers the security door and the blast door, each with its own block item and block entity
 * type, plus one menu type. Both doors get their properties from doorProperties and differ only in
 * strength and block class. Both entity types build SecurityDoorBlockEntity, passing in the type
 * they were registered under. Both items reuse SecurityDoorItem with a different tooltip
 * translation key. init is empty, and addToCreativeTab adds both items in order.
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
import za.co.weldedor.nerosecurity.block.door.BlastDoorBlock;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlock;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorItem;
import za.co.weldedor.nerosecurity.menu.door.SecurityDoorMenu;

/**
 * Registrations for the security door and blast door variants.
 */
public final class DoorRegistrations {
    /**
     * Hardness 25 and blast resistance 600.
     */
    public static final RegistrationProvider.RegistryEntry<Block> SECURITY_DOOR = NeroSecurityBlocks.BLOCKS.register("security_door",
        key -> new SecurityDoorBlock(doorProperties(key, 25.0F, 600.0F)));

    /**
     * Doubles both security door values: hardness 50 and resistance 1200. Its path, blast_door, is
     * also the path SecurityMilestones.isFortress counts.
     */
    public static final RegistrationProvider.RegistryEntry<Block> BLAST_DOOR = NeroSecurityBlocks.BLOCKS.register("blast_door",
        key -> new BlastDoorBlock(doorProperties(key, 50.0F, 1200.0F)));

    /**
     * The third argument is the tooltip's translation key; the blast door item passes its own key.
     */
    public static final RegistrationProvider.RegistryEntry<BlockItem> SECURITY_DOOR_ITEM = NeroSecurityItems.ITEMS.register("security_door",
        key -> new SecurityDoorItem(SECURITY_DOOR.get(),
            new Item.Properties().setId(key).useBlockDescriptionPrefix(),
            "block.nerosecurity.security_door.tooltip"));

    public static final RegistrationProvider.RegistryEntry<BlockItem> BLAST_DOOR_ITEM = NeroSecurityItems.ITEMS.register("blast_door",
        key -> new SecurityDoorItem(BLAST_DOOR.get(),
            new Item.Properties().setId(key).useBlockDescriptionPrefix(),
            "block.nerosecurity.blast_door.tooltip"));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SecurityDoorBlockEntity>> SECURITY_DOOR_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(
        "security_door",
        key -> BlockEntityTypeCompat.create((pos, state) -> new SecurityDoorBlockEntity(DoorRegistrations.SECURITY_DOOR_ENTITY.get(), pos, state),
            SECURITY_DOOR.get()));

    /**
     * Uses the same entity class as the security door, but this is a distinct type bound only to
     * BLAST_DOOR. The lambda reads BLAST_DOOR_ENTITY only when an entity is created, after the
     * field is set.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SecurityDoorBlockEntity>> BLAST_DOOR_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(
        "blast_door",
        key -> BlockEntityTypeCompat.create((pos, state) -> new SecurityDoorBlockEntity(DoorRegistrations.BLAST_DOOR_ENTITY.get(), pos, state),
            BLAST_DOOR.get()));

    /**
     * A single menu type is registered once; nothing in this file ties it to either door variant.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<SecurityDoorMenu>> SECURITY_DOOR_MENU = NeroSecurityMenus.MENUS.register("security_door",
        key -> new MenuType<>(SecurityDoorMenu::new, FeatureFlags.VANILLA_SET));

    private DoorRegistrations() {
    }

    /**
     * Hardness and resistance come from the caller. Every other property is shared by both doors,
     * including noOcclusion, which the alarm, camera and chest do not set.
     */
    private static BlockBehaviour.Properties doorProperties(ResourceKey<Block> key, float hardness, float resistance) {
        return BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.METAL)
            .strength(hardness, resistance)
            .requiresCorrectToolForDrops()
            .noOcclusion()
            .pushReaction(PushReaction.IMMOVEABLE)
            .sound(SoundType.METAL);
    }

    public static void init() {
    }

    public static void addToCreativeTab() {
        ModCreativeTab.add(SECURITY_DOOR_ITEM::get);
        ModCreativeTab.add(BLAST_DOOR_ITEM::get);
    }
}
