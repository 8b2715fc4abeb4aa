// Stand-in for Minecraft's TooltipDisplay: only the members this mod calls.
package net.minecraft.world.item.component;

/** Which parts of a stack's tooltip are shown; the mod only passes it through to the base item. */
public final class TooltipDisplay {
}
