package za.co.weldedor.nerosecurity.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.SecurityColours;

/**
 * A capacity read-out: a track that fills.
 */
public final class Gauge {

    public static final int BAR_HEIGHT = 6;

    private static final int LABEL_GAP = 6;

    private Gauge() {}

    /**
     * Draw a gauge across {@code width} pixels at {@code (x, y)}.
     *
     * @param fraction 0..1 — clamped; NaN draws an empty bar
     * @param label    drawn right-aligned after the track, or {@code null} for a bare bar
     */
    public static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int width, float fraction,
                            int fillRgb, @Nullable Component label) {
        int labelWidth = label == null ? 0 : font.width(label) + LABEL_GAP;
        // The track never shrinks below 10 px, even when the label leaves less room. For example,
        // width 100 with a 40 px label gives 100 - 46 = 54.
        int barWidth = Math.max(10, width - labelWidth);
        int by = y + 1;

        g.fill(x - 1, by - 1, x + barWidth + 1, by + BAR_HEIGHT + 1, -16447475);
        g.fill(x, by, x + barWidth, by + BAR_HEIGHT, -16051943);

        // NaN is mapped to 0 explicitly, because Math.min and Math.max pass NaN through.
        float f = Float.isNaN(fraction) ? 0.0F : Math.max(0.0F, Math.min(1.0F, fraction));
        // A 54 px track at 0.5 fills 27 px.
        int fw = Math.round(barWidth * f);
        if (fw > 0) {
            g.fill(x, by, x + fw, by + BAR_HEIGHT, SecurityColours.opaque(fillRgb));
            g.fill(x, by, x + fw, by + 1, 0x55_FFFFFF); // a one-px highlight so the fill reads as lit
        }

        if (label != null) {
            // Aligned to x + width, not to the track end, so with the 10 px floor the label can
            // overlap the track.
            g.text(font, label, x + width - font.width(label), y, WidgetColours.TEXT, false);
        }
    }
}
