package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.BUTTON_TEXT_HOT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_BODY;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_EDGE;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.DISABLED_TEXT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.EDGE_HOT;
import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.TEXT;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A checkbox and its label - the form grammar for a boolean setting, read as
 * {@code [ ] label}.
 *
 * <p>A ticked box is filled in the text colour with a dark inset. The label
 * carries the meaning; the box only records it. A disabled box goes flat.</p>
 */
public class Toggle extends SecurityWidget {

    /** The checkbox is a fixed square; the label follows it. */
    public static final int BOX = 14;

    /** Box to label. */
    private static final int GAP = 5;

    private final Consumer<Boolean> onChange;
    private boolean checked;

    /**
     * @param onChange called with the <em>new</em> value when the box is
     *                 pressed; the box itself only changes through
     *                 {@link #setChecked}.
     */
    public Toggle(int x, int y, Component label, Consumer<Boolean> onChange) {
        // The width is fixed from the label at construction, so the box, gap and label are all
        // clickable. Changing the message later does not resize it.
        super(x, y, BOX + GAP + Minecraft.getInstance().font.width(label), BOX, label);
        this.onChange = onChange;
    }

    /** Show a value without firing {@code onChange}. */
    public final void setChecked(boolean checked) {
        // Works while disabled too, so the screen can show a value on a greyed-out box.
        this.checked = checked;
    }

    public final boolean checked() {
        return checked;
    }

    private void press() {
        if (!active) return;
        // Passes the inverse but leaves checked unchanged; the box moves only when the screen
        // calls setChecked.
        onChange.accept(!checked);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        press();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection keys toggle; other keys are passed on.
        if (!active || !visible || !event.isSelection()) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        press();
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        boolean hot = hot();
        int edge = !active ? DISABLED_EDGE
                : (hot ? EDGE_HOT : 0xFF2E4A5A);
        g.fill(x, y, x + BOX, y + BOX, edge);
        if (checked) {
            int fill = active ? TEXT : DISABLED_TEXT;
            g.fill(x + 1, y + 1, x + BOX - 1, y + BOX - 1, fill);
            // A dark inset on the light fill: the tick that says "on".
            g.fill(x + 4, y + 4, x + BOX - 4, y + BOX - 4, 0xFF05080D);
        } else {
            g.fill(x + 1, y + 1, x + BOX - 1, y + BOX - 1, active ? 0xFF0B1119 : DISABLED_BODY);
        }
        int text = active ? (hot ? BUTTON_TEXT_HOT : TEXT) : DISABLED_TEXT;
        // y + 3 sets the label text inside the 14px box height.
        g.text(Minecraft.getInstance().font, getMessage(), x + BOX + GAP, y + 3, text, false);
    }
}
