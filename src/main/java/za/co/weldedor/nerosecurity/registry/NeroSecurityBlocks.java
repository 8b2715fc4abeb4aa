/*
 * Registers the mod's blocks through one provider for the block registry under the mod's
 * namespace. The hub is declared here.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;
import za.co.weldedor.nerosecurity.block.SecurityHubBlock;

public final class NeroSecurityBlocks {

    /**
     * Shared with other registration classes, which register their own blocks through it.
     */
    public static final RegistrationProvider<Block> BLOCKS =
            RegistrationProvider.get(Registries.BLOCK, "nerosecurity");

    /**
     * The hub is harder and far more blast-resistant than the monitor (5.0 / 1200 against
     * 3.0 / 300), and pistons cannot move it.
     */
    public static final RegistryEntry<Block> SECURITY_HUB = BLOCKS.register("security_hub", key ->
            new SecurityHubBlock(BlockBehaviour.Properties.of()
                    .setId(key)
                    .mapColor(MapColor.COLOR_RED)
                    .strength(5.0F, 1200.0F)
                    .requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .sound(SoundType.METAL)));

    private NeroSecurityBlocks() {}

    /**
     * Calling it only loads the class, which runs the static registration of the hub.
     */
    public static void init() {
    }
}
