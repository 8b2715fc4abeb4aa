// Stand-in for NeroLandCore's MapArea: a shaded region on a map layer.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A region with an id unique within its layer, in one dimension. */
public interface MapArea {

    String id();

    Identifier layer();

    ResourceKey<Level> dimension();

    MapAreaStyle style();

    /** A top-down rectangle of blocks, corners included. */
    record Rect(String id, Identifier layer, ResourceKey<Level> dimension, MapAreaStyle style,
            int minX, int minZ, int maxX, int maxZ) implements MapArea {

        public Rect {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Rect corners out of order: " + minX + "," + minZ
                        + " to " + maxX + "," + maxZ);
            }
        }
    }
}
