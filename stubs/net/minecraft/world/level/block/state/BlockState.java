// Stand-in for Minecraft's BlockState: one combination of a block's property values, and the door to its hooks.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One state of a block: the block plus a value for each of its properties. States come from the
 * block's {@link StateDefinition}, so two states with the same values are the same object.
 */
public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /** Whether this state's block is in the block tag (read from the tag's data files). */
    public boolean is(TagKey<Block> tag) {
        return owner.id != null && TagLoader.contains(tag, owner.id.identifier());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    /** The value of {@code property}; a property this block does not have is refused. */
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    /** The state of the same block with {@code property} set to {@code value}. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState state = definition.stateFor(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        return state;
    }

    public boolean isAir() {
        return owner.properties.isAir;
    }

    /** Whether a placement may replace this block. */
    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    /** No fluids are modelled: every block state holds none. */
    public FluidState getFluidState() {
        // Unlike Minecraft, where a block state reports its block's own fluid state (water for a
        // waterlogged block, for instance), this stub ignores the block and always returns the
        // empty fluid.
        return FluidState.EMPTY;
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties.isRedstoneConductor.test(this, level, pos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void attack(Level level, BlockPos pos, Player player) {
        owner.attack(this, level, pos, player);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
                                      boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
        return owner.triggerEvent(this, level, pos, id, param);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> onHit) {
        owner.onExplosionHit(this, level, pos, explosion, onHit);
    }

    public void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        owner.onProjectileHit(level, state, hit, projectile);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + name(property, value)));
        return owner + (values.isEmpty() ? "" : joiner.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
