// Stand-in for Minecraft's HolderLookup: looks registered values up by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {

    /** Lookups of every registry. */
    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);
    }

    /** One registry's values by key. */
    interface RegistryLookup<T> {
        Optional<Holder<T>> get(ResourceKey<T> key);
    }
}
