/*
 * Shows and edits a field controller's settings from two sources: the latest server snapshot held
 * in ClientFieldState, and the live energy, load and field-state readings on the menu.
 * refreshWidgets copies the snapshot's settings, limits and permissions into the widgets. Each
 * user edit turns that snapshot into a complete settings value and sends it as one intent; nothing
 * changes locally until a new snapshot arrives. A new snapshot bumps the shared version counter,
 * which the base class receives as a supplier in the constructor. Closing the screen clears the
 * shared snapshot, so the next screen starts in the waiting state.
 */
package za.co.weldedor.nerosecurity.client.screen.field;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.GaugeMath;
import za.co.weldedor.nerosecurity.client.GaugeTooltips;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.Gauge;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.SecurityWidget;
import za.co.weldedor.nerosecurity.client.widget.Segmented;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.Stepper;
import za.co.weldedor.nerosecurity.client.widget.Toggle;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.field.FieldGeometry;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldShape;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.menu.field.FieldMenu;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloads;

/**
 * The field controller's settings screen: access level, enabled and keycard toggles,
 * the PLANE/BOX shape choice, the offset and size steppers, the power and load gauges,
 * the status line and the upgrades section.
 * <p>
 * Every change builds the complete desired {@link FieldSettings} and sends it once as a
 * {@link FieldPayloads.FieldConfigure} intent. Edit availability comes from
 * {@link FieldText#editWhy}, and invalid shape choices and sizes are derived from
 * {@link FieldGeometry}.
 */
public class FieldSettingsScreen extends SecurityScreen<FieldMenu> {

    /**
     * Panel size in pixels; all positions below are offsets from left() and top().
     */
    public static final int W = 276;
    public static final int H = 214;

    private static final int LADDER_Y = 30;                    // access level ladder
    private static final int MEANING_Y = 52;                   // meaning of the selected level
    private static final int TOGGLES_Y = 76;
    private static final int KEYCARD_X = 84;
    // The PLANE/BOX choice is one segmented control.
    private static final int SHAPE_Y = 92;
    /**
     * The segmented control starts right of the "Shape" label, which is drawn at x + 8.
     */
    private static final int SHAPE_X = 48;
    private static final int SHAPE_W = 100;
    // Offset / width / height / depth steppers, two per row.
    private static final int STEPPERS_Y = 110;
    private static final int STEPPER_ROW_H = 18;               // 16 control + 2 gap
    private static final int STEPPER_X0 = 62;
    /**
     * Second-column label x. It pairs with STEPPER_X1 for the width and depth rows, while the
     * first column's labels sit at x + 8.
     */
    private static final int LABEL_X1 = 124 + 10;              // second-column label
    private static final int STEPPER_X1 = 176;
    // Power + load gauges.
    private static final int GAUGES_Y = 148;
    private static final int POWER_LABEL_W = 36;               // "Power" label, then the bar
    /**
     * Width of the power hover area, which covers the 36-pixel label plus the 92-pixel bar (36 +
     * 92 = 128).
     */
    private static final int POWER_W = 128;
    /**
     * The load label and bar start here, and the bar begins LOAD_LABEL_W further right.
     */
    private static final int LOAD_X = 150;
    private static final int LOAD_LABEL_W = 30;
    // Status row and the invalid-settings warning below it.
    private static final int STATE_Y = 160;
    private static final int INVALID_Y = 172;
    /**
     * Corners of the upgrades section box, drawn at the end of extractPanel to the right of the
     * toggles.
     */
    private static final int BOX_X0 = 184;
    private static final int BOX_X1 = 268;
    private static final int BOX_Y0 = 76;
    private static final int BOX_Y1 = 106;
    /**
     * Height shared by the segmented shape control and each stepper row's control.
     */
    private static final int CONTROL_H = 16;
    /** Line pitch for wrapped text. */
    private static final int LINE = 10;

    /** Sliding-window rate estimators for the gauge tooltips. */
    private final GaugeMath.RateWindow energyWindow = new GaugeMath.RateWindow();
    private final GaugeMath.RateWindow loadWindow = new GaugeMath.RateWindow(50L);

    private LevelLadder ladder;
    private Toggle enabled;
    private Toggle keycardOnly;
    private Segmented shape;
    /**
     * Keyed by Dim so the loops in refreshWidgets and candidate reach each dimension's stepper
     * directly.
     */
    private final Map<FieldText.Dim, Stepper> steppers = new EnumMap<>(FieldText.Dim.class);

