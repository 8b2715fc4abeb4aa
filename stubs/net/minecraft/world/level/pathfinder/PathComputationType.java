// Stand-in for Minecraft's PathComputationType: the kind of mob path a block is asked about.
package net.minecraft.world.level.pathfinder;

/** What kind of mob a path is for: walking, swimming or flying. */
public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
