// Stand-in for Minecraft's CollisionContext: who is asking for a block's shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Who a shape is asked for: an entity, or nobody in particular. */
public interface CollisionContext {

    /** A context with no entity. */
    static CollisionContext empty() {
        return new EntityCollisionContext(null);
    }

    /** A context for {@code entity}. */
    static CollisionContext of(@Nullable Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
