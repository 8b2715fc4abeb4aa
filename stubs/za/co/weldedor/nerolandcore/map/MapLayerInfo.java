// Stand-in for NeroLandCore's MapLayerInfo: how one map layer is named and shown.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

/** A layer id, its title's translation key, its icon and scope, and whether it starts shown. */
public record MapLayerInfo(Identifier id, String titleKey, Identifier icon, MapScope scope,
        boolean shownByDefault, boolean onMinimapByDefault) {

    /** A layer shown on both the map and the minimap by default. */
    public static MapLayerInfo of(Identifier id, String titleKey, Identifier icon, MapScope scope) {
        return new MapLayerInfo(id, titleKey, icon, scope, true, true);
    }

    /** This layer with other defaults: shown on the map, and shown on the minimap. */
    public MapLayerInfo withDefaults(boolean shown, boolean onMinimap) {
        return new MapLayerInfo(id, titleKey, icon, scope, shown, onMinimap);
    }
}
