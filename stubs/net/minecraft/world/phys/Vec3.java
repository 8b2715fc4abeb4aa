// Stand-in for Minecraft's Vec3: only the members this mod calls.
package net.minecraft.world.phys;

/** An immutable 3D vector of doubles. */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    /** The centre of the block at {@code pos}. */
    public static Vec3 atCenterOf(net.minecraft.core.BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** This vector minus {@code other}. */
    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    /** The squared length. */
    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    /** The squared distance to {@code other}. */
    public double distanceToSqr(Vec3 other) {
        return subtract(other).lengthSqr();
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof Vec3 v
                && Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0 && Double.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
