// Stand-in for Minecraft's Projectile: a thrown or shot entity with the entity that fired it.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A projectile: an entity that may have been fired by another. */
public class Projectile extends Entity {
    private @Nullable Entity owner;

    public Projectile(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    /** Who fired it, or null. */
    public @Nullable Entity getOwner() {
        return owner;
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }
}
