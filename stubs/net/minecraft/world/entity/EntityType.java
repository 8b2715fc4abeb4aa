// Stand-in for Minecraft's EntityType: so far only used as a type (entity-type tag keys).
package net.minecraft.world.entity;

/** A kind of entity. The mod only names the type, in tag keys. */
public final class EntityType<T extends Entity> {
}
