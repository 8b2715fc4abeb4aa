// Stand-in for Minecraft's Blocks: only air, what an unset position of a level holds.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Built-in blocks. */
public final class Blocks {
    /** Empty space: replaceable, without collision, not a redstone conductor. */
    public static final Block AIR = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "block")),
                    Identifier.fromNamespaceAndPath("minecraft", "air")))
            .replaceable()
            .noCollision()
            .noLootTable()
            .air());

    private Blocks() {
    }
}
