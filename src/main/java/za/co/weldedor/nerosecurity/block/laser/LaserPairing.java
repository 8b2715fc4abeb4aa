package za.co.weldedor.nerosecurity.block.laser;

import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Pairing geometry and beam math for the laser grid node: partner search along the node's
 * facing, the per-tick scan and pairing gates, and the beam's collision box.
 */
public final class LaserPairing {
    /** Width of the beam's collision box across its axis. */
    public static final double BEAM_WIDTH = 0.3;
    /** Range-module linear scaling: each module adds this many blocks. */
    public static final int RANGE_PER_MODULE = 4;
    /** How often a node re-runs {@link #findPartner} (one second); also caps the scan interval. */
    public static final int PAIR_INTERVAL_TICKS = 20;

    /**
     * What a cell along the beam axis contains: free space, a pairable partner, or an obstacle.
     */
    public enum Cell {
        OPEN,
        FACING_NODE,
        BLOCKED
    }

    private LaserPairing() {}

    /**
     * Effective pairing range: the configured base plus {@link #RANGE_PER_MODULE} per module,
     * capped at the configured maximum (never below 1). Negative inputs are treated as zero.
     */
    public static int range(int base, int max, int rangeModules) {
        // Long arithmetic keeps a large module count from overflowing int. Example: base 8, max 20
        // and 5 modules give 8 + 20 = 28, capped to 20. Base -3, max 0 and no modules give 1.
        long wanted = Math.max(0, base) + (long) RANGE_PER_MODULE * Math.max(0, rangeModules);
        return (int) Math.max(1L, Math.min(Math.max(1, max), wanted));
    }

    /**
     * The distance to the partner when walking outward from the node: a facing node at distance
     * d pairs when cells 1..d-1 are {@link Cell#OPEN}. Returns 0 when nothing pairs.
     */
    public static int partnerDistance(int range, IntFunction<Cell> cellAt) {
        // A range of 0 or less skips the loop and returns 0. Example: OPEN, OPEN, FACING_NODE
        // returns 3, while OPEN, BLOCKED stops with 0.
        for (int distance = 1; distance <= range; distance++) {
            Cell cell = cellAt.apply(distance);
            if (cell == Cell.FACING_NODE) {
                return distance;
            }
            if (cell != Cell.OPEN) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The partner position for a node at {@code pos} facing {@code facing}, or null when nothing
     * pairs within {@code range}.
     */
    @Nullable
    public static BlockPos findPartner(Level level, BlockPos pos, Direction facing, int range,
            Predicate<BlockPos> sameInstallation) {
        int distance = partnerDistance(range,
                d -> cellAt(level, pos.relative(facing, d), facing, sameInstallation));
        // immutable() keeps the stored partner from aliasing a mutable position.
        return distance == 0 ? null : pos.relative(facing, distance).immutable();
    }

    private static Cell cellAt(Level level, BlockPos at, Direction facing,
            Predicate<BlockPos> sameInstallation) {
        // Unloaded cells block pairing.
        if (!level.isLoaded(at)) {
            return Cell.BLOCKED;
        }
        BlockState state = level.getBlockState(at);
        boolean node = state.getBlock() instanceof LaserGridNodeBlock;
        Direction nodeFacing = node ? state.getValue(LaserGridNodeBlock.FACING) : null;
        // Only nodes facing back are tested with sameInstallation; the predicate is never called
        // for other blocks.
        boolean same = node && nodeFacing == facing.getOpposite()
                && sameInstallation.test(at);
        // Air and replaceable blocks count as open space; a node never does, whatever its facing.
        return cell(node, nodeFacing, facing, !node && (state.isAir() || state.canBeReplaced()),
                same);
    }

    /** Classifies a cell assuming any node belongs to the same installation. */
    public static Cell cell(boolean node, @Nullable Direction nodeFacing, Direction walking,
            boolean openSpace) {
        return cell(node, nodeFacing, walking, openSpace, true);
    }

    /**
     * Classifies one beam cell: a node facing back at the walker pairs only in the same
     * installation; any other node is a wall. Otherwise open space is open, everything else
     * blocks.
     */
    public static Cell cell(boolean node, @Nullable Direction nodeFacing, Direction walking,
            boolean openSpace, boolean sameInstallation) {
        if (node) {
            return nodeFacing == walking.getOpposite() && sameInstallation
                    ? Cell.FACING_NODE : Cell.BLOCKED;
        }
        return openSpace ? Cell.OPEN : Cell.BLOCKED;
    }

    /**
     * Whether {@code self} is the policing node of its pair. Two nodes facing each other share
     * one beam; the lower position key sweeps, and the higher sweeps only when its partner is
     * unarmed, so the beam is swept once and never goes unpoliced.
     */
    public static boolean sweeps(long self, long partner, boolean partnerArmed) {
        // Example with keys 10 and 20: node 10 always sweeps, and node 20 sweeps only while 10 is
        // unarmed.
        return self < partner || !partnerArmed;
    }

    /**
     * Whether the node at {@code posKey} sweeps at {@code gameTime}. Staggered per node by its
     * position; {@code intervalTicks} is clamped to 1..{@link #PAIR_INTERVAL_TICKS}.
     */
    public static boolean scanDue(long gameTime, long posKey, int intervalTicks) {
        // Example: an interval of 0 becomes 1, so the node scans every tick, and 50 becomes 20.
        int every = Math.max(1, Math.min(PAIR_INTERVAL_TICKS, intervalTicks));
        // Adding posKey staggers nodes, and floorMod keeps negative keys in range. Example: with
        // every 10 and posKey 5, scans fall at game times 5, 15 and 25.
        return Math.floorMod(gameTime + posKey, every) == 0;
    }

    /** Whether a node re-runs {@link #findPartner} at {@code gameTime}, one-second stagger. */
    public static boolean pairDue(long gameTime, long posKey) {
        // This uses the same stagger as scanDue at a fixed 20 ticks.
        return Math.floorMod(gameTime + posKey, PAIR_INTERVAL_TICKS) == 0;
    }

    /**
     * The beam's collision box: along the beam axis it spans the gap between the two nodes,
     * across it the box is {@link #BEAM_WIDTH} wide around the nodes' centres.
     */
    public static AABB beamBox(BlockPos from, BlockPos to) {
        double half = BEAM_WIDTH / 2.0;
        double fx = from.getX() + 0.5, fy = from.getY() + 0.5, fz = from.getZ() + 0.5;
        double tx = to.getX() + 0.5, ty = to.getY() + 0.5, tz = to.getZ() + 0.5;
        double minX = Math.min(fx, tx), maxX = Math.max(fx, tx);
        double minY = Math.min(fy, ty), maxY = Math.max(fy, ty);
        double minZ = Math.min(fz, tz), maxZ = Math.max(fz, tz);
        // Example from x=0 to x=5: the centres 0.5 and 5.5 become 1.0 to 5.0, exactly the four gap
        // cells. An axis where both ends match spans 0.15 on each side of the centre. An adjacent
        // pair gives 1.0 to 1.0, which is degenerate.
        if (maxX > minX) { minX += 0.5; maxX -= 0.5; } else { minX -= half; maxX += half; }
        if (maxY > minY) { minY += 0.5; maxY -= 0.5; } else { minY -= half; maxY += half; }
        if (maxZ > minZ) { minZ += 0.5; maxZ -= 0.5; } else { minZ -= half; maxZ += half; }
        // Clamp inverted bounds to a degenerate extent.
        return new AABB(minX, minY, minZ,
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
    }
}
