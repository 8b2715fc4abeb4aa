package za.co.weldedor.nerosecurity.client.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * A row of access-level buttons ("rungs") with at most one selected level. Each rung can be
 * disabled with a reason shown as its tooltip.
 */
public final class LevelLadder implements WidgetGroup {

    public static final int BUTTON_WIDTH = 54;
    public static final int BUTTON_HEIGHT = 20;
    public static final int GAP = 4;

    /** Total width of a four-rung ladder. */
    public static final int WIDTH = 4 * BUTTON_WIDTH + 3 * GAP;

    /**
     * Height in pixels of the coloured band across the top of an unselected rung.
     */
    private static final int BAND = 3;

    /** The default rungs. */
    private static final List<AccessLevel> FOUR = List.of(
        AccessLevel.PUBLIC, AccessLevel.MEMBER, AccessLevel.OFFICER, AccessLevel.OWNER);

    private final List<Rung> rungs = new ArrayList<>();
    private final Consumer<AccessLevel> onSelect;

    private @Nullable AccessLevel selected;

    /** Four-rung ladder (PUBLIC..OWNER). */
    public LevelLadder(int x, int y, Consumer<AccessLevel> onSelect) {
        this(x, y, FOUR, BUTTON_WIDTH, BUTTON_HEIGHT, onSelect);
    }

    /**
     * @param levels the rungs to show, left to right in the order given
     * @param onSelect called with the pressed rung — not called for clicking the selected rung
     */
    public LevelLadder(int x, int y, List<AccessLevel> levels, int buttonWidth, int buttonHeight,
                       Consumer<AccessLevel> onSelect) {
        this.onSelect = onSelect;
        int cx = x;
        for (AccessLevel level : levels) {
            Rung rung = new Rung(cx, y, buttonWidth, buttonHeight, level);
            rungs.add(rung);
            cx += buttonWidth + GAP;
        }
    }

    @Override
    public List<? extends SecurityWidget> widgets() {
        return Collections.unmodifiableList(rungs);
    }

    /** Mark {@code level} as the selected rung, or none for {@code null}. */
    public void select(@Nullable AccessLevel level) {
        this.selected = level;
    }

    public @Nullable AccessLevel selected() {
        return selected;
    }

    // ------------------------------------------------------------------ gating

    public void disable(AccessLevel level, Component why) {
        Rung rung = rung(level);
        if (rung != null) {
            rung.disable(why);
        }
    }

    public void enable(AccessLevel level) {
        Rung rung = rung(level);
        if (rung != null) {
            rung.enable();
        }
    }

    public void enableAll() {
        rungs.forEach(SecurityWidget::enable);
    }

    public void disableAll(Component why) {
        rungs.forEach(r -> r.disable(why));
    }

    /**
     * Enable the OWNER rung only for a viewer at OWNER level or an admin; otherwise disable it with
     * {@code why}.
     */
    public void restrictOwner(AccessLevel viewerLevel, boolean admin, Component why) {
        boolean allowed = admin || viewerLevel == AccessLevel.OWNER;
        Rung owner = rung(AccessLevel.OWNER);
        if (owner == null) {
            return;
        }
        if (allowed) {
            owner.enable();
        } else {
            owner.disable(why);
        }
    }

    public @Nullable SecurityWidget button(AccessLevel level) {
        return rung(level);
    }

    private @Nullable Rung rung(AccessLevel level) {
        for (Rung rung : rungs) {
            if (rung.level == level) {
                return rung;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the rung

    private final class Rung extends SecurityWidget {

        private final AccessLevel level;

        Rung(int x, int y, int w, int h, AccessLevel level) {
            super(x, y, w, h, LevelPill.word(level));
            this.level = level;
            // Help tooltip: the level's name and what it means.
            setHelp(Component.translatable(level.translationKey())
                .append(Component.literal(" \u2014 "))
                .append(Component.translatable(level.meaningKey())));
        }

        /**
         * A disabled or held rung is inactive, so it never reports a press. The already-selected
         * rung does not report one either.
         */
        private void press() {
            if (active && LevelLadder.this.selected != level) {
                onSelect.accept(level);
            }
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            press();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Other keys return false so they can reach other handlers.
            if (!active || !visible || !event.isSelection()) {
                return false;
            }
            // The sound plays even when the press then does nothing because this rung is already
            // selected.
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
            boolean isSelected = LevelLadder.this.selected == level;
            boolean hot = hot();

            // The selected rung ignores `active` for its colours, and hot() is false when
            // inactive, so a disabled selected rung shows a plain pill edge.
            if (isSelected) {
                // The selected rung is drawn as the level's pill; hover only turns its edge white.
                int fill = WidgetColours.pillFill(level);
                g.fill(x, y, x + w, y + h, hot ? -1 : fill);
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
                // For h = 20 the text sits at y + 7.
                WidgetText.drawCentredFitted(g, Minecraft.getInstance().font, getMessage(), x + w / 2,
                    y + (h - 8) / 2 + 1, w - 4, WidgetColours.pillText(level));
                return;
            }

            int edge = !active ? WidgetColours.DISABLED_EDGE
                : hot ? WidgetColours.EDGE_HOT : -14009779;
            int body = !active ? WidgetColours.DISABLED_BODY
                : hot ? -15322038 : -15983061;

            g.fill(x, y, x + w, y + h, edge);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
            g.fill(x + 1, y + 1, x + w - 1, y + 1 + BAND, WidgetColours.ladderBand(level, active));

            int text = !active ? WidgetColours.DISABLED_TEXT : hot ? WidgetColours.BUTTON_TEXT_HOT : WidgetColours.TEXT;
            // The text is centred below the band: for h = 20 it sits at y + 3 + 4 + 1 = y + 8.
            WidgetText.drawCentredFitted(g, Minecraft.getInstance().font, getMessage(), x + w / 2,
                y + BAND + (h - BAND - 8) / 2 + 1, w - 4, text);
        }
    }
}
