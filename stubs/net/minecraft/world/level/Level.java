// Stand-in for Minecraft's Level: a dimension's blocks, block entities, entities, redstone and ray casts.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One dimension of the world, wholly loaded: block states per position (air where unset), the
 * block entities their blocks make, entities, a redstone power map the host sets, and a clock.
 */
public abstract class Level implements BlockGetter {
    /** Lowest and one past the highest block y. */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    /** One block update sent to clients: the position, the new state, and the block entity's packet if any. */
    public record BlockUpdate(BlockPos pos, BlockState state, @Nullable Packet<ClientGamePacketListener> packet) {
    }

    /** One block event sent to clients (see {@link #blockEvent}). */
    public record BlockEventData(BlockPos pos, Block block, int id, int param) {
    }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<BlockPos, Integer> power = new ConcurrentHashMap<>();
    private final List<BlockUpdate> blockUpdates = new CopyOnWriteArrayList<>();
    private final List<BlockEventData> blockEvents = new CopyOnWriteArrayList<>();
    public final RandomSource random = RandomSource.create();
    /** Ticks this level has run; advanced by the tick. */
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this(dimension, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** The key of this level's dimension. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** Ticks this level has run. */
    public long getGameTime() {
        return gameTime;
    }

    /** Whether the position is loaded. This host keeps the whole of every level loaded. */
    public boolean isLoaded(BlockPos pos) {
        return pos != null;
    }

    /** Whether the position's height lies within the world (y from {@link #MIN_Y} up to {@link #MAX_Y}). */
    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    /** Whether the position's height lies outside the world. */
    public boolean isOutsideBuildHeight(BlockPos pos) {
        return !isInWorldBounds(pos);
    }

    /** The chunk column holding block column (x, z) of chunk coordinates; made on first use. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), key -> new LevelChunk(this, chunkX, chunkZ));
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Every chunk made so far. */
    public List<LevelChunk> chunks() {
        return List.copyOf(chunks.values());
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos == null || !isInWorldBounds(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return chunkAt(pos).getBlockState(pos);
    }

    /**
     * Sets the state at {@code pos}. When the block changes, the old block entity gets
     * {@code preRemoveSideEffects} and is removed, the old block may update its neighbours
     * ({@code affectNeighborsAfterRemoval}) and the new block gets {@code onPlace}; a new block
     * with an entity gets a fresh one (a kept block's entity just follows the new state). Then,
     * as {@code flags} ask, clients are sent the update ({@link Block#UPDATE_CLIENTS}) and the
     * neighbours are told ({@link Block#UPDATE_NEIGHBORS}). False when nothing changed or the
     * position is outside the world.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        LevelChunk chunk = chunkAt(at);
        BlockState old = chunk.getBlockState(at);
        if (old == state) {
            return false;
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = chunk.getBlockEntity(at);
        if (blockChanged && oldEntity != null && !clientSide) {
            oldEntity.preRemoveSideEffects(at, old);
        }
        chunk.setBlockState(at, state);
        if (blockChanged) {
            if (oldEntity != null) {
                chunk.removeBlockEntity(at);
                oldEntity.setRemoved();
            }
            if (this instanceof ServerLevel serverLevel) {
                old.affectNeighborsAfterRemoval(serverLevel, at, false);
            }
            if (!clientSide) {
                state.onPlace(this, at, old, false);
            }
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockState(at) == state) {
            BlockEntity kept = chunk.getBlockEntity(at);
            if (kept != null) {
                kept.setBlockState(state);
            } else {
                BlockEntity made = entityBlock.newBlockEntity(at, state);
                if (made != null) {
                    setBlockEntity(made);
                }
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(at, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(at, old.getBlock());
        }
        return true;
    }

    /** Sets air at {@code pos}. */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Breaks the block at {@code pos} (nothing drops: there are no loot tables here). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    /** The block entity at {@code pos}, or null. */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return pos == null || !isInWorldBounds(pos) ? null : chunkAt(pos).getBlockEntity(pos);
    }

    /** Places a block entity at its own position, replacing (and removing) any entity there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        LevelChunk chunk = chunkAt(pos);
        BlockEntity previous = chunk.getBlockEntity(pos);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        chunk.setBlockEntity(blockEntity);
    }

    /** Every block entity of this level. */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        return all;
    }

