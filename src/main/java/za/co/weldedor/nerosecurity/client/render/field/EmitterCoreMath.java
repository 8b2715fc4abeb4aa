package za.co.weldedor.nerosecurity.client.render.field;

import za.co.weldedor.nerosecurity.client.anim.Blink;
import za.co.weldedor.nerosecurity.field.FieldState;

/**
 * The emitter core's rotation rate, angle and tint by field state and draw bucket.
 */
public final class EmitterCoreMath {

    /**
     * Degrees per second while projecting, indexed by the draw bucket.
     */
    private static final float[] PROJECTING_DPS = {0f, 60f, 120f, 240f, 360f};

    /**
     * A brownout's core turns slowly.
     */
    public static final float BROWNOUT_DPS = 30f;

    /**
     * Wrap interval of the animated angle, in ticks.
     */
    static final long WRAP_TICKS = 7200L;

    private EmitterCoreMath() {
    }

    /**
     * The core's angular rate for a state/bucket; nothing turns unless projecting or in
     * brownout.
     */
    public static float degreesPerSecond(FieldState state, int bucket) {
        if (state == FieldState.PROJECTING) {
            // The bucket is clamped into 0..4. A negative bucket stops the core, and anything
            // above 4 gives 360 deg/s.
            return PROJECTING_DPS[Math.max(0, Math.min(PROJECTING_DPS.length - 1, bucket))];
        }
        // Every other state, including null, gives 0.
        return state == FieldState.BROWNOUT ? BROWNOUT_DPS : 0f;
    }

    /**
     * The core's roll in degrees; exactly 0 when the animation is off or the rate is zero.
     *
     * @param gameTime    integral game tick
     * @param partialTick this frame's fraction in [0,1)
     * @param animate     {@code ClientAnim.animationsEnabled()}
     */
    public static float angle(float degreesPerSecond, long gameTime, float partialTick, boolean animate) {
        if (!animate || degreesPerSecond == 0f) {
            return 0f;
        }
        // floorMod keeps t in [0, 7200) even for negative time. 7200 ticks is 360 s, a whole
        // number of turns for every listed rate, so the wrap is seamless.
        double t = Math.floorMod(gameTime, WRAP_TICKS) + partialTick;
        // Degrees per tick times ticks. For example, 120 deg/s at t = 10.5 gives 6 × 10.5 = 63
        // degrees.
        return (float) (degreesPerSecond / 20.0 * t % 360.0);
    }

    /**
     * The core tint: projecting blue, or red under lockdown; brownout blinks amber against
     * the dark tint, held amber with animation off; every other state is dark.
     */
    public static int tint(FieldState state, boolean lockdown, long gameTime, boolean animate) {
        if (state == FieldState.PROJECTING) {
            return lockdown ? 0xE04545 : 0x3FA9F5;
        }
        if (state == FieldState.BROWNOUT) {
            // With animation off, a brownout holds amber instead of blinking.
            return !animate || Blink.warning(gameTime) ? 0xE0A526 : 0x3A3F46;
        }
        return 0x3A3F46;
    }

    /**
     * Whether the core draws full-bright: while projecting, or on a brownout's amber phase.
     */
    public static boolean lit(FieldState state, int tint) {
        // This relies on tint() returning exactly 0xE0A526 for the amber phase. Changing that
        // colour means changing it here too.
        return state == FieldState.PROJECTING
                || (state == FieldState.BROWNOUT && tint == 0xE0A526);
    }

    /**
     * The access-denied override: while flashing, red on the flash's on phase (solid red
     * with animation off) and dark otherwise; the state tint when not flashing.
     */
    public static int denyTint(int stateTint, boolean flashing, boolean flashOn, boolean animate) {
        if (!flashing) {
            return stateTint;
        }
        return !animate || flashOn ? 0xE04545 : 0x3A3F46;
    }
}
