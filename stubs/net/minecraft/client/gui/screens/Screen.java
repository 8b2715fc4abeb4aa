// Stand-in for Minecraft's Screen: a full-window GUI with widgets, focus and input routing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A screen: a title, a size (set by {@link #init(int, int)} whenever it is shown or resized) and
 * the widgets its {@link #init()} adds. Clicks go to the first child that takes them, which then
 * gets the focus and the release; keys and characters go to the focused child; Escape closes the
 * screen and Tab moves the focus to the next active child.
 */
public abstract class Screen implements GuiEventListener {
    protected final Component title;
    protected final Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private @Nullable GuiEventListener dragging;
    private boolean screenFocused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    /** Shows this screen at {@code width} x {@code height}: the widgets are built again from scratch. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = minecraft.font;
        children.clear();
        focused = null;
        dragging = null;
        init();
    }

    /** Adds this screen's widgets. Nothing by default. */
    protected void init() {
    }

    /** Registers a widget to be drawn and to take input; returns it. */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        children.remove(widget);
        if (focused == widget) {
            setFocused(null);
        }
    }

    /** The widgets, in the order they were added. */
    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    /** The widgets that are drawn, in drawing order. */
    public List<AbstractWidget> renderables() {
        return Collections.unmodifiableList(children);
    }

    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus to {@code listener} (or nowhere), telling the old and the new one. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        this.screenFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return screenFocused;
    }

    // ---- lifecycle ----

    /** One client tick while shown. Nothing by default. */
    public void tick() {
    }

    /** Closes this screen: the client shows no screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Told when this screen stops being shown. Nothing by default. */
    public void removed() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    // ---- drawing ----

    /** Draws one frame: the contents, then the tooltip set during it. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
        g.extractTooltip();
    }

    /** Draws the widgets in the order they were added. */
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            widget.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget child : List.copyOf(children)) {
            GuiEventListener before = focused;
            if (child.mouseClicked(event, doubleClick)) {
                // A child whose click moved the focus itself (a button focusing a field) keeps that.
                if (focused == before) {
                    setFocused(child);
                }
                if (event.button() == MouseButtonEvent.BUTTON_LEFT) {
                    dragging = child;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        GuiEventListener target = dragging;
        dragging = null;
        return target != null && target.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return dragging != null && dragging.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        if (event.isCycleFocus()) {
            cycleFocus(!event.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** Moves the focus to the next (or previous) visible, active widget, wrapping around. */
    private void cycleFocus(boolean forward) {
        List<AbstractWidget> candidates = new ArrayList<>();
        for (AbstractWidget child : children) {
            if (child.isActive()) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            setFocused(null);
            return;
        }
        int at = focused instanceof AbstractWidget widget ? candidates.indexOf(widget) : -1;
        int next = at < 0 ? (forward ? 0 : candidates.size() - 1)
                : Math.floorMod(at + (forward ? 1 : -1), candidates.size());
        setFocused(candidates.get(next));
    }
}
