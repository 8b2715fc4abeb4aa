/*
 * Stateless geometry for a camera's view: a sinusoidal pan angle from game time, the resulting
 * view vector, a lens point just past the block face, a search box cut to the half-space the
 * camera faces, a cone test, nearest-first capping, and conversion to yaw and pitch. The lens and
 * view vectors are the inputs that searchBox and inCone expect.
 */
package za.co.weldedor.nerosecurity.block.camera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CameraGeometry {

    public static final double PAN_HALF_ARC_DEGREES = 45.0;

    public static final double LENS_OFFSET = 0.55;

    private CameraGeometry() {
    }

    /**
     * floorMod keeps the phase in [0, sweepTicks) even for negative time. With sweepTicks 100,
     * gameTime 25 gives sin(π/2), so +45°, and gameTime 75 gives -45°. A non-positive sweep gives
     * a fixed 0 and avoids dividing by zero.
     */
    public static double panDegrees(long gameTime, int sweepTicks) {
        if (sweepTicks <= 0) {
            return 0.0;
        }
        long phase = Math.floorMod(gameTime, (long) sweepTicks);
        return PAN_HALF_ARC_DEGREES * Math.sin((Math.PI * 2.0 * phase) / sweepTicks);
    }

    public static Vec3 viewDirection(Direction facing, long gameTime, int sweepTicks) {
        Vec3 base = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        // Up and down cameras never pan; rotating a vertical vector about Y would leave it
        // unchanged anyway.
        if (facing.getAxis() == Direction.Axis.Y) {
            return base;
        }
        return rotateAroundY(base, panDegrees(gameTime, sweepTicks));
    }

    /**
     * Rotation in the XZ plane. For example, (0,0,1) rotated by 90° gives (-1,0,0).
     */
    public static Vec3 rotateAroundY(Vec3 v, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new Vec3(
                v.x * cos - v.z * sin,
                v.y,
                v.x * sin + v.z * cos);
    }

    /**
     * Moves from the block centre 0.55 along the facing, just past the face at 0.5.
     */
    public static Vec3 lens(BlockPos pos, Direction facing) {
        return new Vec3(
                pos.getX() + 0.5 + facing.getStepX() * LENS_OFFSET,
                pos.getY() + 0.5 + facing.getStepY() * LENS_OFFSET,
                pos.getZ() + 0.5 + facing.getStepZ() * LENS_OFFSET);
    }

    /**
     * Starts from a cube of half-width range around the lens, then cuts off the half behind the
     * camera. For example, facing EAST with lens x=10.55 and range 8, x spans 10.55 to 18.55.
     */
    public static AABB searchBox(Vec3 lens, Direction facing, double range) {
        double minX = lens.x - range;
        double minY = lens.y - range;
        double minZ = lens.z - range;
        double maxX = lens.x + range;
        double maxY = lens.y + range;
        double maxZ = lens.z + range;
        switch (facing) {
            case EAST -> minX = lens.x;
            case WEST -> maxX = lens.x;
            case UP -> minY = lens.y;
            case DOWN -> maxY = lens.y;
            case SOUTH -> minZ = lens.z;
            case NORTH -> maxZ = lens.z;
            default -> {
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The cosine test assumes view is unit length, which viewDirection gives because rotation
     * keeps length. A target at the lens counts as inside. With a fov of 90 the threshold is cos
     * 45° ≈ 0.707, and the 1e-9 slack admits targets exactly on the edge.
     */
    public static boolean inCone(Vec3 lens, Vec3 view, Vec3 target, double range, int fovDegrees) {
        double dx = target.x - lens.x;
        double dy = target.y - lens.y;
        double dz = target.z - lens.z;
        double distSq = dx * dx + dy * dy + dz * dz;
        if (distSq > range * range) {
            return false;
        }
        if (distSq < 1.0e-12) {
            return true;
        }
        double dist = Math.sqrt(distSq);
        double dot = (dx * view.x + dy * view.y + dz * view.z) / dist;
        return dot >= Math.cos(Math.toRadians(fovDegrees / 2.0)) - 1.0e-9;
    }

    /**
     * Sorts a copy, leaving the input untouched; List.sort is stable, so ties keep input order. A
     * truncated result is immutable, while an untruncated one is the mutable sorted copy.
     */
    public static <T> List<T> nearest(List<T> candidates, ToDoubleFunction<T> distanceSq, int cap) {
        if (candidates.isEmpty() || cap <= 0) {
            return List.of();
        }
        List<T> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingDouble(distanceSq));
        return sorted.size() <= cap ? sorted : List.copyOf(sorted.subList(0, cap));
    }

    /**
     * (0,0,1) gives 0° and (-1,0,0) gives 90°.
     */
    public static float yawOf(Vec3 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * Pointing up gives -90°, so downward directions have positive pitch.
     */
    public static float pitchOf(Vec3 direction) {
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        return (float) Math.toDegrees(-Math.atan2(direction.y, horizontal));
    }
}
