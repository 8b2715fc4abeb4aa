package za.co.weldedor.nerosecurity.client.widget;

import static za.co.weldedor.nerosecurity.client.widget.WidgetColours.HINT;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A vanilla item slot frame, minus the item.
 *
 * <p>Only the socket is drawn, never an item.</p>
 *
 * <p>The frame footprint is {@link #SIZE}; the item itself sits 1px inside it, so
 * a slot's item position is {@code frame + 1}.</p>
 */
public final class SlotFrame {

    /** A 16px item cell plus its 1px border on each side. */
    public static final int SIZE = 18;

    /**
     * Only static drawing helpers; never instantiated.
     */
    private SlotFrame() {}

    /**
     * Draw the socket with its item origin at ({@code itemX}, {@code itemY}):
     * a rim around a dark interior, so the slot reads as cut <em>into</em> the
     * panel.
     */
    public static void draw(GuiGraphicsExtractor g, int itemX, int itemY) {
        // The rim spans itemX-1 to itemX+17, which is 18px, or SIZE.
        g.fill(itemX - 1, itemY - 1, itemX + 17, itemY + 17, 0xFF2A3A4D);
        // The interior is exactly the 16px item cell, so the 1px rim shows on every side.
        g.fill(itemX, itemY, itemX + 16, itemY + 16, 0xFF0B1119);
    }

    /** A caption centred over the socket. */
    public static void caption(GuiGraphicsExtractor g, Font font, int itemX, int itemY,
                               net.minecraft.network.chat.Component text) {
        // itemX + 8 is the centre of the 16px cell; the caption baseline sits 11px above the item
        // origin.
        g.centeredText(font, text, itemX + 8, itemY - 11, HINT);
    }
}
