// Stand-in for NeroColonies' Outpost: a detached area that belongs to a parent colony.
package za.co.weldedor.nerocolonies.colony;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Covers every position within {@code radius} blocks of {@code centre} on X and Z, at any height. */
public record Outpost(UUID parentColonyId, ResourceKey<Level> dimension, BlockPos centre, int radius) {

    boolean covers(ResourceKey<Level> dim, BlockPos pos) {
        return ColonyState.covers(dimension, centre, radius, dim, pos);
    }
}
