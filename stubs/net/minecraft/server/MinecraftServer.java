// Stand-in for Minecraft's MinecraftServer: a plain server holding levels, players and a tick count.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameToIdCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * A server over one world folder. It starts with an overworld (whose saved data lives in
 * {@code <world>/data}); other levels are added with {@link #addLevel}. {@link #tick()} advances
 * the tick count and every level's clock; {@link #saveAll()} writes every level's dirty saved data.
 */
public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Services services = new Services(new NameToIdCache());
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private volatile int tickCount;

    /** A server for the world kept in {@code worldFolder} (created on first save). */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.playerList = new PlayerList(this);
        this.overworld = addLevel(OVERWORLD);
    }

    /** The overworld. */
    public ServerLevel overworld() {
        return overworld;
    }

    /** The level of this dimension, or null when the server has none. */
    public synchronized @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /**
     * The level of {@code dimension}, created when missing. The overworld's saved data is kept in
     * {@code <world>/data}; another level's in {@code <world>/dimensions/<namespace>/<path>/data}.
     */
    public synchronized ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, dataFolder(key)));
    }

    /** Every level, overworld first (a snapshot). */
    public synchronized List<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    /** Ticks run since the server started. */
    public int getTickCount() {
        return tickCount;
    }

    /** Runs one server tick: the tick count and every level's clock advance by one. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tickOpenMenu();
        }
    }

    /** The path of {@code resource} inside the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /** Writes the dirty saved data of every level. */
    public void saveAll() {
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().save();
        }
    }

    private Path dataFolder(ResourceKey<Level> dimension) {
        if (dimension.equals(OVERWORLD)) {
            return worldFolder.resolve("data");
        }
        Identifier id = dimension.identifier();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
    }
}
