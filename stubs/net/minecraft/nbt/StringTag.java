// Stand-in for Minecraft's StringTag: one String value, as built and read by NbtOps.
package net.minecraft.nbt;

record StringTag(String value) implements Tag {
}
