/*
 * Draws and drives the claimed container's settings panel from the snapshot cached in
 * ClientChestState, never from its own copy of the settings. refreshWidgets sets the ladder and
 * keycard toggle from that snapshot, or disables both with a reason while no snapshot has arrived
 * or the change is not allowed. Each widget callback sends a ChestConfigure intent that pairs the
 * changed value with the other value copied from the snapshot. extractPanel draws the readback
 * rows, and ChestText decides their keys and statuses. Closing the screen clears the cache.
 */
package za.co.weldedor.nerosecurity.client.screen.chest;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.LevelPill;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.Toggle;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.menu.chest.ChestPayloads;
import za.co.weldedor.nerosecurity.menu.chest.ChestSettingsMenu;

/**
 * The claimed container's settings panel — the chest analogue of the door screen, built
 * from the shared widget kit.
 *
 * <p>Layout, top to bottom, all from one set of constants: title bar, level ladder, the
 * level-meaning row, one keycard toggle with its hint, the state readback (sealed warning
 * or unlinked), the automation row, its why line, and the hints.
 */
public class SecureChestSettingsScreen extends SecurityScreen<ChestSettingsMenu> {

    /**
     * Panel size handed to the base screen; every Y and X constant below is an offset from left()
     * and top().
     */
    public static final int W = 248;
    public static final int H = 150;

    private static final int LADDER_Y = 30;
    private static final int MEANING_Y = 52;
    private static final int KEYCARD_Y = 76;
    /**
     * The state readback sits right of the keycard toggle, on the same row plus 3, and runs to the
     * right margin: 248 - 8 - 140 = 100 pixels wide.
     */
    private static final int STATE_X = 140;
    private static final int AUTOMATION_Y = 94;
    private static final int WHY_Y = 105;
    private static final int HINT_Y = 116;
    private static final int COMMAND_Y = 126;

    /**
     * Built in initWidgets and then set by refreshWidgets, which reads the cache each time rather
     * than holding settings here.
     */
    private LevelLadder ladder;
    private Toggle keycardOnly;

    public SecureChestSettingsScreen(ChestSettingsMenu menu, Inventory inv, Component title) {
        // ClientChestState::version is given to the base screen as the counter that marks a new
        // snapshot.
        super(menu, inv, title, W, H, false, ClientChestState::version);
        setTitleLine(Component.translatable("chest.nerosecurity.title"));
        setSubtitle(Component.translatable("chest.nerosecurity.subtitle"));
    }

    private static ChestPayloads.@Nullable ChestSnapshot snapshot() {
        return ClientChestState.current();
    }

    @Override
    protected void initWidgets() {
        int x = left();
        int y = top();
        ladder = addGroup(new LevelLadder(x + 8, y + LADDER_Y, this::setLevel));
        keycardOnly = addRenderableWidget(new Toggle(x + 8, y + KEYCARD_Y,
                Component.translatable("door.nerosecurity.toggle.keycard_only"), this::setKeycardOnly));
        keycardOnly.setHelp(Component.translatable("door.nerosecurity.toggle.keycard_only.hint"));
    }

    @Override
    protected void refreshWidgets() {
        ChestPayloads.ChestSnapshot snap = snapshot();
        // No snapshot yet: clear the selection and disable everything with the waiting reason,
        // since there is no position to send an intent to.
        if (snap == null) {
            Component waiting = Component.translatable("ui.nerosecurity.waiting");
            ladder.select(null);
            ladder.disableAll(waiting);
            keycardOnly.disable(waiting);
            return;
        }
        ladder.select(snap.minLevel());
        keycardOnly.setChecked(snap.keycardOnly());
        // Only an OWNER viewer level counts as owner-or-admin here. editWhy checks the link first,
        // so an unlinked chest shows the unlinked reason even to its owner.
        boolean ownerOrAdmin = snap.viewerLevel() == AccessLevel.OWNER;
        String why = ChestText.editWhy(snap.linked(), snap.minLevel(), ownerOrAdmin);
        if (why != null) {
            Component reason = Component.translatable(why);
            ladder.disableAll(reason);
            keycardOnly.disable(reason);
            return;
        }
        // Settable: enable every rung, then pass the viewer's level to restrictOwner with the
        // owner-only key as the reason for any rung it limits.
        ladder.enableAll();
        ladder.restrictOwner(snap.viewerLevel(), false,
                Component.translatable(ChestText.OWNER_ONLY_KEY));
        keycardOnly.enable();
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        ChestPayloads.ChestSnapshot snap = snapshot();
        // Feedback comes from the snapshot's ok flag and message, and only when a snapshot is
        // cached.
        if (snap != null) feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
    }

