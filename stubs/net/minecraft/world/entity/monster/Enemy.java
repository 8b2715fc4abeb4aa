// Stand-in for Minecraft's Enemy: the marker of hostile mobs.
package net.minecraft.world.entity.monster;

/** Marks a hostile mob. */
public interface Enemy {
}
