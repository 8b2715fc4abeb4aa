package za.co.weldedor.nerosecurity.client.render.alarm;

/**
 * Pure, client-free alarm beacon math (NeroSecurity): roof-blade rotation,
 * warning-column tint alpha and the blade tip in block space, factored off
 * {@link AlarmBeaconRenderState} and the vertex emitters so they can be unit-tested
 * without a GPU or a world.
 *
 * <p>Fixed conventions:
 * <ul>
 *   <li>The blade spins {@value #DEGREES_PER_TICK}\u00B0 per game tick, wrapping
 *       every 20 ticks (one second).</li>
 *   <li>Animations off freezes the blade at angle 0 and pins the column alpha to
 *       its base value so nothing ever moves in static-texture mode.</li>
 * </ul>
 */
public final class AlarmBeaconMath {

    private AlarmBeaconMath() {
    }

    /** Blade yaw advance per game tick, in degrees. */
    public static final float DEGREES_PER_TICK = 18F;

    /** Blade hub centre X/Z in 1/16-block units (the block's centre). */
    public static final float HUB_X = 8F;
    public static final float HUB_Z = 8F;
    /** Blade arm reach from the hub centre to the rotating tip, 1/16-block units. */
    public static final float BLADE_RADIUS = 3.5F;
    public static final float BLADE_Y0 = 4F;
    public static final float BLADE_Y1 = 9F;

    /** Warning-column geometry. */
    public static final float COLUMN_HALF = 0.25F;
    /**
     * COLUMN_Y0 and COLUMN_HEIGHT are in whole-block units, unlike the 1/16-block blade constants.
     * The column therefore runs from 11/16 up to 6 + 11/16 blocks.
     */
    public static final float COLUMN_Y0 = 11F / 16F;
    public static final float COLUMN_HEIGHT = 6F;

    /** Warning-column alpha pulse. */
    private static final float COLUMN_BASE_ALPHA = 0.18F;
    private static final float COLUMN_PULSE_ALPHA = 0.08F;
    public static final int COLUMN_PERIOD = 10;

    /**
     * Whole-plus-partial-tick roof-blade yaw in degrees \u2014
     * {@code (gameTime mod 20 + partial) * 18}, wrapping every second. Frozen
     * at {@code 0} when animations are off.
     */
    public static float bladeAngle(long gameTime, float partial, boolean animate) {
        if (!animate) return 0F;
        // floorMod keeps the tick in 0..19 even for a negative game time. 20 ticks × 18° = 360°,
        // so the blade makes one turn per second. Example: gameTime 25, partial 0.5 gives tick 5.5
        // and an angle of 99°.
        double tick = (double) Math.floorMod(gameTime, 20) + partial;
        // With tick 19 and partial 1 the product is exactly 360, so the modulo folds it back to 0
        // and the result stays in [0, 360).
        return (float) ((tick * DEGREES_PER_TICK) % 360D);
    }

    /**
     * Block-space {@code {x, z}} (1/16-block units) of the blade arm tip for a given
     * yaw: {@code x = HUB_X + R·cos(a)}, {@code z = HUB_Z + R·sin(a)}.
     */
    public static float[] bladeTip(float angleDeg) {
        double rad = Math.toRadians(angleDeg);
        return new float[] {
                (float) (HUB_X + BLADE_RADIUS * Math.cos(rad)),
                (float) (HUB_Z + BLADE_RADIUS * Math.sin(rad)),
        };
    }

    /**
     * The warning-column alpha at a game time: a sine pulse around the base alpha
     * over a {@value #COLUMN_PERIOD}-tick period. Animations off holds the base alpha.
     */
    public static float columnAlpha(long gameTime, float partial, boolean animate) {
        if (!animate) return COLUMN_BASE_ALPHA;
        double pulse = (double) Math.floorMod(gameTime, COLUMN_PERIOD) + partial;
        // The alpha swings between 0.10 and 0.26. Example: pulse 2.5 gives sin(π/2) = 1, so the
        // alpha is 0.18 + 0.08 = 0.26.
        return (float) (COLUMN_BASE_ALPHA + COLUMN_PULSE_ALPHA * Math.sin(2D * Math.PI * pulse / COLUMN_PERIOD));
    }
}
