// Stand-in for Minecraft's Shapes: the full-block and empty shapes, and boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Common shapes, in block-local coordinates (0 to 1). */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    /** The whole block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** No shape at all. */
    public static VoxelShape empty() {
        return EMPTY;
    }

    /** One box, in block-local coordinates. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }
}
