package za.co.weldedor.nerosecurity.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small drawing helpers the GUI layer has no single call for, built from plain fills so they
 * draw the same on every loader.
 */
public final class GuiCompat {

    private GuiCompat() {}

    /**
     * A 1-px border just inside the box {@code (x, y)} of size {@code w} x {@code h}: the outer
     * pixel ring of that box, nothing inside. Nothing is drawn for an empty box.
     */
    public static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Top and bottom rows span the full width; the side columns fill only the rows between,
        // so no corner pixel is painted twice (which would show with a translucent colour).
        g.fill(x, y, x + w, y + 1, argb);
        if (h > 1) {
            g.fill(x, y + h - 1, x + w, y + h, argb);
        }
        if (h > 2) {
            g.fill(x, y + 1, x + 1, y + h - 1, argb);
            if (w > 1) {
                g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
            }
        }
    }
}
