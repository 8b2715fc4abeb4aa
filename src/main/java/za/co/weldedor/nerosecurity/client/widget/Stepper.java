package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_BODY;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_EDGE;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_TEXT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.EDGE_HOT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.TEXT;

import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A compact numeric stepper - {@code [-]}, the value, {@code [+]} in 60x16.
 *
 * <p>A click on the minus or plus zone steps the value; holding the mouse
 * button down repeats the step after {@link #REPEAT_DELAY_MS}. The left and
 * right arrow keys step too. The value stays within its range.</p>
 *
 * <p>Every change <em>debounces</em>: a click, key or held repeat only moves
 * the displayed value, and the change fires once after
 * {@link #DEBOUNCE_TICKS} of quiet. {@link #setValue} is ignored mid-pending
 * so the round-trip echo of the change you just made cannot snap the control
 * back under the player.</p>
 */
public class Stepper extends SecurityWidget {

    /** Preferred footprint. */
    public static final int WIDTH = 60;
    /**
     * Used by the super constructor below, so every Stepper is 60x16 regardless of any layout.
     */
    public static final int HEIGHT = 16;

    /** Ticks of quiet before a pending change fires. */
    public static final int DEBOUNCE_TICKS = 10;

    /** Held -/+ starts repeating after this many ms. */
    public static final long REPEAT_DELAY_MS = 400L;

    /** Each end zone's width. */
    private static final int ZONE = 16;

    private final IntConsumer onChange;
    private int min;
    private int max;
    private int value;

    /**
     * Set when the shown value moves and cleared when onChange fires; while set, setValue is
     * ignored.
     */
    private boolean pending;
    /**
     * Counts ticks since the last step, and is reset by every step, even one that hits a limit.
     */
    private int quietTicks;
    private int holding; // -1 / 0 / +1
    /**
     * Wall-clock milliseconds at the press that started the hold.
     */
    private long holdStart;

    public Stepper(int x, int y, int min, int max, IntConsumer onChange) {
        super(x, y, WIDTH, HEIGHT, Component.empty());
        this.onChange = onChange;
        setRange(min, max);
        // setRange has already clamped the default 0; the value then starts at min, without firing
        // onChange.
        this.value = this.min;
    }

    /** Set the bounds; the current value re-clamps into them. */
    public final void setRange(int min, int max) {
        // Reversed bounds are swapped, so setRange(10, 0) gives the range 0..10.
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        // A re-clamp here neither marks pending nor fires onChange.
        this.value = clamp(this.value);
    }

    /**
     * Show {@code value}. Ignored while a change is pending or being repeated,
     * so a round-trip echo cannot fight the user; clamped into range otherwise.
     */
    public final void setValue(int value) {
        if (this.pending || this.holding != 0) return;
        this.value = clamp(value);
    }

    public final int value() { return value; }

    /** A change is in flight and will fire on the quiet tick. */
    public final boolean isPending() { return pending; }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private void step(int delta) {
        // A step at a limit changes nothing and sets no pending flag.
        int next = clamp(value + delta);
        if (next != value) {
            value = next;
            pending = true;
        }
        // The quiet count restarts even when the value did not move, so repeated presses at a
        // limit delay a pending fire.
        quietTicks = 0;
    }

    /**
     * Step size for a click or key: shift moves {@code 5}, plain moves
     * {@code 1}. A held repeat always steps one unit.
     */
    private static int amount(boolean shift) {
        // Shift steps are clamped too: at 98 with max 100, shift-plus lands on 100.
        return shift ? 5 : 1;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double local = event.x() - getX();
        // Only the outer 16px at each end step the value; with width 60 that is local 0..15 and
        // 44..59. A click on the middle does nothing.
        int dir = local < ZONE ? -1 : (local >= getWidth() - ZONE ? 1 : 0);
        if (dir != 0) {
            step(dir * amount(event.hasShiftDown()));
            holding = dir;
            holdStart = System.currentTimeMillis();
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        holding = 0;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys other than left and right fall through unhandled, so the screen still gets them.
        if (!active || !visible) return false;
        if (!event.isLeft() && !event.isRight()) return false;
        step((event.isRight() ? 1 : -1) * amount(event.hasShiftDown()));
        return true;
    }

    @Override
    public void tick() {
        if (holding != 0) {
            // The hold is checked against the mouse itself each tick, so it ends even if onRelease
            // never reaches this widget, and it also ends once the widget is disabled.
            boolean stillHeld = active && Minecraft.getInstance().mouseHandler.isLeftPressed();
            if (stillHeld) {
                // After the delay, the repeat steps one unit per tick, not per millisecond.
                if (System.currentTimeMillis() - holdStart >= REPEAT_DELAY_MS) step(holding);
            } else {
                holding = 0;
            }
        }
        // Fires only once no button is held and DEBOUNCE_TICKS quiet ticks have passed; only the
        // final value is sent, never the values in between.
        if (pending && holding == 0 && ++quietTicks >= DEBOUNCE_TICKS) {
            pending = false;
            quietTicks = 0;
            onChange.accept(value);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean on = active;
        int edge = !on ? DISABLED_EDGE
                : (isFocused() ? EDGE_HOT : 0xFF2E4A5A);
        g.fill(x, y, x + w, y + h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, on ? 0xFF0B1119 : DISABLED_BODY);

        // Minus/plus zones light on hover; a zone at its limit draws flat.
        boolean overMinus = on && isHovered() && mouseX < x + ZONE;
        boolean overPlus = on && isHovered() && mouseX >= x + w - ZONE;
        // Each zone is ZONE-1 wide and inset 1px, so the edge fill shows around it.
        zone(g, x + 1, y + 1, ZONE - 1, h - 2, on && value > min, overMinus);
        zone(g, x + w - ZONE, y + 1, ZONE - 1, h - 2, on && value < max, overPlus);

        // Glyphs drawn, not typed: no font dependence, no glyph coverage gap.
        int ink = on ? TEXT : DISABLED_TEXT;
        int cy = y + h / 2;
        int mx = x + ZONE / 2;
        // The minus is a 6x2 bar centred in the left zone; it greys out at min even when the
        // widget is enabled.
        g.fill(mx - 3, cy - 1, mx + 3, cy + 1, on && value > min ? ink : DISABLED_TEXT);
        int px = x + w - ZONE / 2;
        int plusInk = on && value < max ? ink : DISABLED_TEXT;
        g.fill(px - 3, cy - 1, px + 3, cy + 1, plusInk);
        // A 2x6 bar crossing the 6x2 bar forms the plus, which greys out at max.
        g.fill(px - 1, cy - 3, px + 1, cy + 3, plusInk);

        // (h - 8) / 2 centres an 8px text line: (16 - 8) / 2 = 4.
        g.centeredText(Minecraft.getInstance().font, Component.literal(Integer.toString(value)),
                x + w / 2, y + (h - 8) / 2, ink);
    }

    private static void zone(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hover) {
        int body = !enabled ? DISABLED_BODY
                : (hover ? 0xFF16344A : 0xFF0C1E2B);
        g.fill(x, y, x + w, y + h, body);
    }
}
