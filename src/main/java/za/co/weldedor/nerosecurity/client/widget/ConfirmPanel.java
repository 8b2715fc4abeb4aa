/*
 * Shows a modal confirm-or-cancel prompt over a SecurityScreen. show builds the panel and passes
 * it to the screen's openConfirm. layout wraps the title and body and places both buttons, extract
 * draws them, and the input methods consume every click and key. Either button removes the panel
 * through closeConfirm on the screen. layout must run before extract or any input, because it sets
 * the position, height, wrapped lines and button bounds those methods read.
 */
package za.co.weldedor.nerosecurity.client.widget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;

/**
 * A modal confirmation panel drawn inside a {@link SecurityScreen}, with a confirming (danger)
 * button and a Cancel button. While it is open it takes every click and key press.
 */
public final class ConfirmPanel {

    public static final int WIDTH = 220;
    public static final int MIN_HEIGHT = 72;

    private static final int PAD = 8;
    private static final int LINE = 10;
    private static final int BUTTON_H = 16;

    private final SecurityScreen<?> screen;

    private final Component title;
    private final Component body;
    private final Runnable onYes;

    private final SecurityButton yes;
    private final SecurityButton cancel;

    private int x;
    private int y;
    /**
     * Starts at MIN_HEIGHT; layout replaces it with whichever is larger, that floor or the
     * measured content height.
     */
    private int height = MIN_HEIGHT;

    private List<FormattedCharSequence> bodyLines = List.of();
    private List<FormattedCharSequence> titleLines = List.of();

    /** 1 = Cancel, the default; 0 = the confirming button. */
    private int focus = 1;

    private ConfirmPanel(SecurityScreen<?> screen, Component title, Component body, Component yesLabel, Runnable onYes) {
        this.screen = screen;
        this.title = title;
        this.body = body;
        this.onYes = onYes;

        // Both buttons start at the origin with a width of 100, and layout overwrites their
        // position and width, so they are only placed correctly once it has run.
        this.yes = SecurityButton.danger(0, 0, 100, BUTTON_H, yesLabel, b -> confirm());
        this.cancel = SecurityButton.of(0, 0, 100, BUTTON_H, Component.translatable("ui.nerosecurity.cancel"), b -> cancel());
        // With intent off, any later setHeld is a no-op, so neither button can be held inactive
        // while the panel is open.
        this.yes.setIntent(false);
        this.cancel.setIntent(false);
    }

    /** Raise the panel on {@code screen}. */
    public static ConfirmPanel show(SecurityScreen<?> screen, Component title, Component body, Component yesLabel, Runnable onYes) {
        ConfirmPanel panel = new ConfirmPanel(screen, title, body, yesLabel, onYes);
        screen.openConfirm(panel);
        return panel;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Close without acting. */
    public void cancel() {
        screen.closeConfirm(this);
    }

    private void confirm() {
        // The panel is closed before the callback runs, so onYes executes with this panel already
        // handed back to the screen.
        screen.closeConfirm(this);
        onYes.run();
    }

    // ------------------------------------------------------------------ layout

    public void layout(Font font, int screenWidth, int screenHeight) {
        int inner = WIDTH - PAD * 2;
        this.titleLines = WidgetText.wrap(font, title, inner);
        this.bodyLines = WidgetText.wrap(font, body, inner);

        // With one title line and two body lines this is 8 + 10 + 4 + 20 + 8 + 16 + 8 = 74, just
        // over the 72 floor. The 4 matches the gap extract leaves between the title and body.
        int content = PAD
                + titleLines.size() * LINE
                + 4
                + bodyLines.size() * LINE
                + PAD
                + BUTTON_H
                + PAD;
        this.height = Math.max(MIN_HEIGHT, content);

        this.x = (screenWidth - WIDTH) / 2;
        this.y = (screenHeight - height) / 2;

        // The inner 204 px, less a 6 px gap, gives 99 px for the confirming button. Cancel takes
        // the rest (here also 99), so the button row always ends at x + PAD + inner.
        int bw = (inner - 6) / 2;
        int by = y + height - PAD - BUTTON_H;
        yes.setX(x + PAD);
        yes.setY(by);
        yes.setWidth(bw);
        cancel.setX(x + PAD + bw + 6);
        cancel.setY(by);
        cancel.setWidth(inner - bw - 6);

        // On the first layout this shows the default focus, which is Cancel.
        applyFocus();
    }

    private void applyFocus() {
        yes.setFocused(focus == 0);
        cancel.setFocused(focus == 1);
    }

    // ------------------------------------------------------------------ draw

    public void extract(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int mouseX, int mouseY, float partialTick) {
        int sw = screen.width;
        int sh = screen.height;

        // Dim the whole screen behind the panel.
        g.fill(0, 0, sw, sh, WidgetColours.MODAL_DIM);

        g.fill(x - 1, y - 1, x + WIDTH + 1, y + height + 1, -2079419);
        g.fill(x, y, x + WIDTH, y + height, -16447475);
        g.fill(x + 1, y + 1, x + WIDTH - 1, y + height - 1, -15459290);

        int ty = y + PAD;
        for (FormattedCharSequence line : titleLines) {
            g.text(font, line, x + PAD, ty, WidgetColours.TEXT, false);
            ty += LINE;
        }
        ty += 4;
        for (FormattedCharSequence line : bodyLines) {
            g.text(font, line, x + PAD, ty, WidgetColours.TEXT, false);
            ty += LINE;
        }

        yes.extractRenderState(g, mouseX, mouseY, partialTick);
        cancel.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // ------------------------------------------------------------------ input

    /**
     * A click is always consumed: a click on one of the two buttons presses it, and any other click
     * goes nowhere.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (yes.mouseClicked(event, doubleClick)) {
            return true;
        }
        cancel.mouseClicked(event, doubleClick);
        return true;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            cancel();
        } else if (event.isCycleFocus() || event.isLeft() || event.isRight()) {
            // focus only holds 0 or 1, so 1 - focus toggles it, and Tab, left and right all just
            // flip between the two buttons.
            focus = 1 - focus;
            applyFocus();
        } else if (event.isSelection()) {
            (focus == 0 ? yes : cancel).keyPressed(event);
        }
        // Returns true for every key, handled or not, so the panel consumes all keyboard input
        // while it is open.
        return true;
    }

    public Component title() {
        return title;
    }
}
