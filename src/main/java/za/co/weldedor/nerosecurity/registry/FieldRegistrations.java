/*
 * Registers the force field emitter's block, item and block entity type, the separate force field
 * block with its own entity type, and the emitter's menu type. The two ids are public constants
 * whose paths name the block, item and block entity type registrations. Only the emitter gets an
 * item and a creative tab entry, so no item exists for the field block here. Each entity factory
 * reads its own type field inside the lambda, after that field is assigned. The emitter uses plain
 * metal properties, while fieldProperties gives the field its unusual behaviour.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.resources.Identifier;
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
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterItem;
import za.co.weldedor.nerosecurity.menu.field.FieldMenu;

/**
 * Registrations for the force field emitter plus its field block.
 */
public final class FieldRegistrations {
    /**
     * The emitter path force_field_emitter is the path SecurityMilestones.isFortress counts as the
     * field device.
     */
    public static final Identifier EMITTER_ID = Identifier.fromNamespaceAndPath("nerosecurity", "force_field_emitter");
    public static final Identifier FIELD_ID = Identifier.fromNamespaceAndPath("nerosecurity", "force_field");

    public static final RegistrationProvider.RegistryEntry<Block> EMITTER_BLOCK = NeroSecurityBlocks.BLOCKS.register(EMITTER_ID.getPath(), key ->
        new ForceFieldEmitterBlock(emitterProperties(key)));

    /**
     * No BlockItem is registered for this block in the file, so it has no creative tab entry.
     */
    public static final RegistrationProvider.RegistryEntry<Block> FIELD_BLOCK = NeroSecurityBlocks.BLOCKS.register(FIELD_ID.getPath(), key ->
        new ForceFieldBlock(fieldProperties(key)));

    public static final RegistrationProvider.RegistryEntry<BlockItem> EMITTER_ITEM = NeroSecurityItems.ITEMS.register(EMITTER_ID.getPath(),
        key -> new ForceFieldEmitterItem(EMITTER_BLOCK.get(), new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<ForceFieldEmitterBlockEntity>> EMITTER_BE = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(EMITTER_ID.getPath(),
        key -> BlockEntityTypeCompat.create((pos, state) -> new ForceFieldEmitterBlockEntity(FieldRegistrations.EMITTER_BE.get(), pos, state), EMITTER_BLOCK.get()));

    /**
     * The field block gets its own entity type, separate from the emitter's, bound only to
     * FIELD_BLOCK.
     */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<ForceFieldBlockEntity>> FIELD_BE = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(FIELD_ID.getPath(),
        key -> BlockEntityTypeCompat.create((pos, state) -> new ForceFieldBlockEntity(FieldRegistrations.FIELD_BE.get(), pos, state), FIELD_BLOCK.get()));

    /**
     * Uses the same path string as the emitter, but in the menu registry, so the two ids do not
     * clash.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<FieldMenu>> FIELD_MENU = NeroSecurityMenus.MENUS.register("force_field_emitter",
        key -> new MenuType<>(FieldMenu::new, FeatureFlags.VANILLA_SET));

    private FieldRegistrations() {
    }

    /**
     * Hardness 5 and resistance 600 sit between the camera (3, 300) and the security door (25,
     * 600).
     */
    private static BlockBehaviour.Properties emitterProperties(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.METAL)
            .strength(5.0F, 600.0F)
            .requiresCorrectToolForDrops()
            .pushReaction(PushReaction.IMMOVEABLE)
            .sound(SoundType.METAL);
    }

    /**
     * Hardness -1 makes the field unbreakable by mining; explosions ask the field block's own
     * resistance. It drops nothing and gives constant light 5. It never suffocates, blocks view, conducts
     * redstone or allows mob spawns. dynamicShape stops the shape from being cached. randomTicks
     * enables random ticks.
     */
    private static BlockBehaviour.Properties fieldProperties(ResourceKey<Block> key) {
        // A light blue map colour and glass sound set it apart from the metal devices. IMMOVEABLE
        // keeps pistons from moving field blocks.
        return BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.COLOR_LIGHT_BLUE)
            .strength(-1.0F, 6.0F)
            .noOcclusion()
            .noLootTable()
            .lightLevel(state -> 5)
            .isSuffocating((state, level, pos) -> false)
            .isViewBlocking((state, level, pos) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isValidSpawn((state, level, pos, type) -> false)
            .dynamicShape()
            .randomTicks()
            .pushReaction(PushReaction.IMMOVEABLE)
            .sound(SoundType.GLASS);
    }

    public static void init() {
    }

    /**
     * Only the emitter item is added, because the field block has no item.
     */
    public static void addToCreativeTab() {
        ModCreativeTab.add(EMITTER_ITEM::get);
    }
}