    public FieldSettingsScreen(FieldMenu menu, Inventory inventory, Component title) {
        // The version supplier reads the counter that ClientFieldState bumps on every accept and
        // clear.
        super(menu, inventory, title, W, H, true, ClientFieldState::version);
        setTitleLine(Component.translatable("field.nerosecurity.title"));
        setSubtitle(Component.translatable("field.nerosecurity.subtitle"));
    }

    @Nullable
    private static FieldPayloads.FieldSnapshot snapshot() {
        return ClientFieldState.current();
    }

    @Override
    protected void initWidgets() {
        int x = left();
        int y = top();

        ladder = addGroup(new LevelLadder(x + 8, y + LADDER_Y, this::setLevel));

        enabled = addRenderableWidget(new Toggle(x + 8, y + TOGGLES_Y,
                Component.translatable("field.nerosecurity.enabled"), this::setEnabled));
        keycardOnly = addRenderableWidget(new Toggle(x + KEYCARD_X, y + TOGGLES_Y,
                Component.translatable("door.nerosecurity.toggle.keycard_only"), this::setKeycardOnly));
        // The keycard toggle's effect is not self-evident — explain it on hover.
        keycardOnly.setHelp(Component.translatable("door.nerosecurity.toggle.keycard_only.hint"));

        shape = addGroup(new Segmented(x + SHAPE_X, y + SHAPE_Y, SHAPE_W, CONTROL_H,
                List.of(Component.translatable("field.nerosecurity.shape.plane"),
                        Component.translatable("field.nerosecurity.shape.box")),
                this::setShape));

        // Emptied first so a repeated call does not keep references to widgets from an earlier
        // layout.
        steppers.clear();
        for (FieldText.Dim dim : FieldText.Dim.values()) {
            // Ordinals lay the steppers out in a 2×2 grid: OFFSET (0) at column 0, row 0; WIDTH
            // (1) at column 1, row 0; HEIGHT (2) at column 0, row 1; DEPTH (3) at column 1, row 1.
            // This matches the labels drawn in extractPanel.
            int column = dim.ordinal() % 2;
            int row = dim.ordinal() / 2;
            Stepper stepper = new Stepper(x + (column == 0 ? STEPPER_X0 : STEPPER_X1),
                    y + STEPPERS_Y + row * STEPPER_ROW_H, 1, 1, v -> stepped(dim, v));
            steppers.put(dim, addRenderableWidget(stepper));
        }
    }

