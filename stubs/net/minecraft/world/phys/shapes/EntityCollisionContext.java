// Stand-in for Minecraft's EntityCollisionContext: a shape question asked for one entity (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** A collision context naming the entity that asks, if any. */
public class EntityCollisionContext implements CollisionContext {
    private final @Nullable Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }
}
