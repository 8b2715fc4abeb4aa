// Stand-in for Minecraft's Direction: only the members this mod calls.
package net.minecraft.core;

/** The six block faces, each a unit step along one axis. */
public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    /** The direction pointing the other way (DOWN/UP, NORTH/SOUTH, WEST/EAST). */
    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** The next horizontal direction clockwise seen from above (NORTH to EAST); only for horizontal directions. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** The three coordinate axes. */
    public enum Axis {
        X,
        Y,
        Z
    }
}
