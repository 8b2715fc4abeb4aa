// Stand-in for Minecraft's BlockHitResult: a ray cast that met a block face, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray cast against blocks: the block met, the face it entered through, and the point. */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos.immutable();
        this.inside = inside;
    }

    /** A cast that met nothing before {@code location}. */
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /** The face of the block that was met. */
    public Direction getDirection() {
        return direction;
    }

    /** Whether the cast started inside the block. */
    public boolean isInside() {
        return inside;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    @Override
    public String toString() {
        return "BlockHitResult[" + getType() + " " + blockPos + " " + direction + " at " + location + "]";
    }
}
