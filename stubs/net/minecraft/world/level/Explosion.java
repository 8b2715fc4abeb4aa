// Stand-in for Minecraft's Explosion: what a block hit by an explosion may ask about it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** One explosion: where it is, how big, and what set it off. */
public interface Explosion {
    float radius();

    Vec3 center();

    /** The entity that exploded (a creeper, primed TNT), or null. */
    @Nullable Entity getDirectSourceEntity();
}
