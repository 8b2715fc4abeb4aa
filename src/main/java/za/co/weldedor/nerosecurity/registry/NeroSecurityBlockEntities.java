/*
 * Registers the mod's block entity types through one provider. The hub's type is built from the
 * SecurityHubBlockEntity constructor and bound to the hub block, which is looked up from
 * NeroSecurityBlocks when the factory runs. Other registration classes add their own types to
 * BLOCK_ENTITIES.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;

public final class NeroSecurityBlockEntities {

    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "nerosecurity");

    public static final RegistryEntry<BlockEntityType<SecurityHubBlockEntity>> SECURITY_HUB =
            BLOCK_ENTITIES.register("security_hub",
                    key -> BlockEntityTypeCompat.create(SecurityHubBlockEntity::new, NeroSecurityBlocks.SECURITY_HUB.get()));

    private NeroSecurityBlockEntities() {}

    /**
     * Calling it loads the class, which runs the static registration above.
     */
    public static void init() {
    }
}
