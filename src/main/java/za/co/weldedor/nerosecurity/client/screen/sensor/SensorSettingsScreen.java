/*
 * Builds the camera or laser settings panel from the snapshot cached in ClientSensorState and
 * turns clicks into configure requests to the server. initWidgets creates the level ladder and the
 * mode and FOV rows. refreshWidgets selects and enables or disables them from the latest snapshot;
 * the constructor hands ClientSensorState::version to the base class. extractPanel draws the
 * labels, power gauge, status line and upgrades box each frame, mixing snapshot facts with values
 * synced through the menu. Each setter copies the snapshot's settings, changes one field and sends
 * the whole settings object, so nothing is sent before a snapshot arrives.
 */
package za.co.weldedor.nerosecurity.client.screen.sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.GaugeMath;
import za.co.weldedor.nerosecurity.client.GaugeTooltips;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.Gauge;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.Segmented;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads.SensorSnapshot;
import za.co.weldedor.nerosecurity.menu.sensor.SensorSettingsMenu;
import za.co.weldedor.nerosecurity.sensor.SensorEntityMode;
import za.co.weldedor.nerosecurity.sensor.SensorSettings;

/**
 * Settings screen for a camera or laser mount: a min-access {@link LevelLadder}, the entity mode
 * {@link Segmented} row, a FOV segmented row (cameras only), the read-only power gauge and
 * upgrades box, and a plain-language {@link SensorText#state} line.
 *
 * <p>All state is the server's {@link SensorSnapshot} ({@link ClientSensorState}); every change
 * sends one {@code SensorConfigure} intent to the server.
 */
public class SensorSettingsScreen extends SecurityScreen<SensorSettingsMenu> {

    /** Logical panel size. */
    public static final int W = 248;
    public static final int H = 178;

    // Row offsets from top().
    private static final int LADDER_Y = 30;
    private static final int MEANING_Y = 52;
    private static final int MODE_LABEL_Y = 76;
    private static final int MODE_Y = 86;
    private static final int FOV_Y = 106;
    private static final int FOV_X = 90;
    private static final int POWER_Y = 126;
    private static final int STATE_Y = 138;

    /** Left column width from {@link #left()} (power gauge and status line). */
    private static final int LEFT_W = 164;
    /** Upgrades box to the right of the power and status rows. */
    private static final int BOX_X0 = 180;
    private static final int BOX_X1 = 240;
    /**
     * The upgrades box spans from the power row (126) to 16 pixels below the status row (138 + 16
     * = 154), so it sits beside both rows.
     */
    private static final int BOX_Y0 = POWER_Y;
    private static final int BOX_Y1 = STATE_Y + 16;

    /**
     * Height shared by the mode and FOV segmented rows.
     */
    private static final int CONTROL_H = 16;
    /**
     * Room left of the gauge for the power label: the gauge starts at x + 8 + 36 and is 164 - 36 =
     * 128 pixels wide.
     */
    private static final int GAUGE_LABEL_W = 36;

    /** Click order of the mode {@link Segmented} row. */
    private static final SensorEntityMode[] MODES = SensorEntityMode.values();

    /**
     * Holds energy samples across frames so the tooltip can show a per-tick rate; it belongs to
     * this screen instance, so it starts empty each time the screen opens.
     */
    private final GaugeMath.RateWindow energyWindow = new GaugeMath.RateWindow();

    /**
     * Null until initWidgets runs; refreshWidgets and extractPanel use them without null checks.
     */
    private LevelLadder ladder;
    private Segmented mode;
    private Segmented fov;

