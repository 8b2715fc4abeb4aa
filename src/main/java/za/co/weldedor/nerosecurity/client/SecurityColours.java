package za.co.weldedor.nerosecurity.client;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * Colour arithmetic shared by screens and renderers. Inputs named {@code rgb} are 0xRRGGBB (any
 * alpha byte is ignored); results are RGB unless the name says ARGB.
 */
public final class SecurityColours {

    /** Ink on a light fill: the palette's near-black. */
    private static final int DARK_INK = 0x12161F;

    /** Ink on a dark fill. */
    private static final int LIGHT_INK = 0xFFFFFF;

    private SecurityColours() {}

    /** ARGB from an RGB colour and an alpha of 0..255 (clamped). */
    public static int argb(int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** ARGB from an RGB colour and an alpha of 0..1 (clamped, rounded to the nearest step). */
    public static int argb(int rgb, float alpha) {
        // NaN compares false both ways and ends up as 0 (transparent).
        float a = alpha > 0.0F ? Math.min(alpha, 1.0F) : 0.0F;
        return argb(rgb, Math.round(a * 255.0F));
    }

    /** The RGB colour, fully opaque. */
    public static int opaque(int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * A level's colour. No level (a device with no minimum set yet) shows as {@link AccessLevel#PUBLIC},
     * the level that asks nothing.
     */
    public static int levelColour(@Nullable AccessLevel level) {
        return (level == null ? AccessLevel.PUBLIC : level).colour;
    }

    /** The admin's own colour. */
    public static int admin() {
        return AccessLevel.ADMIN_COLOUR;
    }

    /**
     * A readable text colour on a fill of {@code rgb}: dark ink on light fills, white on dark
     * ones, split at mid-grey perceived luminance (Rec. 601 weights).
     */
    public static int inkFor(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Example: OWNER red 0xE04545 gives about 115 (white ink); OFFICER amber 0xE0A526 about
        // 168 (dark ink).
        int luma = (299 * r + 587 * g + 114 * b) / 1000;
        return luma >= 128 ? DARK_INK : LIGHT_INK;
    }

    /** Per-channel linear blend of two RGB colours: {@code t = 0} gives {@code a}, 1 gives {@code b} (clamped). */
    public static int mix(int a, int b, float t) {
        float k = t > 0.0F ? Math.min(t, 1.0F) : 0.0F;
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = a >> shift & 0xFF;
            int cb = b >> shift & 0xFF;
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }
}
