// Stand-in for Minecraft's IntTag: one int value, as built and read by NbtOps.
package net.minecraft.nbt;

record IntTag(int value) implements Tag {
}
