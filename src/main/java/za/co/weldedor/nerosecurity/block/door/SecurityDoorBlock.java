/*
 * Defines a two-block-tall door with the upper block directly above the lower one, and each block
 * records which half it is in PART. controllerPos maps either half back to the lower block, and
 * partPositions lists both halves starting from it. withPart and partIndex convert between a half
 * and its int index.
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

/** The 1x2 security door; the lower half is the controller. */
public class SecurityDoorBlock extends AbstractSecurityDoorBlock {

    public static final MapCodec<SecurityDoorBlock> CODEC = BlockCodecs.simple(SecurityDoorBlock::new);
    public static final EnumProperty<DoorPart> PART = EnumProperty.create("part", DoorPart.class);

    public SecurityDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The door starts as a closed, north-facing lower half.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(ANIMATING, false)
                .setValue(SEALED, false)
                .setValue(PART, DoorPart.LOWER));
    }

    @Override
    protected MapCodec<SecurityDoorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property the constructor sets, including PART, has to be registered here.
        builder.add(FACING, OPEN, ANIMATING, SEALED, PART);
    }

    @Override
    public boolean isController(BlockState state) {
        return state.getValue(PART) == DoorPart.LOWER;
    }

    @Override
    public BlockPos controllerPos(BlockPos pos, BlockState state) {
        // An UPPER half at y=70 maps to y=69, while a LOWER half is already the controller.
        return state.getValue(PART) == DoorPart.UPPER ? pos.below() : pos;
    }

    @Override
    public List<BlockPos> partPositions(BlockPos controller, Direction facing) {
        // The order LOWER then UPPER matches DoorPart's ordinals, which withPart and partIndex
        // rely on. The facing does not change these positions.
        return List.of(controller.immutable(), controller.above());
    }

    @Override
    protected BlockState withPart(BlockState state, int index) {
        // Index 0 gives LOWER and 1 gives UPPER. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return state.setValue(PART, DoorPart.values()[index]);
    }

    @Override
    protected int partIndex(BlockState state) {
        return state.getValue(PART).ordinal();
    }

    @Override
    protected BlockEntityType<SecurityDoorBlockEntity> blockEntityType() {
        return DoorRegistrations.SECURITY_DOOR_ENTITY.get();
    }
}
