/*
 * Draws and drives the door's settings panel. The ladder and toggles are set from the snapshot in
 * ClientDoorState. The power gauge, link and condition rows come from values the menu syncs, with
 * the snapshot also able to mark the link as up. Each setter reads the cached snapshot and sends a
 * DoorConfigure intent with all four settings, changing only its own, so one click never resets
 * the others. refreshWidgets disables every control with the waiting, unlinked or owner-only
 * reason, and removed clears the cache.
 */
package za.co.weldedor.nerosecurity.client.screen.door;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.door.RedstoneMode;
import za.co.weldedor.nerosecurity.client.GaugeMath;
import za.co.weldedor.nerosecurity.client.GaugeTooltips;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.Gauge;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.Toggle;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.menu.door.DoorPayloads;
import za.co.weldedor.nerosecurity.menu.door.SecurityDoorMenu;

/**
 * The door's settings panel, built from the shared widget kit: one
 * {@link LevelLadder} decides who gets in, {@link Toggle}s adjust how, a
 * {@link Gauge} shows the stored energy, and {@link StatusDot} glyphs form the
 * readback column (see {@link DoorText}).
 *
 * <p>Layout, top to bottom, all from one set of constants: title bar, level ladder,
 * level-meaning row, the keycard and residents toggles, the redstone toggle, the Power
 * gauge, the readback column (link, then condition), and the upgrades section box.
 */
public class SecurityDoorScreen extends SecurityScreen<SecurityDoorMenu> {

    public static final int W = 248;
    public static final int H = 168;

    private static final int LADDER_Y = 30;
    private static final int MEANING_Y = 52;
    private static final int KEYCARD_Y = 76;
    /**
     * The residents toggle shares the keycard row, 120 pixels in.
     */
    private static final int RESIDENTS_X = 120;
    private static final int REDSTONE_Y = 92;
    private static final int POWER_Y = 108;
    private static final int LINK_Y = 120;
    private static final int CONDITION_Y = 132;

    /**
     * Width of the left column used by the gauge and the readback rows. 8 + 164 = 172 ends before
     * the upgrades box at 180.
     */
    private static final int LEFT_W = 164;
    private static final int BOX_X0 = 180;
    /**
     * The upgrades box runs from (180, 116) to (240, 148) relative to the panel, beside the link
     * and condition rows.
     */
    private static final int BOX_X1 = W - 8;
    private static final int BOX_Y0 = 116;
    private static final int BOX_Y1 = H - 20;

    /**
     * The gauge starts after a 36-pixel label column, at x + 44, and is 164 - 36 = 128 wide, so it
     * ends at x + 172 like the rows.
     */
    private static final int GAUGE_LABEL_W = 36;

    /**
     * Kept for the screen's life and sampled every frame with the game tick and energy. Its
     * perTick rate feeds the gauge tooltip.
     */
    private final GaugeMath.RateWindow energyWindow = new GaugeMath.RateWindow();

    private LevelLadder ladder;
    private Toggle keycardOnly;
    private Toggle residents;
    private Toggle redstone;

