/*
 * Builds the alarm console's toggles once in initWidgets and keeps them paired with the trigger or
 * response they control, so refreshWidgets can re-check and gate each one from the snapshot cached
 * in ClientAlarmState. Triggers are packed by group into the left column and responses into the
 * right, both through AlarmLayout.pack. Every click reads the current snapshot, flips one member
 * of a copied set and sends the whole configuration as an intent, so nothing changes locally until
 * a new snapshot is stored. extractPanel draws the headings, the lockdown warning under the
 * responses and the armed or silenced pill above the silence button, and closing the screen clears
 * the cached snapshot.
 */
package za.co.weldedor.nerosecurity.client.screen.alarm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.alarm.AlarmResponse;
import za.co.weldedor.nerosecurity.block.alarm.AlarmRules;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.screen.SecurityScreen;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.Toggle;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmMenu;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads;

/**
 * The alarm console: a trigger-centred build. Left column: what makes it go
 * (breaches, denials, the machine itself). Right column: what happens (the
 * alarm responses and silence).
 *
 * Every input is sent as an intent; the resulting state comes back in the
 * next snapshot.
 */
public class AlarmScreen extends SecurityScreen<AlarmMenu> {

    public static final int W = 310;
    public static final int H = 250;

    private static final int HEADERS_Y = 30;
    private static final int LEFT_X = 8;
    private static final int LEFT_W = 142;
    /**
     * 310 - 8 - 144 = 158, so the right column ends 8 pixels from the panel edge, matching LEFT_X,
     * and sits 8 pixels past the left column's end at 8 + 142 = 150.
     */
    private static final int RIGHT_X = W - 8 - 144;
    private static final int RIGHT_W = 144;
    private static final int GROUP_HEADER_H = 10;
    private static final int GROUP_GAP = 3;
    private static final int BUTTON_H = 16;
    private static final int LINE = 10;

    private record TypeToggle(SecurityEventType type, Toggle toggle) {
    }

    private record ResponseToggle(AlarmResponse response, Toggle toggle) {
    }

    private record Header(Component label, int y) {
    }

    /**
     * Filled in initWidgets and read on every refresh; the pairing records let one loop set each
     * toggle's checked state from the set its trigger or response belongs to.
     */
    private final List<TypeToggle> typeToggles = new ArrayList<>();
    private final List<ResponseToggle> responseToggles = new ArrayList<>();
    private final List<Header> headers = new ArrayList<>();
    private SecurityButton silence;
    /**
     * Panel-relative y of the first line under the packed responses, worked out in initWidgets and
     * used by extractPanel for the lockdown warning.
     */
    private int warningY;

    public AlarmScreen(AlarmMenu menu, Inventory inventory, Component title) {
        // ClientAlarmState bumps this version on every accept and on clear.
        super(menu, inventory, title, W, H, false, ClientAlarmState::version);
        setTitleLine(Component.translatable("alarm.nerosecurity.title"));
        setSubtitle(Component.translatable("alarm.nerosecurity.subtitle"));
    }

    @Nullable
    private static AlarmPayloads.AlarmSnapshot snapshot() {
        return ClientAlarmState.current();
    }

    @Override
    protected void initWidgets() {
        // These lists are only appended to below, so without clearing, a second build would keep
        // the earlier toggles next to the new ones.
        typeToggles.clear();
        responseToggles.clear();
        headers.clear();
        int x = left();
        int y = top();

        // --- left column: the trigger surfaces, one group each ----------------
        int ly = HEADERS_Y + GROUP_HEADER_H + 1;
        // ly is panel-relative: the first header sits at 30 + 10 + 1 = 41, and each group returns
        // the y where the next header goes.
        ly = group(Component.translatable("alarm.nerosecurity.group.breaches"),
                AlarmRules.BREACHES, ly);
        ly = group(Component.translatable("alarm.nerosecurity.group.denials"),
                AlarmRules.DENIALS, ly);
        group(Component.translatable("alarm.nerosecurity.group.system"), AlarmRules.SYSTEM, ly);

        // --- right column: what the alarm does about it ----------------------
        List<Toggle> responses = new ArrayList<>();
        for (AlarmResponse response : AlarmResponse.values()) {
            Toggle toggle = new Toggle(0, 0, Component.translatable(response.translationKey()),
                    on -> toggle(response));
            responses.add(toggle);
            responseToggles.add(new ResponseToggle(response, toggle));
        }
        // The responses get no group header, so their first row starts at panel y 41, level with
        // the left column's first header.
        AlarmLayout.Packed<Toggle> packed = AlarmLayout.pack(responses, AbstractWidget::getWidth,
                x + RIGHT_X, y + HEADERS_Y + GROUP_HEADER_H + 1, RIGHT_W);
        place(packed);
        // Stored relative to the panel top: one row of responses gives bottom = top + 41 + 14, so
        // warningY = 57.
        warningY = packed.bottom() - y + 2;

        // One-shot: a press is an intent, the new snapshot is the answer.
        silence = addRenderableWidget(SecurityButton.of(x + RIGHT_X, footerTop() - 6 - BUTTON_H,
                RIGHT_W, BUTTON_H,
                Component.translatable("alarm.nerosecurity.button.silence", AlarmRules.SILENCE_BUTTON_MINUTES),
                b -> silence()));
    }

