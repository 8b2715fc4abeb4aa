package za.co.weldedor.nerosecurity.client.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A segmented control - {@code n} equal-width {@link SecurityButton} segments,
 * <em>one selectable at a time</em> - the pick-one counterpart to
 * {@link TabBar}.
 *
 * <p>Each segment is a real {@link SecurityButton}, so a single segment can be
 * {@link #disable disabled} with a reason, and the whole control can be
 * {@linkplain #disableAll(Component) disabled} while an edit is applying.</p>
 *
 * <p>Selection is shown through {@link SecurityButton#setSelected}; every
 * segment keeps its label, so the selection is never told by colour alone.</p>
 */
public final class Segmented implements WidgetGroup {

    private final List<SecurityButton> segments = new ArrayList<>();
    /**
     * -1 means nothing is selected yet; it never equals a segment index, so any press fires
     * onSelect until select() is called.
     */
    private int selected = -1;

    /**
     * Build {@code labels.size()} segments across {@code width} at (x, y).
     * {@code onSelect} fires with the chosen index when a segment other than
     * the current one is pressed; it does not change the selection - the
     * screen calls {@link #select} when it decides to.
     */
    public Segmented(int x, int y, int width, int height, List<Component> labels, IntConsumer onSelect) {
        // Guards the division when labels is empty; the loop then builds no segments.
        int n = Math.max(1, labels.size());
        // For example, width 100 over 3 labels gives base 33, so the segments are 33, 33 and 34
        // wide.
        int base = width / n;
        int cx = x;
        for (int i = 0; i < labels.size(); i++) {
            // The last segment absorbs the integer-division remainder so the
            // group spans `width` exactly with no gap.
            int w = (i == labels.size() - 1) ? (x + width - cx) : base;
            final int index = i;
            SecurityButton b = SecurityButton.of(cx, y, w, height, labels.get(i), btn -> {
                // Checked against the selection at press time, so pressing the segment that is
                // already current does nothing.
                if (index != selected) onSelect.accept(index);
            });
            segments.add(b);
            cx += w;
        }
    }

    /** Every segment, so the host registers them with the screen. */
    @Override
    public List<? extends SecurityWidget> widgets() {
        return Collections.unmodifiableList(segments);
    }

    /** Mark {@code index} as the current selection. */
    public void select(int index) {
        this.selected = index;
        // An out-of-range index is still stored but lights no segment, so select(-1) clears the
        // selection.
        for (int i = 0; i < segments.size(); i++) segments.get(i).setSelected(i == index);
    }

    public int selected() { return selected; }

    /** Disable one segment, with {@code why} as the reason. */
    public void disable(int index, Component why) {
        SecurityButton b = segment(index);
        if (b != null) b.disable(why);
    }

    /** Re-enable one segment. */
    public void enable(int index) {
        SecurityButton b = segment(index);
        if (b != null) b.enable();
    }

    /** Disable the whole control while an edit applies; {@link #enableAll} resumes. */
    public void disableAll(Component why) {
        segments.forEach(b -> b.disable(why));
    }

    public void enableAll() {
        segments.forEach(SecurityWidget::enable);
    }

    /** Attach (or clear, with {@code null}) the help text of one segment. */
    public void setHelp(int index, @Nullable Component help) {
        SecurityButton b = segment(index);
        if (b != null) b.setHelp(help);
    }

    public void setVisible(boolean visible) {
        // Only visibility changes here; each segment's enabled state is left alone.
        segments.forEach(b -> b.visible = visible);
    }

    @Nullable
    public SecurityButton segment(int index) {
        // Out-of-range indexes give null, so disable, enable and setHelp ignore them without
        // failing.
        return (index >= 0 && index < segments.size()) ? segments.get(index) : null;
    }
}
