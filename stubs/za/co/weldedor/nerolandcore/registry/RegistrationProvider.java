// Stand-in for Weldedor Core's RegistrationProvider: registers a mod's entries into one game registry.
package za.co.weldedor.nerolandcore.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Entries are kept per registry, keyed by {@code modId:path}; a second registration of the same key
 * is refused. An entry's value is made by its factory on first {@link RegistryEntry#get()} and kept,
 * so factories may use other entries.
 */
public final class RegistrationProvider<T> {

    private static final Map<ResourceKey<?>, Map<Identifier, RegistryEntry<?>>> REGISTRIES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final String modId;

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) {
        return new RegistrationProvider<>(registry, modId);
    }

    public <I extends T> RegistryEntry<I> register(String path, Function<ResourceKey<T>, ? extends I> factory) {
        Identifier id = Identifier.fromNamespaceAndPath(modId, path);
        ResourceKey<T> key = ResourceKey.create(registry, id);
        RegistryEntry<I> entry = new RegistryEntry<>(() -> factory.apply(key));
        Map<Identifier, RegistryEntry<?>> entries = REGISTRIES.computeIfAbsent(registry, r -> new ConcurrentHashMap<>());
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + registry);
        }
        return entry;
    }

    /** A registered entry; its value is created once, on first use. */
    public static final class RegistryEntry<I> {

        private final java.util.function.Supplier<? extends I> factory;
        private volatile I value;

        private RegistryEntry(java.util.function.Supplier<? extends I> factory) {
            this.factory = factory;
        }

        public I get() {
            I current = value;
            if (current == null) {
                synchronized (this) {
                    current = value;
                    if (current == null) {
                        current = factory.get();
                        if (current == null) {
                            throw new IllegalStateException("registry factory returned null");
                        }
                        value = current;
                    }
                }
            }
            return current;
        }
    }
}
