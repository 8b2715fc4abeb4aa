/*
 * Easing curves that map 0..1 progress onto 0..1. Each ease clamps its input first, so any t below
 * 0 gives 0 and any t above 1 gives 1. lerp does not clamp, so a t outside 0..1 extrapolates past
 * a or b.
 */
package za.co.weldedor.nerosecurity.client.anim;

/** Easing curves over a 0..1 progress value. */
public final class Easing {
    private Easing() {
    }

    public static float clamp01(float t) {
        return t < 0.0F ? 0.0F : Math.min(t, 1.0F);
    }

    public static double clamp01(double t) {
        return t < 0.0D ? 0.0D : Math.min(t, 1.0D);
    }

    public static float easeInOutCubic(float t) {
        float x = clamp01(t);
        // Both branches meet at x = 0.5: 4 * 0.125 = 0.5 and 1 - 1^3 / 2 = 0.5. The quartic form
        // meets at 0.5 in the same way.
        return x < 0.5F ? 4.0F * x * x * x : 1.0F - (float) Math.pow(-2.0F * x + 2.0F, 3) / 2.0F;
    }

    public static float easeInOutQuart(float t) {
        float x = clamp01(t);
        return x < 0.5F ? 8.0F * x * x * x * x : 1.0F - (float) Math.pow(-2.0F * x + 2.0F, 4) / 2.0F;
    }

    public static float easeOutCubic(float t) {
        float x = clamp01(t);
        return 1.0F - (float) Math.pow(1.0F - x, 3);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
