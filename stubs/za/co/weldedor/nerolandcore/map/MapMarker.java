// Stand-in for NeroLandCore's MapMarker: one pin on a map layer.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A pin with an id unique within its layer, at a block of one dimension, with an optional label. */
public record MapMarker(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos,
        @Nullable MapLabel label) {

    public static Builder builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
        return new Builder(id, layer, dimension, pos);
    }

    public static final class Builder {
        private final String id;
        private final Identifier layer;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private @Nullable MapLabel label;

        private Builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
            this.id = id;
            this.layer = layer;
            this.dimension = dimension;
            this.pos = pos;
        }

        public Builder label(MapLabel label) {
            this.label = label;
            return this;
        }

        public MapMarker build() {
            return new MapMarker(id, layer, dimension, pos, label);
        }
    }
}
