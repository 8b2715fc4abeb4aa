// Stand-in for Minecraft's EntityType: a kind of entity, with its id and size.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

/** A kind of entity: its registry id and its size (width, height, eye height in blocks). */
public final class EntityType<T extends Entity> {
    public static final EntityType<?> PLAYER = vanilla("player", 0.6F, 1.8F, 1.62F);
    public static final EntityType<?> VILLAGER = vanilla("villager", 0.6F, 1.95F, 1.62F);
    public static final EntityType<?> IRON_GOLEM = vanilla("iron_golem", 1.4F, 2.7F, 2.3F);
    public static final EntityType<?> ZOMBIE = vanilla("zombie", 0.6F, 1.95F, 1.74F);
    public static final EntityType<?> ARROW = vanilla("arrow", 0.5F, 0.5F, 0.13F);

    private final Identifier id;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(Identifier id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static EntityType<?> vanilla(String path, float width, float height, float eyeHeight) {
        return new EntityType<>(Identifier.fromNamespaceAndPath("minecraft", path), width, height, eyeHeight);
    }

    /** The registry id, e.g. minecraft:villager. */
    public Identifier id() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return "EntityType[" + id + "]";
    }
}
