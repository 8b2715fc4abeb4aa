// Stand-in for Forge's ModList: the mods the running Forge has loaded.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Filled by the loader (the host) with each mod of the run; {@link #get()} fails unless Forge runs. */
public final class ModList {
    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private static volatile ModList instance;

    private final Map<String, IModInfo> mods = new LinkedHashMap<>();

    private ModList() {
    }

    /** Host (through FMLLoader.start): a fresh, empty list for this run. */
    public static void start() {
        instance = new ModList();
    }

    public static ModList get() {
        ModList current = instance;
        if (current == null) {
            throw new IllegalStateException("Forge is not running");
        }
        return current;
    }

    /** Host: marks mod {@code id} as loaded with this version; a second add replaces the first. */
    public synchronized void addMod(String id, String version) {
        mods.put(id, new Info(id, new DefaultArtifactVersion(version)));
    }

    public synchronized boolean isLoaded(String id) {
        return mods.containsKey(id);
    }

    public synchronized Optional<IModInfo> getModInfoById(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Every loaded mod, in the order they were added (a snapshot). */
    public synchronized List<IModInfo> getMods() {
        return new ArrayList<>(mods.values());
    }
}
