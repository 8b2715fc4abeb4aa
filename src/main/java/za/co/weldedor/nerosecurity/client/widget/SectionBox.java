package za.co.weldedor.nerosecurity.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.GuiCompat;

/**
 * A group frame with a caption cut into its top edge.
 */
public final class SectionBox {

    private SectionBox() {}

    /**
     * Draw an outlined box over {@code (x0, y0)}–{@code (x1, y1)}, breaking the top edge behind
     * {@code caption} when one is given.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1,
                            @Nullable Component caption) {
        GuiCompat.outline(g, x0, y0, x1 - x0, y1 - y0, -14009779);
        if (caption != null) {
            // The caption is capped at the box width minus 12, leaving a 6 px margin on each side.
            int w = Math.min(font.width(caption), x1 - x0 - 12);
            // Must come after the outline: it paints over the top edge from x0 + 4 to x0 + 8 + w,
            // leaving 2 px clearance on each side of the caption.
            g.fill(x0 + 4, y0, x0 + 8 + w, y0 + 1, -15459290);
            WidgetText.drawFitted(g, font, caption, x0 + 6, y0 - 4,
                x1 - x0 - 12, WidgetColours.HINT);
        }
    }

    /** Where a box drawn at {@code y0} should put its first child. */
    public static int contentTop(int y0) {
        // 7 px below the top edge, clearing the caption that is drawn straddling it at y0 - 4.
        return y0 + 7;
    }
}
