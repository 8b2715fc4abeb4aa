// Stand-in for Minecraft's Font: a fixed-width font that measures, cuts and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A fixed-width font: every character (code point) is {@link #GLYPH_WIDTH} pixels wide, and a
 * line is {@link #lineHeight} pixels tall. Wrapping breaks at spaces and at line breaks, and cuts a
 * word that is wider than a whole line.
 */
public class Font {
    /** The advance of every character, in GUI pixels. */
    public static final int GLYPH_WIDTH = 6;

    /** The height of one line of text, in GUI pixels. */
    public final int lineHeight = 9;

    /** The width of {@code text} on one line. */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.plainText());
    }

    /** The longest start of {@code text} that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / GLYPH_WIDTH;
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * {@code text} wrapped into lines at most {@code maxWidth} wide (at least one character per
     * line): line breaks always break, words move to the next line when they do not fit, and a word
     * wider than a line is cut. Empty text gives no lines.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String plain = text == null ? "" : text.getString();
        if (plain.isEmpty()) {
            return lines;
        }
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : plain.split("\n", -1)) {
            for (String line : wrapParagraph(paragraph, perLine)) {
                lines.add(FormattedCharSequence.forward(line));
            }
        }
        return lines;
    }

    private static List<String> wrapParagraph(String paragraph, int perLine) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int lineLength = 0;
        for (String word : paragraph.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            int length = word.codePointCount(0, word.length());
            if (lineLength > 0 && lineLength + 1 + length <= perLine) {
                line.append(' ').append(word);
                lineLength += 1 + length;
                continue;
            }
            if (lineLength > 0) {
                out.add(line.toString());
                line.setLength(0);
                lineLength = 0;
            }
            String rest = word;
            while (length > perLine) {
                int cut = rest.offsetByCodePoints(0, perLine);
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut);
                length -= perLine;
            }
            line.append(rest);
            lineLength = length;
        }
        out.add(line.toString());
        return out;
    }
}
