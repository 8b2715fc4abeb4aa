// Stand-in for Minecraft's GuiGraphicsExtractor: draws a GUI frame onto a headless image and records its texts.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One GUI frame. Fills and text are painted (alpha-blended) onto a {@link BufferedImage} of the GUI
 * size times {@link #scale()}, and every text drawn is recorded with its GUI position, so the host
 * can print a screen's texts and save the frame as PNG. Drawing runs in call order; a later
 * {@link #nextStratum() stratum} paints above the earlier ones. The tooltip set during the frame is
 * drawn last, by {@link #extractTooltip()}.
 */
public class GuiGraphicsExtractor {
    /** One text drawn: where (GUI pixels), how wide, its colour, its stratum, and whether a tooltip drew it. */
    public record DrawnText(String text, int x, int y, int width, int argb, int stratum, boolean tooltip) {
        @Override
        public String toString() {
            return (tooltip ? "tooltip " : "") + "(" + x + "," + y + ") \"" + text + "\"";
        }
    }

    /** One item stack drawn at a GUI position (its 16x16 cell's top-left). */
    public record DrawnItem(ItemStack stack, int x, int y) {
    }

    private record Tooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_BORDER = 0x505000FF;

    private final int width;
    private final int height;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final Deque<int[]> offsets = new ArrayDeque<>();
    private int offsetX;
    private int offsetY;
    private int stratum;
    private int fills;
    private @Nullable Tooltip tooltip;
    /** False once drawing glyphs with an AWT font failed (no fonts on this machine): glyphs become blocks. */
    private static volatile boolean fontsWork = true;

    /** A frame of {@code width} x {@code height} GUI pixels, each drawn as 2x2 image pixels. */
    public GuiGraphicsExtractor(int width, int height) {
        this(width, height, 2);
    }

    /** A frame of {@code width} x {@code height} GUI pixels, each drawn as {@code scale} x {@code scale} image pixels. */
    public GuiGraphicsExtractor(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = Math.max(1, scale);
        this.image = new BufferedImage(width * this.scale, height * this.scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public int scale() {
        return scale;
    }

    // ---- drawing ----

    /** Fills the box from (x0, y0) to (x1, y1), exclusive, with {@code argb} blended over what is there. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int left = Math.min(x0, x1) + offsetX;
        int right = Math.max(x0, x1) + offsetX;
        int top = Math.min(y0, y1) + offsetY;
        int bottom = Math.max(y0, y1) + offsetY;
        if (left == right || top == bottom) {
            return;
        }
        fills++;
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(left * scale, top * scale, (right - left) * scale, (bottom - top) * scale);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        text(font, FormattedCharSequence.forward(text == null ? "" : text), x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text == null ? "" : text.getString(), x, y, argb, shadow);
    }

    /** Draws {@code text} with its top-left at (x, y); a run with its own colour keeps the call's alpha. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        drawText(font, text, x, y, argb, shadow, false);
    }

    /** Draws {@code text} centred on {@code centreX}. */
    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        centeredText(font, text == null ? "" : text.getString(), centreX, y, argb);
    }

    public void centeredText(Font font, String text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    /** Starts a new stratum: everything drawn from now on lies above what was drawn before. */
    public void nextStratum() {
        stratum++;
    }

    /** Shows {@code lines} as this frame's tooltip near (x, y); the last one set in a frame wins. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        tooltip = new Tooltip(font, List.copyOf(lines), x + offsetX, y + offsetY);
    }

    /** Draws an item stack's cell at (x, y): a swatch from its item's id, and its count when above one. */
    public void item(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        items.add(new DrawnItem(stack.copy(), x + offsetX, y + offsetY));
        int swatch = 0xFF000000 | (String.valueOf(stack.getItem()).hashCode() & 0x7F7F7F) | 0x404040;
        fill(x + 1, y + 1, x + 15, y + 15, swatch);
        if (stack.getCount() > 1) {
            String count = Integer.toString(stack.getCount());
            text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    /** Moves everything drawn until the matching {@link #popOffset()} by (dx, dy). */
    public void pushOffset(int dx, int dy) {
        offsets.push(new int[] {offsetX, offsetY});
        offsetX += dx;
        offsetY += dy;
    }

    public void popOffset() {
        int[] previous = offsets.pop();
        offsetX = previous[0];
        offsetY = previous[1];
    }

    /** Draws the tooltip set this frame, if any, above everything else, and clears it. */
    public void extractTooltip() {
        Tooltip tip = tooltip;
        tooltip = null;
        if (tip == null || tip.lines().isEmpty()) {
            return;
        }
        nextStratum();
        int w = 0;
        for (FormattedCharSequence line : tip.lines()) {
            w = Math.max(w, tip.font().width(line));
        }
        int h = tip.lines().size() * 10 - 2;
        int x = tip.x() + 12;
        int y = tip.y() - 12;
        if (x + w + 4 > width) {
            x = Math.max(4, tip.x() - 16 - w);
        }
        y = Math.max(4, Math.min(y, height - h - 4));
        int savedX = offsetX;
        int savedY = offsetY;
        offsetX = 0;
        offsetY = 0;
        fill(x - 3, y - 3, x + w + 3, y + h + 3, TOOLTIP_BACKGROUND);
        fill(x - 3, y - 3, x + w + 3, y - 2, TOOLTIP_BORDER);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, TOOLTIP_BORDER);
        for (int i = 0; i < tip.lines().size(); i++) {
            drawText(tip.font(), tip.lines().get(i), x, y + i * 10, 0xFFFFFFFF, true, true);
        }
        offsetX = savedX;
        offsetY = savedY;
    }

    private void drawText(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow,
            boolean inTooltip) {
        String plain = text.plainText();
        int ax = x + offsetX;
        int ay = y + offsetY;
        texts.add(new DrawnText(plain, ax, ay, font.width(plain), argb, stratum, inTooltip));
        if (plain.isEmpty()) {
            return;
        }
        int alpha = argb & 0xFF000000;
        int cx = ax;
        for (FormattedCharSequence.Run run : text.runs()) {
            int colour = run.rgb() == null ? argb : alpha | run.rgb();
            if (shadow) {
                paintGlyphs(run.text(), cx + 1, ay + 1, (colour & 0xFF000000) | ((colour & 0xFCFCFC) >> 2));
            }
            paintGlyphs(run.text(), cx, ay, colour);
            cx += font.width(run.text());
        }
    }

    /** Paints characters one per {@link Font#GLYPH_WIDTH} cell, top-left at GUI (x, y). */
    private void paintGlyphs(String text, int x, int y, int argb) {
        graphics.setColor(new Color(argb, true));
        if (fontsWork) {
            try {
                graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8 * scale));
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                int i = 0;
                for (int offset = 0; offset < text.length(); i++) {
                    int cp = text.codePointAt(offset);
                    graphics.drawString(new String(Character.toChars(cp)),
                            (x + i * Font.GLYPH_WIDTH) * scale, (y + 7) * scale);
                    offset += Character.charCount(cp);
                }
                return;
            } catch (Throwable noFonts) {
                fontsWork = false;
            }
        }
        int i = 0;
        for (int offset = 0; offset < text.length(); i++) {
            int cp = text.codePointAt(offset);
            if (!Character.isWhitespace(cp)) {
                graphics.fillRect((x + i * Font.GLYPH_WIDTH) * scale, (y + 1) * scale, 4 * scale, 6 * scale);
            }
            offset += Character.charCount(cp);
        }
    }

    // ---- what was drawn ----

    /** Every text drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** Every item stack drawn so far, in drawing order. */
    public List<DrawnItem> items() {
        return Collections.unmodifiableList(items);
    }

    /** How many non-empty fills were drawn. */
    public int fillCount() {
        return fills;
    }

    /** The non-tooltip text equal to {@code text} in the highest stratum (the last drawn on a tie), or null. */
    public @Nullable DrawnText findText(String text) {
        DrawnText found = null;
        for (DrawnText drawn : texts) {
            if (!drawn.tooltip() && drawn.text().equals(text)
                    && (found == null || drawn.stratum() >= found.stratum())) {
                found = drawn;
            }
        }
        return found;
    }

    public BufferedImage image() {
        return image;
    }

    /** Writes the frame as a PNG file, making its folder when missing. */
    public void savePng(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(image, "png", file.toFile());
    }
}
