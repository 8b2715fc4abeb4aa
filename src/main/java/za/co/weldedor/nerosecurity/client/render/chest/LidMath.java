package za.co.weldedor.nerosecurity.client.render.chest;

import za.co.weldedor.nerosecurity.client.anim.Easing;

/**
 * Pure lid-animation maths for the secure chest renderer.
 *
 * <p>The server only says "opened" or "closed", never when. The renderer therefore
 * watches the block entity's open state: each flip restarts the swing from wherever
 * the lid was mid-motion, so a reversal during an animation reads as one fluid swing.
 * These functions turn progress into a lid angle and a hinged cube's pivoted position.
 * With animations off the caller snaps to closed/open.
 */
public final class LidMath {

    /** How long a full open or close takes, in ticks. */
    public static final float SWING_TICKS = 10.0F;

    /** The fully-open swing, in degrees (the closed rest is 0). */
    public static final float OPEN_DEGREES = 90.0F;

    /** The hinge position in model pixels (Y and Z); the hinge axis runs along X. */
    public static final float HINGE_Y = 10.0F;
    public static final float HINGE_Z = 15.0F;

    private LidMath() {
    }

    /**
     * Lid progress in [0,1] (0 closed, 1 fully open) from a stored anchor. Progress
     * moves linearly from the anchor in the current direction; clamping means a
     * long idle simply rests at the end.
     */
    public static float progress(float anchorProgress, boolean open, double elapsedTicks) {
        // Negative elapsed time counts as zero, so progress never moves against the current
        // direction.
        double e = Math.max(0.0D, elapsedTicks);
        // For example, an anchor of 0.3 opening for 4 ticks gives 0.3 + 4/10 = 0.7. Closing for 4
        // ticks gives -0.1, which is clamped to 0.
        double p = anchorProgress + (open ? e : -e) / SWING_TICKS;
        return (float) Easing.clamp01(p);
    }

    /** The lid's X rotation in degrees for a progress value (0 closed, {@link #OPEN_DEGREES} open). */
    public static float angle(float progress) {
        // Progress stays linear so reversals join up. The easing curve is applied only when
        // turning progress into an angle.
        return OPEN_DEGREES * Easing.easeOutCubic(progress);
    }

    /**
     * A hinged cube's rotated centre: the point (cx,cy,cz) rotated about the hinge
     * on the X axis by {@code degrees} (0 = closed rest). Only Y/Z move.
     */
    public static float[] hingedCentre(float cx, float cy, float cz, float degrees) {
        double a = Math.toRadians(degrees);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        // Shift to hinge-relative coordinates, rotate, then shift back. For example, centre
        // (8,12,8) at 90 degrees gives y=2, z=-7, which moves to Y=17, Z=17.
        double y = cy - HINGE_Y;
        double z = cz - HINGE_Z;
        return new float[] {
            cx,
            (float) (HINGE_Y + y * ca - z * sa),
            (float) (HINGE_Z + y * sa + z * ca)
        };
    }

    /**
     * The interruption bookkeeping: a direction change resumes from the current
     * progress rather than snapping.
     */
    public static final class Anchor {

        public boolean open;
        public double time;
        public float progress;

        /**
         * A new anchor starts at rest in the given state, so a chest already open when first seen
         * does not swing.
         */
        public Anchor(boolean open, double time) {
            this.open = open;
            this.time = time;
            this.progress = open ? 1.0F : 0.0F;
        }

        /** Advance to {@code now} with the current open state and return the progress. */
        public float at(boolean openNow, double now) {
            if (openNow != open) {
                /* The flip: re-anchor at the current progress so reversal is continuous. */
                progress = progress(progress, open, now - time);
                open = openNow;
                time = now;
            }
            // Straight after a flip the elapsed time is zero, so this returns the re-anchored
            // progress unchanged.
            return progress(progress, open, now - time);
        }
    }
}
