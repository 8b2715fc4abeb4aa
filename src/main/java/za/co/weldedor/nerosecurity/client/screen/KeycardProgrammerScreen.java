/*
 * Shows the keycard programmer's controls and keeps the operator's choices (level, encryption,
 * bind) as local fields, while the server's latest snapshot is read from ClientProgrammerState.
 * Each control callback stores its value and then calls refreshWidgets. refreshWidgets re-applies
 * the rules to the snapshot, the viewer's level and the slot contents, and enables or disables
 * every control with a reason. The Write, Clone and Wipe buttons send intents addressed to the
 * snapshot's position. extractPanel draws the slot captions, the issued-card count, the level
 * meaning and a preview band. Closing the screen clears the shared client state.
 */
package za.co.weldedor.nerosecurity.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.ClientProgrammerState;
import za.co.weldedor.nerosecurity.client.GuiCompat;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.LevelPill;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.SlotFrame;
import za.co.weldedor.nerosecurity.client.widget.Toggle;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.keycard.KeycardService;
import za.co.weldedor.nerosecurity.menu.KeycardProgrammerMenu;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads;
import za.co.weldedor.nerosecurity.menu.ProgrammerUiRules;

/**
 * Screen for the Keycard Programmer: pick an access level and the encryption
 * and bind options, then write, clone or wipe the keycards in the card and
 * blank slots.
 */
public class KeycardProgrammerScreen extends SecurityScreen<KeycardProgrammerMenu> {

    /** Most lines of text the band shows. */
    private static final int BAND_LINES = 2;
    /**
     * Vertical step between wrapped band lines. With BAND_H of 22, two lines fill the band
     * exactly, so drawBandText's centring offset becomes only the extra 1 pixel.
     */
    private static final int BAND_LINE_HEIGHT = 11;
    /** Padding that keeps the Encrypted tag clear of the band's edge. */
    private static final int TAG_PAD = 4;

    /**
     * These are assigned in initWidgets, and refreshWidgets dereferences every one of them, so
     * refreshWidgets depends on initWidgets having run first.
     */
    private LevelLadder ladder;
    private Toggle encryptedToggle;
    private Toggle bindToggle;
    private SecurityButton writeButton;
    private SecurityButton cloneButton;
    private SecurityButton wipeButton;

    /**
     * Null when no level is chosen or allowed. refreshWidgets overwrites it with
     * ProgrammerUiRules.pick, so the value a rung click set may not survive the next refresh.
     * Write and the bind toggle both require it to be non-null.
     */
    @Nullable
    private AccessLevel selected;
    /**
     * Forced back to false on every refresh while encryption is blocked, so a blocked encryption
     * choice is never sent with a write.
     */
    private boolean encrypted;
    private boolean bind;

