// Stand-in for Minecraft's LongTag: one long value, as built and read by NbtOps.
package net.minecraft.nbt;

record LongTag(long value) implements Tag {
}
