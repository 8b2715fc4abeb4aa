package za.co.weldedor.nerosecurity.client.render.camera;

import net.minecraft.core.Direction;

import za.co.weldedor.nerosecurity.block.camera.CameraGeometry;
import za.co.weldedor.nerosecurity.client.anim.Easing;
import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;

/**
 * Pure, render-free camera "look-where-sensed" math (NeroSecurity): how far the
 * articulated security camera tilts to nose toward a sensed entity, and how it
 * eases back to its resting sweep. Factored off {@link SecurityCameraRenderState}
 * and the renderer so every curve and clamp can be unit-tested \u2014 no GPU, no
 * world, no client tick needed.
 *
 * <p>The tilt uses the same degree pose the sweep already uses (the
 * {@link SecurityCameraRenderState} degrees consumed by {@code Frame.box}).
 * With animations disabled the look collapses to an instant, binary snap in
 * {@link #weight}.
 */
public final class CameraTilt {
    private CameraTilt() {}

    /** Ticks from rest to the eased full look (0.5s at 20Hz). */
    public static final int LERP_TICKS = 10;
    /** Tick the look begins easing out. */
    public static final int HOLD_UNTIL = 70;
    /** Tick the look has fully returned to rest. */
    public static final int END = 80;

    /** Hard cap on any pitch/yaw the tilt will write, so the built art can never
     *  be distorted, regardless of how extreme the tracked entity's angles are. */
    public static final float MAX_PITCH = 35f;
    public static final float MAX_WALL_YAW = 80f;
    public static final float MAX_VERTICAL_TILT = 35f;

    /**
     * Ticks (with a fractional part) since the last {@code lookSeenAt} refresh, or
     * {@code -1} when there is no look or it was never seen ({@code Long.MIN_VALUE}).
     * Elapsed is {@code (gameTime - lookSeenAt) + partial}, so it rises continuously
     * across ticks. Pure arithmetic \u2014 no level lookup, safe off the game thread.
     */
    public static double elapsed(boolean hasLook, long seenAt, long gameTime, float partial) {
        // Long.MIN_VALUE is the never-seen sentinel. The -1 result makes weight return 0.
        if (!hasLook || seenAt == Long.MIN_VALUE) return -1;
        // A seenAt later than gameTime gives a negative value, which weight also treats as rest.
        return (double) (gameTime - seenAt) + partial;
    }

    /**
     * The look weight: {@code 0} at rest, climbing to {@code 1} across the eased
     * {@link #LERP_TICKS}, holding until {@link #HOLD_UNTIL}, then easing back to
     * {@code 0} across another {@link #LERP_TICKS}. Both transitions use
     * {@code Easing.easeInOutCubic}; a tick boundary never snaps because the input
     * is a continuous elapsed time.
     *
     * @param animate {@code animationsEnabled}; off collapses to a binary on/off at
     *                the same {@link #HOLD_UNTIL} cut, with no mid-transition.
     */
    public static float weight(double elapsed, boolean animate) {
        // !(elapsed >= 0) rejects NaN as well as negatives. From END on the look has fully ended,
        // so the weight is 0.
        if (!(elapsed >= 0) || elapsed >= END) return 0f;
        // Off gives weight 1 for elapsed in [0, 70) and 0 from 70 up to END.
        if (!animate) return elapsed < HOLD_UNTIL ? 1f : 0f;
        if (elapsed < LERP_TICKS) {
            return za.co.weldedor.nerosecurity.client.anim.Easing.easeInOutCubic((float) (elapsed / LERP_TICKS));
        }
        if (elapsed < HOLD_UNTIL) return 1f;
        // Over elapsed 70..80 the eased input runs 0..1. END equals HOLD_UNTIL + LERP_TICKS, so
        // the weight reaches 0 exactly when the END guard takes over. Change these together.
        return 1f - za.co.weldedor.nerosecurity.client.anim.Easing.easeInOutCubic(
                (float) ((elapsed - HOLD_UNTIL) / LERP_TICKS));
    }

