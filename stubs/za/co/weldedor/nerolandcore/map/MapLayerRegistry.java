// Stand-in for NeroLandCore's MapLayerRegistry: the map layers of every mod, and queries over them.
package za.co.weldedor.nerolandcore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Providers by registration order. A query asks every provider; each may fill each of its own layers
 * with at most the given number of entries, in the queried dimension and inside the bounds.
 * Anything else a provider emits is dropped, and a provider that throws loses only its own part.
 */
public final class MapLayerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(MapLayerRegistry.class);
    private static final List<MapLayerProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private MapLayerRegistry() {
    }

    /** Adds {@code provider}; refused when one of its layer ids is already taken. */
    public static synchronized void register(MapLayerProvider provider) {
        if (PROVIDERS.contains(provider)) {
            return;
        }
        Set<Identifier> taken = new HashSet<>();
        for (MapLayerProvider existing : PROVIDERS) {
            for (MapLayerInfo layer : existing.layers()) {
                taken.add(layer.id());
            }
        }
        for (MapLayerInfo layer : provider.layers()) {
            if (!taken.add(layer.id())) {
                throw new IllegalArgumentException("Map layer " + layer.id() + " is already registered");
            }
        }
        PROVIDERS.add(provider);
    }

    /** Host: every registered layer, provider by provider. */
    public static List<MapLayerInfo> layers() {
        List<MapLayerInfo> all = new ArrayList<>();
        for (MapLayerProvider provider : PROVIDERS) {
            all.addAll(provider.layers());
        }
        return all;
    }

    /** Host: what {@code viewer} sees in {@code bounds} of {@code dimension}, up to {@code perLayer} entries a layer. */
    public static Result query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, int perLayer) {
        List<MapMarker> markers = new ArrayList<>();
        List<MapArea> areas = new ArrayList<>();
        for (MapLayerProvider provider : PROVIDERS) {
            Sink sink = new Sink(provider, dimension, bounds, perLayer);
            try {
                provider.query(viewer, dimension, bounds, sink);
            } catch (RuntimeException e) {
                LOGGER.warn("Map layer provider {} failed: {}", provider.modId(), e.toString());
                continue;
            }
            markers.addAll(sink.markers);
            areas.addAll(sink.areas);
        }
        return new Result(List.copyOf(markers), List.copyOf(areas));
    }

    /** The markers and areas a query produced, in emission order. */
    public record Result(List<MapMarker> markers, List<MapArea> areas) {
    }

    private static final class Sink implements MapLayerSink {
        private final Map<Identifier, Integer> counts = new HashMap<>();
        private final ResourceKey<Level> dimension;
        private final MapBounds bounds;
        private final int perLayer;
        private final List<MapMarker> markers = new ArrayList<>();
        private final List<MapArea> areas = new ArrayList<>();

        Sink(MapLayerProvider provider, ResourceKey<Level> dimension, MapBounds bounds, int perLayer) {
            for (MapLayerInfo layer : provider.layers()) {
                counts.put(layer.id(), 0);
            }
            this.dimension = dimension;
            this.bounds = bounds;
            this.perLayer = perLayer;
        }

        @Override
        public boolean isFull(Identifier layer) {
            Integer count = counts.get(layer);
            return count == null || count >= perLayer;
        }

        @Override
        public void marker(MapMarker marker) {
            if (!isFull(marker.layer()) && dimension.equals(marker.dimension())
                    && bounds.contains(marker.pos().getX(), marker.pos().getZ())) {
                counts.merge(marker.layer(), 1, Integer::sum);
                markers.add(marker);
            }
        }

        @Override
        public void area(MapArea area) {
            if (isFull(area.layer()) || !dimension.equals(area.dimension())) {
                return;
            }
            if (area instanceof MapArea.Rect rect && !bounds.overlaps(rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ())) {
                return;
            }
            counts.merge(area.layer(), 1, Integer::sum);
            areas.add(area);
        }
    }
}
