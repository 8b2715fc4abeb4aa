// Stand-in for Minecraft's StringRepresentable: only the member this mod implements.
package net.minecraft.util;

/** A value with a stable lowercase name used when it is saved. */
public interface StringRepresentable {
    String getSerializedName();
}