    @Override
    protected void refreshWidgets() {
        FieldPayloads.FieldSnapshot snap = snapshot();
        // Without a snapshot there are no settings, position or limits to edit against. Every
        // control is cleared and disabled with the same waiting text.
        if (snap == null) { // no server state to apply edits to
            Component waiting = Component.translatable("ui.nerosecurity.waiting");
            ladder.select(null);
            ladder.disableAll(waiting);
            enabled.disable(waiting);
            keycardOnly.disable(waiting);
            shape.select(-1);
            shape.disableAll(waiting);
            steppers.values().forEach(s -> s.disable(waiting));
            return;
        }
        FieldSettings settings = snap.settings();
        ladder.select(settings.access().minLevel());
        enabled.setChecked(settings.enabled());
        keycardOnly.setChecked(settings.access().keycardOnly());
        // Assumes the segment order equals FieldShape's ordinal order, PLANE at 0 and BOX at 1, as
        // listed in initWidgets.
        shape.select(settings.shape().ordinal());
        for (FieldText.Dim dim : FieldText.Dim.values()) {
            Stepper stepper = steppers.get(dim);
            // Depth means nothing for a plane, so its stepper is hidden there. candidate then
            // skips it too.
            stepper.visible = dim != FieldText.Dim.DEPTH || settings.shape() == FieldShape.BOX;
            // The upper bound comes from FieldText.max, which probes FieldGeometry.validate, so a
            // stepper cannot step into a size that validation rejects.
            stepper.setRange(FieldText.min(dim, settings.shape()),
                    FieldText.max(settings, dim, snap.range(), snap.maxArea()));
            stepper.setValue(FieldText.value(settings, dim));
        }

        // Owner or admin status decides both edit permission and whether the keycard toggle may
        // change.
        boolean ownerOrAdmin = snap.admin() || snap.viewerLevel() == AccessLevel.OWNER;
        String why = FieldText.editWhy(snap.serverEnabled(), menu.linked(),
                settings.access().minLevel(), ownerOrAdmin);
        // A non-null key means nothing is editable. Every control is disabled with that one
        // reason, and the method returns before any enabling runs.
        if (why != null) {
            Component reason = Component.translatable(why);
            ladder.disableAll(reason);
            enabled.disable(reason);
            keycardOnly.disable(reason);
            shape.disableAll(reason);
            steppers.values().forEach(s -> s.disable(reason));
            return;
        }
        // Enabling everything first and then restricting selectively makes sure a control disabled
        // by an earlier snapshot does not stay disabled.
        ladder.enableAll();
        // The Owner level is limited to the owner or an admin.
        ladder.restrictOwner(snap.viewerLevel(), snap.admin(),
                Component.translatable(FieldText.OWNER_ONLY_KEY));
        enabled.enable();
        // Non-owners can edit other settings but see the keycard toggle disabled with the
        // owner-only reason.
        if (ownerOrAdmin) {
            keycardOnly.enable();
        } else {
            keycardOnly.disable(Component.translatable(FieldText.OWNER_ONLY_KEY));
        }
        // Per-value range guards stay in the steppers.
        steppers.values().forEach(SecurityWidget::enable);

        // The other shape is disabled, with the reason in its tooltip, when switching
        // to it would produce settings the geometry rules reject.
        shape.enableAll();

        // The current shape's segment always stays enabled. Only the switch target is checked.
        FieldShape other = settings.shape() == FieldShape.PLANE
                ? FieldShape.BOX : FieldShape.PLANE;
        // The check runs on the settings the switch would send. For example, a plane of depth 1
        // becomes a box of depth 3, and if that box breaks the range or area limit, the BOX
        // segment is disabled with the matching message.
        Optional<String> broken = FieldGeometry.validate(
                reshaped(settings, other), snap.range(), snap.maxArea());
        broken.ifPresent(key ->
                shape.disable(other.ordinal(), invalidText(key, snap)));
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        // Feedback comes from the snapshot's ok flag and message. When no snapshot is held,
        // nothing is shown.
        FieldPayloads.FieldSnapshot snap = snapshot();
        if (snap != null) {
            feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
        }
    }

    @Override
    public void removed() {
        // Clearing also bumps the version counter. The next screen opened therefore starts with no
        // snapshot until the server sends one.
        ClientFieldState.clear();
        super.removed();
    }

    // ------------------------------------------------------------------------
    // Candidate editing — a full desired FieldSettings is built, then sent once.
    // ------------------------------------------------------------------------

    /** The settings switched to {@code wanted}: a box is at least 3 deep, a plane is 1 deep. */
    private static FieldSettings reshaped(FieldSettings s, FieldShape wanted) {
        // Depth is raised to at least 3 but never lowered. Depth 1 becomes 3, and depth 5 stays 5.
        if (wanted == FieldShape.BOX) {
            return s.withShape(FieldShape.BOX)
                    .withSize(s.width(), s.height(), Math.max(3, s.depth()));
        }
        // A plane always gets depth 1, whatever depth the box had.
        return s.withShape(FieldShape.PLANE).withSize(s.width(), s.height(), 1);
    }

    /** The settings as currently shown by the steppers. */
    private FieldSettings candidate(FieldPayloads.FieldSnapshot snap) {
        // Starts from the server's settings, so offset and sizes come from the steppers while
        // shape, access and enabled stay as last confirmed.
        FieldSettings s = snap.settings();
        for (FieldText.Dim dim : FieldText.Dim.values()) {
            Stepper stepper = steppers.get(dim);
            // A null stepper happens before initWidgets has filled the map. In that case the
            // server value is kept.
            if (stepper == null || !stepper.visible) {
                continue; // depth in a plane keeps its exact stored value
            }
            // Even sizes are pushed off by one in the direction of travel, compared with the
            // server value. With a stored width of 5, a shown 6 becomes 7 and a shown 4 becomes 3.
            s = FieldText.with(s, dim, FieldText.snap(dim, stepper.value(),
                    FieldText.value(snap.settings(), dim)));
        }
        return s;
    }

    /** The message for an invalid-settings key, with its limit as argument where it has one. */
    private Component invalidText(String key, FieldPayloads.FieldSnapshot snap) {
        // Only the range and area keys take a number. Other keys become plain translations.
        Integer argument = FieldText.invalidArgument(key, snap.range(), snap.maxArea());
        return argument == null ? Component.translatable(key)
                : Component.translatable(key, argument);
    }

