// Stand-in for Minecraft's ClientLevel: the client's copy of a level, mirrored from the server's.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's level: a client-side {@link Level} whose blocks and block entities follow the
 * server's through {@link #apply(Level.BlockUpdate)} (one block update with its block entity's
 * data) or {@link #mirror(Level)} (everything at once). Its clock advances by {@link #tick()},
 * which also runs the client tickers of its block entities, or is set by {@link #setGameTime}.
 * Sounds played locally are kept for the host to show.
 */
public class ClientLevel extends Level implements ClientGamePacketListener {
    /** One sound played on this client. */
    public record PlayedSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            long gameTime) {
    }

    private final List<PlayedSound> playedSounds = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Host: sets the clock (as the server's time updates do). */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One client tick: the clock advances and every block entity's client ticker runs. */
    public void tick() {
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            if (!blockEntity.isRemoved() && getBlockEntity(blockEntity.getBlockPos()) == blockEntity) {
                tickBlockEntity(blockEntity);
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

    /** Plays a sound at {@code pos} on this client only. */
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        playedSounds.add(new PlayedSound(pos.immutable(), sound, source, volume, pitch, gameTime));
    }

    /** Every sound played on this client so far, oldest first. */
    public List<PlayedSound> playedSounds() {
        return Collections.unmodifiableList(playedSounds);
    }

    // ---- following the server ----

    /** Takes one block update from the server: the new state, then its block entity's data, if sent. */
    public void apply(Level.BlockUpdate update) {
        setBlock(update.pos(), update.state(), 0);
        Packet<ClientGamePacketListener> packet = update.packet();
        if (packet != null) {
            packet.handle(this);
        }
    }

    /** Loads a block entity's update data into the client's block entity at that position, when of that type. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType()) {
            blockEntity.loadCustomOnly(packet.getTag());
        }
    }

    /**
     * Makes this level a copy of {@code source}: every block state, each block entity's update data
     * (what its update packet carries) and the clock.
     */
    public void mirror(Level source) {
        for (LevelChunk chunk : chunks()) {
            for (BlockPos pos : List.copyOf(chunk.getBlockStates().keySet())) {
                setBlock(pos, source.getBlockState(pos), 0);
            }
        }
        for (LevelChunk chunk : source.chunks()) {
            for (Map.Entry<BlockPos, BlockState> entry : List.copyOf(chunk.getBlockStates().entrySet())) {
                setBlock(entry.getKey(), entry.getValue(), 0);
            }
        }
        for (BlockEntity blockEntity : source.blockEntities()) {
            Packet<ClientGamePacketListener> packet = blockEntity.getUpdatePacket();
            if (packet != null) {
                packet.handle(this);
            }
        }
        setGameTime(source.getGameTime());
    }
}
