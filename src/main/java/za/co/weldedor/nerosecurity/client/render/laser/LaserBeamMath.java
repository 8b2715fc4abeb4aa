package za.co.weldedor.nerosecurity.client.render.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;

/**
 * Pure math backing {@link LaserBeamRenderer}. Everything here is a function of the
 * tick/partial pair — the renderer only feeds time in.
 *
 * <p>Each node draws its half of the beam: from its own lens to the midpoint between
 * its lens and the partner's lens.
 */
public final class LaserBeamMath {

    private LaserBeamMath() {}

    /** Lens centre in model px. */
    public static final float LENS_X_PX = 8f;
    public static final float LENS_Y_PX = 8f;
    public static final float LENS_Z_PX = 1f;

    /** Inflation of the beam's render box, see {@link #box}. */
    public static final double BOX_INFLATE = 0.3;

    /** Beam pulse period. */
    public static final int PULSE_TICKS = 40;

    /** Length of the trip feedback. */
    public static final int TRIP_TICKS = 40;
    /**
     * White for the first 2.5 ticks of each 5-tick period, so a 40-tick trip strobes 8 times.
     */
    public static final float TRIP_STROBE_TICKS = 5f;

    /** Texture scroll period. */
    public static final int SCROLL_TICKS = 20;

    /**
     * The node's half of the beam, block-relative: {@code from} is this node's lens,
     * {@code to} the midpoint toward the partner's lens. {@code dx/dy/dz} are the
     * partner's block offset from this node.
     */
    public static float[] halfSegment(Direction facing, int dx, int dy, int dz) {
        // The partner's lens is taken from the opposite facing. The midpoint only matches the
        // partner's own half when the partner faces back at this node.
        float[] a = lens(facing);
        float[] b = lens(facing.getOpposite());
        // Partner lens moved into this node's block-relative frame. If both lenses sat at x 0.5
        // and dx were 4, the end would land at x 2.5.
        float bx = dx + b[0], by = dy + b[1], bz = dz + b[2];
        return new float[] {
                a[0], a[1], a[2],
                (a[0] + bx) * 0.5f, (a[1] + by) * 0.5f, (a[2] + bz) * 0.5f };
    }

    /**
     * The world-space box the half-beam occupies, inflated by {@link #BOX_INFLATE}.
     * Without a partner or facing it falls back to the node's own block box.
     */
    public static AABB box(BlockPos pos, Direction facing, BlockPos partner) {
        if (partner == null || facing == null) return new AABB(pos);
        float[] s = halfSegment(facing,
                partner.getX() - pos.getX(),
                partner.getY() - pos.getY(),
                partner.getZ() - pos.getZ());
        // Min/max order the corners, because the segment may run toward negative axes. The 0.3
        // inflation is wider than the renderer's GLOW_HALF of 0.1875.
        return new AABB(
                pos.getX() + Math.min(s[0], s[3]), pos.getY() + Math.min(s[1], s[4]), pos.getZ() + Math.min(s[2], s[5]),
                pos.getX() + Math.max(s[0], s[3]), pos.getY() + Math.max(s[1], s[4]), pos.getZ() + Math.max(s[2], s[5]))
                .inflate(BOX_INFLATE);
    }

    /**
     * The beam's idle pulse envelope, a sine from 0 to 1 over {@link #PULSE_TICKS}.
     * Frozen at 1 when animations are off.
     */
    public static float pulse(long gameTime, float partialTick, boolean animate) {
        if (!animate) return 1f;
        // floorMod keeps t in [0, 40) even for negative game time. For example, t 10 gives 1 and t
        // 30 gives 0.
        double t = (double) Math.floorMod(gameTime, PULSE_TICKS) + partialTick;
        return (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * t / PULSE_TICKS));
    }

    /**
     * The texture offset along the beam's {@code u} span: 0–0.5 over
     * {@link #SCROLL_TICKS}; 0 when animations are off.
     */
    public static float uStart(long gameTime, float partialTick, boolean animate) {
        if (!animate) return 0f;
        double t = (double) Math.floorMod(gameTime, SCROLL_TICKS) + partialTick;
        // t stays below 20, so the offset stays below 0.5. For example, t 10 gives 0.25.
        return 0.5f * (float) (t / SCROLL_TICKS);
    }

    /**
     * Ticks since the last reported trip, {@code -1} when there is none or it's
     * {@link #TRIP_TICKS} or more old.
     */
    public static double tripElapsed(long lastTrip, long gameTime, float partialTick) {
        // MIN_VALUE marks "never tripped". It must be caught before the subtraction, which would
        // overflow.
        if (lastTrip == Long.MIN_VALUE) return -1;
        double e = (double) (gameTime - lastTrip) + partialTick;
        // A stamp ahead of the clock (negative elapsed) also counts as no trip.
        return e >= 0 && e < TRIP_TICKS ? e : -1;
    }

    /** Whether the beam is within {@link #TRIP_TICKS} of its last trip. */
    public static boolean tripping(long lastTrip, long gameTime, float partialTick) {
        return tripElapsed(lastTrip, gameTime, partialTick) >= 0;
    }

    /**
     * Trip strobe: during a trip, {@code true} for the first half of each
     * {@link #TRIP_STROBE_TICKS} period. Always {@code false} with animations off.
     */
    public static boolean tripWhite(long lastTrip, long gameTime, float partialTick, boolean animate) {
        double e = tripElapsed(lastTrip, gameTime, partialTick);
        if (e < 0 || !animate) return false;
        // Floating-point modulo. For example, e 7.3 gives phase 2.3, which is under 2.5, so the
        // core is white.
        double phase = e - Math.floor(e / TRIP_STROBE_TICKS) * TRIP_STROBE_TICKS;
        return phase < TRIP_STROBE_TICKS / 2;
    }

    /**
     * Block-unit lens centre for this facing, from model px (8, 8, 1) / 16.
     */
    public static float[] lens(Direction facing) {
        return SensorFieldRenderers.Frame.toBlock(facing, LENS_X_PX / 16f, LENS_Y_PX / 16f, LENS_Z_PX / 16f);
    }
}
