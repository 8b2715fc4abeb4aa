package za.co.weldedor.nerosecurity.client.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text that never breaks a layout: one line cut to a width with an ellipsis, or wrapped to a
 * width. The cut form is paired with a tooltip by the caller ({@code overflows}) so the hidden
 * part stays reachable.
 */
public final class WidgetText {

    /** Marks a line that was cut short. */
    private static final String ELLIPSIS = "\u2026";

    private WidgetText() {}

    /** Whether {@code text} is wider than {@code maxWidth} on one line. */
    public static boolean overflows(Font font, Component text, int maxWidth) {
        return font.width(text) > maxWidth;
    }

    /**
     * {@code text} as one line no wider than {@code maxWidth}: unchanged (style kept) when it
     * fits, else its longest fitting start plus an ellipsis, in plain text. With no room even for
     * the ellipsis the line is empty.
     */
    public static FormattedCharSequence fit(Font font, Component text, int maxWidth) {
        if (!overflows(font, text, maxWidth)) {
            return text.getVisualOrderText();
        }
        int room = maxWidth - font.width(ELLIPSIS);
        if (room < 0) {
            return FormattedCharSequence.EMPTY;
        }
        // Trailing spaces would leave a gap before the ellipsis: "Open door …".
        String head = font.plainSubstrByWidth(text.getString(), room).stripTrailing();
        return Component.literal(head + ELLIPSIS).getVisualOrderText();
    }

    /** Draws {@link #fit} at {@code (x, y)} without shadow; returns the width drawn. */
    public static int drawFitted(GuiGraphicsExtractor g, Font font, Component text, int x, int y,
                                 int maxWidth, int argb) {
        FormattedCharSequence line = fit(font, text, maxWidth);
        g.text(font, line, x, y, argb, false);
        return font.width(line);
    }

    /** Draws {@link #fit} centred on {@code centreX}; returns the width drawn. */
    public static int drawCentredFitted(GuiGraphicsExtractor g, Font font, Component text, int centreX,
                                        int y, int maxWidth, int argb) {
        FormattedCharSequence line = fit(font, text, maxWidth);
        int w = font.width(line);
        g.text(font, line, centreX - w / 2, y, argb, false);
        return w;
    }

    /** {@code text} wrapped to lines no wider than {@code width} (at least 1 px). */
    public static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        return font.split(text, Math.max(1, width));
    }

    /** Draws {@link #wrap} one line every {@code lineHeight} px; returns the height used. */
    public static int drawWrapped(GuiGraphicsExtractor g, Font font, Component text, int x, int y,
                                  int width, int lineHeight, int argb) {
        List<FormattedCharSequence> lines = wrap(font, text, width);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), x, y + i * lineHeight, argb, false);
        }
        return lines.size() * lineHeight;
    }

    /**
     * Plain {@code text} word-wrapped where the first line has only {@code firstLineRoom} px (it
     * shares its row with something drawn before it) and every later line {@code maxWidth}.
     *
     * <p>A word that does not fit the short first line moves down and leaves that line empty
     * ({@code firstLineRoom} 0 always does); a word wider than a whole line is cut at the width.
     * Spaces between words are kept single; the result has at least one line.</p>
     */
    public static List<String> wrapPlain(Font font, String text, int firstLineRoom, int maxWidth) {
        int full = Math.max(1, maxWidth);
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int room = Math.min(Math.max(0, firstLineRoom), full);
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.width(joined) <= room) {
                line.setLength(0);
                line.append(joined);
                continue;
            }
            if (line.length() > 0 || room < full) {
                // Close this line (even empty: the short first line) and retry on a full one.
                lines.add(line.toString());
                line.setLength(0);
                room = full;
                if (font.width(word) <= room) {
                    line.append(word);
                    continue;
                }
            }
            // Wider than a whole line: cut it into full-width pieces, the last one stays open.
            String rest = word;
            while (font.width(rest) > room) {
                String piece = font.plainSubstrByWidth(rest, room);
                if (piece.isEmpty()) {
                    // Not even one character fits: take one anyway so the loop ends.
                    piece = rest.substring(0, rest.offsetByCodePoints(0, 1));
                }
                lines.add(piece);
                rest = rest.substring(piece.length());
            }
            line.append(rest);
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }
}
