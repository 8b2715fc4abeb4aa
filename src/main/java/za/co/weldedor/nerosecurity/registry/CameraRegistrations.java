/*
 * Registers the security camera's block, block item and block entity type under one path taken
 * from DeviceIds.SECURITY_CAMERA, and adds the item to the creative tab. The block entity factory
 * reads SECURITY_CAMERA_ENTITY inside its own lambda. This works because the lambda runs only when
 * a block entity is created, after the field has been assigned. init is empty and only loads the
 * class.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.resources.ResourceKey;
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
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlock;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraItem;

/**
 * Registrations for the security camera.
 */
public final class CameraRegistrations {
    /**
     * All three registrations use this path, so changing the DeviceIds entry renames the block,
     * the item and the block entity type together.
     */
    public static final String PATH = DeviceIds.SECURITY_CAMERA.getPath();

    public static final RegistrationProvider.RegistryEntry<Block> SECURITY_CAMERA = NeroSecurityBlocks.BLOCKS.register(PATH,
        key -> new SecurityCameraBlock(cameraProperties(key)));

    public static final RegistrationProvider.RegistryEntry<BlockItem> SECURITY_CAMERA_ITEM = NeroSecurityItems.ITEMS.register(PATH,
        key -> new SecurityCameraItem(SECURITY_CAMERA.get(),
            new Item.Properties().setId(key).useBlockDescriptionPrefix()));

    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SecurityCameraBlockEntity>> SECURITY_CAMERA_ENTITY = NeroSecurityBlockEntities.BLOCK_ENTITIES.register(PATH,
        key -> BlockEntityTypeCompat.create((pos, state) -> new SecurityCameraBlockEntity(CameraRegistrations.SECURITY_CAMERA_ENTITY.get(), pos, state),
            SECURITY_CAMERA.get()));

    private CameraRegistrations() {
    }

    /**
     * Hardness 3 and blast resistance 300, the same as the alarm. The block needs the correct tool
     * to drop and cannot be pushed by pistons.
     */
    private static BlockBehaviour.Properties cameraProperties(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of()
            .setId(key)
            .mapColor(MapColor.METAL)
            .strength(3.0F, 300.0F)
            .requiresCorrectToolForDrops()
            .pushReaction(PushReaction.IMMOVEABLE)
            .sound(SoundType.METAL);
    }

    public static void init() {
    }

    /**
     * Only the item goes in the tab; it is passed as a supplier, so it is not resolved at this
     * call.
     */
    public static void addToCreativeTab() {
        ModCreativeTab.add(SECURITY_CAMERA_ITEM::get);
    }
}
