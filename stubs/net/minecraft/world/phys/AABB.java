// Stand-in for Minecraft's AABB: only the members this mod calls.
package net.minecraft.world.phys;

/** An immutable axis-aligned box; min corners inclusive, max corners exclusive. */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The one-block box at {@code pos}. */
    public AABB(net.minecraft.core.BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /** The box between two corners, given in either order. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** This box grown by {@code amount} on every side (shrunk when negative). */
    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** Whether the point lies inside: min <= coordinate < max on every axis. */
    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x < maxX
                && point.y >= minY && point.y < maxY
                && point.z >= minZ && point.z < maxZ;
    }

    /** Whether the two boxes overlap (touching faces do not count). */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof AABB box
                && Double.compare(minX, box.minX) == 0 && Double.compare(minY, box.minY) == 0
                && Double.compare(minZ, box.minZ) == 0 && Double.compare(maxX, box.maxX) == 0
                && Double.compare(maxY, box.maxY) == 0 && Double.compare(maxZ, box.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = h * 31 + Double.hashCode(minY);
        h = h * 31 + Double.hashCode(minZ);
        h = h * 31 + Double.hashCode(maxX);
        h = h * 31 + Double.hashCode(maxY);
        return h * 31 + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
