package za.co.weldedor.nerosecurity.client.render.door;

import za.co.weldedor.nerosecurity.client.anim.Easing;

/**
 * The door's geometry maths as pure functions of {@code (progress, blast)}. The
 * security door's slab splits into two halves that travel outward from x=8; the
 * blast door's iris blades shrink as progress rises.
 */
public final class DoorPanelMath {

    /** The frame edge the panels start from (model units). */
    public static final float FRAME = 2.0F;

    /** Each slab half's travel at full progress. */
    public static final float PANEL_WIDTH = 6.0F;

    /** The iris blade's length at zero progress. */
    public static final float IRIS_EXTENT = 14.0F;

    /** Widths at or below this are not drawn. */
    public static final float MIN_DRAWN = 0.01F;

    private DoorPanelMath() {
    }

    /** The door's motion curve: quartic for the blast door, cubic otherwise. */
    public static float eased(float raw, boolean blast) {
        return blast ? Easing.easeInOutQuart(raw) : Easing.easeInOutCubic(raw);
    }

    /** {@code [left x0, left x1, right x0, right x1]} for the security slab halves. */
    public static float[] securityPanels(float progress) {
        // Clamping keeps the halves between the frame edges for any input.
        float k = Easing.clamp01(progress);
        float travel = PANEL_WIDTH * k;
        // At progress 0.5 the travel is 3, giving [2,5,11,14]. At 1 this gives [2,2,14,14], where
        // each half is zero wide.
        return new float[] {
                FRAME, 8.0F - travel, 8.0F + travel, IRIS_EXTENT
        };
    }

    /** The matching security panel UV values. */
    public static float[] securityPanelUv(float progress) {
        float k = Easing.clamp01(progress);
        float travel = PANEL_WIDTH * k;
        // The UV span shrinks with the panel, so the texture is cropped rather than squashed. At
        // 0.5 this gives [3,6,0,3].
        return new float[] {
                travel, PANEL_WIDTH, 0.0F, PANEL_WIDTH - travel
        };
    }

    /** The blade's length at this progress. */
    public static float irisLength(float progress) {
        // For example, progress 0.25 gives 14 * 0.75 = 10.5.
        return IRIS_EXTENT * (1.0F - Easing.clamp01(progress));
    }

    /** One blade quadrant as {@code [x0, y0, x1, y1, u0, v0, u1, v1]}. */
    public static float[] irisQuadrant(boolean right, boolean top, float progress) {
        float len = irisLength(progress);
        float travel = IRIS_EXTENT - len;
        float x0, x1;
        if (right) {
            // Right blades are anchored at x=-14 and left blades at x=14. Each keeps its anchored
            // edge as it shrinks.
            x0 = -IRIS_EXTENT;
            x1 = x0 + len;
        } else {
            x1 = IRIS_EXTENT;
            x0 = x1 - len;
        }
        float y0, y1;
        if (top) {
            // Top blades hang from y=30 and bottom blades rise from the frame at y=2.
            y1 = 30.0F;
            y0 = y1 - len;
        } else {
            y0 = FRAME;
            y1 = y0 + len;
        }
        // The UV start advances with the travel while the end stays at 16, so the texture crops
        // from one side. At 0.5 the length is 7 and uv0 is 9.
        float uv0 = FRAME + travel;
        float uv1 = 16.0F;
        return new float[] {x0, y0, x1, y1, uv0, uv0, uv1, uv1};
    }

    /** Whether a span is wide enough to render. */
    public static boolean drawn(float span) {
        // The test is strict, so a span of exactly 0.01 is not drawn.
        return span > MIN_DRAWN;
    }

    /**
     * The panels' vertex cost ({@code boxes x 6 faces x 8 vertices}): 192 for the
     * blast door, 96 for the security door, 0 once the panels are no longer drawn.
     */
    public static int panelVertices(boolean blast, float progress) {
        if (blast) {
            // 4 boxes x 48 vertices = 192.
            return drawn(irisLength(progress)) ? 6 * 4 * 8 : 0;
        }
        float[] s = securityPanels(progress);
        // Only the left half is measured. Both halves are 6 - travel wide, so the right half
        // matches. 2 boxes x 48 vertices = 96.
        return drawn(s[1] - s[0]) ? 6 * 4 * 4 : 0;
    }
}
