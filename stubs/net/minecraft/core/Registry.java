// Stand-in for Minecraft's Registry: only the type, which registry keys (ResourceKey<Registry<T>>) name.
package net.minecraft.core;

/** A registry of values of type T; here only the type parameter of registry keys is used. */
public interface Registry<T> {
}
