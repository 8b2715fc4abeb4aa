// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu, with a panel, its slots and labels.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/**
 * A screen showing a menu: a panel of {@link #imageWidth} x {@link #imageHeight} centred on the
 * screen (its top-left is {@link #leftPos}, {@link #topPos}), the items in the menu's active slots
 * and the labels, which are drawn relative to the panel. A left click no widget takes goes to the
 * slot under the mouse (with Shift: a quick move). Each tick reaches {@link #containerTick()};
 * closing closes the player's container, and leaving the screen tells the menu.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth,
            int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.literal("Inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    /** Centres the panel. */
    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public final void tick() {
        containerTick();
    }

    /** One client tick while shown. Nothing by default. */
    protected void containerTick() {
    }

    /** Draws the widgets, then the items in the active slots and the labels, both relative to the panel. */
    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractContents(g, mouseX, mouseY, partialTick);
        g.pushOffset(leftPos, topPos);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                g.item(font, slot.getItem(), slot.x, slot.y);
            }
        }
        extractLabels(g, mouseX - leftPos, mouseY - topPos);
        g.popOffset();
    }

    /** Draws the title and the player inventory's name, relative to the panel. */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** A left click the widgets leave goes to the active slot under the mouse: the server's menu takes it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() != MouseButtonEvent.BUTTON_LEFT || minecraft.gameMode == null) {
            return false;
        }
        for (Slot slot : menu.slots) {
            double x = event.x() - leftPos - slot.x;
            double y = event.y() - topPos - slot.y;
            if (slot.isActive() && x >= 0 && y >= 0 && x < 16 && y < 16) {
                minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, event.button(),
                        event.hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        return false;
    }

    /** Host: the screen position {x, y} of the middle of menu slot {@code index}. */
    public int[] slotCentre(int index) {
        Slot slot = menu.getSlot(index);
        return new int[] {leftPos + slot.x + 8, topPos + slot.y + 8};
    }

    /** Closes the player's container, then the screen. */
    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    /** Tells the menu the player left it. */
    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
        super.removed();
    }
}
