package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.HINT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.TEXT;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.client.screen.Ages;
import za.co.weldedor.nerosecurity.client.screen.monitor.MonitorText;
import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * A fixed-pitch list of sentence rows.
 *
 * <p>Each row is dot (by {@link SecuritySeverity}) + one wrapped sentence.
 * An event's sentence is composed from a translated row template filled with
 * the phrase from {@link EventPhrases} and the actor and position from
 * {@code MonitorText}.</p>
 *
 * <p>Rows wrap but do not truncate: a sentence keeps every word, the row just
 * grows a second line (pitch stays 11). {@link #scroll(int)} moves in lines;
 * the list never paints outside its rect.</p>
 */
public final class SentenceList implements ScrollRegion {

    /** Vertical pitch and height of one row. */
    public static final int LINE_HEIGHT = 11;

    /** Dot column width + gap before the sentence. */
    private static final int MARK = 7;
    /**
     * The text column starts MARK + MARK_GAP = 12px right of x, and textWidth() is width minus
     * those 12px.
     */
    private static final int MARK_GAP = 5;

    /** One row's content. The optional {@code suffix} is appended to the
     *  sentence in a muted colour. */
    public record Row(SecuritySeverity severity, net.minecraft.network.chat.Component text,
                      @Nullable net.minecraft.network.chat.Component suffix) {
        /**
         * A row built this way has no suffix.
         */
        public Row(SecuritySeverity severity, net.minecraft.network.chat.Component text) { this(severity, text, null); }
        public @Nullable net.minecraft.network.chat.Component suffix() { return suffix; }
    }

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * Starts empty and is never null, so extract and layout need no null check.
     */
    private List<Row> rows = List.of();
    private @Nullable Component empty;
    /**
     * Index of the first visible wrapped line, not of a row; it stays within
     * 0..totalLines()-visibleLines().
     */
    private int scroll;

    public SentenceList(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Compose a sentence row from an event, with {@code extraSeconds}
     *  (never negative) folded into the age. */
    public static Row event(AnonymousEvent event, long extraSeconds) {
        net.minecraft.network.chat.Component sentence = net.minecraft.network.chat.Component.translatable(
                "monitor.nerosecurity.row",
                EventPhrases.phrase(event.type()),
                MonitorText.actor(event.actorKind()),
                MonitorText.position(event.devicePos()),
                Ages.ago(event.agoSeconds() + Math.max(0, extraSeconds)));
        return new Row(event.severity(), sentence);
    }

    public void setRows(List<Row> rows) {
        // A null list counts as empty. List.copyOf takes a snapshot, so later changes to the
        // caller's list are not shown, and null elements are rejected.
        this.rows = rows == null ? List.of() : List.copyOf(rows);
        // Clamp a now-too-far scroll (a refreshed list may be shorter).
        scroll = Math.min(scroll, Math.max(0, totalLines() - visibleLines()));
    }

    public void setEmpty(@Nullable Component empty) {
        this.empty = empty;
    }

    /** The current rows, read-only. */
    public List<Row> rows() {
        // This is the List.copyOf snapshot or List.of(), so callers cannot modify it.
        return rows;
    }

    /** Lines that fit in the rect. */
    public int visibleLines() {
        // Never below 1, even when height is under 11; for example, height 50 gives 4 lines.
        return Math.max(1, height / LINE_HEIGHT);
    }

    private int textWidth() {
        return width - MARK - MARK_GAP;
    }

    private List<List<FormattedCharSequence>> layout(Font font) {
        List<List<FormattedCharSequence>> out = new ArrayList<>(rows.size());
        for (Row row : rows) {
            // Sentence + muted suffix wrap together as one text.
            net.minecraft.network.chat.Component text = row.suffix() == null ? row.text()
                    : row.text().copy().append(" ").append(row.suffix().copy().withColor(0x8DA0B4));
            out.add(WidgetText.wrap(font, text, textWidth()));
        }
        return out;
    }

    /** Total wrapped lines across all rows - the scrollable extent. Set by
     *  {@link #extract} (wrapping needs a font); two-line rows exist, so this
     *  is computed at paint time and remembered. */
    private int lastLineCount = -1;

    private int totalLines() {
        return Math.max(0, lastLineCount);
    }

    public boolean canScrollUp() {
        return scroll > 0;
    }

    public boolean canScrollDown() {
        // Uses the line count from the last paint, so before any paint this is always false.
        return scroll < totalLines() - visibleLines();
    }

    public void scroll(int lines) {
        // For example, 10 lines with 4 visible allow scroll values from 0 to 6; any larger step
        // stops at 6.
        scroll = Math.max(0, Math.min(scroll + lines, Math.max(0, totalLines() - visibleLines())));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // The wheel is claimed only inside the rect; returning false leaves it for other regions.
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return false;
        // A positive scrollY moves up one line; any other value moves down one line.
        scroll(scrollY > 0 ? -1 : 1);
        return true;
    }

    public void extract(GuiGraphicsExtractor g, Font font) {
        if (rows.isEmpty()) {
            // An empty list resets the line count, so the scroll marks and canScrollDown() turn
            // off.
            lastLineCount = 0;
            if (empty != null) {
                WidgetText.drawWrapped(g, font, empty, x, y + 1, width, LINE_HEIGHT, HINT);
            }
            return;
        }
        List<List<FormattedCharSequence>> wrapped = layout(font);
        int total = 0;
        for (List<FormattedCharSequence> lines : wrapped) total += lines.size();
        lastLineCount = total;
        // Clamps again with this frame's count, since setRows clamped against the count from the
        // previous paint.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - visibleLines())));

        int line = 0; // absolute line index across all rows
        int drawn = 0;
        int max = visibleLines();
        for (int r = 0; r < wrapped.size() && drawn < max; r++) {
            List<FormattedCharSequence> lines = wrapped.get(r);
            for (int i = 0; i < lines.size() && drawn < max; i++, line++) {
                // Lines above the scroll offset are skipped. A row scrolled halfway out shows its
                // second line with no dot.
                if (line < scroll) continue;
                int ly = y + drawn * LINE_HEIGHT;
                if (i == 0) {
                    // Dot on the row's first line; mark column spans MARK.
                    SecuritySeverity sev = rows.get(r).severity();
                    // The 7px mark sits 1px below the line top, inside the 11px pitch.
                    StatusDot.drawShape(g, x, ly + 1,
                            WidgetColours.severityShape(sev), WidgetColours.severity(sev));
                }
                g.text(font, lines.get(i), x + MARK + MARK_GAP, ly, TEXT, false);
                drawn++;
            }
        }
        // Thin scroll marks at the right edge while there is more above/below.
        if (canScrollUp()) g.fill(x + width - 5, y, x + width - 1, y + 1, HINT);
        // Drawn after the clamp above, so the marks match what this frame shows.
        if (canScrollDown()) g.fill(x + width - 5, y + height - 1, x + width - 1, y + height, HINT);
    }
}
