package za.co.weldedor.nerosecurity.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.SecurityColours;

/**
 * Small capsule labels: a level pill, the admin pill, and free-coloured tags.
 *
 * <p>Level and admin pills are at least 54 px wide, wider when the word needs it.
 */
public final class LevelPill {

    public static final int WIDTH = 54;
    public static final int HEIGHT = 11;

    private static final int PAD = 4;

    private LevelPill() {}

    /** The translated word this pill shows. */
    public static Component word(AccessLevel level) {
        return Component.translatable(level.translationKey());
    }

    public static Component adminWord() {
        return Component.translatable("access.nerosecurity.level.admin");
    }

    /** A level pill's width: the measured word, never below the 54 px floor. */
    public static int width(Font font, AccessLevel level) {
        // A 60 px word gives 68. A 30 px word still gives 54.
        return Math.max(WIDTH, font.width(word(level)) + PAD * 2);
    }

    public static int adminWidth(Font font) {
        return Math.max(WIDTH, font.width(adminWord()) + PAD * 2);
    }

    /** Draw a level pill with its top-left at {@code (x, y)}; {@code null} draws PUBLIC. Returns the width drawn. */
    public static int draw(GuiGraphicsExtractor g, Font font, int x, int y, AccessLevel level) {
        // Null falls back to PUBLIC even though the parameter is not marked nullable.
        AccessLevel l = level == null ? AccessLevel.PUBLIC : level;
        return drawPill(g, font, x, y, width(font, l), word(l), WidgetColours.pillFill(l), WidgetColours.pillText(l));
    }

    /** Draw the admin pill. Returns the width drawn. */
    public static int drawAdmin(GuiGraphicsExtractor g, Font font, int x, int y) {
        return drawPill(g, font, x, y, adminWidth(font), adminWord(),
            WidgetColours.adminFill(), WidgetColours.adminText());
    }

    /** The admin pill for an admin, else the pill of {@code level}. */
    public static int drawViewer(GuiGraphicsExtractor g, Font font, int x, int y, AccessLevel level, boolean admin) {
        // For an admin, `level` is not read, so it may be null.
        return admin ? drawAdmin(g, font, x, y) : draw(g, font, x, y, level);
    }

    /**
     * Draw a tag pill in the colour the caller chose, with ink picked from that colour by
     * {@link SecurityColours#inkFor}. At least 20 px wide. Returns the width drawn.
     */
    public static int drawTag(GuiGraphicsExtractor g, Font font, int x, int y, Component text, int fillRgb) {
        // Tags have a 20 px floor, not the 54 px floor used for level pills.
        int w = Math.max(font.width(text) + PAD * 2, 20);
        int fill = SecurityColours.opaque(fillRgb);
        // Ink is chosen from the caller's raw colour, and both fill and ink are then forced
        // opaque.
        int ink = SecurityColours.opaque(SecurityColours.inkFor(fillRgb));
        return drawPill(g, font, x, y, w, text, fill, ink);
    }

    /**
     * The centre span is full height. The 1 px end columns are one pixel short at top and bottom,
     * so the four corner pixels stay unpainted. Returns w so callers can advance their x.
     */
    private static int drawPill(GuiGraphicsExtractor g, Font font, int x, int y, int w, Component text,
                                int fill, int ink) {
        // Chamfered ends so a row of pills reads as capsules, not as "buttons".
        g.fill(x + 1, y, x + w - 1, y + HEIGHT, fill);
        g.fill(x, y + 1, x + 1, y + HEIGHT - 1, fill);
        g.fill(x + w - 1, y + 1, x + w, y + HEIGHT - 1, fill);

        // Fitted to w - 2 so the text stays clear of the end columns.
        WidgetText.drawCentredFitted(g, font, text, x + w / 2, y + 2, w - 2, ink);
        return w;
    }
}
