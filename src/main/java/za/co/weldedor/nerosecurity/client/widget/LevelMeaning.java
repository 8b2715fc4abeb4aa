package za.co.weldedor.nerosecurity.client.widget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * What a level means, drawn as a level pill followed by a wrapped line of explanation.
 */
public final class LevelMeaning {

    public static final int LINE_HEIGHT = 11;

    /** The em dash the meaning text opens with. */
    private static final String DASH = "\u2014 ";

    private LevelMeaning() {}

    /** The meaning text of {@code level}; {@code null} reads as PUBLIC. */
    public static Component meaning(AccessLevel level) {
        // The parameter is not marked nullable, but null is still handled.
        return Component.translatable((level == null ? AccessLevel.PUBLIC : level).meaningKey());
    }

    /** The meaning text for an admin. */
    public static Component adminMeaning() {
        return Component.translatable("access.nerosecurity.level.admin.meaning");
    }

    /** Draw the meaning of {@code level} with no lead text. Returns the height drawn. */
    public static int draw(GuiGraphicsExtractor g, Font font, int x, int y, int maxWidth, @Nullable AccessLevel level) {
        return draw(g, font, x, y, maxWidth, null, level, false);
    }

    /**
     * Draw the meaning as a wrapped line: {@code [lead] [pill] — <meaning>}.
     *
     * @param lead  text drawn before the pill, or null
     * @param level the level to show; nothing is drawn when it is null and {@code admin} is false
     * @param admin show the admin pill and admin meaning instead of the level's
     * @return the height drawn
     */
    public static int draw(GuiGraphicsExtractor g, Font font, int x, int y, int maxWidth,
                           @Nullable Component lead, @Nullable AccessLevel level, boolean admin) {
        // Returns 0 so callers can stack rows without a gap.
        if (level == null && !admin) {
            return 0;
        }
        int cx = x;

        if (lead != null) {
            // Shifted 2 px down to line up with the pill's text, which is drawn at y + 2.
            g.text(font, lead, cx, y + 2, WidgetColours.TEXT, false);
            cx += font.width(lead) + 4;
        }

        cx += LevelPill.drawViewer(g, font, cx, y, level, admin) + 4;

        String text = DASH + (admin ? adminMeaning() : meaning(level)).getString();

        // The first line shares the row with the pill, so it only gets the room left after it.
        int firstRoom = x + maxWidth - cx;
        // Clamped at 0 so a pill running past maxWidth leaves the first line no room instead of
        // negative room.
        List<String> lines = WidgetText.wrapPlain(font, text, Math.max(0, firstRoom), maxWidth);
        int lineY = y + 2;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // An empty first line is not drawn but still counts in the height, so the text starts
            // on the row below the pill.
            if (i == 0 && line.isEmpty()) {
                continue;
            }
            g.text(font, line, i == 0 ? cx : x, lineY + i * LINE_HEIGHT, WidgetColours.TEXT, false);
        }
        // For example, three lines give 33 px.
        return lines.size() * LINE_HEIGHT;
    }
}