    @Override
    public void removed() {
        // Clearing before super drops the snapshot and bumps the version, so the next settings
        // screen starts in the waiting state instead of reading this chest's data.
        ClientChestState.clear();
        super.removed();
    }

    private void setLevel(AccessLevel level) {
        ChestPayloads.ChestSnapshot snap = snapshot();
        // Every intent carries both settings, so changing the level resends the keycard flag
        // exactly as the last snapshot reported it.
        if (snap != null) sendIntent(new ChestPayloads.ChestConfigure(snap.pos(), level, snap.keycardOnly()));
    }

    private void setKeycardOnly(boolean on) {
        ChestPayloads.ChestSnapshot snap = snapshot();
        if (snap != null) sendIntent(new ChestPayloads.ChestConfigure(snap.pos(), snap.minLevel(), on));
    }

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        // Drawn before the snapshot check, so the meaning row shows even while waiting, using
        // whatever the ladder has selected (null after the waiting branch).
        LevelMeaning.draw(g, font, x + 8, y + MEANING_Y, W - 20, ladder.selected());

        ChestPayloads.ChestSnapshot snap = snapshot();
        if (snap == null) return;

        int right = x + W - 8;
        String sealed = ChestText.sealedKey(snap.lockdown());
        // Sealed outranks unlinked: a locked-down chest that is also unlinked shows only the
        // sealed warning.
        if (sealed != null) {
            statusRow(g, x + STATE_X, y + KEYCARD_Y + 3, right - (x + STATE_X), Status.BAD,
                    Component.translatable(sealed));
        } else if (!snap.linked()) {
            statusRow(g, x + STATE_X, y + KEYCARD_Y + 3, right - (x + STATE_X), Status.OFF,
                    Component.translatable(ChestText.UNLINKED_KEY));
        }

        ChestText.Automation automation = ChestText.automation(snap.linked(), snap.automation(),
                snap.automationAllowed(), snap.why());
        // ChestText returns null only for an unlinked chest, and then the automation row, the why
        // line and both hints are all skipped.
        if (automation == null) return;
        // "[dot] Automation [policy pill]" — the glyph shows the status, the pill names the policy.
        int ax = x + 8;
        int ay = y + AUTOMATION_Y;
        StatusDot.drawGlyph(g, ax, ay + 1, automation.status());
        // Skip the dot and its gap, the same 7 + 4 offset that statusRow uses.
        ax += 7 + 4;
        // The automation key with an empty argument prints just the label. The pill or off text
        // then starts 2 pixels past its measured width.
        Component lead = Component.translatable("chest.nerosecurity.automation", "");
        g.text(font, lead, ax, ay, WidgetColours.TEXT, false);
        ax += font.width(lead) + 2;
        // A null policy means none is set, so the off text takes the pill's place.
        if (automation.policyLevel() != null) {
            LevelPill.draw(g, font, ax, ay - 1, automation.policyLevel());
        } else {
            g.text(font, Component.translatable("chest.nerosecurity.automation.off"), ax, ay,
                    WidgetColours.TEXT, false);
        }
        // The why line, indented under the label.
        g.text(font, Component.translatable(automation.whyKey()), x + 8 + 7 + 4,
                y + WHY_Y, WidgetColours.HINT, false);
        // The route hint, then the command alternative.
        int room = W - 16;
        // Hint rows span W - 16 = 232 pixels. Longer text is cut to fit, and the full text appears
        // on hover.
        hintRow(g, x + 8, y + HINT_Y, room,
                Component.translatable("chest.nerosecurity.automation.hint"));
        hintRow(g, x + 8, y + COMMAND_Y, room,
                Component.translatable("chest.nerosecurity.automation.hint_command"));
    }

    private void statusRow(GuiGraphicsExtractor g, int x, int y, int width, Status status,
                           Component text) {
        StatusDot.drawGlyph(g, x, y + 1, status);
        int tx = x + 7 + 4;
        // Text room is the row width less the dot and gap. For the 100-pixel state row that leaves
        // 89 pixels.
        int room = width - 7 - 4;
        WidgetText.drawFitted(g, font, text, tx, y, room, WidgetColours.TEXT);
        // The hover explanation covers the whole row, dot included, 9 pixels tall, and only when
        // the text had to be cut.
        if (WidgetText.overflows(font, text, room)) explain(g, x, y, width, 9, text);
    }

    private void hintRow(GuiGraphicsExtractor g, int x, int y, int width, Component text) {
        WidgetText.drawFitted(g, font, text, x, y, width, WidgetColours.HINT);
        if (WidgetText.overflows(font, text, width)) explain(g, x, y, width, 9, text);
    }
}
