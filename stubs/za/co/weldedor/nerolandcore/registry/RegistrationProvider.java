// Stand-in for NeroLandCore's RegistrationProvider: registers a mod's entries into one game registry.
package za.co.weldedor.nerolandcore.registry;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers as Fabric does: at once. {@link #register} makes the value with its factory (given the
 * entry's key) and puts it into the game registry ({@link BuiltInRegistries}) under
 * {@code modId:path}; a second registration of the same id is refused by the registry.
 */
public final class RegistrationProvider<T> {

    private final BuiltInRegistries.SimpleRegistry<T> registry;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;

    private RegistrationProvider(BuiltInRegistries.SimpleRegistry<T> registry,
            ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registry = registry;
        this.registryKey = registryKey;
        this.modId = modId;
    }

    /** A provider for {@code modId}'s entries of the registry named by {@code registryKey}. */
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        BuiltInRegistries.SimpleRegistry<T> registry = BuiltInRegistries.byKey(registryKey);
        if (registry == null) {
            throw new IllegalArgumentException("No game registry " + registryKey);
        }
        return new RegistrationProvider<>(registry, registryKey, modId);
    }

    /** Makes the value of {@code modId:path} now and registers it. */
    public <I extends T> RegistryEntry<I> register(String path, Function<ResourceKey<T>, ? extends I> factory) {
        Identifier id = Identifier.fromNamespaceAndPath(modId, path);
        I value = factory.apply(ResourceKey.create(registryKey, id));
        if (value == null) {
            throw new IllegalStateException("Registry factory of " + id + " returned null");
        }
        registry.register(id, value);
        return new RegistryEntry<>(value);
    }

    /** A registered entry. */
    public static final class RegistryEntry<I> {

        private final I value;

        private RegistryEntry(I value) {
            this.value = value;
        }

        public I get() {
            return value;
        }
    }
}
