// Stand-in for NeroLandCore's MapBounds: the square of the world a map query covers.
package za.co.weldedor.nerolandcore.map;

/** A square of blocks around (centreX, centreZ) reaching {@code radius} blocks each way. */
public record MapBounds(int centreX, int centreZ, int radius) {

    public MapBounds {
        if (radius < 0) {
            throw new IllegalArgumentException("radius < 0");
        }
    }

    boolean contains(int x, int z) {
        return Math.abs((long) x - centreX) <= radius && Math.abs((long) z - centreZ) <= radius;
    }

    boolean overlaps(int minX, int minZ, int maxX, int maxZ) {
        return minX <= (long) centreX + radius && maxX >= (long) centreX - radius
                && minZ <= (long) centreZ + radius && maxZ >= (long) centreZ - radius;
    }
}
