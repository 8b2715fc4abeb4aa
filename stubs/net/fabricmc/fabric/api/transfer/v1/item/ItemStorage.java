// Stand-in for Fabric API's ItemStorage: the lookup of item storages offered by blocks, per side.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;

public final class ItemStorage {
    /** Item storages by block, asked with the side they are reached through. */
    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED = new BlockApiLookup<>();

    private ItemStorage() {
    }
}
