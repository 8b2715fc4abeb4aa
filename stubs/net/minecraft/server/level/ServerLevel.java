// Stand-in for Minecraft's ServerLevel: a server-side level with its server, saved data, sounds, tickers and explosions.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A level run by a {@link MinecraftServer}; its saved data lives in {@code dataFolder}. Each
 * {@link #tick()} runs the block-entity tickers and random block ticks.
 */
public class ServerLevel extends Level {
    /** Chance per tick that a randomly ticking block gets a random tick (about once a minute). */
    private static final int RANDOM_TICK_ONE_IN = 1365;

    /** One sound played in this level, kept so the host can show or check it. */
    public record PlayedSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source,
                              float volume, float pitch, long gameTime) {
    }

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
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

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** The players standing in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                here.add(player);
            }
        }
        return here;
    }

    /** Queries see the level's entities and its players. */
    @Override
    protected List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(super.allEntities());
        all.addAll(players());
        return all;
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

    /** Sets off an explosion of {@code radius} at (x, y, z); see {@link ServerExplosion} for what it does. */
    public ServerExplosion explode(@Nullable Entity source, double x, double y, double z, float radius) {
        ServerExplosion explosion = new ServerExplosion(this, source, new Vec3(x, y, z), radius);
        explosion.explode();
        return explosion;
    }

    /**
     * Runs one tick of this level: the clock advances, every block entity's ticker (from its
     * block's {@code getTicker}) runs, randomly ticking blocks may get a random tick, and removed
     * entities are dropped.
     */
    public void tick() {
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            if (!blockEntity.isRemoved() && getBlockEntity(blockEntity.getBlockPos()) == blockEntity) {
                tickBlockEntity(blockEntity);
            }
        }
        for (LevelChunk chunk : chunks()) {
            for (Map.Entry<BlockPos, BlockState> entry : List.copyOf(chunk.getBlockStates().entrySet())) {
                BlockState state = entry.getValue();
                if (state.isRandomlyTicking() && random.nextInt(RANDOM_TICK_ONE_IN) == 0
                        && getBlockState(entry.getKey()) == state) {
                    state.randomTick(this, entry.getKey(), random);
                }
            }
        }
        removeDiscardedEntities();
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            @SuppressWarnings("unchecked")
            BlockEntityType<T> type = (BlockEntityType<T>) blockEntity.getType();
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, type);
            if (ticker != null) {
                ticker.tick(this, pos, state, blockEntity);
            }
        }
    }
}
