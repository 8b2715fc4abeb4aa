// Stand-in for Minecraft's Orientation: the type of neighborChanged's optional update direction.
package net.minecraft.world.level.redstone;

/** Which way a neighbour update travels. The level here sends none (null), as plain redstone does. */
public final class Orientation {
    private Orientation() {
    }
}