    /** Notes that the block entity at {@code pos} has changed data to save. */
    public void blockEntityChanged(BlockPos pos) {
        if (isInWorldBounds(pos)) {
            chunkAt(pos).markUnsaved();
        }
    }

    /** Sends the block at {@code pos} to clients, with its block entity's update packet; see {@link #blockUpdates()}. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<ClientGamePacketListener> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        blockUpdates.add(new BlockUpdate(pos.immutable(), newState, packet));
    }

    /** The block updates sent to clients so far, oldest first. */
    public List<BlockUpdate> blockUpdates() {
        return Collections.unmodifiableList(blockUpdates);
    }

    /** Takes (and forgets) the block updates sent so far, for the host to deliver. */
    public List<BlockUpdate> drainBlockUpdates() {
        List<BlockUpdate> taken = new ArrayList<>(blockUpdates);
        blockUpdates.removeAll(taken);
        return taken;
    }

    /**
     * Sends a block event to {@code pos}: when the block there is {@code block}, its
     * {@code triggerEvent} runs here at once (an entity block hands it to its block entity), and
     * the event is kept for clients; see {@link #blockEvents()}.
     */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block) && state.triggerEvent(this, pos, id, param)) {
            blockEvents.add(new BlockEventData(pos.immutable(), block, id, param));
        }
    }

    /** The block events handled so far, oldest first. */
    public List<BlockEventData> blockEvents() {
        return Collections.unmodifiableList(blockEvents);
    }

    /** Tells the six neighbours of {@code pos} that the block there ({@code source}) changed. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction, 1);
            if (isInWorldBounds(neighbor)) {
                getBlockState(neighbor).handleNeighborChanged(this, neighbor, source, null, false);
            }
        }
    }

    // ---- redstone ----

    /**
     * Sets a redstone power source of strength {@code level} (0 to 15; 0 removes it) at
     * {@code pos}, like a lever or a redstone block placed there, and tells its neighbours.
     */
    public void setPower(BlockPos pos, int level) {
        int clamped = Math.max(0, Math.min(15, level));
        if (clamped == 0) {
            power.remove(pos.immutable());
        } else {
            power.put(pos.immutable(), clamped);
        }
        updateNeighborsAt(pos, getBlockState(pos).getBlock());
    }

    /**
     * The power the block at {@code pos} (with any host-set power there) sends to the receiving
     * block it is next to; {@code direction} points from the receiver towards {@code pos}. A
     * redstone conductor also passes on what is driven straight into it.
     */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = Math.max(power.getOrDefault(pos, 0), state.getSignal(this, pos, direction));
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    /** The strongest power driven straight into {@code pos} by its neighbours. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction, 1);
            best = Math.max(best, getBlockState(neighbor).getDirectSignal(this, neighbor, direction));
        }
        return best;
    }

    /** Whether any neighbour powers {@code pos}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    /** The strongest power any neighbour sends into {@code pos}. */
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction, 1), direction));
        }
        return best;
    }

    // ---- entities ----

    /** Adds an entity to this level. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        return entities.add(entity);
    }

    /** The entities this level answers queries with; a server level adds its players. */
    protected List<Entity> allEntities() {
        return entities;
    }

    /** Drops entities that have been removed. */
    protected void removeDiscardedEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    /** The entities whose box meets {@code box}, other than {@code except}, that pass {@code filter}. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** The entities of class {@code type} whose box meets {@code box} and that pass {@code filter}. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    // ---- ray casts ----

    /**
     * Casts the context's ray through the blocks it crosses, in order, and returns the first
     * block shape it meets; a miss at the ray's end when it meets none.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i <= guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                VoxelShape shape = context.getBlockShape(state, this, pos);
                BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, pos);
                if (hit != null) {
                    return hit;
                }
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = facingOf(dx, dy, dz);
        return BlockHitResult.miss(to, facing, new BlockPos(endX, endY, endZ));
    }

    /** The face a ray moving by (dx, dy, dz) would meet: the side it comes in through. */
    private static Direction facingOf(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ax >= ay && ax >= az) {
            return dx > 0 ? Direction.WEST : Direction.EAST;
        }
        if (ay >= az) {
            return dy > 0 ? Direction.DOWN : Direction.UP;
        }
        return dz > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}
