// Stand-in for Minecraft's RegistryAccess: the data-driven registries, read from the data files.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/** Serves damage types from {@code data/<ns>/damage_type/<path>.json} on the classpath. */
public final class RegistryAccess implements HolderLookup.Provider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        // Only the damage type registry is served here, and any other key throws; Minecraft's
        // RegistryAccess holds every data-driven registry.
        if (!registry.equals(Registries.DAMAGE_TYPE)) {
            throw new IllegalStateException("Missing registry: " + registry);
        }
        return key -> (Optional<Holder<T>>) (Optional<?>) damageType(key);
    }

    private static Optional<Holder<DamageType>> damageType(ResourceKey<?> key) {
        String file = "data/" + key.identifier().getNamespace() + "/damage_type/" + key.identifier().getPath() + ".json";
        try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only message_id and exhaustion are read, with exhaustion defaulting to 0;
            // Minecraft's damage type codec requires exhaustion and also reads scaling, effects
            // and death message type.
            DamageType type = new DamageType(json.get("message_id").getAsString(),
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
            return Optional.of(() -> type);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
