// Stand-in for Minecraft's RenderShape: how a block is drawn.
package net.minecraft.world.level.block;

/** How a block is drawn: by its model, or not at all (a block-entity renderer may still draw it). */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
