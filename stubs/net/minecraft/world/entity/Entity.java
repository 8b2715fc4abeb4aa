// Stand-in for Minecraft's Entity: only the members this mod calls, plus position and removal for the host.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something in a level with an identity and a position. */
public class Entity {
    private final UUID uuid;
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean removed;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Whether the entity is still in the world. */
    public boolean isAlive() {
        return !removed;
    }

    /** Takes the entity out of the world. */
    public void discard() {
        removed = true;
    }

    /** Whether the entity only watches the world. Only players can spectate. */
    public boolean isSpectator() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " in " + level.dimension().identifier() + " at " + position + "]";
    }
}
