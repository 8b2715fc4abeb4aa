// Stand-in for Fabric Loader's FabricLoader: the running loader's mods, side and folders.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader of this run. It exists only once the host has started it with {@link #start}; before
 * that {@link #getInstance()} fails, which is how code tied to Fabric finds that another loader runs.
 * The host adds each loaded mod with {@link #addMod} (id and version as in its fabric.mod.json).
 */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final EnvType environment;
    private final boolean development;
    private final Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(EnvType environment, boolean development, Path configDir) {
        this.environment = environment;
        this.development = development;
        this.configDir = configDir.toAbsolutePath().normalize();
    }

    /** The running loader; fails when the host has not started Fabric. */
    public static FabricLoader getInstance() {
        FabricLoader current = instance;
        if (current == null) {
            throw new IllegalStateException("Fabric Loader is not running");
        }
        return current;
    }

    /** Host: starts Fabric for this run, replacing any earlier start, with no mods yet. */
    public static FabricLoader start(EnvType environment, boolean development, Path configDir) {
        FabricLoader loader = new FabricLoader(environment, development, configDir);
        instance = loader;
        return loader;
    }

    /** Host: marks mod {@code id} as loaded with this version; a second add replaces the first. */
    public synchronized void addMod(String id, String version) {
        mods.put(id, new ModContainer(new ModMetadata(id, new Version(version))));
    }

    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Every loaded mod, in the order they were added (a snapshot). */
    public synchronized Collection<ModContainer> getAllMods() {
        return new ArrayList<>(mods.values());
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }
}
