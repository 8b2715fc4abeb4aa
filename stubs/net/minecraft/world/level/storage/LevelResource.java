// Stand-in for Minecraft's LevelResource: a named place inside the world folder.
package net.minecraft.world.level.storage;

/** A location relative to the world folder. */
public final class LevelResource {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The path of this resource relative to the world folder. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
