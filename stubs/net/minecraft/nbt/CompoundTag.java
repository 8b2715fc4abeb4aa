// Stand-in for Minecraft's CompoundTag: named tags in insertion order.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** The tag stored under {@code key}, or null. */
    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Stores {@code tag} under {@code key}, replacing any tag there. */
    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    /** A copy whose nested compounds are copied too. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag instanceof CompoundTag compound ? compound.copy() : tag));
        return copy;
    }

    Map<String, Tag> entries() {
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