    /**
     * Records the header at panelY, packs the toggles one header height below it, and returns the
     * next group's panel-relative y. For panelY 41 with two rows the toggles start at 51, bottom
     * is top + 79 and the result is 82; an empty group gives panelY + 13.
     */
    private int group(Component label, List<SecurityEventType> types, int panelY) {
        headers.add(new Header(label, panelY));
        List<Toggle> toggles = new ArrayList<>();
        for (SecurityEventType type : types) {
            Toggle toggle = new Toggle(0, 0, EventPhrases.phrase(type), on -> toggle(type));
            toggles.add(toggle);
            typeToggles.add(new TypeToggle(type, toggle));
        }
        AlarmLayout.Packed<Toggle> packed = AlarmLayout.pack(toggles, AbstractWidget::getWidth,
                left() + LEFT_X, top() + panelY + GROUP_HEADER_H, LEFT_W);
        place(packed);
        return packed.bottom() - top() + GROUP_GAP;
    }

    /**
     * Toggles are built at 0,0, so each one is moved to its packed position before it is
     * registered as a widget.
     */
    private void place(AlarmLayout.Packed<Toggle> packed) {
        for (AlarmLayout.Placed<Toggle> p : packed.placed()) {
            p.item().setX(p.x());
            p.item().setY(p.y());
            addRenderableWidget(p.item());
        }
    }

    // --------------------------------------------------------------- feedback

