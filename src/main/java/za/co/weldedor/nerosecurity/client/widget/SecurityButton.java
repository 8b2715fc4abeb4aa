package za.co.weldedor.nerosecurity.client.widget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import za.co.weldedor.nerosecurity.client.GuiCompat;

/**
 * A pressable button. It can be marked as dangerous (red) or as selected, and presses by click or
 * by the selection key.
 */
public class SecurityButton extends SecurityWidget {

    private final Consumer<SecurityButton> onPress;

    private boolean danger;
    private boolean selected;

    public SecurityButton(int x, int y, int width, int height, Component label, Consumer<SecurityButton> onPress) {
        super(x, y, width, height, label);
        this.onPress = onPress;
    }

    public static SecurityButton of(int x, int y, int width, int height, Component label,
                                    Consumer<SecurityButton> onPress) {
        return new SecurityButton(x, y, width, height, label, onPress);
    }

    /** A destructive button, drawn in red. */
    public static SecurityButton danger(int x, int y, int width, int height, Component label,
                                        Consumer<SecurityButton> onPress) {
        SecurityButton b = new SecurityButton(x, y, width, height, label, onPress);
        b.danger = true;
        return b;
    }

    public final SecurityButton setDanger(boolean danger) {
        this.danger = danger;
        return this;
    }

    public final boolean isDanger() {
        return danger;
    }

    /** Show the button as the currently selected value. */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    /** Run the press — what {@link #onClick} and {@link #keyPressed} both land on. */
    public void press() {
        if (active) {
            onPress.accept(this);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        press();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only the selection key presses. Other keys return false so they can reach other
        // handlers.
        if (!active || !visible || !event.isSelection()) {
            return false;
        }
        // The sound plays before the press callback runs.
        playDownSound(Minecraft.getInstance().getSoundManager());
        press();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean hot = hot();

        int edge;
        int body;
        // The inactive look overrides both danger and selected.
        if (!active) {
            edge = WidgetColours.DISABLED_EDGE;
            body = WidgetColours.DISABLED_BODY;
        } else if (danger) {
            edge = -2079419;
            body = hot ? WidgetColours.DANGER_HOT : -12971498;
        } else {
            // The edge brightens when the button is hot or selected. For the body, selected takes
            // priority over hover.
            edge = !hot && !selected ? -13743526 : WidgetColours.EDGE_HOT;
            body = selected ? WidgetColours.SELECTED_BODY : hot ? -15322038 : -15983061;
        }

        g.fill(x, y, x + w, y + h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
        // A faint one-px highlight along the top.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 587202559);
        if (danger && active && hot) {
            // A second red rim marks a hovered danger button.
            GuiCompat.outline(g, x + 1, y + 1, w - 2, h - 2, -2079419);
        }

        // White text when hot or selected, dimmer text otherwise, and grey text while inactive.
        int text = !active ? WidgetColours.DISABLED_TEXT : !hot && !selected ? WidgetColours.BUTTON_TEXT : WidgetColours.BUTTON_TEXT_HOT;
        extractLabel(g, Minecraft.getInstance().font, x, y, w, h, text);
    }

    /** Draw the label on one line, fitted to the button and centred in it. */
    protected void extractLabel(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int colour) {
        // Vertical centring assumes 8 px glyphs: for h = 16 the text sits at y + 4.
        WidgetText.drawCentredFitted(g, font, getMessage(), x + w / 2, y + (h - 8) / 2, w - 4, colour);
    }
}