    public SecurityDoorScreen(SecurityDoorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, W, H, true, ClientDoorState::version);
        setTitleLine(Component.translatable("door.nerosecurity.title"));
        setSubtitle(Component.translatable("door.nerosecurity.subtitle"));
    }

    private static DoorPayloads.@Nullable DoorSnapshot snapshot() {
        return ClientDoorState.current();
    }

    @Override
    protected void initWidgets() {
        int x = left();
        int y = top();
        ladder = addGroup(new LevelLadder(x + 8, y + LADDER_Y, this::setLevel));
        keycardOnly = addRenderableWidget(new Toggle(x + 8, y + KEYCARD_Y,
                Component.translatable("door.nerosecurity.toggle.keycard_only"), this::setKeycardOnly));
        keycardOnly.setHelp(Component.translatable("door.nerosecurity.toggle.keycard_only.hint"));
        residents = addRenderableWidget(new Toggle(x + RESIDENTS_X, y + KEYCARD_Y,
                Component.translatable("door.nerosecurity.toggle.residents"), this::setResidents));
        residents.setHelp(Component.translatable("door.nerosecurity.toggle.residents.hint"));
        redstone = addRenderableWidget(new Toggle(x + 8, y + REDSTONE_Y,
                Component.translatable("door.nerosecurity.redstone.toggle"), this::setRedstone));
        redstone.setHelp(Component.translatable("door.nerosecurity.redstone.warning"));
    }

    @Override
    protected void refreshWidgets() {
        DoorPayloads.DoorSnapshot snap = snapshot();
        // The waiting branch also hides the redstone toggle until a snapshot says whether redstone
        // is allowed.
        if (snap == null) {
            Component waiting = Component.translatable("ui.nerosecurity.waiting");
            ladder.select(null);
            ladder.disableAll(waiting);
            keycardOnly.disable(waiting);
            residents.disable(waiting);
            redstone.disable(waiting);
            redstone.visible = false;
            return;
        }
        ladder.select(snap.minLevel());
        keycardOnly.setChecked(snap.keycardOnly());
        residents.setChecked(snap.residentsPass());
        // Checked for any mode other than IGNORE. Visibility follows redstoneAllowed, while
        // enabled or disabled still follows editWhy below.
        redstone.setChecked(snap.mode() != RedstoneMode.IGNORE);
        redstone.visible = snap.redstoneAllowed();
        // Only an OWNER viewer counts as owner-or-admin. editWhy reports unlinked before
        // owner-only, and either reason disables all four controls.
        boolean ownerOrAdmin = snap.viewerLevel() == AccessLevel.OWNER;
        String why = DoorText.editWhy(snap.linked(), snap.minLevel(), ownerOrAdmin);
        if (why != null) {
            Component reason = Component.translatable(why);
            ladder.disableAll(reason);
            keycardOnly.disable(reason);
            residents.disable(reason);
            redstone.disable(reason);
            return;
        }
        ladder.enableAll();
        ladder.restrictOwner(snap.viewerLevel(), false,
                Component.translatable("door.nerosecurity.owner_only_setting"));
        keycardOnly.enable();
        residents.enable();
        redstone.enable();
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
    }

    @Override
    public void removed() {
        ClientDoorState.clear();
        super.removed();
    }

    /**
     * The three-value form fills the residents flag from the snapshot. Level, keycard and redstone
     * setters use it, and setResidents calls the four-value form.
     */
    private void send(AccessLevel level, boolean keycardOnlyWanted, RedstoneMode mode) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) send(level, keycardOnlyWanted, mode, snap.residentsPass());
    }

    private void send(AccessLevel level, boolean keycardOnlyWanted, RedstoneMode mode, boolean residentsWanted) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        // Each form rereads the snapshot and sends nothing when none is cached, because the intent
        // needs its position.
        if (snap != null) sendIntent(new DoorPayloads.DoorConfigure(snap.pos(), level, keycardOnlyWanted, mode, residentsWanted));
    }

    private void setResidents(boolean on) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) send(snap.minLevel(), snap.keycardOnly(), snap.mode(), on);
    }

    private void setLevel(AccessLevel level) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) send(level, snap.keycardOnly(), snap.mode());
    }

    private void setKeycardOnly(boolean on) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) send(snap.minLevel(), on, snap.mode());
    }

    /**
     * The toggle maps to two modes only: on sends OPEN_WHILE_POWERED and off sends IGNORE.
     */
    private void setRedstone(boolean on) {
        DoorPayloads.DoorSnapshot snap = snapshot();
        if (snap != null) send(snap.minLevel(), snap.keycardOnly(),
                on ? RedstoneMode.OPEN_WHILE_POWERED : RedstoneMode.IGNORE);
    }

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        // Drawn before anything else and regardless of the snapshot, using the ladder's current
        // selection.
        LevelMeaning.draw(g, font, x + 8, y + MEANING_Y, W - 20, ladder.selected());

        DoorPayloads.DoorSnapshot snap = snapshot();
        // Synced menu values; the link also counts as up when the snapshot says so.
        long energy = menu.energy();
        long capacity = menu.capacity();
        boolean unpowered = menu.unpowered();
        // Menu-synced values are drawn even without a snapshot. The link counts as up if either
        // the menu or the snapshot says so.
        boolean linked = menu.linked() || (snap != null && snap.linked());
        boolean lockdown = menu.lockdown();

        // Power: a label, then the gauge with a rate tooltip on hover.
        g.text(font, Component.translatable("field.nerosecurity.power"),
                x + 8, y + POWER_Y, WidgetColours.TEXT, false);
        // The fill is energy over capacity, e.g. 2,500 of 10,000 gives 0.25, and 0 when capacity
        // is zero or less so it never divides by zero. An unpowered door draws the gauge in a
        // separate tint.
        Gauge.draw(g, font, x + 8 + GAUGE_LABEL_W, y + POWER_Y,
                LEFT_W - GAUGE_LABEL_W,
                capacity <= 0 ? 0f : (float) energy / capacity,
                unpowered ? 0xE0A526 : 0x7FD7FF,
                energyLabel(energy, capacity));
        // Sampled every frame, not only on hover, so the rate is current when the tooltip opens.
        energyWindow.sample(GaugeTooltips.gameTick(), energy);
        // The hover band is 10 tall from one pixel above the row and spans the label and the gauge
        // across LEFT_W.
        if (hovering(x + 8, y + POWER_Y - 1, LEFT_W, 10)) {
            List<Component> lines = new ArrayList<>();
            GaugeTooltips.energy(lines, energy, capacity, energyWindow.perTick(), -1,
                    unpowered ? Component.translatable("door.nerosecurity.no_power") : null);
            explainLines(g, x + 8, y + POWER_Y - 1, LEFT_W, 10, lines);
        }

        // The readback column: link status, then the condition (which may be absent).
        DoorText.Row link = DoorText.link(linked);
        // The linked line takes the installation name as its argument. When the link is known only
        // from the menu and no snapshot has arrived, an empty name is used.
        Component linkText = linked
                ? Component.translatable(link.key(), snap == null ? "" : snap.installationName())
                : Component.translatable(link.key());
        statusRow(g, x + 8, y + LINK_Y, LEFT_W, link.status(), linkText);
        // DoorText puts lockdown ahead of an outage and returns null when neither applies, leaving
        // the second row blank.
        DoorText.Row condition = DoorText.condition(lockdown, unpowered);
        if (condition != null) {
            statusRow(g, x + 8, y + CONDITION_Y, LEFT_W, condition.status(), Component.translatable(condition.key()));
        }

        SectionBox.draw(g, font, x + BOX_X0, y + BOX_Y0, x + BOX_X1, y + BOX_Y1,
                Component.translatable("door.nerosecurity.section.upgrades"));
    }

    /**
     * One dot + line readback, truncated to {@code width} with the full text explained
     * on hover.
     */
    private void statusRow(GuiGraphicsExtractor g, int x, int y, int width, Status status, Component text) {
        // Same layout as the chest rows: the text starts 11 pixels in, so a 164-wide row leaves
        // 153 pixels of text before truncation.
        StatusDot.drawGlyph(g, x, y + 1, status);
        int tx = x + 7 + 4;
        int room = width - 7 - 4;
        WidgetText.drawFitted(g, font, text, tx, y, room, WidgetColours.TEXT);
        if (WidgetText.overflows(font, text, room)) {
            explain(g, x, y, width, 9, text);
        }
    }

    /** Formats the door's energy readback as raw numbers, never as summarised units. */
    static Component energyLabel(long energy, long capacity) {
        // Locale.ROOT with %,d groups digits with commas whatever the client locale: 12345 and
        // 100000 give "12,345 / 100,000".
        return Component.literal(String.format(Locale.ROOT, "%,d / %,d", energy, capacity));
    }
}
