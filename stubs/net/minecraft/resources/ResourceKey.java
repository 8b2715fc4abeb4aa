// Stand-in for Minecraft's ResourceKey: only the members this mod calls (plus createRegistryKey, used by Registries).
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Names one entry of one registry: the registry's id plus the entry's id. Equal by both ids. */
public final class ResourceKey<T> {
    private static final Identifier ROOT_REGISTRY = Identifier.fromNamespaceAndPath("minecraft", "root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    /** The key of entry {@code id} in the registry named by {@code registry}. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    /** The key naming a registry itself (an entry of the root registry). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) {
        return new ResourceKey<>(ROOT_REGISTRY, registryName);
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof ResourceKey<?> key
                && registryName.equals(key.registryName) && identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
