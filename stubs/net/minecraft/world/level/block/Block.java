// Stand-in for Minecraft's Block: states, placement and breaking hooks, and the update flags the mod uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A kind of block. Its states come from the properties its {@link #createBlockStateDefinition} adds. */
public class Block extends BlockBehaviour {
    /** Flag for setBlock: tell the neighbours (neighborChanged). */
    public static final int UPDATE_NEIGHBORS = 1;
    /** Flag for setBlock: send the change to clients (sendBlockUpdated). */
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
    }

    /** A shape of one box given in sixteenths of a block (0 to 16). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Reads and writes the block kind; a plain block has nothing of its own to save. */
    protected MapCodec<? extends Block> codec() {
        Block self = this;
        return new MapCodec<Block>() {
            @Override
            public <T> DataResult<Block> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(self);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Block value, DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(fields);
            }
        };
    }

    /** Adds this block's properties; runs inside the constructor. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    /** The resistance at a position, as NeoForge and Forge ask it; the position-free one unless overridden. */
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return getExplosionResistance();
    }

    /** The state to place for a player's placement; null refuses the placement. */
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Runs after a placement set the block. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Runs before a player's break removes the block; returns the state that is being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    @Override
    public String toString() {
        return "Block{" + (id == null ? getClass().getSimpleName() : id.identifier()) + "}";
    }
}
