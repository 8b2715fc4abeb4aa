// Stand-in for Minecraft's TooltipFlag: only the members this mod calls.
package net.minecraft.world.item;

/** How detailed a tooltip is being built; the mod only passes it through to the base item. */
public interface TooltipFlag {
}
