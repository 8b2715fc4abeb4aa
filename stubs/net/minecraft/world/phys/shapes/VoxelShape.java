// Stand-in for Minecraft's VoxelShape: a block's shape as boxes, with ray clipping.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A shape made of boxes in block-local coordinates (0 to 1 fills the block). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes of this shape, in block-local coordinates. */
    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * Where the segment {@code from}-{@code to} (world coordinates) first enters this shape placed
     * at {@code pos}; null when it does not meet it. A segment starting inside is met at its start.
     */
    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double[] start = {from.x - pos.getX(), from.y - pos.getY(), from.z - pos.getZ()};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        boolean inside = false;
        for (AABB box : boxes) {
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            double enter = 0.0;
            double exit = 1.0;
            int enterAxis = -1;
            boolean enterPositive = false;
            boolean misses = false;
            for (int axis = 0; axis < 3 && !misses; axis++) {
                if (Math.abs(delta[axis]) < 1.0e-12) {
                    misses = start[axis] < min[axis] || start[axis] > max[axis];
                    continue;
                }
                double t1 = (min[axis] - start[axis]) / delta[axis];
                double t2 = (max[axis] - start[axis]) / delta[axis];
                boolean positive = delta[axis] > 0; // entering through the min face
                if (t1 > t2) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                if (t1 > enter) {
                    enter = t1;
                    enterAxis = axis;
                    enterPositive = positive;
                }
                exit = Math.min(exit, t2);
                misses = enter > exit;
            }
            if (misses || enter >= best) {
                continue;
            }
            best = enter;
            inside = enterAxis < 0;
            bestFace = inside ? nearestFace(delta) : face(enterAxis, enterPositive);
        }
        if (bestFace == null) {
            return null;
        }
        Vec3 at = new Vec3(from.x + delta[0] * best, from.y + delta[1] * best, from.z + delta[2] * best);
        return new BlockHitResult(at, bestFace, pos, inside);
    }

    /** The face a ray moving along {@code axis} meets first: the min face when moving positive. */
    private static Direction face(int axis, boolean movingPositive) {
        return switch (axis) {
            case 0 -> movingPositive ? Direction.WEST : Direction.EAST;
            case 1 -> movingPositive ? Direction.DOWN : Direction.UP;
            default -> movingPositive ? Direction.NORTH : Direction.SOUTH;
        };
    }

    /** For a ray starting inside: the face looking back along its main axis. */
    private static Direction nearestFace(double[] delta) {
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(delta[i]) > Math.abs(delta[axis])) {
                axis = i;
            }
        }
        return face(axis, delta[axis] > 0);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
