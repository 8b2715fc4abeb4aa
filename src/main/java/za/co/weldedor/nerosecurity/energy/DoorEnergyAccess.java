package za.co.weldedor.nerosecurity.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerosecurity.block.door.AbstractSecurityDoorBlock;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;

/**
 * World-to-energy binding for security doors.
 *
 * <p>Doors accept external energy only through an input-only view of the
 * owning {@link SecurityDoorBlockEntity}'s energy buffer.
 */
public final class DoorEnergyAccess {

    private DoorEnergyAccess() {}

    /**
     * Resolves the door's controller block entity at {@code pos} and returns its
     * input-only energy view, or {@code null} when there is no such door.
     */
    @Nullable
    public static NeroEnergyStorage at(Level level, BlockPos pos, @Nullable Direction side) {
        // A null level or position yields null rather than throwing.
        if (level == null || pos == null) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // The lookup goes through the door's controller, not the block entity at pos itself.
        SecurityDoorBlockEntity door = AbstractSecurityDoorBlock.controllerEntity(level, pos, state);
        return door == null ? null : of(door, side);
    }

    /**
     * The input-only energy view of {@code door}. A null or removed door yields
     * {@code null}.
     */
    @Nullable
    public static NeroEnergyStorage of(SecurityDoorBlockEntity door, @Nullable Direction side) {
        // A removed door exposes no buffer, so no energy is inserted into it.
        if (door == null || door.isRemoved()) {
            return null;
        }
        // The side is forwarded, but the view accepts input on every face.
        return InputOnlyEnergy.externalView(door.getEnergy(), side);
    }
}
