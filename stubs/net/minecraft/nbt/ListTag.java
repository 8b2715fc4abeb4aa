// Stand-in for Minecraft's ListTag: an ordered list of tags, as built and read by NbtOps.
package net.minecraft.nbt;

import java.util.List;

record ListTag(List<Tag> elements) implements Tag {
    ListTag {
        elements = List.copyOf(elements);
    }
}
