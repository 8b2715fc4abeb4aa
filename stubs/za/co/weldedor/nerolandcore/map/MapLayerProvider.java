// Stand-in for NeroLandCore's MapLayerProvider: a mod's layers on the shared map.
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Registered with {@link MapLayerRegistry}; answers queries for its own layers. */
public interface MapLayerProvider {

    String modId();

    List<MapLayerInfo> layers();

    /** Emits into {@code sink} what {@code viewer} sees of this provider's layers in the bounds. */
    void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink);
}
