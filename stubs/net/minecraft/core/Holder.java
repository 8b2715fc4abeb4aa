// Stand-in for Minecraft's Holder: only the member this mod calls (value()).
package net.minecraft.core;

/** A reference to a registered value. */
@FunctionalInterface
public interface Holder<T> {
    T value();
}
