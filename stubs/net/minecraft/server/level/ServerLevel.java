// Stand-in for Minecraft's ServerLevel: a server-side level with its server, saved data and played sounds.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/** A level run by a {@link MinecraftServer}; its saved data lives in {@code dataFolder}. */
public class ServerLevel extends Level {
    /** One sound played in this level, kept so the host can show or check it. */
    public record PlayedSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source,
                              float volume, float pitch, long gameTime) {
    }

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<PlayedSound> playedSounds = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** This level's saved data. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Plays a sound at {@code pos} for everyone but {@code except}; recorded in {@link #playedSounds()}. */
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        playedSounds.add(new PlayedSound(except, pos.immutable(), sound, source, volume, pitch, gameTime));
    }

    /** The sounds played so far, oldest first (a read-only view). */
    public List<PlayedSound> playedSounds() {
        return Collections.unmodifiableList(playedSounds);
    }

    /** Runs one tick of this level: its clock advances by one. */
    public void tick() {
        gameTime++;
    }
}