    public KeycardProgrammerScreen(KeycardProgrammerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, ProgrammerLayout.PANEL_W, ProgrammerLayout.PANEL_H, true,
                ClientProgrammerState::version);
        setTitleLine(Component.translatable("programmer.nerosecurity.title"));
        setSubtitle(Component.translatable("programmer.nerosecurity.subtitle"));
    }

    @Override
    protected void initWidgets() {
        // Every position is a ProgrammerLayout offset added to the panel's top-left corner.
        int x = left();
        int y = top();

        // A rung click goes through select, which stores the level and refreshes, so pick can
        // still veto it.
        ladder = addGroup(new LevelLadder(x + ProgrammerLayout.COL_X,
                y + ProgrammerLayout.LADDER_Y, (AccessLevel level) -> select(level)));

        encryptedToggle = addRenderableWidget(new Toggle(
                x + ProgrammerLayout.COL_X, y + ProgrammerLayout.TOGGLE_Y,
                Component.translatable("programmer.nerosecurity.toggle.encrypted"),
                value -> setEncrypted(value)));

        bindToggle = addRenderableWidget(new Toggle(
                x + ProgrammerLayout.TOGGLE_BIND_X, y + ProgrammerLayout.TOGGLE_Y,
                Component.translatable("programmer.nerosecurity.toggle.bind"),
                value -> this.setBind(value)));
        bindToggle.setHelp(Component.translatable("programmer.nerosecurity.toggle.bind.hint"));

        // buttonX steps by BUTTON_W plus BUTTON_GAP. Indexes 0, 1 and 2 give panel offsets 60, 124
        // and 188, so the last button ends at 248, inside the column's right edge at 288.
        writeButton = addRenderableWidget(SecurityButton.of(
                x + ProgrammerLayout.buttonX(0), y + ProgrammerLayout.BUTTON_Y,
                ProgrammerLayout.BUTTON_W, ProgrammerLayout.BUTTON_H,
                Component.translatable("programmer.nerosecurity.button.write"), pressed -> write()));

        // Clone and Wipe share sendFor; the flag true selects a clone intent and false selects a
        // wipe intent.
        cloneButton = addRenderableWidget(SecurityButton.of(
                x + ProgrammerLayout.buttonX(1), y + ProgrammerLayout.BUTTON_Y,
                ProgrammerLayout.BUTTON_W, ProgrammerLayout.BUTTON_H,
                Component.translatable("programmer.nerosecurity.button.clone"),
                pressed -> sendFor(true)));

        wipeButton = addRenderableWidget(SecurityButton.of(
                x + ProgrammerLayout.buttonX(2), y + ProgrammerLayout.BUTTON_Y,
                ProgrammerLayout.BUTTON_W, ProgrammerLayout.BUTTON_H,
                Component.translatable("programmer.nerosecurity.button.wipe"),
                pressed -> sendFor(false)));
    }

    @Nullable
    private static ProgrammerPayloads.ProgrammerSnapshot snapshot() {
        return ClientProgrammerState.current();
    }

    /**
     * Until a snapshot arrives, the rule queries run with PUBLIC as the viewer and OFFICER as the
     * basic maximum. Every control is disabled with the waiting text during that time, but pick
     * still sees these fallbacks.
     */
    private AccessLevel viewer() {
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        return snap == null ? AccessLevel.PUBLIC : snap.viewerLevel();
    }

    private AccessLevel basicMax() {
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        return snap == null ? AccessLevel.OFFICER : snap.basicMaxLevel();
    }

    /**
     * The reason a control is off, resolved to text. The encryption
     * requirement names the highest level that can be written without
     * encryption.
     */
    private Component reason(String key) {
        // Only the encryption requirement takes an argument, the display name of basicMax; every
        // other key is translated bare.
        if ("programmer.nerosecurity.encrypt_required".equals(key)) {
            return Component.translatable(key, basicMax().displayName());
        }
        return Component.translatable(key);
    }

    /**
     * Slot 0 is the card slot and slot 1 the blank slot. A non-keycard stack reads as EMPTY
     * whatever it is.
     */
    private ProgrammerActions.CardState slotState(int slot) {
        ItemStack stack = menu.programmerStack(slot);
        return ProgrammerActions.state(KeycardService.isKeycard(stack), KeycardService.isBlank(stack));
    }

    @Override
    protected void refreshWidgets() {
        // The order matters. Encryption is settled first because pick and levelBlockedKey take it
        // as input. The level is settled next because the bind toggle and the Write button depend
        // on whether a level is selected.
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        boolean ready = snap != null;
        AccessLevel viewer = viewer();
        AccessLevel basicMax = basicMax();
        Component waiting = Component.translatable(ProgrammerActions.WAITING);

        // While encryption is blocked the switch turns itself off rather than
        // staying checked while disabled.
        String encryptBlocked = ProgrammerUiRules.encryptBlockedKey(viewer, menu.hasModule());
        if (encryptBlocked != null) {
            encrypted = false;
        }
        encryptedToggle.setChecked(encrypted);
        // Without a snapshot the toggle shows the waiting text. When enabled, the waiting text is
        // passed only as an unused disabled reason.
        if (!ready) {
            encryptedToggle.disable(waiting);
        } else {
            encryptedToggle.setEnabled(encryptBlocked == null,
                    encryptBlocked == null ? waiting : reason(encryptBlocked));
        }

        // The previous selection is handed to pick as a preference. The result replaces it even
        // when it differs, and the ladder is told to show the new value.
        selected = ProgrammerUiRules.pick(viewer, encrypted, basicMax, selected);
        ladder.select(selected);
        for (AccessLevel level : ProgrammerUiRules.LEVELS) {
            String blocked = ProgrammerUiRules.levelBlockedKey(viewer, level, encrypted, basicMax);
            if (!ready) {
                ladder.disable(level, waiting);
            } else if (blocked == null) {
                ladder.enable(level);
            } else {
                ladder.disable(level, reason(blocked));
            }
        }

        bindToggle.setChecked(bind);
        if (!ready) {
            bindToggle.disable(waiting);
        } else {
            // Bind is only offered once a level is selected. Its disabled reason is the same
            // level_too_high key that ProgrammerActions.NO_LEVEL names.
            bindToggle.setEnabled(selected != null,
                    Component.translatable("programmer.nerosecurity.level_too_high"));
        }

        ProgrammerActions.CardState card = slotState(0);
        ProgrammerActions.CardState blank = slotState(1);
        // A non-null selection counts as a writable level, because pick has already filtered the
        // selection against the viewer's rules.
        apply(writeButton, ProgrammerActions.writeBlockedKey(ready, selected != null, card));
        apply(cloneButton, ProgrammerActions.cloneBlockedKey(ready, card, blank));
        apply(wipeButton, ProgrammerActions.wipeBlockedKey(ready, card));
    }

    /**
     * A null key means the action is allowed. Otherwise the key is translated into the button's
     * disabled reason.
     */
    private static void apply(SecurityButton button, @Nullable String blockedKey) {
        if (blockedKey == null) {
            button.enable();
        } else {
            button.disable(Component.translatable(blockedKey));
        }
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        if (snap != null) {
            feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
        }
    }

    @Override
    public void removed() {
        // The shared snapshot is dropped before the base class finishes closing.
        ClientProgrammerState.clear();
        super.removed();
    }

    /**
     * This and the two setters below re-run refreshWidgets immediately, so dependent controls
     * update on the same click.
     */
    private void select(AccessLevel level) {
        selected = level;
        refreshWidgets();
    }

    private void setEncrypted(boolean value) {
        encrypted = value;
        refreshWidgets();
    }

    private void setBind(boolean value) {
        bind = value;
        refreshWidgets();
    }

    private void write() {
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        // Nothing is sent without a snapshot, since the target position comes from it, or without
        // a selected level.
        if (snap != null && selected != null) {
            sendIntent(new ProgrammerPayloads.ProgrammerWrite(snap.pos(), selected, encrypted, bind));
        }
    }

    private void sendFor(boolean clone) {
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();
        if (snap != null) {
            sendIntent(clone
                    ? new ProgrammerPayloads.ProgrammerClone(snap.pos())
                    : new ProgrammerPayloads.ProgrammerWipe(snap.pos()));
        }
    }

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        ProgrammerPayloads.ProgrammerSnapshot snap = snapshot();

        // Slot captions are drawn whether or not the slots hold anything.
        SectionBox.draw(g, font(), x + ProgrammerLayout.SLOT_BOX_X0, y + ProgrammerLayout.SLOT_BOX_Y0,
                x + ProgrammerLayout.SLOT_BOX_X1, y + ProgrammerLayout.SLOT_BOX_Y1, null);
        SlotFrame.caption(g, font(), x + ProgrammerLayout.SLOT_X, y + ProgrammerLayout.CARD_Y,
                Component.translatable("programmer.nerosecurity.slot.card"));
        SlotFrame.caption(g, font(), x + ProgrammerLayout.SLOT_X, y + ProgrammerLayout.BLANK_Y,
                Component.translatable("programmer.nerosecurity.slot.blank"));
        SlotFrame.caption(g, font(), x + ProgrammerLayout.SLOT_X, y + ProgrammerLayout.MODULE_Y,
                Component.translatable("programmer.nerosecurity.slot.module"));

        int colX = x + ProgrammerLayout.COL_X;
        // colRight is panel offset 60 + 228 = 288, the right edge used for right-aligned text.
        int colRight = x + ProgrammerLayout.COL_X + ProgrammerLayout.COL_W;

        g.text(font(), Component.translatable("programmer.nerosecurity.section.level"),
                colX, y + ProgrammerLayout.CAPTION_Y, WidgetColours.HINT, false);

        // The issued count and cap come from the server's snapshot,
        // right-aligned on the caption line.
        if (snap != null) {
            Component cards = Component.translatable("programmer.nerosecurity.cards",
                    snap.cardsIssued(), snap.cardCap());
            // Right-aligned by subtracting the rendered width; for example, text 40 pixels wide
            // starts at offset 248.
            g.text(font(), cards, colRight - font().width(cards),
                    y + ProgrammerLayout.CAPTION_Y, WidgetColours.HINT, false);
        }

        LevelMeaning.draw(g, font(), colX, y + ProgrammerLayout.MEANING_Y, ProgrammerLayout.COL_W, selected);

        drawBand(g, colX, y + ProgrammerLayout.BAND_Y, snap);
    }

    private void drawBand(GuiGraphicsExtractor g, int left, int top,
            @Nullable ProgrammerPayloads.ProgrammerSnapshot snap) {
        int w = ProgrammerLayout.COL_W;
        int h = ProgrammerLayout.BAND_H;

        // Without a snapshot or a selection the band is a plain empty field;
        // the "no level" text only appears once the snapshot has arrived.
        if (snap == null || selected == null) {
            // A fixed dark fill and outline stand in for a level colour here.
            g.fill(left, top, left + w, top + h, 0xFF0B1119);
            GuiCompat.outline(g, left, top, w, h, 0xFF2A3A4D);
            if (snap != null) {
                drawBandText(g, Component.translatable("programmer.nerosecurity.band.none"),
                        left, top, w - 2 * TAG_PAD, WidgetColours.TEXT);
            }
            return;
        }

        // The fill is the level, so the selection is in the preview rather
        // than only on the rung that was clicked.
        g.fill(left, top, left + w, top + h, WidgetColours.pillFill(selected));

        // When encrypting, a tag on the right edge marks it and the text
        // gives up room for it.
        int textRoom = w - 2 * TAG_PAD;
        if (encrypted) {
            Component tag = Component.translatable("programmer.nerosecurity.band.encrypted");
            // The tag is at least 20 pixels wide. For example, a label 30 pixels wide gives tagW
            // 38, and the text room drops from 220 to 220 - 44 = 176.
            int tagW = Math.max(font().width(tag) + 2 * TAG_PAD, 20);
            LevelPill.drawTag(g, font(), left + w - TAG_PAD - tagW,
                    top + (h - LevelPill.HEIGHT) / 2, tag, 0x00B07CFF);
            // The extra 6 pixels keep a gap between the text and the tag.
            textRoom -= tagW + 6;
        }

        Component text = Component.translatable("programmer.nerosecurity.band",
                LevelPill.word(selected), LevelMeaning.meaning(selected));
        drawBandText(g, text, left, top, textRoom, WidgetColours.pillText(selected));
    }

    /**
     * Draws up to two wrapped lines, centred vertically in the band. Text that
     * does not fit gets a hover explanation covering the band.
     */
    private void drawBandText(GuiGraphicsExtractor g, Component text,
            int left, int top, int room, int colour) {
        List<FormattedCharSequence> lines = WidgetText.wrap(font(), text, room);
        int shown = Math.min(BAND_LINES, lines.size());
        // The shown lines are centred in the band. One line starts at (22 - 11) / 2 + 1 = 6 pixels
        // down, and two lines start at 1.
        int lineY = top + (ProgrammerLayout.BAND_H - shown * BAND_LINE_HEIGHT) / 2 + 1;
        for (int i = 0; i < shown; i++) {
            g.text(font(), lines.get(i), left + TAG_PAD, lineY + i * BAND_LINE_HEIGHT,
                    colour, false);
        }
        // Lines past the second are not drawn. Instead, hovering anywhere over the band explains
        // the full text.
        if (lines.size() > BAND_LINES) {
            explain(g, left, top, ProgrammerLayout.COL_W, ProgrammerLayout.BAND_H, text);
        }
    }
}
