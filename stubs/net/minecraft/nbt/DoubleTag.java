// Stand-in for Minecraft's DoubleTag: one double value, as built and read by NbtOps.
package net.minecraft.nbt;

record DoubleTag(double value) implements Tag {
}
