// Stand-in for Minecraft's BlockEntity: the data a level keeps at a block position.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
