// Stand-in for Minecraft's CustomData: only the members this mod calls.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** A free-form NBT compound carried by a stack. Immutable: the tag is copied in and out. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Wraps a copy of {@code tag}, so later edits to the caller's tag do not reach this value. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** A fresh copy of the wrapped tag; editing it leaves this value unchanged. */
    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public String toString() {
        return "CustomData" + tag;
    }
}