    private void send(FieldSettings wanted) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        // The intent needs the controller's position, which only the snapshot carries. Without one
        // the edit is dropped.
        if (snap != null) {
            sendIntent(new FieldPayloads.FieldConfigure(snap.pos(), wanted));
        }
    }

    private void setLevel(AccessLevel level) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        if (snap != null) {
            // Built from the server's settings, not from candidate, so a level change carries only
            // the level and the stored sizes.
            send(snap.settings().withAccess(snap.settings().access().withMinLevel(level)));
        }
    }

    private void setEnabled(boolean on) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        if (snap != null) {
            send(snap.settings().withEnabled(on));
        }
    }

    private void setKeycardOnly(boolean on) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        if (snap != null) {
            send(snap.settings().withAccess(snap.settings().access().withKeycardOnly(on)));
        }
    }

    private void setShape(int index) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        FieldShape[] shapes = FieldShape.values();
        // An index outside FieldShape's values sends nothing. This includes -1, the value used in
        // refreshWidgets for no selection.
        if (snap != null && index >= 0 && index < shapes.length) {
            send(reshaped(snap.settings(), shapes[index]));
        }
    }

    private void stepped(FieldText.Dim dim, int value) {
        FieldPayloads.FieldSnapshot snap = snapshot();
        if (snap != null) {
            // The whole candidate is rebuilt from every visible stepper, so the sent settings
            // match what all the steppers show together.
            send(candidate(snap));
        }
    }

    // ------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();

        // What the selected level demands, spelled out below the ladder.
        LevelMeaning.draw(g, font, x + 8, y + MEANING_Y, 228, ladder.selected());

        FieldPayloads.FieldSnapshot snap = snapshot();
        // With no snapshot, the default settings decide only whether the depth label is drawn.
        FieldSettings settings = snap == null ? FieldSettings.DEFAULT : snap.settings();
        g.text(font, Component.translatable("field.nerosecurity.shape", ""),
                x + 8, y + SHAPE_Y + 4, WidgetColours.TEXT, false);

        // Stepper row labels (the stepper widgets draw only their value).
        stepperLabel(g, x + 8, y + STEPPERS_Y, "field.nerosecurity.offset");
        stepperLabel(g, x + LABEL_X1, y + STEPPERS_Y, "field.nerosecurity.width");
        stepperLabel(g, x + 8, y + STEPPERS_Y + STEPPER_ROW_H, "field.nerosecurity.height");
        // The depth label follows the same BOX-only rule as the depth stepper's visibility in
        // refreshWidgets.
        if (settings.shape() == FieldShape.BOX) {
            stepperLabel(g, x + LABEL_X1, y + STEPPERS_Y + STEPPER_ROW_H, "field.nerosecurity.depth");
        }

        // Power + load gauges.
        long energy = menu.energy();
        long capacity = menu.capacity();
        g.text(font, Component.translatable("field.nerosecurity.power"),
                x + 8, y + GAUGES_Y, WidgetColours.TEXT, false);
        // A capacity of 0 or less draws an empty bar instead of dividing by zero. Brownout
        // switches the bar to a different colour.
        Gauge.draw(g, font, x + 8 + POWER_LABEL_W, y + GAUGES_Y, 92,
                capacity <= 0 ? 0.0F : (float) energy / capacity,
                menu.state() == FieldState.BROWNOUT ? 14722342 : 8378367,
                Component.literal(String.format(Locale.ROOT, "%,d / %,d", energy, capacity)));

        int load = menu.loadPercent();
        g.text(font, Component.translatable("field.nerosecurity.load"),
                x + LOAD_X, y + GAUGES_Y, WidgetColours.TEXT, false);
        // The colour goes up in two steps. 100 % or more uses the first colour, 80–99 % uses the
        // same colour the power bar uses in brownout, and lower loads use the third. For example,
        // 85 % takes the middle colour.
        Gauge.draw(g, font, x + LOAD_X + LOAD_LABEL_W, y + GAUGES_Y, 88,
                load / 100f,
                load >= 100 ? 14697797
                        : load >= 80 ? 14722342 : 4172277,
                Component.literal(String.format(Locale.ROOT, "%d %%", load)));

        // Hover breakdowns, fed by sliding-window rates.
        long tick = GaugeTooltips.gameTick();
        // Both windows are sampled on every draw against the game tick, so the hover rates reflect
        // recent change even while nothing is hovered.
        energyWindow.sample(tick, energy);
        loadWindow.sample(tick, load);
        FieldState fieldState = menu.state();
        if (hovering(x + 8, y + GAUGES_Y - 1, POWER_W, 10)) {
            List<Component> lines = new ArrayList<>();
            // A draw figure is reported only while projecting outside lockdown. Otherwise -1 is
            // passed instead.
            long used = fieldState == FieldState.PROJECTING && !menu.lockdown()
                    ? menu.drawPerTick() : -1L;
            GaugeTooltips.energy(lines, energy, capacity, energyWindow.perTick(), used,
                    fieldState == FieldState.BROWNOUT
                            ? Component.translatable(fieldState.translationKey()) : null);
            explainLines(g, x + 8, y + GAUGES_Y - 1, POWER_W, 10, lines);
        }
        // The hover area spans the 30-pixel label plus the 88-pixel bar.
        if (hovering(x + LOAD_X, y + GAUGES_Y - 1, 88 + LOAD_LABEL_W, 10)) {
            List<Component> lines = new ArrayList<>();
            GaugeTooltips.load(lines, load, loadWindow.perSecond(),
                    fieldState == FieldState.OVERLOADED, menu.cooldownSeconds());
            explainLines(g, x + LOAD_X, y + GAUGES_Y - 1, 88 + LOAD_LABEL_W, 10, lines);
        }

        // The status line: field state, and while projecting the strength, occupancy,
        // area, draw and load readouts; while overloaded the cooldown.
        boolean serverEnabled = snap == null || snap.serverEnabled();
        FieldText.Row row = FieldText.state(serverEnabled, menu.linked(),
                menu.lockdown(), menu.state());
        Component text;
        if (row.detailed()) {
            // Without a snapshot, the maximum falls back to the effective strength, so the line
            // reads as full strength instead of missing an argument.
            int maxStrength = snap == null ? menu.effectiveStrength()
                    : snap.maxStrength();
            text = Component.translatable(FieldText.STATUS_KEY,
                    Component.translatable(row.key()),
                    menu.effectiveStrength(), maxStrength, menu.placed(),
                    menu.area(), menu.drawPerTick(), load);
        } else if (row.cooldown()) {
            // Overloaded rows take the remaining cooldown seconds as their only argument.
            text = Component.translatable(row.key(), menu.cooldownSeconds());
        } else {
            text = Component.translatable(row.key());
        }
        // The text starts after the status glyph.
        int room = 260;
        StatusDot.drawGlyph(g, x + 8, y + STATE_Y + 1, row.status());
        // Text starts 11 pixels after the glyph (7 for the glyph plus a 4-pixel gap). This is why
        // both the fitted width and the overflow check use room - 11, which is 249 pixels.
        int tx = x + 8 + 7 + 4;
        WidgetText.drawFitted(g, font, text, tx, y + STATE_Y, room - 11, WidgetColours.TEXT);
        // When the line is cut to fit, hovering the row shows the full text.
        if (WidgetText.overflows(font, text, room - 11)) {
            explain(g, x + 8, y + STATE_Y, room, 9, text);
        }

        // The warning row for the current candidate's invalid condition, wrapped.
        if (snap != null) {
            // Validation runs on the stepper candidate, not the stored settings, so the warning
            // describes the values currently shown.
            FieldGeometry.validate(candidate(snap), snap.range(), snap.maxArea())
                    .ifPresent(key -> {
                        Component warning = invalidText(key, snap);
                        StatusDot.drawGlyph(g, x + 8, y + INVALID_Y + 1, Status.WARN);
                        WidgetText.drawWrapped(g, font, warning, tx, y + INVALID_Y,
                                room - 11, LINE, Status.WARN.argb());
                    });
        }

        // Drawn last, so its frame sits over the panel background rather than under it.
        SectionBox.draw(g, font, x + BOX_X0, y + BOX_Y0, x + BOX_X1, y + BOX_Y1,
                Component.translatable("field.nerosecurity.section.upgrades"));
    }

    private void stepperLabel(GuiGraphicsExtractor g, int x, int y, String key) {
        // The 4-pixel drop lines the label up with the 16-pixel control beside it, the same offset
        // used for the shape label.
        g.text(font, Component.translatable(key, ""),
                x, y + 4, WidgetColours.TEXT, false);
    }
}
