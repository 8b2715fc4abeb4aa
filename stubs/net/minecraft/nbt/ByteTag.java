// Stand-in for Minecraft's ByteTag: one byte value, as built and read by NbtOps.
package net.minecraft.nbt;

record ByteTag(byte value) implements Tag {
}
