// Stand-in for Minecraft's TagKey: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Names a tag (a named set of entries) of one registry. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }
}
