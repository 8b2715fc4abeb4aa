// Stand-in for Minecraft's PushReaction: how a block reacts to pistons.
package net.minecraft.world.level.material;

/** How a block reacts to a piston: moves, breaks, blocks, or cannot be moved at all. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IMMOVEABLE
}