    public SensorSettingsScreen(SensorSettingsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H, true, ClientSensorState::version);
        setSubtitle(Component.translatable("sensor.nerosecurity.subtitle"));
        // With no snapshot passed, the title comes from the menu's laser flag, even if an older
        // snapshot is still cached.
        applyTitle(null);
    }

    private static @Nullable SensorSnapshot snapshot() {
        return ClientSensorState.current();
    }

    /**
     * The snapshot's flag wins once one has arrived; until then the menu's own flag decides.
     */
    private boolean isLaser(@Nullable SensorSnapshot snap) {
        return snap != null ? snap.laser() : menu.laser();
    }

    private void applyTitle(@Nullable SensorSnapshot snap) {
        setTitleLine(Component.translatable(SensorText.titleKey(isLaser(snap))));
    }

    @Override
    protected void initWidgets() {
        int x = left();
        int y = top();
        ladder = addGroup(new LevelLadder(x + 8, y + LADDER_Y, this::setLevel));
        List<Component> modeLabels = new ArrayList<>();
        for (SensorEntityMode m : MODES) {
            modeLabels.add(Component.translatable(m.translationKey()));
        }
        // Width 164 + 68 = 232 from x + 8 ends at x + 240, the same right edge as the upgrades
        // box.
        mode = addGroup(new Segmented(x + 8, y + MODE_Y, LEFT_W + 68, CONTROL_H,
                modeLabels, this::setMode));
        // Each segment's help text is simply its own label.
        for (int i = 0; i < MODES.length; i++) {
            mode.setHelp(i, modeLabels.get(i));
        }
        List<Component> fovLabels = new ArrayList<>();
        for (int degrees : SensorSettings.FOV_OPTIONS) {
            // Locale.ROOT keeps the digits the same whatever the player's locale is.
            fovLabels.add(Component.literal(String.format(Locale.ROOT, "%d°", degrees)));
        }
        // Starts at x + 90 with width 240 - 90 = 150, so it also ends at x + 240.
        fov = addGroup(new Segmented(x + FOV_X, y + FOV_Y, BOX_X1 - FOV_X, CONTROL_H,
                fovLabels, this::setFov));
    }

    @Override
    protected void refreshWidgets() {
        SensorSnapshot snap = snapshot();
        applyTitle(snap);
        boolean laser = isLaser(snap);
        // FOV only means something for cameras.
        fov.setVisible(!laser);
        // Before any snapshot, every control is cleared and frozen with a waiting reason;
        // visibility was already set above from the menu flag.
        if (snap == null) {
            Component waiting = Component.translatable("ui.nerosecurity.waiting");
            ladder.select(null);
            ladder.disableAll(waiting);
            mode.select(-1);
            mode.disableAll(waiting);
            fov.select(-1);
            fov.disableAll(waiting);
            return;
        }
        SensorSettings settings = snap.settings();
        ladder.select(settings.minLevel());
        mode.select(settings.entityMode().ordinal());
        // If the server's FOV is not in FOV_OPTIONS, indexOf gives -1, the same "nothing selected"
        // value used while waiting.
        fov.select(SensorText.indexOf(SensorSettings.FOV_OPTIONS, settings.fovDegrees()));

        // Only OWNER counts here; every other viewer level goes to editWhy as false.
        boolean ownerOrAdmin = snap.viewerLevel() == AccessLevel.OWNER;
        // Non-null means unlinked or refused by DeviceSettingsRules.mayApply; all three rows are
        // then frozen with that one reason, and the enabling below is skipped.
        String why = SensorText.editWhy(snap.linked(), settings.minLevel(), ownerOrAdmin);
        if (why != null) {
            Component reason = Component.translatable(why);
            ladder.disableAll(reason);
            mode.disableAll(reason);
            fov.disableAll(reason);
            return;
        }
        // Everything is enabled first so the owner restriction is laid on top of a clean state,
        // not left over from an earlier freeze.
        ladder.enableAll();
        // Owner-only ladder levels are disabled up front for other viewers, with the reason shown.
        ladder.restrictOwner(snap.viewerLevel(), false, Component.translatable(SensorText.OWNER_ONLY_KEY));
        mode.enableAll();
        fov.enableAll();
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        SensorSnapshot snap = snapshot();
        if (snap != null) {
            // A snapshot that has been cleared gives no feedback.
            feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
        }
    }

    @Override
    public void removed() {
        // Drop the cache so a reopened menu isn't fed a stale snapshot.
        ClientSensorState.clear();
        // Clearing happens before the base class tears down, so a reopened screen waits for a
        // fresh snapshot.
        super.removed();
    }

    /**
     * The block position comes from the snapshot, so without one the request is dropped.
     */
    private void send(SensorSettings wanted) {
        SensorSnapshot snap = snapshot();
        if (snap != null) {
            sendIntent(new SensorPayloads.SensorConfigure(snap.pos(), wanted));
        }
    }

    private void setLevel(AccessLevel level) {
        SensorSnapshot snap = snapshot();
        if (snap != null) {
            // Built from the server's current settings, not from widget state, so the other fields
            // are sent back unchanged.
            send(snap.settings().withMinLevel(level));
        }
    }

    private void setMode(int index) {
        SensorSnapshot snap = snapshot();
        // Guards the MODES lookup against -1 or any index outside the row.
        if (snap != null && index >= 0 && index < MODES.length) {
            send(snap.settings().withEntityMode(MODES[index]));
        }
    }

    private void setFov(int index) {
        SensorSnapshot snap = snapshot();
        // The laser check repeats the hidden-row rule, so a laser never gets an FOV change from
        // this screen.
        if (snap != null && !snap.laser() && index >= 0
                && index < SensorSettings.FOV_OPTIONS.length) {
            send(snap.settings().withFov(SensorSettings.FOV_OPTIONS[index]));
        }
    }

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();

        // Hint for the selected ladder level.
        LevelMeaning.draw(g, font, x + 8, y + MEANING_Y, LEFT_W + 64,
            ladder.selected());

        // Current target mode in plain words.
        SensorSnapshot snap = snapshot();
        boolean laser = isLaser(snap);
        int room = LEFT_W + 68;
        // Until a snapshot arrives only the bare label is shown; afterwards the label includes the
        // current mode's name.
        Component modeLine = snap == null
                ? Component.translatable("sensor.nerosecurity.mode.label")
                : Component.translatable("sensor.nerosecurity.mode",
                        Component.translatable(snap.settings().entityMode().translationKey()));
        WidgetText.drawFitted(g, font, modeLine, x + 8, y + MODE_LABEL_Y, room, WidgetColours.TEXT);

        // The FOV label sits in the left column, 4 pixels lower than the FOV row, which starts at
        // x + 90.
        if (!laser) {
            g.text(font, Component.translatable("sensor.nerosecurity.fov.label"),
                    x + 8, y + FOV_Y + 4, WidgetColours.TEXT, false);
        }

        // Power gauge, read-only.
        long energy = menu.energy();
        long capacity = menu.capacity();
        g.text(font, Component.translatable("field.nerosecurity.power"), x + 8, y + POWER_Y,
                WidgetColours.TEXT, false);
        // A zero or negative capacity gives an empty gauge instead of a division by zero; for
        // example, 250 / 1000 fills 0.25.
        float fill = capacity <= 0 ? 0f : (float) energy / capacity;
        Gauge.draw(g, font, x + 8 + GAUGE_LABEL_W, y + POWER_Y, LEFT_W - GAUGE_LABEL_W, fill,
                energy <= 0 ? 14722342 : 8378367,
                Component.literal(String.format(Locale.ROOT, "%,d / %,d", energy, capacity)));
        // Sampled every frame, not only while hovering, so the rate is current when the tooltip
        // appears.
        energyWindow.sample(GaugeTooltips.gameTick(), energy);
        // The hover box starts 1 pixel above the power row and is 10 pixels tall, covering both
        // the label and the gauge.
        if (hovering(x + 8, y + POWER_Y - 1, LEFT_W, 10)) {
            List<Component> lines = new ArrayList<>();
            // When energy is zero or less, an extra line gives the no-power disarm reason.
            GaugeTooltips.energy(lines, energy, capacity, energyWindow.perTick(), -1L,
                    energy <= 0 ? Component.translatable("sensor.nerosecurity.disarmed.power") : null);
            explainLines(g, x + 8, y + POWER_Y - 1, LEFT_W, 10, lines);
        }

        // Plain-language state summary.
        boolean linked = menu.linked() || (snap != null && snap.linked());
        // Precedence lives in SensorText.state; here "powered" means stored energy above zero.
        SensorText.Row state = SensorText.state(linked, menu.armed(), laser, menu.paired(), energy > 0);
        statusRow(g, x + 8, y + STATE_Y, LEFT_W, state);

        // Upgrades box, only when the sensor has module slots.
        if (menu.moduleSlots() > 0) {
            SectionBox.draw(g, font, x + BOX_X0, y + BOX_Y0, x + BOX_X1, y + BOX_Y1,
                    Component.translatable("door.nerosecurity.section.upgrades"));
        }
    }

    /** One status line: glyph (or a red square when recording) plus its label. */
    private void statusRow(GuiGraphicsExtractor g, int x, int y, int width, SensorText.Row row) {
        if (row.recording()) {
            // Recording rows get an opaque red filled square instead of the status glyph.
            StatusDot.drawShape(g, x, y + 1, Status.Shape.FILLED_SQUARE,
                    SecurityColours.opaque(16719904));
        } else {
            StatusDot.drawGlyph(g, x, y + 1, row.status());
        }
        Component text = Component.translatable(row.key());
        // Text starts 11 pixels (7 + 4) to the right of the marker and gets the rest of the width,
        // so it never runs past width.
        int tx = x + 7 + 4;
        int room = width - 11;
        WidgetText.drawFitted(g, font, text, tx, y, room, WidgetColours.TEXT);
        // When the fitted text is cut short, hovering the row shows the full wording.
        if (WidgetText.overflows(font, text, room)) {
            explain(g, x, y, width, 9, text);
        }
    }
}
