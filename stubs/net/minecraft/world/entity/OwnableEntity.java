// Stand-in for Minecraft's OwnableEntity: an entity that may have an owner.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

/** An entity (a tamed animal, say) that may belong to someone. */
public interface OwnableEntity {
    /** The owner, or null when it has none. */
    @Nullable EntityReference<LivingEntity> getOwnerReference();
}
