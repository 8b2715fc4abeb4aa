/*
 * Defines a door block made of four blocks in a 2x2 footprint, with the BOTTOM_LEFT cell as the
 * controller. Each block stores its cell in PART. controllerPos walks from any cell back to the
 * controller, and partPositions builds the four cells forward from it.
 */
package za.co.weldedor.nerosecurity.block.door;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;

public class BlastDoorBlock extends AbstractSecurityDoorBlock {

    public static final MapCodec<BlastDoorBlock> CODEC = BlockCodecs.simple(BlastDoorBlock::new);
    public static final EnumProperty<BlastPart> PART = EnumProperty.create("part", BlastPart.class);

    public BlastDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is a closed, north-facing controller cell.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(ANIMATING, false)
                .setValue(SEALED, false)
                .setValue(PART, BlastPart.BOTTOM_LEFT));
    }

    @Override
    protected MapCodec<BlastDoorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // PART is registered here along with the shared properties, because the constructor's
        // setValue calls need every property they touch to be in this list.
        builder.add(FACING, OPEN, ANIMATING, SEALED, PART);
    }

    /** The side the 2x2 footprint extends to from the controller. */
    private static Direction right(Direction facing) {
        // This is the direction counter-clockwise from facing. A door facing NORTH extends WEST,
        // and one facing EAST extends NORTH.
        return facing.getCounterClockWise();
    }

    @Override
    public boolean isController(BlockState state) {
        return state.getValue(PART) == BlastPart.BOTTOM_LEFT;
    }

    @Override
    public BlockPos controllerPos(BlockPos pos, BlockState state) {
        BlastPart part = state.getValue(PART);
        BlockPos controller = part.top ? pos.below() : pos;
        // Top cells first step down one, then right cells step back against right(facing). For
        // example, TOP_RIGHT at (5,65,0) facing NORTH goes to (5,64,0), then east to (6,64,0).
        return part.right ? controller.relative(right(state.getValue(FACING)).getOpposite()) : controller.immutable();
    }

    @Override
    public List<BlockPos> partPositions(BlockPos controller, Direction facing) {
        Direction right = right(facing);
        BlockPos above = controller.above();
        // The list order matches BlastPart's declaration order (BOTTOM_LEFT, BOTTOM_RIGHT,
        // TOP_LEFT, TOP_RIGHT), so list index i and ordinal i name the same cell. Reordering
        // either one makes withPart and partIndex map to the wrong cells.
        return List.of(controller.immutable(), controller.relative(right), above, above.relative(right));
    }

    @Override
    protected BlockState withPart(BlockState state, int index) {
        // The index is an enum ordinal, so values outside 0..3 throw
        // ArrayIndexOutOfBoundsException.
        return state.setValue(PART, BlastPart.values()[index]);
    }

    @Override
    protected int partIndex(BlockState state) {
        return state.getValue(PART).ordinal();
    }

    @Override
    protected BlockEntityType<SecurityDoorBlockEntity> blockEntityType() {
        return DoorRegistrations.BLAST_DOOR_ENTITY.get();
    }
}
