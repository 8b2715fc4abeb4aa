package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.TEXT;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.GuiCompat;

/**
 * A status mark: a shape from {@link Status} plus, optionally, its word.
 *
 * <p>A shape carries <em>what</em>; the word carries it again for the player a
 * shape still does not reach.</p>
 */
public final class StatusDot {

    /** The mark's box: the shapes are drawn inside a 7px square. */
    public static final int SIZE = 7;

    /** Mark to word. */
    private static final int GAP = 4;

    /**
     * Only static drawing helpers; never instantiated.
     */
    private StatusDot() {}

    /**
     * Draw a shape plus its word, mark box at ({@code x},{@code y}). Returns the
     * width consumed.
     */
    public static int draw(GuiGraphicsExtractor g, Font font, int x, int y, Status status, @Nullable Component word) {
        // The box is drawn 1px below the text's y so the 7px mark sits level with the word.
        drawGlyph(g, x, y + 1, status);
        // A null or empty word draws only the mark, and only its 7px is reported, with no gap.
        if (word == null || word.getString().isEmpty()) return SIZE;
        g.text(font, word, x + SIZE + GAP, y, TEXT, false);
        // For example, a word 20px wide gives 7 + 4 + 20 = 31.
        return SIZE + GAP + font.width(word);
    }

    /**
     * Draw just the mark box at ({@code x}, {@code y}). {@code null} status draws
     * {@link Status#OFF} - a component with no state is not a healthy one.
     */
    public static void drawGlyph(GuiGraphicsExtractor g, int x, int y, Status status) {
        // Same rule as Status.of: a null status shows as OFF.
        Status s = status == null ? Status.OFF : status;
        drawShape(g, x, y, s.shape(), s.argb());
    }

    /**
     * Draw a shape in an arbitrary colour - for glyphs that are not a device
     * {@link Status}, such as a {@link za.co.weldedor.nerosecurity.event.SecuritySeverity}
     * dot. Same shape set, so colour is never the only thing that differs.
     */
    public static void drawShape(GuiGraphicsExtractor g, int x, int y, Status.Shape shape, int argb) {
        switch (shape) {
            case FILLED_SQUARE -> g.fill(x, y, x + SIZE, y + SIZE, argb);
            case HOLLOW_WITH_DOT -> {
                GuiCompat.outline(g, x, y, SIZE, SIZE, argb);
                // The inner dot covers x+2..x+5, a 3px square centred in the 7px outline.
                g.fill(x + 2, y + 2, x + SIZE - 2, y + SIZE - 2, argb);
            }
            case OUTLINE -> GuiCompat.outline(g, x, y, SIZE, SIZE, argb);
            case CROSS -> {
                // A 2px-wide cross in the same 7px box.
                for (int i = 0; i < SIZE; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, argb);
                    g.fill(x + SIZE - 1 - i, y + i, x + SIZE - i, y + i + 1, argb);
                    // On the last row the second pixel would fall at x+7, outside the box, so it
                    // is dropped there.
                    if (i < SIZE - 1) {
                        g.fill(x + i + 1, y + i, x + i + 2, y + i + 1, argb);
                        g.fill(x + SIZE - 2 - i, y + i, x + SIZE - 1 - i, y + i + 1, argb);
                    }
                }
            }
        }
    }
}