    @Override
    protected void refreshWidgets() {
        AlarmPayloads.AlarmSnapshot snap = snapshot();
        // Until the first snapshot arrives there is nothing to show or to send, so every control
        // is disabled with the waiting reason.
        if (snap == null) {
            Component waiting = Component.translatable("ui.nerosecurity.waiting");
            typeToggles.forEach(t -> t.toggle().disable(waiting));
            responseToggles.forEach(r -> r.toggle().disable(waiting));
            silence.disable(waiting);
            return;
        }
        boolean ownerOrAdmin = snap.admin() || snap.viewerLevel() == AccessLevel.OWNER;
        // While the response set attempts lockdown, a viewer who is neither owner nor admin may
        // change none of the triggers or other responses; otherwise all of them stay enabled.
        String othersWhy = AlarmLayout.othersWhy(ownerOrAdmin,
                AlarmRules.attemptsLockdown(snap.responses()));
        Component othersReason = othersWhy == null ? null : Component.translatable(othersWhy);
        for (TypeToggle t : typeToggles) {
            t.toggle().setChecked(snap.subscribed().contains(t.type()));
            t.toggle().setEnabled(othersReason == null, othersReason);
        }
        Component members = Component.translatable(AlarmLayout.MEMBERS_TOOLTIP_KEY);
        for (ResponseToggle r : responseToggles) {
            r.toggle().setChecked(snap.responses().contains(r.response()));
            // Lockdown has its own gate: the server switch is checked first, so even an owner sees
            // the server-disabled reason when the server disallows it.
            if (r.response() == AlarmResponse.LOCKDOWN) {
                String why = AlarmLayout.lockdownWhy(ownerOrAdmin,
                        snap.lockdownResponseAllowedByServer());
                // The members' small print is attached in every state; when
                // disabled it is also appended to the reason.
                r.toggle().setHelp(members);
                if (why == null) {
                    r.toggle().enable();
                } else {
                    r.toggle().disable(Component.translatable(why).append("\n").append(members));
                }
            } else {
                r.toggle().setEnabled(othersReason == null, othersReason);
            }
        }
        // Officer or above, or any admin, may silence; otherwise the reason names the officer
        // level and the viewer's own level.
        if (AlarmLayout.maySilence(snap.viewerLevel(), snap.admin())) {
            silence.enable();
        } else {
            silence.disable(Component.translatable(AlarmLayout.DENY_LEVEL_KEY,
                    AccessLevel.OFFICER.displayName(), snap.viewerLevel().displayName()));
        }
    }

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        // Passes the snapshot's ok flag and message on, together with whether it answered an
        // intent from this screen.
        AlarmPayloads.AlarmSnapshot snap = snapshot();
        if (snap != null) {
            feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
        }
    }

    @Override
    public void removed() {
        // Clearing nulls the cached snapshot and bumps the version, so a screen opened later shows
        // the waiting state until a fresh snapshot is stored.
        ClientAlarmState.clear();
        super.removed();
    }

    // ---------------------------------------------------------------- intents

    /**
     * Toggle one trigger: sends the whole subscribed set with the flipped
     * trigger.
     */
    private void toggle(SecurityEventType type) {
        AlarmPayloads.AlarmSnapshot snap = snapshot();
        if (snap == null) {
            return;
        }
        // A mutable copy is flipped: remove returns true when the trigger was subscribed, dropping
        // it; otherwise it is added. The unchanged responses go along, so the intent carries the
        // full configuration.
        EnumSet<SecurityEventType> wanted = AlarmRules.sanitiseSubscribed(snap.subscribed());
        if (!wanted.remove(type)) {
            wanted.add(type);
        }
        sendIntent(new AlarmPayloads.AlarmConfigure(snap.pos(), wanted, snap.responses()));
    }

    private void toggle(AlarmResponse response) {
        AlarmPayloads.AlarmSnapshot snap = snapshot();
        if (snap == null) {
            return;
        }
        // The same flip on a copy of the responses, sent with the unchanged subscribed triggers.
        Set<AlarmResponse> wanted = AlarmRules.copyResponses(snap.responses());
        if (!wanted.remove(response)) {
            wanted.add(response);
        }
        sendIntent(new AlarmPayloads.AlarmConfigure(snap.pos(), snap.subscribed(), wanted));
    }

    private void silence() {
        AlarmPayloads.AlarmSnapshot snap = snapshot();
        if (snap != null) {
            // Uses the same minute count that the button label shows.
            sendIntent(new AlarmPayloads.AlarmSilence(snap.pos(), AlarmRules.SILENCE_BUTTON_MINUTES));
        }
    }

    // -------------------------------------------------------------- rendering

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        int muted = WidgetColours.HINT;

        g.text(font, Component.translatable("alarm.nerosecurity.when"),
                x + LEFT_X, y + HEADERS_Y, muted, false);
        g.text(font, Component.translatable("alarm.nerosecurity.do"),
                x + RIGHT_X, y + HEADERS_Y, muted, false);
        // Header y values are panel-relative, as recorded by group.
        for (Header header : headers) {
            g.text(font, header.label(), x + LEFT_X, y + header.y(), muted, false);
        }

        AlarmPayloads.AlarmSnapshot snap = snapshot();
        // The headings need no snapshot; the warning and the pill below do.
        if (snap == null) {
            return;
        }
        // The lockdown warning always sits under the responses.
        int line = y + warningY;
        // drawWrapped's result is added to line, so the server-disabled note starts 2 pixels below
        // the last wrapped line of the warning.
        line += WidgetText.drawWrapped(g, font,
                Component.translatable("alarm.nerosecurity.lockdown.warning",
                        snap.autoReleaseMinutes()),
                x + RIGHT_X, line, RIGHT_W, LINE, SecurityColours.opaque(0xE0A526));
        if (!snap.lockdownResponseAllowedByServer()) {
            WidgetText.drawWrapped(g, font,
                    Component.translatable("alarm.nerosecurity.lockdown.server_disabled"),
                    x + RIGHT_X, line + 2, RIGHT_W, LINE, muted);
        }

        // The state pill: silenced beats armed.
        AlarmLayout.StateRow state = AlarmLayout.state(snap.silencedForSeconds());
        // minutesLeft is above zero only while silenced, for example 61 seconds rounds up to 2
        // minutes; the armed key takes no argument.
        Component word = state.minutesLeft() > 0
                ? Component.translatable(state.key(), state.minutesLeft())
                : Component.translatable(state.key());
        // The pill sits 12 pixels above the silence button, with its text 11 pixels right of the
        // glyph, leaving 144 - 11 = 133 pixels of width.
        int sy = silence.getY() - 12;
        StatusDot.drawGlyph(g, x + RIGHT_X, sy + 1, state.status());
        int tx = x + RIGHT_X + 7 + 4;
        WidgetText.drawFitted(g, font, word, tx, sy, RIGHT_W - 11, WidgetColours.TEXT);
        // When the text is cut off, explain is handed the full wording over the pill's row.
        if (WidgetText.overflows(font, word, RIGHT_W - 11)) {
            explain(g, x + RIGHT_X, sy, RIGHT_W, 9, word);
        }
    }
}
