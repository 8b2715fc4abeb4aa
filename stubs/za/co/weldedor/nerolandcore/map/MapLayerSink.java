// Stand-in for NeroLandCore's MapLayerSink: where a map layer provider puts what it shows.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public interface MapLayerSink {

    /** Whether {@code layer} takes no more entries in this query. */
    boolean isFull(Identifier layer);

    void marker(MapMarker marker);

    void area(MapArea area);
}
