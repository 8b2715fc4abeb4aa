package za.co.weldedor.nerosecurity.block.door;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.SecurityDeviceBlock;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/**
 * A multi-block security door. Every part shares {@link #FACING}, {@link #OPEN},
 * {@link #ANIMATING} and {@link #SEALED}; part 0 of {@link #partPositions} is the controller, the
 * only part with a block entity, and the door links, ticks and is used through it. Removing any
 * part removes the whole door.
 */
public abstract class AbstractSecurityDoorBlock extends SecurityDeviceBlock<SecurityDoorBlockEntity> {

    /** The side the door's face looks toward; horizontal only. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /** Set true once the door is fully open; open parts have no collision. */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    /** Set true while the panels move; the renderer then draws them. */
    public static final BooleanProperty ANIMATING = BooleanProperty.create("animating");

    /** Set true while the door's installation is in lockdown. */
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");

    protected AbstractSecurityDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, SecurityDoorBlockEntity.class);
    }

    @Override
    protected abstract MapCodec<? extends AbstractSecurityDoorBlock> codec();

    /** Whether {@code state} is the controller part. */
    public abstract boolean isController(BlockState state);

    /** The controller position of the door that has the part {@code state} at {@code pos}. */
    public abstract BlockPos controllerPos(BlockPos pos, BlockState state);

    /** Every part position of a door with this controller and facing; index 0 is the controller. */
    public abstract List<BlockPos> partPositions(BlockPos controller, Direction facing);

    /** {@code state} as the part at {@code index} of {@link #partPositions}. */
    protected abstract BlockState withPart(BlockState state, int index);

    /** The index of {@code state}'s part in {@link #partPositions}. */
    protected abstract int partIndex(BlockState state);

    /** The type of this door's controller entity. */
    protected abstract BlockEntityType<SecurityDoorBlockEntity> blockEntityType();

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isController(state) ? new SecurityDoorBlockEntity(blockEntityType(), pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The animation reaches clients through block updates, so only the server's controller ticks.
        return level.isClientSide() || !isController(state) ? null : createTickerHelper(type, blockEntityType(),
                (tickLevel, pos, tickState, door) -> door.serverTick(tickLevel, pos, tickState));
    }

    /** Links and lookups of any part go to the controller. */
    @Override
    public BlockPos devicePos(Level level, BlockPos clicked, BlockState state) {
        return controllerPos(clicked, state);
    }

    /**
     * The clicked position becomes the controller; the door faces the player and needs every one
     * of its cells free and inside the world.
     */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        List<BlockPos> parts = partPositions(context.getClickedPos(), facing);
        // Index 0 is the clicked cell, which the placement has already found free.
        for (int i = 1; i < parts.size(); i++) {
            BlockPos part = parts.get(i);
            if (level.isOutsideBuildHeight(part) || !level.getBlockState(part).canBeReplaced(context)) {
                return null;
            }
        }
        return withPart(defaultBlockState(), 0).setValue(FACING, facing);
    }

    /** Places the parts other than the controller, which the placement itself has set. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        List<BlockPos> parts = partPositions(pos, state.getValue(FACING));
        for (int i = 1; i < parts.size(); i++) {
            level.setBlock(parts.get(i), withPart(state, i), Block.UPDATE_ALL);
        }
    }

    /** Open parts let everything through; the outline stays so the door can be targeted. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(OPEN) ? Shapes.empty() : super.getCollisionShape(state, level, pos, ctx);
    }

    /** Every part is used and broken through the door's controller entity. */
    @Override
    @Nullable
    protected SecurityDoorBlockEntity deviceEntity(Level level, BlockPos pos, BlockState state) {
        return controllerEntity(level, pos, state);
    }

    /** Any part toggles the door through its controller; sneaking opens the settings instead. */
    @Override
    protected void useOnServer(ServerLevel level, BlockPos pos, ServerPlayer player, SecurityDoorBlockEntity door) {
        door.use(player, player.isShiftKeyDown());
    }

    @Override
    protected void breakOnServer(ServerPlayer player, SecurityDoorBlockEntity door) {
        door.onPlayerBreak(player);
    }

    /**
     * A removed part, however it went, takes the rest of its door with it. The other parts are
     * removed without drops, so a broken door yields at most the drop of the part that broke.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        Direction facing = state.getValue(FACING);
        List<BlockPos> parts = partPositions(controllerPos(pos, state), facing);
        for (int i = 0; i < parts.size(); i++) {
            BlockPos part = parts.get(i);
            // Each removal runs this hook again; parts already gone no longer match and are skipped.
            if (!part.equals(pos) && isPart(level.getBlockState(part), i, facing)) {
                level.removeBlock(part, false);
            }
        }
    }

    /** Hardness modules slow mining, up to the configured blast-resistance cap. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float progress = super.getDestroyProgress(state, player, level, pos);
        SecurityDoorBlockEntity door = controllerAt(level, pos, state);
        // Clients read the synced module count, so both sides agree on the mining speed.
        int hardness = door == null ? 0 : door.hardnessModules();
        return DoorRules.destroyProgress(progress, super.getExplosionResistance(), hardness,
                NeroSecurityConfig.doorMaxBlastResistance());
    }

    /**
     * The registered blast resistance within the configured cap. This form has no position, so it
     * counts no hardness modules; explosions ask the form below.
     */
    @Override
    public float getExplosionResistance() {
        return DoorRules.blastResistance(super.getExplosionResistance(), 0,
                NeroSecurityConfig.doorMaxBlastResistance());
    }

    /** Hardness modules raise the blast resistance at the door, up to the configured cap. */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        SecurityDoorBlockEntity door = controllerAt(level, pos, state);
        return DoorRules.blastResistance(super.getExplosionResistance(), door == null ? 0 : door.hardnessModules(),
                NeroSecurityConfig.doorMaxBlastResistance());
    }

    /** A door leaving an installation forgets the settings made for it. */
    @Override
    public void onUnlinked(ServerLevel level, BlockPos pos, UUID installationId) {
        if (level.getBlockEntity(pos) instanceof SecurityDoorBlockEntity door) {
            door.resetSettings();
        }
    }

    /** Sets {@link #OPEN} on every part of the door controlled from {@code controller}. */
    public void setOpen(Level level, BlockPos controller, boolean open) {
        updateParts(level, controller, state -> state.setValue(OPEN, open));
    }

    /** Sets {@link #ANIMATING} and {@link #SEALED} on every part of the door controlled from {@code controller}. */
    public void setVisual(Level level, BlockPos controller, boolean animating, boolean sealed) {
        updateParts(level, controller, state -> state.setValue(ANIMATING, animating).setValue(SEALED, sealed));
    }

    /** Whether any cell of the door receives a redstone signal. */
    public boolean anyPartPowered(Level level, BlockPos controller, Direction facing) {
        for (BlockPos part : partPositions(controller, facing)) {
            if (level.hasNeighborSignal(part)) {
                return true;
            }
        }
        return false;
    }

    /** The controller entity of the door that has a part ({@code state}) at {@code anyPart}, or null. */
    @Nullable
    public static SecurityDoorBlockEntity controllerEntity(Level level, BlockPos anyPart, BlockState state) {
        return controllerAt(level, anyPart, state);
    }

    @Nullable
    private static SecurityDoorBlockEntity controllerAt(@Nullable BlockGetter level, @Nullable BlockPos anyPart,
            @Nullable BlockState state) {
        if (level == null || anyPart == null || state == null
                || !(state.getBlock() instanceof AbstractSecurityDoorBlock door)) {
            return null;
        }
        return level.getBlockEntity(door.controllerPos(anyPart, state)) instanceof SecurityDoorBlockEntity entity
                ? entity : null;
    }

    /** Whether {@code state} is part {@code index} of a door of this block with {@code facing}. */
    private boolean isPart(BlockState state, int index, Direction facing) {
        return state.is(this) && partIndex(state) == index && state.getValue(FACING) == facing;
    }

    /**
     * Applies {@code change} to each part of the door controlled from {@code controller} and writes
     * the parts it changed. The state only drives models and collision, so clients are updated
     * without neighbour updates.
     */
    private void updateParts(Level level, BlockPos controller, UnaryOperator<BlockState> change) {
        BlockState controllerState = level.getBlockState(controller);
        if (!controllerState.is(this)) {
            return;
        }
        Direction facing = controllerState.getValue(FACING);
        List<BlockPos> parts = partPositions(controller, facing);
        for (int i = 0; i < parts.size(); i++) {
            BlockPos part = parts.get(i);
            BlockState current = level.getBlockState(part);
            if (!isPart(current, i, facing)) {
                continue;
            }
            BlockState next = change.apply(current);
            if (next != current) {
                level.setBlock(part, next, Block.UPDATE_CLIENTS);
            }
        }
    }
}
