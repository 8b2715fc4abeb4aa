// Stand-in for FML's ModList: the mods the running loader has loaded.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jetbrains.annotations.Nullable;

/**
 * Exists once the host has started FML ({@link FMLLoader#start}); before that {@link #get()} fails,
 * which is how code tied to NeoForge finds that another loader runs. The host adds each mod with
 * {@link #addMod} as it reads them from the mods.toml files.
 */
public final class ModList {
    private static volatile @Nullable ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    /** The loaded mods; fails when FML is not running. */
    public static ModList get() {
        ModList current = instance;
        if (current == null) {
            throw new IllegalStateException("FML is not running");
        }
        return current;
    }

    /** Host (through {@link FMLLoader#start}): a new, empty mod list for this run. */
    public static ModList start() {
        ModList list = new ModList();
        instance = list;
        return list;
    }

    /** Host: marks mod {@code id} loaded with {@code version}; {@code eventBus} is null for a mod without code. */
    public synchronized ModContainer addMod(String id, String version, @Nullable IEventBus eventBus) {
        record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
        }
        ModContainer container = new ModContainer(new Info(id, new DefaultArtifactVersion(version)), eventBus);
        mods.put(id, container);
        return container;
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Every loaded mod's entry, in load order (a snapshot). */
    public synchronized List<IModInfo> getMods() {
        List<IModInfo> infos = new ArrayList<>();
        mods.values().forEach(mod -> infos.add(mod.getModInfo()));
        return infos;
    }
}
