// Stand-in for Minecraft's MapColor: the map colours the mod's blocks name.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(0x6699D8);
    public static final MapColor METAL = new MapColor(0xA7A7A7);

    /** The colour as 0xRRGGBB. */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
