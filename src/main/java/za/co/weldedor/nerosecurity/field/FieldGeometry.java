/*
 * Validates field dimensions and lays out the blocks of a plane or hollow box projected in front
 * of an emitter. validate checks the shape rules, then reach against a range, then block count
 * against an area cap, and returns the translation key of the first failure. positions calls
 * validate with unlimited range and area, so only the shape rules can stop it from building the
 * block list.
 */
package za.co.weldedor.nerosecurity.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FieldGeometry {

    public static final String INVALID_SHAPE = "field.nerosecurity.invalid.shape";

    public static final String INVALID_RANGE = "field.nerosecurity.invalid.range";

    public static final String INVALID_AREA = "field.nerosecurity.invalid.area";

    private FieldGeometry() {
    }

    public static Optional<String> validate(FieldSettings s, int range, int maxArea) {
        // Sizes must be odd so the field has a centre block on each axis, and a box also needs a
        // depth of 3 or more.
        if (s == null || s.offset() < 1 || !oddPositive(s.width())
                || !oddPositive(s.height())
                || !oddPositive(s.depth())
                || (s.shape() == FieldShape.BOX && s.depth() < 3)) {
            return Optional.of(INVALID_SHAPE);
        }
        if (reach(s) > range) {
            return Optional.of(INVALID_RANGE);
        }
        if (countLong(s) > maxArea) {
            return Optional.of(INVALID_AREA);
        }
        return Optional.empty();
    }

    public static long reach(FieldSettings s) {
        // Reach is the farthest any axis extends from the emitter: offset plus half depth for a
        // box, against half width and half height. For example, offset 2 and a 5x5 box of depth 3
        // give max(3, 2, 2) = 3.
        long along = s.offset() + (s.shape() == FieldShape.BOX ? half(s.depth()) : 0);
        return Math.max(along, Math.max(half(s.width()), half(s.height())));
    }

    public static int count(FieldSettings s) {
        // Clamped into int range so it can serve as a list capacity.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, countLong(s)));
    }

    private static long countLong(FieldSettings s) {
        long w = Math.max(0, s.width());
        long h = Math.max(0, s.height());
        if (s.shape() == FieldShape.PLANE) {
            return w * h;
        }

        // A box is a hollow shell: full volume minus the interior.
        long d = Math.max(0, s.depth());
        // For example, a 5x5x3 box gives 75 - 3*3*1 = 66 blocks.
        return w * h * d - Math.max(0, w - 2) * Math.max(0, h - 2) * Math.max(0, d - 2);
    }

    public static List<BlockPos> positions(BlockPos emitter, Direction facing, FieldSettings s) {
        if (emitter == null || facing == null || s == null
                || validate(s, Integer.MAX_VALUE, Integer.MAX_VALUE).isPresent()) {
            return List.of();
        }
        boolean vertical = facing.getAxis() == Direction.Axis.Y;
        // When facing up or down the field lies flat, with width along east and height along
        // south. Otherwise width runs clockwise of the facing and height runs upward.
        Direction widthDir = vertical ? Direction.EAST : facing.getClockWise();
        Direction heightDir = vertical ? Direction.SOUTH : Direction.UP;

        BlockPos centre = emitter.relative(facing, s.offset());
        int hw = half(s.width());
        int hh = half(s.height());
        int hd = s.shape() == FieldShape.BOX ? half(s.depth()) : 0;
        List<BlockPos> out = new ArrayList<>(count(s));
        for (int t = -hd; t <= hd; t++) {
            for (int v = -hh; v <= hh; v++) {
                for (int u = -hw; u <= hw; u++) {
                    // A cell is skipped only when it is strictly inside on all three axes;
                    // touching any face keeps it.
                    if (s.shape() == FieldShape.BOX
                            && Math.abs(u) != hw && Math.abs(v) != hh && Math.abs(t) != hd) {
                        // Interior of a box is left open.
                        continue;
                    }
                    BlockPos p = centre.relative(widthDir, u)
                            .relative(heightDir, v)
                            .relative(facing, t);
                    // The emitter's own block is never included, e.g. offset 1 with box depth 3
                    // puts the back face on the emitter's plane.
                    if (!p.equals(emitter)) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }

    public static int chebyshev(BlockPos a, BlockPos b) {
        return Math.max(
                Math.abs(a.getX() - b.getX()),
                Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
    }

    private static boolean oddPositive(int n) {
        return n >= 1 && (n & 1) == 1;
    }

    private static int half(int n) {
        // Half-extent around the centre, e.g. 5 gives 2; non-positive sizes give 0.
        return Math.max(0, (n - 1) / 2);
    }
}
