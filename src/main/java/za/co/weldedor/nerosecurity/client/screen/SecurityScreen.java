package za.co.weldedor.nerosecurity.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.widget.ConfirmPanel;
import za.co.weldedor.nerosecurity.client.widget.Feedback;
import za.co.weldedor.nerosecurity.client.widget.ScrollRegion;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.SecurityWidget;
import za.co.weldedor.nerosecurity.client.widget.SlotFrame;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetGroup;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * Base screen for every N-E-R-O Security block-GUI: the whole family shares one hull, and every
 * control is one of the shared {@code client/widget} components.
 *
 * <p>The hull is a machined bezel: a dark outer edge, the panel face, and an inner face inset by
 * one pixel. The title slot holds the live title (and may be relabelled); the close affordance is
 * a drawn cross, not a text box.
 *
 * <p>Subclasses own only structural decisions - panel size, an optional subtitle, and their
 * widget groups ({@link #initWidgets()}).
 *
 * <p>This screen is also the client half of the authority rule: after an intent is sent, widgets
 * are held until the server answers with a fresh snapshot, which
 * {@link #sendIntent(CustomPacketPayload)} + {@link #pollSnapshot()} enforce together. Every
 * concrete screen gets "send and wait" by routing its intents through
 * {@link #sendIntent(CustomPacketPayload)} instead of {@link Services#NETWORK} directly.
 *
 * <p>Escape closes through the vanilla {@code keyPressed} path, which reaches {@link #onClose()}
 * just as the close button does.
 */
public abstract class SecurityScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    // -- The declared vertical regions. Every sizing decision starts here.
    /** The side margin every row in the panel shares. */
    public static final int PAD = 8;
    /** The top region: title, and subtitle where a screen has one. */
    public static final int TITLE_Y = 6;
    /** The second line of the top region, for screens carrying a subtitle. */
    public static final int SUBTITLE_Y = 17;
    /** Where the body begins: the first group's region top. */
    public static final int BODY_Y = 30;
    /** The feedback bar: a thin strip at the bottom of the panel, inside the hull. */
    public static final int FOOTER_HEIGHT = 14;
    /** The player strip, drawn below the panel: three inventory rows plus the hotbar. */
    public static final int INVENTORY_HEIGHT = 96;
    /**
     * For panelHeight 80: label at 84, rows at 94, 112 and 130, and the rows end at 148.
     */
    public static final int INVENTORY_LABEL_OFFSET = 4;  // label y = panelHeight + 4
    public static final int INVENTORY_ROWS_OFFSET = 14;  // rows y  = panelHeight + 14 (18 spacing)
    /**
     * 14 + 3 x 18 = 68, so the hotbar at 72 leaves a 4 px gap, and its 18 px end at 90, inside the
     * 96 px strip.
     */
    public static final int HOTBAR_OFFSET = 72;          // hotbar y = panelHeight + 72 (4px gap)

    private static final int CLOSE_SIZE = 11;
    private static final int TOOLTIP_WIDTH = 200;
    /** Where the frame parks the cursor while a modal is up, so nothing BEHIND it reads as hovered. */
    private static final int OFFSCREEN = -100_000;

    private final int panelWidth;
    private final int panelHeight;
    private final boolean showInventory;
    private final @Nullable LongSupplier versionSource;
    private final List<ScrollRegion> scrollRegions = new ArrayList<>();

    private Component titleLine;
    private @Nullable Component subtitle;
    private @Nullable Feedback feedback;
    private boolean frameSlots = true;

    /**
     * Long.MIN_VALUE is the "none" sentinel for both fields, so a version source must never report
     * Long.MIN_VALUE: a first snapshot with that value is never seen, and waiting on it never
     * starts a hold.
     */
    private long seenVersion = Long.MIN_VALUE;
    private long awaitingVersion = Long.MIN_VALUE;
    private int awaitTicks;

    private @Nullable ConfirmPanel confirm;
    private int frameMouseX, frameMouseY;

    /**
     * @param panelWidth    structural panel width
     * @param panelHeight   structural panel height (title bar through each body-group band)
     * @param showInventory extend {@code imageHeight} to the player rows + hotbar
     * @param versionSource the menu's live snapshot version, or null for a menu that has no
     *                      snapshot-ack channel (the awaiter then never engages)
     */
    protected SecurityScreen(T menu, Inventory playerInventory, Component title,
                             int panelWidth, int panelHeight, boolean showInventory,
                             @Nullable LongSupplier versionSource) {
        // imageHeight includes the player strip, so the hull drawn from imageHeight covers it too.
        super(menu, playerInventory, title, panelWidth,
                panelHeight + (showInventory ? INVENTORY_HEIGHT : 0));
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        this.showInventory = showInventory;
        this.versionSource = versionSource;
        this.titleLine = title;
        // Labels are declared, never derived: player inventory x 8, label y at the strip top.
        this.inventoryLabelX = 8;
        // Relative to the panel's top-left, like all vanilla container labels.
        this.inventoryLabelY = panelHeight + INVENTORY_LABEL_OFFSET;
    }

    // -- Geometry accessors.

    public final int panelWidth() { return panelWidth; }

    public final int panelHeight() { return panelHeight; }

    /** The panel's left edge on screen. */
    public final int left() { return leftPos; }

    /** The panel's top edge on screen. */
    public final int top() { return topPos; }

    /** The single title line; null falls back to the screen's own title. */
    public final void setTitleLine(Component title) { this.titleLine = title == null ? this.title : title; }

    /**
     * A second line under the title. Overflow is truncated, and the full sentence is reachable
     * through the hover tooltip.
     */
    public final void setSubtitle(@Nullable Component subtitle) { this.subtitle = subtitle; }

    private int titleRightInset;

    /** Space the title must stop short of, for a header that already carries controls at its right edge. */
    public final void setTitleRightInset(int px) { this.titleRightInset = Math.max(0, px); }

    /** Frame every active slot as part of the hull. On by default. */
    protected final void setFrameSlots(boolean frame) { this.frameSlots = frame; }

    /** Whether the close button is drawn in the title row. A screen that closes another way sheds it. */
    protected boolean showCloseButton() { return true; }

    /**
     * This is a screen coordinate: the footer is the last 14 px of the panel itself, above any
     * player strip.
     */
    public final int footerTop() { return topPos + panelHeight - FOOTER_HEIGHT; }

    /** The standard top of the three player-inventory rows, for a panel of the given height. */
    public static int inventoryRowsY(int panelHeight) { return panelHeight + INVENTORY_ROWS_OFFSET; }

    /** The standard top of the player hotbar, for a panel of the given height. */
    public static int hotbarY(int panelHeight) { return panelHeight + HOTBAR_OFFSET; }

    /** The one font every measurement in this screen uses. */
    public final Font font() { return font; }

    // -- The feedback bar: the result of the last action.

    public final void feedbackOk(Component text) { this.feedback = Feedback.ok(text); }
    public final void feedbackDeny(Component text) { this.feedback = Feedback.deny(text); }
    public final void feedbackHint(Component text) { this.feedback = Feedback.hint(text); }
    public final void clearFeedback() { this.feedback = null; }
    public final @Nullable Feedback feedback() { return feedback; }

    // -- The answered loop: widgets are held until the server answers with a fresh snapshot.

    /**
     * Called for every fresh snapshot, the initial one included; {@code answered} is true when the
     * snapshot arrived while an intent was pending.
     */
    protected void onSnapshot(boolean answered) {}

    /** Rebuild dependent widgets after init and every tick. */
    protected void refreshWidgets() {}

    /** Send an intent and start waiting for its answer. */
    protected final void sendIntent(CustomPacketPayload intent) {
        Services.NETWORK.sendToServer(intent);
        awaitSnapshot();
    }

    /** Start waiting for the server's answer. Usually reached through {@link #sendIntent}. */
    protected final void awaitSnapshot() {
        if (versionSource == null) return;
        // Only the fact that this is not Long.MIN_VALUE matters; the stored version is never
        // compared. awaitTicks restarts, so a second press extends the window.
        awaitingVersion = versionSource.getAsLong();
        awaitTicks = 0;
        feedbackHint(Component.translatable("ui.nerosecurity.waiting"));
        // Hold at once, in the same frame as the press, rather than waiting for the next tick to
        // catch up.
        applyHold();
    }

    /** True from a press until its answer lands, bounded by {@link #AWAIT_TIMEOUT_TICKS}. */
    public final boolean isAwaiting() { return awaitingVersion != Long.MIN_VALUE; }

    /**
     * Ticks to wait for the server to answer an intent before releasing the hold. This only bounds
     * a dropped press: released, never assumed to have worked.
     */
    public static final int AWAIT_TIMEOUT_TICKS = 100;

    /** Put every live widget on (or off) hold, with the waiting hint as its reason. */
    private void applyHold() {
        boolean hold = isAwaiting();
        // Releasing passes a null reason.
        Component reason = hold ? Component.translatable("ui.nerosecurity.waiting") : null;
        for (GuiEventListener child : children()) {
            if (child instanceof SecurityWidget w) w.setHeld(hold, reason);
        }
    }

    private void pollSnapshot() {
        if (versionSource == null) return;
        long now = versionSource.getAsLong();
        // Any change counts as the answer, not only a higher version, and a snapshot caused by
        // something else also releases a pending hold.
        if (now != seenVersion) {
            boolean first = seenVersion == Long.MIN_VALUE;
            seenVersion = now;
            // The first snapshot is never "answered", even when an intent was sent before it
            // landed, so the initial state is not reported as a saved action.
            boolean answered = isAwaiting() && !first;
            awaitingVersion = Long.MIN_VALUE;
            applyHold();
            onSnapshot(answered);
        } else if (isAwaiting() && ++awaitTicks >= AWAIT_TIMEOUT_TICKS) {
            // The server never answered inside the window: the press was dropped or silently
            // discarded. Say so on the feedback line instead of freezing the panel forever.
            awaitingVersion = Long.MIN_VALUE;
            applyHold();
            feedbackHint(Component.translatable("ui.nerosecurity.no_answer"));
        }
    }

    /**
     * Map a snapshot to feedback. A real message always shows (the server's deny reason included);
     * an answered intent without a message shows "saved" on success and clears the bar otherwise.
     */
    public final void feedbackFromSnapshot(boolean ok, @Nullable Component message, boolean answered) {
        // An empty message is treated as no message.
        if (message != null && !message.getString().isEmpty()) {
            this.feedback = ok ? Feedback.ok(message) : Feedback.deny(message);
        } else if (answered) {
            // A denied answer with no message clears the bar, which also removes the waiting hint.
            // Without an answer and without a message the bar is left as it was.
            this.feedback = ok ? Feedback.ok(Component.translatable("ui.nerosecurity.saved")) : null;
        }
    }

    /**
     * Register a widget set for the host chrome: its widgets join the tick fan-out and the hold.
     * The group itself is never stored - it lives exactly as long as its widgets - so nothing can
     * point at widgets the screen no longer owns.
     */
    protected final <G extends WidgetGroup> G addGroup(G group) {
        // Registering as renderables puts the widgets in children(), which is where the hold and
        // the tick fan-out find them; only SecurityWidget children are held and ticked.
        for (AbstractWidget widget : group.widgets()) addRenderableWidget(widget);
        return group;
    }

    /** Register a scroll region so the host chrome routes wheel input to it. Returns it for chaining. */
    protected final <S extends ScrollRegion> S addScrollRegion(S region) {
        scrollRegions.add(region);
        return region;
    }

    // -- Confirmation, through the one ConfirmPanel helper.

    /** Open a confirmation above the screen. Only one can be open; input goes to it meanwhile. */
    public final void openConfirm(ConfirmPanel panel) {
        // A second open replaces the first without closing it. Focus is cleared so no widget
        // behind the dialog keeps it.
        this.confirm = panel;
        setFocused(null);
        panel.layout(font, width, height);
    }

    public final void closeConfirm(ConfirmPanel panel) {
        // Identity check: a stale panel closing itself cannot dismiss a newer one.
        if (this.confirm == panel) this.confirm = null;
    }

    public final boolean hasConfirm() { return confirm != null; }

    @Override
    protected final void init() {
        super.init();
        // initWidgets registers regions afresh on each init, so old regions would otherwise get
        // the wheel twice.
        scrollRegions.clear();
        if (showCloseButton()) {
            // Sits 4 px in from the top-right corner; the title room reserves CLOSE_SIZE + 6 for
            // it.
            addRenderableWidget(new CloseButton(leftPos + panelWidth - CLOSE_SIZE - 4,
                    topPos + 4, b -> onClose()));
        }
        initWidgets();
        // An open confirmation survives a resize and is laid out again for the new screen size.
        if (confirm != null) confirm.layout(font, width, height);
        // init runs again on resize and rebuilds every widget; without this, the new widgets would
        // come up live while a wait is still pending.
        applyHold();
        refreshWidgets();
    }

    /**
     * Add this screen's widgets. Widget groups are added through {@link #addGroup(WidgetGroup)} and
     * scrollable regions through {@link #addScrollRegion(ScrollRegion)}, so the host chrome
     * (ticking, hold, input routing) can never miss them.
     */
    protected abstract void initWidgets();

    @Override
    protected void containerTick() {
        super.containerTick();
        pollSnapshot();
        // Re-applied every tick, after polling, so widgets added since the last change also pick
        // up the current hold state.
        applyHold();
        // No screen has to remember to tick a widget: the host owns the fan-out.
        for (GuiEventListener child : children()) {
            if (child instanceof SecurityWidget w) w.tick();
        }
        refreshWidgets();
    }

    @Override
    public final void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // While a modal is up, everything behind it must read as idle: park the cursor off-panel so
        // no widget under the dialog paints as hovered.
        ConfirmPanel modalPanel = confirm;
        boolean modal = modalPanel != null;
        // Only the panel and widgets see the parked cursor; the dialog below still gets the real
        // position.
        this.frameMouseX = modal ? OFFSCREEN : mouseX;
        this.frameMouseY = modal ? OFFSCREEN : mouseY;
        drawHull(g);
        extractPanel(g, frameMouseX, frameMouseY, partialTick);
        super.extractContents(g, frameMouseX, frameMouseY, partialTick);
        extractOverlay(g, frameMouseX, frameMouseY, partialTick);
        // The dialog paints last, on its own stratum above every widget.
        if (modalPanel != null) {
            // A new stratum so the dialog draws above everything already extracted this frame,
            // tooltips included.
            g.nextStratum();
            modalPanel.extract(g, font, mouseX, mouseY, partialTick);
        }
    }

    /** Draw the content panel. */
    protected abstract void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    /** Draw anything above the widgets. Default: nothing. */
    protected void extractOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    /** Dark outer edge / panel face / inner face: the shared machined bezel, plus title, footer and slot frames. */
    private void drawHull(GuiGraphicsExtractor g) {
        int x = leftPos, y = topPos, w = panelWidth, h = imageHeight;
        // Dark machined edge.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF2A3A4D);
        // Panel face.
        g.fill(x, y, x + w, y + h, 0xFF05080D);
        // Inner face, inset by one pixel.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF141C26);

        // Title line, fit to what the title row can actually hold (it stops short of the close
        // button): overflow is truncated, and the full string is readable through the tooltip.
        int titleRoom = w - 16 - titleRightInset - (showCloseButton() ? CLOSE_SIZE + 6 : 0);
        WidgetText.drawFitted(g, font, titleLine, x + PAD, y + TITLE_Y, titleRoom, WidgetColours.TEXT);
        if (WidgetText.overflows(font, titleLine, titleRoom)) {
            explain(g, x + PAD, y + TITLE_Y, titleRoom, font.lineHeight, titleLine);
        }
        if (subtitle != null) {
            // The subtitle line does not share its row with the close button, so it gets the full
            // inner width.
            int squeezeRoom = w - 16;
            WidgetText.drawFitted(g, font, subtitle, x + PAD, y + SUBTITLE_Y, squeezeRoom, WidgetColours.HINT);
            if (WidgetText.overflows(font, subtitle, squeezeRoom)) {
                explain(g, x + PAD, y + SUBTITLE_Y, squeezeRoom, font.lineHeight, subtitle);
            }
        }

        // Feedback bar, inside the hull above the player strip.
        int fy = y + panelHeight - FOOTER_HEIGHT;
        // The band stops one pixel short of the panel bottom and inside the side edges, so the
        // inner face's edge stays visible.
        g.fill(x + 1, fy, x + w - 1, y + panelHeight - 1, 0xFF0B1119);
        g.fill(x + 1, fy, x + w - 1, fy + 1, 0xFF2A3A4D);
        if (feedback != null) {
            int tx = x + PAD;
            switch (feedback.kind()) {
                // 11 px covers the status glyph and a gap before the text; hints get no glyph and
                // start at PAD.
                case OK -> { StatusDot.drawGlyph(g, tx, fy + 4, Status.OK); tx += 11; }
                case DENY -> { StatusDot.drawShape(g, tx, fy + 4, Status.Shape.CROSS, 0xFFFF7A7A); tx += 11; }
                default -> {}
            }
            // Room runs to PAD from the right edge, whichever start the glyph left.
            int fbRoom = x + w - PAD - tx;
            WidgetText.drawFitted(g, font, feedback.text(), tx, fy + 3, fbRoom, WidgetColours.footerText(feedback.kind()));
            if (WidgetText.overflows(font, feedback.text(), fbRoom)) {
                explain(g, tx, fy + 3, fbRoom, font.lineHeight, feedback.text());
            }
        }

        // A one-pixel divider between the panel and the player strip.
        if (showInventory) g.fill(x + 1, y + panelHeight - 1, x + w - 1, y + panelHeight, 0xFF2A3A4D);

        if (frameSlots) {
            for (Slot slot : menu.slots) {
                // Slot coordinates are relative to the panel, so they are offset by leftPos and
                // topPos; inactive slots get no frame.
                if (slot.isActive()) SlotFrame.draw(g, x + slot.x, y + slot.y);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Only the player inventory label is drawn, and only when the player strip is shown.
        if (showInventory) g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, WidgetColours.HINT, false);
    }

    /**
     * Show the full text of a clipped label as a tooltip while the cursor sits on it. The
     * explain-why primitive for truncated text: {@link WidgetText} shortens so the layout never
     * breaks, and this is how the shortened part becomes reachable.
     */
    protected final void explain(GuiGraphicsExtractor g, int x, int y, int w, int h, @Nullable Component full) {
        if (full == null) return;
        // Uses the frame's cursor, so no tooltip appears behind an open dialog. The box is
        // half-open: x + w and y + h are outside.
        int mx = frameMouseX, my = frameMouseY;
        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            List<FormattedCharSequence> lines = font.split(full, TOOLTIP_WIDTH);
            g.setTooltipForNextFrame(font, lines, mx, my);
        }
    }

    /** Whether the frame's cursor sits inside the given box (never true while a modal is up). */
    protected final boolean hovering(int x, int y, int w, int h) {
        int mx = frameMouseX, my = frameMouseY;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Explain over a box, lines pre-stacked. No-op when the box is empty or unhovered. */
    protected final void explainLines(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                      List<Component> lines) {
        if (lines.isEmpty() || !hovering(x, y, w, h)) return;
        List<FormattedCharSequence> split = new ArrayList<>();
        for (Component line : lines) split.addAll(font.split(line, TOOLTIP_WIDTH));
        g.setTooltipForNextFrame(font, split, frameMouseX, frameMouseY);
    }

    // -- Input ownership: while a confirm is up, the host chrome dispatches nothing below it.

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The dialog gets the click and decides the result; the other mouse, key and char events
        // below are swallowed outright, so nothing behind it sees half a gesture.
        if (confirm != null) return confirm.mouseClicked(event, doubleClick);
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (confirm != null) return true;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (confirm != null) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (confirm != null) return true;
        // Registered regions get the wheel first.
        for (ScrollRegion region : scrollRegions) {
            // The first region in registration order that takes the wheel wins; only the vertical
            // amount is passed on.
            if (region.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape also goes to the dialog here, so it never closes the whole screen while a
        // confirmation is up.
        if (confirm != null) return confirm.keyPressed(event);
        // A focused edit box takes every key except escape and focus cycling.
        if (getFocused() instanceof EditBox box
                && box.canConsumeInput() && !event.isEscape() && !event.isCycleFocus()) {
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (confirm != null) return true;
        return super.charTyped(event);
    }

    /** The close button: a bordered button with a drawn cross, not a text "X". */
    private static final class CloseButton extends SecurityButton {
        CloseButton(int x, int y, Consumer<SecurityButton> onPress) {
            super(x, y, CLOSE_SIZE, CLOSE_SIZE, Component.translatable("ui.nerosecurity.close"), onPress);
            this.setIntent(false);
            this.setHelp(Component.translatable("ui.nerosecurity.close"));
        }

        @Override
        protected void extractLabel(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int textColor) {
            // Two crossed diagonals, drawn from fills so the mark is crisp at GUI scale.
            int s = 5;
            // Centres a 5 px mark: in an 11 px button the offset is (11 - 5) / 2 = 3.
            int ox = x + (w - s) / 2, oy = y + (h - s) / 2;
            for (int i = 0; i < s; i++) {
                // One pixel per row on each diagonal; at i = 2 both land on the centre pixel.
                g.fill(ox + i, oy + i, ox + i + 1, oy + i + 1, textColor);
                g.fill(ox + s - 1 - i, oy + i, ox + s - i, oy + i + 1, textColor);
            }
        }
    }
}
