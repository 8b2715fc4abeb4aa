// Stand-in for Minecraft's HitResult: where a ray cast ended and what it met.
package net.minecraft.world.phys;

/** The end of a ray cast: the point reached and whether it met a block, an entity or nothing. */
public abstract class HitResult {
    /** What a ray cast met. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public Vec3 getLocation() {
        return location;
    }
}
