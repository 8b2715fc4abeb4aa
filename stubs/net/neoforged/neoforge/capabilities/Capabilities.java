// Stand-in for NeoForge's Capabilities: the capabilities NeoForge itself defines.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

public final class Capabilities {
    private Capabilities() {
    }

    /** Item capabilities. */
    public static final class Item {
        /** A block's item slots as reached through a side, for hoppers and pipes. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                (BlockCapability) BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"),
                        ResourceHandler.class);

        private Item() {
        }
    }
}
