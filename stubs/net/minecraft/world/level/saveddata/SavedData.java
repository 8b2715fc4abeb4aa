// Stand-in for Minecraft's SavedData: world-wide data kept in a level's data storage, saved when dirty.
package net.minecraft.world.level.saveddata;

/** Base of a saved-data store; subclasses call {@link #setDirty()} after every change. */
public abstract class SavedData {
    private volatile boolean dirty;

    /** Marks the data as changed, so the next save writes it. */
    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