    /**
     * The resting sweep sample as a degree pan \u2014 the
     * {@link za.co.weldedor.nerosecurity.block.camera.CameraGeometry#panDegrees}
     * back-and-forth curve, lerped between two tick samples by {@code partial} so
     * the sweep stays continuous across a frame.
     */
    public static float pan(long gameTime, float partial, int sweepTicks) {
        double a = za.co.weldedor.nerosecurity.block.camera.CameraGeometry.panDegrees(gameTime, sweepTicks);
        // The next tick's sample is taken so partial in [0, 1) can interpolate between the two.
        double b = za.co.weldedor.nerosecurity.block.camera.CameraGeometry.panDegrees(gameTime + 1L, sweepTicks);
        return (float) (a + (b - a) * partial);
    }

    /**
     * The resting sweep pose (local Euler degrees) for a facing and pan.
     *
     * <p>Horizontal facings pan about the camera's local Y; Y-facings roll about
     * local Z.
     */
    public static float[] sweepPose(Direction facing, float pan) {
        // Floor and ceiling mounts have no yaw slot for the pan, so the pan goes into the third
        // (Z) angle.
        if (facing.getAxis() == Direction.Axis.Y) return new float[] {0f, 0f, pan};
        return new float[] {0f, -pan, 0f};
    }

    /**
     * The pose (local Euler degrees) aiming along {@code (yaw, pitch)}, expressed in
     * the device's own local frame for its {@code facing}. {@code yaw}/{@code pitch}
     * are the head-tracking degrees the
     * {@link za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity}
     * latches: {@code yaw} measured about world +Y with {@code sin(yaw)} toward -X
     * and {@code cos(yaw)} toward +Z, {@code pitch} positive looking DOWN.
     *
     * <p>After rotating into the device-local frame, the first angle is clamped to
     * {@link #MAX_PITCH} and the second to {@link #MAX_WALL_YAW} on wall mounts or
     * {@value #MAX_VERTICAL_TILT}\u00B0 on floor/ceiling mounts.
     */
    public static float[] lookPose(Direction facing, float yaw, float pitch) {
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // World look direction (y down for positive pitch).
        float dx = (float) (-Math.sin(yr) * Math.cos(pr));
        float dy = (float) (-Math.sin(pr));
        float dz = (float) (Math.cos(yr) * Math.cos(pr));
        // Into the device-local frame so one pose convention serves every facing.
        float[] l = za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers.Frame.dirToLocal(facing, dx, dy, dz);
        // Float rounding can push l[1] just past ±1, and asin would then return NaN. The clamp
        // keeps the pose finite.
        float a = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, l[1]))));
        // Yaw is measured so that a direction along local -Z gives 0°.
        float b = (float) Math.toDegrees(Math.atan2(-l[0], -l[2]));
        float maxYaw = facing.getAxis() == Direction.Axis.Y ? MAX_VERTICAL_TILT : MAX_WALL_YAW;
        // The third angle is always 0, so a look never rolls the camera.
        return new float[] {clamp(a, MAX_PITCH), clamp(b, maxYaw), 0f};
    }

    /**
     * The final camera pose at a frame: disarmed \u2192 rest at zero; else the resting
     * sweep blended toward the latched look pose by the eased {@link #weight}, so the
     * camera settles onto the target and eases back rather than snapping.
     */
    public static float[] pose(Direction facing, long gameTime, float partial, int sweepTicks,
            boolean armed, boolean hasLook, long seenAt, float yaw, float pitch, boolean animate) {
        // Disarmed ignores any look and the sweep, always resting at zero.
        if (!armed) return new float[] {0f, 0f, 0f};
        // With animations off the sweep sits at pan 0, so the only motion is the binary look snap.
        float pan = animate ? pan(gameTime, partial, sweepTicks) : 0f;
        float[] sweep = sweepPose(facing, pan);
        double elapsed = elapsed(hasLook, seenAt, gameTime, partial);
        float k = weight(elapsed, animate);
        // At weight 0 the look trigonometry is skipped and the sweep array is returned as is.
        if (k <= 0f) return sweep;
        float[] look = lookPose(facing, yaw, pitch);
        return new float[] {
                za.co.weldedor.nerosecurity.client.anim.Easing.lerp(sweep[0], look[0], k),
                za.co.weldedor.nerosecurity.client.anim.Easing.lerp(sweep[1], look[1], k),
                za.co.weldedor.nerosecurity.client.anim.Easing.lerp(sweep[2], look[2], k)
        };
    }

    private static float clamp(float v, float max) {
        return v < -max ? -max : (v > max ? max : v);
    }
}
