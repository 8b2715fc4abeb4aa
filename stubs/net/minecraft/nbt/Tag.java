// Stand-in for Minecraft's NBT Tag: the common type of every NBT value.
package net.minecraft.nbt;

public interface Tag {
}
