package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_TEXT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.HINT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.TEXT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The screen's section selector: a row of tabs, one lit at a time.
 *
 * <p>A tab's <em>body</em> is rendered by the screen, not the bar: the bar
 * only answers "which one is selected" and routes the press. That keeps each
 * section's widgets registered with the screen's own lifecycle.</p>
 *
 * <p>Drawn by hand rather than as {@link SecurityButton}s: a tab strip has
 * exactly one <em>selected</em> tab, marked by an underline.</p>
 */
public final class TabBar implements WidgetGroup {

    /** Default tab width. */
    public static final int TAB_WIDTH = 64;

    /** Tab height. */
    public static final int TAB_HEIGHT = 14;

    private final List<Tab> tabs = new ArrayList<>();
    private final IntConsumer onSelect;

    /**
     * Starts at 0, so the first tab is lit before any select() call and onSelect does not fire for
     * it.
     */
    private int selected;

    /** Tabs at the default {@link #TAB_WIDTH}. */
    public TabBar(int x, int y, List<Component> labels, IntConsumer onSelect) {
        this(x, y, TAB_WIDTH, labels, onSelect);
    }

    /**
     * @param x        the leftmost tab's x.
     * @param tabWidth each tab's width.
     */
    public TabBar(int x, int y, int tabWidth, List<Component> labels, IntConsumer onSelect) {
        this.onSelect = onSelect;
        for (int i = 0; i < labels.size(); i++) {
            // Tabs sit edge to edge with no gap; for example, 3 tabs at 64px span 192px from x.
            Tab tab = new Tab(x + i * tabWidth, y, tabWidth, i, labels.get(i));
            // A tab only means "current"; it does not use the button intent.
            tab.setIntent(false);
            tabs.add(tab);
        }
    }

    /** The tab widgets, for the screen to register. */
    @Override
    public List<? extends SecurityWidget> widgets() {
        return Collections.unmodifiableList(tabs);
    }

    /** Light tab {@code index}. Does <em>not</em> fire {@code onSelect} -
     * a restore has to move the strip without re-routing the body. */
    public void select(int index) {
        // No range check; an out-of-range index lights no tab.
        this.selected = index;
    }

    public int selected() {
        return selected;
    }

    /** Grey out a tab, with {@code why} as the reason. */
    public void disable(int index, Component why) {
        Tab t = tab(index);
        if (t != null) t.disable(why);
    }

    /** Re-arm a previously disabled tab. */
    public void enable(int index) {
        Tab t = tab(index);
        if (t != null) t.enable();
    }

    @Nullable
    private Tab tab(int index) {
        // Out-of-range indexes give null, so disable and enable ignore them.
        return (index >= 0 && index < tabs.size()) ? tabs.get(index) : null;
    }

    /** One tab of the bar; the bar positions and sizes it. */
    private final class Tab extends SecurityWidget {

        private final int index;

        Tab(int x, int y, int w, int index, Component label) {
            super(x, y, w, TAB_HEIGHT, label);
            this.index = index;
        }

        private void press() {
            // A disabled tab, or the tab already lit, does nothing. onSelect does not move the
            // underline; the screen must call select().
            if (!active || index == TabBar.this.selected) return;
            TabBar.this.onSelect.accept(index);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            press();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Only selection keys press a tab; any other key is passed on.
            if (!active || !visible || !event.isSelection()) return false;
            playDownSound(Minecraft.getInstance().getSoundManager());
            press();
            return true;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            boolean isSelected = index == TabBar.this.selected;
            boolean hot = hot();

            // The tab under the cursor gets a body fill, so hover is not told
            // by label colour alone.
            if (hot && !isSelected) {
                // The selected tab never gets the hover fill, so its underline stays the only mark
                // on it.
                g.fill(x, y, x + w, y + h, 0xFF16344A);
            }

            int text = !active ? DISABLED_TEXT
                    : (isSelected || hot ? TEXT : HINT);
            // The label is fitted to w - 4, leaving a 2px margin on each side.
            WidgetText.drawCentredFitted(g, Minecraft.getInstance().font, getMessage(), x + w / 2, y + 3, w - 4, text);

            // The underline is the selection mark that survives without colour.
            if (isSelected) {
                // The underline is 2px tall along the bottom, inset 4px from each side.
                g.fill(x + 4, y + h - 2, x + w - 4, y + h, TEXT);
            }
        }
    }
}
