package za.co.weldedor.nerosecurity.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.client.ClientHubState;
import za.co.weldedor.nerosecurity.client.widget.ConfirmPanel;
import za.co.weldedor.nerosecurity.client.widget.LevelLadder;
import za.co.weldedor.nerosecurity.client.widget.LevelMeaning;
import za.co.weldedor.nerosecurity.client.widget.LevelPill;
import za.co.weldedor.nerosecurity.client.widget.ScrollRegion;
import za.co.weldedor.nerosecurity.client.widget.SectionBox;
import za.co.weldedor.nerosecurity.client.widget.SecurityButton;
import za.co.weldedor.nerosecurity.client.widget.SecurityWidget;
import za.co.weldedor.nerosecurity.client.widget.SentenceList;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.client.widget.StatusDot;
import za.co.weldedor.nerosecurity.client.widget.TabBar;
import za.co.weldedor.nerosecurity.client.widget.WidgetColours;
import za.co.weldedor.nerosecurity.client.widget.WidgetText;
import za.co.weldedor.nerosecurity.installation.PlayerNames;
import za.co.weldedor.nerosecurity.menu.DeviceStates;
import za.co.weldedor.nerosecurity.menu.HubPayloads;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;
import za.co.weldedor.nerosecurity.privacy.PrivacyPayloads;

/**
 * One screen, two tabs.
 *
 * <p><b>Overview.</b> Status, lockdown, members, devices and events, each in
 * a fixed box laid out by {@code HubLayout}. Text may wrap; boxes may not grow.
 *
 * <p><b>Privacy.</b> The viewer's place to read and erase what the console
 * holds about them, drawn by {@link HubPrivacyTab}.
 *
 * Everything marked {@code Nullable} below exists because the client may
 * open this screen before the server has answered.
 */
public class SecurityHubScreen extends SecurityScreen<SecurityHubMenu> {

    // ---- tabs ------------------------------------------------------------

    private static final int TAB_OVERVIEW = 0;
    /**
     * Tab indices follow the order of the labels given to the TabBar in initWidgets; reordering
     * one means reordering the other.
     */
    private static final int TAB_PRIVACY = 1;

    // ---- time ------------------------------------------------------------

    /** Ticks per second, for converting the server's whole-second figures. */
    private static final int TICKS_PER_SECOND = 20;

    /**
     * Typed into the chat box rather than sent, so the player still has to press enter to erase
     * their data.
     */
    private static final String ERASE_COMMAND = "/weldedor data eraseme";

    // ---- rejection reasons -----------------------------------------------
    //
    // Shown under the buttons when the player is not allowed to press
    // them.

    private static final Component SELECT_FIRST = Component.translatable("hub.nerosecurity.member.select_first");
    private static final Component LOWEST = Component.translatable("hub.nerosecurity.member.already_lowest");
    private static final Component OWNER_NOT_HERE = Component.translatable("hub.nerosecurity.member.owner_not_here");
    private static final Component IS_OWNER = Component.translatable("hub.nerosecurity.member.is_owner");
    private static final Component SELF = Component.translatable("hub.nerosecurity.member.self");
    private static final Component RANK_TOO_HIGH = Component.translatable("hub.nerosecurity.member.rank_too_high");
    private static final Component LOCKDOWN_DISABLED = Component.translatable("hub.nerosecurity.lockdown.disabled");

    /** Shown while waiting for the server's first snapshot. */
    private static final Component WAITING = Component.translatable("ui.nerosecurity.waiting");

    /** Placeholder greyed inside an empty member-name field. */
    private static final Component NAME_EMPTY = Component.translatable("hub.nerosecurity.member.name_prompt");

    /** Placeholder greyed inside an empty installation-rename field. */
    private static final Component RENAME_EMPTY = Component.translatable("hub.nerosecurity.rename.prompt");

    // ---- shared ----------------------------------------------------------

    private TabBar tabs;

    // ---- overview widgets ------------------------------------------------

    /** Begin renaming the installation — shown to anyone allowed to. */
    private SecurityButton pencil;
    private EditBox renameBox;
    private SecurityButton renameSave;

    private TwoLineButton bigButton;
    private SecurityButton clearButton;

    private SecurityButton addOpen;
    private SecurityButton promote;
    private SecurityButton demote;
    private SecurityButton remove;

    private EditBox addName;
    private LevelLadder addLadder;
    private SecurityButton addGo;
    private SecurityButton addCancel;

    private SecurityButton membersUp;
    private SecurityButton membersDown;
    private SecurityButton devicesUp;
    private SecurityButton devicesDown;

    private SentenceList events;

    // ---- privacy tab -----------------------------------------------------

    private HubPrivacyTab privacy;

    /** Every widget that belongs to the overview, so the tab switch is a
     *  show/hide over one list. */
    private final List<AbstractWidget> overviewWidgets = new ArrayList<>();

    /** The add-member row: shown only while adding, hidden otherwise. Kept
     *  out of {@link #overviewWidgets} so its visibility follows
     *  {@link #adding} rather than the tab alone. */
    private final List<AbstractWidget> addRowWidgets = new ArrayList<>();

    /** The rename widgets, shown only while renaming on the overview. */
    private final List<AbstractWidget> renameWidgets = new ArrayList<>();

    // ---- state -----------------------------------------------------------

    private int tab = TAB_OVERVIEW;
    /**
     * Drafts live here as well as in the edit boxes, so a rebuild of the widgets can put the typed
     * text back.
     */
    private boolean renaming;
    private String renameText = "";
    private boolean adding;
    private String addText = "";
    private AccessLevel addLevel = AccessLevel.MEMBER;
    /** Who is highlighted. Held by identity, so a row moving under the
     *  cursor never changes whom a button acts on. */
    private @Nullable UUID selected;
    /**
     * Index of the first visible row. Arrows and the wheel may push it past the end;
     * refreshWidgets clamps it back.
     */
    private int memberScroll;
    private int deviceScroll;

    // ---- time ------------------------------------------------------------

    /** Client ticks since the screen opened; the client's own monotonic
     *  clock, so ageing needs no wall time. */
    private long ticks;

    /** The last version stamp each tab's snapshot arrived under. */
    private long hubSeen = Long.MIN_VALUE;
    /**
     * Starting at Long.MIN_VALUE makes the first real stamp count as a change, so the first
     * snapshot always shows its feedback.
     */
    private long privacySeen = Long.MIN_VALUE;

    /** Client tick on which each snapshot arrived; the difference to
     *  {@link #ticks} is how long ago that was. */
    private long hubArrivedTick;
    private long privacyArrivedTick;

    public SecurityHubScreen(SecurityHubMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, HubLayout.PANEL_W, HubLayout.PANEL_H,
                false,
                // Both tabs live on this one screen, so either snapshot
                // arriving counts as a new version.
                () -> ClientHubState.version() + ClientHubState.privacyVersion());
        setSubtitle(Component.translatable("hub.nerosecurity.subtitle"));
        // Keeps the title clear of the tabs on the right.
        setTitleRightInset(HubLayout.TITLE_INSET);
    }

    private static @Nullable HubPayloads.HubSnapshot snapshot() {
        return ClientHubState.current();
    }

    private static @Nullable PrivacyPayloads.PrivacySnapshot privacySnapshot() {
        return ClientHubState.privacy();
    }

    /** Owners first, members after. Index 0..owners-1 are owners. */
    private static List<HubPayloads.MemberRow> rows(@Nullable HubPayloads.HubSnapshot snap) {
        if (snap == null) {
            return List.of();
        }
        List<HubPayloads.MemberRow> rows = new ArrayList<>(snap.owners().size() + snap.members().size());
        rows.addAll(snap.owners());
        rows.addAll(snap.members());
        return rows;
    }

    /**
     * Null when nothing is selected, and also when the selected player is no longer in the
     * snapshot.
     */
    private @Nullable HubPayloads.MemberRow selectedRow(@Nullable HubPayloads.HubSnapshot snap) {
        if (selected == null) {
            return null;
        }
        for (HubPayloads.MemberRow row : rows(snap)) {
            if (selected.equals(row.uuid())) {
                return row;
            }
        }
        return null;
    }

    /**
     * False when there is no local player, so nothing is ever disabled as SELF in that case.
     */
    private boolean isSelf(HubPayloads.MemberRow row) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(row.uuid());
    }

    /** Whole seconds elapsed since the last overview snapshot landed. */
    private long hubExtraSeconds() {
        // Integer division floors the result: 45 ticks since arrival gives 2 seconds, not 2.25.
        // The clamp keeps the age from going negative.
        return Math.max(0, (ticks - hubArrivedTick) / TICKS_PER_SECOND);
    }

    /** ...and since the last privacy snapshot landed. */
    private long privacyExtraSeconds() {
        return Math.max(0, (ticks - privacyArrivedTick) / TICKS_PER_SECOND);
    }

    // ====================================================================
    //  Widgets
    // ====================================================================

    @Override
    protected void initWidgets() {
        // Emptied first, so a second build does not leave widgets from the previous build in the
        // show/hide lists.
        overviewWidgets.clear();
        addRowWidgets.clear();
        renameWidgets.clear();

        int left = leftPos;
        int top = topPos;

        tabs = addGroup(new TabBar(left + HubLayout.TABS_X, top + HubLayout.TABS_Y,
                List.of(
                        Component.translatable("hub.nerosecurity.tab.overview"),
                        Component.translatable("hub.nerosecurity.tab.privacy")),
                this::showTab));
        // Keeps the chosen tab across a rebuild instead of falling back to the overview.
        tabs.select(tab);

        // ---- name & rename (owner only) -------------------------------
        pencil = addRenderableWidget(new PencilButton(left + HubLayout.PENCIL_X, top + HubLayout.PENCIL_Y, b -> toggleRename()));
        // Opening the rename row is local and sends nothing to the server.
        pencil.setIntent(false);

        renameBox = new EditBox(font, left + HubLayout.RENAME_X, top + HubLayout.RENAME_Y, HubLayout.RENAME_W, HubLayout.RENAME_H, RENAME_EMPTY);
        renameBox.setMaxLength(32);
        renameBox.setHint(RENAME_EMPTY);
        // Restores any draft typed before a rebuild. The responder below keeps renameText current,
        // and refreshWidgets and rename() both read that field.
        renameBox.setValue(renameText);
        renameBox.setResponder(text -> renameText = text);
        addRenderableWidget(renameBox);

        renameSave = addRenderableWidget(SecurityButton.of(left + HubLayout.RENAME_SAVE_X, top + HubLayout.RENAME_Y, HubLayout.RENAME_SAVE_W, HubLayout.RENAME_H,
                Component.translatable("hub.nerosecurity.button.save"), b -> rename()));

        renameWidgets.add(renameBox);
        renameWidgets.add(renameSave);

        // ---- the big button -------------------------------------------
        HubLayout.Box big = HubLayout.BIG_BUTTON;
        // Built with an empty label; TwoLineButton wraps whatever label it
        // is given into at most two centred lines.
        bigButton = addRenderableWidget(new TwoLineButton(left + big.x0(), top + big.y0(), big.width(), big.height(),
                Component.empty(), b -> pressLockdown()));

        HubLayout.Box clear = HubLayout.CLEAR_BUTTON;
        clearButton = addRenderableWidget(SecurityButton.danger(left + clear.x0(), top + clear.y0(),
                clear.width(), clear.height(),
                Component.translatable("hub.nerosecurity.lockdown.button.clear"),
                b -> confirmLockdownOff()));

        overviewWidgets.add(bigButton);
        overviewWidgets.add(clearButton);

        // ---- member buttons ------------------------------------------
        addOpen = memberButton(0, "hub.nerosecurity.button.add_open",
                b -> openAdd());
        promote = memberButton(1, "hub.nerosecurity.button.promote",
                b -> changeSelected(true));
        demote = memberButton(2, "hub.nerosecurity.button.demote",
                b -> changeSelected(false));
        remove = memberButton(3, "hub.nerosecurity.button.remove",
                b -> confirmRemove());
        remove.setDanger(true);

        // ---- the add-member name field --------------------------------
        HubLayout.Box nameBox = HubLayout.ADD_NAME;
        addName = new EditBox(font, left + nameBox.x0(), top + nameBox.y0(), nameBox.width(), nameBox.height(),
                NAME_EMPTY);
        addName.setMaxLength(PlayerNames.MAX_NAME);
        addName.setHint(NAME_EMPTY);
        // Same as the rename box: the draft in addText survives a rebuild.
        addName.setValue(addText);
        addName.setResponder(text -> addText = text);
        addRenderableWidget(addName);

        // Only Member and Officer are offered, so this row can never add an owner.
        addLadder = addGroup(new LevelLadder(left + HubLayout.ADD_LADDER_X, top + HubLayout.BUTTON_ROW_Y,
                List.of(AccessLevel.MEMBER, AccessLevel.OFFICER), HubLayout.ADD_LADDER_BUTTON_W, HubLayout.BUTTON_ROW_H,
                level -> addLevel = level));

        // Picking a level is a plain choice, not an intent sent to the server.
        for (SecurityWidget rung : addLadder.widgets()) {
            rung.setIntent(false);
        }

        HubLayout.Box go = HubLayout.ADD_GO;
        addGo = addRenderableWidget(SecurityButton.of(left + go.x0(), top + go.y0(), go.width(), go.height(),
                Component.translatable("hub.nerosecurity.button.add"), b -> addMember()));
        HubLayout.Box cancel = HubLayout.ADD_CANCEL;
        addCancel = addRenderableWidget(SecurityButton.of(left + cancel.x0(), top + cancel.y0(),
                cancel.width(), cancel.height(),
                Component.translatable("hub.nerosecurity.button.cancel"), b -> closeAdd()));
        addCancel.setIntent(false);

        addRowWidgets.add(addName);
        addRowWidgets.addAll(addLadder.widgets());
        addRowWidgets.add(addGo);
        addRowWidgets.add(addCancel);

        // ---- list scrollbars -----------------------------------------
        membersUp = arrow(HubLayout.MEMBERS, HubLayout.ARROW_UP_Y, true, b -> memberScroll--);
        membersDown = arrow(HubLayout.MEMBERS, HubLayout.ARROW_DOWN_Y, false, b -> memberScroll++);
        devicesUp = arrow(HubLayout.DEVICES, HubLayout.ARROW_UP_Y, true, b -> deviceScroll--);
        devicesDown = arrow(HubLayout.DEVICES, HubLayout.ARROW_DOWN_Y, false, b -> deviceScroll++);

        // ---- the event list -------------------------------------------
        HubLayout.Box ev = HubLayout.EVENT_LIST;
        events = addScrollRegion(new SentenceList(left + ev.x0(), top + ev.y0(), ev.width(), ev.height()));
        events.setEmpty(Component.translatable("monitor.nerosecurity.none"));

        // The mouse wheel scrolls the member and device lists too.
        addScrollRegion(new ListWheel(HubLayout.MEMBERS, true));
        addScrollRegion(new ListWheel(HubLayout.DEVICES, false));

        // ---- the privacy tab ------------------------------------------
        privacy = addGroup(new HubPrivacyTab(this));

        // Only when nothing is showing, so a rebuild does not overwrite feedback that is already
        // on screen.
        if (feedback() == null) {
            feedbackHint(WAITING);
        }
    }

    private SecurityButton memberButton(int index, String key, java.util.function.Consumer<SecurityButton> onPress) {
        HubLayout.Box b = HubLayout.memberButton(index);
        SecurityButton button = addRenderableWidget(SecurityButton.of(leftPos + b.x0(), topPos + b.y0(),
                b.width(), b.height(), Component.translatable(key), onPress));
        // Registered as an overview widget so the tab switch hides it with the rest.
        overviewWidgets.add(button);
        return button;
    }

    private SecurityButton arrow(HubLayout.Box list, int y, boolean up,
            java.util.function.Consumer<SecurityButton> onPress) {
        SecurityButton button = addRenderableWidget(
                new ArrowButton(leftPos + HubLayout.listArrowX(list), topPos + y, up, onPress));
        button.setIntent(false);
        overviewWidgets.add(button);
        return button;
    }

    // ====================================================================
    //  Time
    // ====================================================================

    @Override
    protected void containerTick() {
        // Advanced before the base tick, so anything that runs during it reads this tick's count.
        ticks++;
        super.containerTick();
    }

    // ====================================================================
    //  Snapshots
    // ====================================================================

    @Override
    protected void onSnapshot(boolean answeredIntent) {
        // Read both stamps once, before anything branches.
        long hubVersion = ClientHubState.version();
        long privacyVersion = ClientHubState.privacyVersion();
        boolean hubChanged = hubVersion != hubSeen;
        boolean privacyChanged = privacyVersion != privacySeen;
        // Stamps are recorded even when the snapshot itself is null. A version seen while null
        // will not produce feedback later.
        hubSeen = hubVersion;
        privacySeen = privacyVersion;

        HubPayloads.HubSnapshot snap = snapshot();
        PrivacyPayloads.PrivacySnapshot priv = privacySnapshot();

        if (hubChanged && snap != null) {
            // The arrival tick moves only when there is a snapshot; every age shown on the
            // overview is measured from here.
            hubArrivedTick = ticks;
            // The first snapshot answers the waiting hint set when the screen was built.
            if (feedback() != null && feedback().text() == WAITING) {
                clearFeedback();
            }
            feedbackFromSnapshot(snap.ok(), snap.message(), answeredIntent);
            // addMember and rename clear their text before sending. So an empty field means
            // nothing new was typed since the accepted intent, and only then does the row close. A
            // fresh draft keeps the row open.
            if (snap.ok() && answeredIntent) {
                // Close the add and rename rows once the server has accepted
                // what was sent from them and their fields were cleared.
                if (adding && addText.isEmpty()) {
                    adding = false;
                }
                if (renaming && renameText.isEmpty()) {
                    renaming = false;
                }
            }
        }

        if (privacyChanged && priv != null) {
            privacyArrivedTick = ticks;
            // This runs after the overview's feedback, so when both stamps changed in one call it
            // is the later of the two.
            feedbackFromSnapshot(priv.ok(), priv.message(), answeredIntent);
        }
    }

    /**
     * Drop both readouts with the screen, so the next console opened does
     * not start from this one's snapshots.
     */
    @Override
    public void removed() {
        // Cleared before the base teardown runs.
        ClientHubState.clear();
        super.removed();
    }

    @Override
    protected void refreshWidgets() {
        HubPayloads.HubSnapshot snap = snapshot();
        boolean overview = tab == TAB_OVERVIEW;

        // ---- heading & visibility -------------------------------------
        String name = snap == null ? "" : snap.name();
        if (overview) {
            setTitleLine(renaming ? Component.empty()
                    : Component.translatable("hub.nerosecurity.title.dashboard",
                            name.isEmpty() ? title : Component.literal(name)));
            setSubtitle(Component.translatable("hub.nerosecurity.subtitle"));
        } else {
            setTitleLine(Component.translatable("hub.nerosecurity.privacy.title", name));
            setSubtitle(Component.translatable("hub.nerosecurity.privacy.subtitle"));
        }

        // Admins count as owners for renaming.
        boolean owner = snap != null && HubRules.isOwnerOrAdmin(snap.viewerLevel(), snap.admin());
        pencil.visible = overview && owner;

        for (AbstractWidget w : renameWidgets) {
            w.visible = overview && renaming;
        }
        // The save button needs at least one non-blank character; rename() trims the text again
        // before sending.
        renameSave.setEnabled(!renameText.isBlank(), RENAME_EMPTY);

        // Order matters. The overview loop shows every member button, the add-row loop follows it,
        // and the hiding below must come last or the loop would show the buttons again.
        for (AbstractWidget w : overviewWidgets) {
            w.visible = overview;
        }
        // The add row only ever shows inside the overview: swapping to the
        // privacy tab while adding just keeps the row out of sight, not the
        // draft out of state.
        for (AbstractWidget w : addRowWidgets) {
            w.visible = overview && adding;
        }
        if (overview && adding) {
            // The add row takes the spot the buttons were in.
            addOpen.visible = false;
            promote.visible = false;
            demote.visible = false;
            remove.visible = false;
        }

        // The privacy tab is refreshed even while hidden, so switching to it shows current data
        // straight away.
        privacy.setVisible(!overview);
        privacy.refresh(privacySnapshot());

        // With no snapshot, everything that would send is disabled and the event list is
        // emptied. The return skips the selection and the scroll clamps, so those stay as they
        // were.
        if (snap == null) {
            bigButton.setMessage(Component.translatable(HubRules.LockdownButton.TURN_ON.labelKey()));
            bigButton.disable(WAITING);
            clearButton.visible = false;
            addOpen.disable(WAITING);
            promote.disable(WAITING);
            demote.disable(WAITING);
            remove.disable(WAITING);
            addGo.disable(WAITING);
            membersUp.disable(WAITING);
            membersDown.disable(WAITING);
            devicesUp.disable(WAITING);
            devicesDown.disable(WAITING);
            events.setRows(List.of());
            return;
        }

        AccessLevel viewer = snap.viewerLevel();
        boolean admin = snap.admin();

        // ---- lockdown button ------------------------------------------
        HubRules.LockdownButton state = HubRules.lockdownButton(snap.lockdown(), snap.source());
        bigButton.setMessage(Component.translatable(state.labelKey()));
        bigButton.setHelp(Component.translatable("hub.nerosecurity.lockdown.explain"));
        Component lockdownWhy = lockdownWhy(snap, state);
        // A disabled button always carries its reason.
        bigButton.setEnabled(lockdownWhy == null, lockdownWhy == null ? WAITING : lockdownWhy);

        // The clear button turns lockdown off, so its reason is judged as TURN_OFF even while the
        // big button is in CONFIRM_ALARM.
        boolean showClear = overview && state == HubRules.LockdownButton.CONFIRM_ALARM;
        clearButton.visible = showClear;
        if (showClear) {
            Component clearWhy = lockdownWhy(snap, HubRules.LockdownButton.TURN_OFF);
            clearButton.setEnabled(clearWhy == null, clearWhy == null ? WAITING : clearWhy);
        }

        // ---- members --------------------------------------------------
        List<HubPayloads.MemberRow> rows = rows(snap);
        HubPayloads.MemberRow row = selectedRow(snap);
        // Selection is dropped as soon as the selected player is missing from a snapshot. It is
        // never restored, even if they come back.
        if (selected != null && row == null) {
            // They left the list.
            selected = null;
        }

        // The test is permission to add at Member, but the denial names Officer as the level
        // needed.
        addOpen.setEnabled(HubRules.mayAddAt(viewer, admin, AccessLevel.MEMBER),
                denyLevel(AccessLevel.OFFICER, snap));

        // Checked in this order: no selection, then owner, then self. An owner viewing their own
        // row sees IS_OWNER.
        if (row == null) {
            promote.disable(SELECT_FIRST);
            demote.disable(SELECT_FIRST);
            remove.disable(SELECT_FIRST);
        } else if (row.level() == AccessLevel.OWNER) {
            promote.disable(IS_OWNER);
            demote.disable(IS_OWNER);
            remove.disable(IS_OWNER);
        } else if (isSelf(row)) {
            promote.disable(SELF);
            demote.disable(SELF);
            remove.disable(SELF);
        } else {
            // A null promotion means the next rung is Owner, which cannot be granted from here.
            AccessLevel up = HubRules.promoted(row.level());
            if (up == null) {
                promote.disable(OWNER_NOT_HERE);
            } else {
                promote.setEnabled(HubRules.mayEdit(viewer, admin, row.level(), up), RANK_TOO_HIGH);
            }

            AccessLevel down = HubRules.demoted(row.level());
            if (down == null) {
                demote.disable(LOWEST);
            } else {
                demote.setEnabled(HubRules.mayEdit(viewer, admin, row.level(), down), RANK_TOO_HIGH);
            }

            // Removing is demoting to Public.
            remove.setEnabled(HubRules.mayEdit(viewer, admin, row.level(), AccessLevel.PUBLIC),
                    RANK_TOO_HIGH);
        }

        // ---- add row --------------------------------------------------
        if (!HubRules.mayAddAt(viewer, admin, AccessLevel.OFFICER)) {
            addLadder.disable(AccessLevel.OFFICER, RANK_TOO_HIGH);
            if (addLevel == AccessLevel.OFFICER) {
                addLevel = AccessLevel.MEMBER;
            }
        } else {
            addLadder.enable(AccessLevel.OFFICER);
        }
        addLadder.select(addLevel);
        addGo.setEnabled(!addText.isBlank(), NAME_EMPTY);

        // ---- scroll limits ---------------------------------------------
        memberScroll = HubRules.clampScroll(memberScroll, rows.size(), HubLayout.LIST_ROWS);
        deviceScroll = HubRules.clampScroll(deviceScroll, snap.devices().size(), HubLayout.LIST_ROWS);
        Component atTop = Component.translatable("ui.nerosecurity.scroll.top");
        Component atEnd = Component.translatable("ui.nerosecurity.scroll.end");
        membersUp.setEnabled(memberScroll > 0, atTop);
        membersDown
                .setEnabled(memberScroll < rows.size() - HubLayout.LIST_ROWS, atEnd);
        devicesUp.setEnabled(deviceScroll > 0, atTop);
        devicesDown.setEnabled(
                deviceScroll < snap.devices().size() - HubLayout.LIST_ROWS, atEnd);

        // ---- events ----------------------------------------------------
        long extra = hubExtraSeconds();
        List<SentenceList.Row> eventRows = new ArrayList<>(snap.events().size());
        for (AnonymousEvent event : snap.events()) {
            eventRows.add(SentenceList.event(event, extra));
        }
        events.setRows(eventRows);
    }

    /**
     * Why pressing this is impossible, or {@code null} if it is not. The
     * reason names the level you would need.
     */
    private static @Nullable Component lockdownWhy(HubPayloads.HubSnapshot snap,
            HubRules.LockdownButton button) {
        // A console with lockdown switched off reports that first, ahead of any level shortfall.
        if (!snap.lockdownEnabled()) {
            return LOCKDOWN_DISABLED;
        }
        if (!HubRules.mayLockdown(button, snap.viewerLevel(), snap.admin())) {
            return denyLevel(button.needs(), snap);
        }
        return null;
    }

    /**
     * The level you would need, and where you sit; an admin is named as
     * an admin rather than by their level.
     */
    private static Component denyLevel(AccessLevel needs, HubPayloads.HubSnapshot snap) {
        // The needed level always appears; the viewer's side reads as admin when they are one,
        // whatever their level.
        MutableComponent have = snap.admin() ? AccessLevel.adminDisplayName() : snap.viewerLevel().displayName();
        return Component.translatable("access.nerosecurity.deny.level",
                needs.displayName(), have);
    }

    // ====================================================================
    //  Actions
    // ====================================================================

    private void showTab(int index) {
        // Pressing the current tab does nothing, so it neither clears feedback nor asks the server
        // again.
        if (index == tab) {
            return;
        }
        tab = index;
        tabs.select(index);
        // Focus is dropped so keys do not go into a field on the tab being hidden.
        setFocused(null);
        clearFeedback();
        if (index == TAB_PRIVACY) {
            // The privacy data is requested again every time that tab is entered.
            privacy.request();
        }
        refreshWidgets();
    }

    private void toggleRename() {
        HubPayloads.HubSnapshot snap = snapshot();
        if (snap == null) {
            return;
        }
        renaming = !renaming;
        if (renaming) {
            // The field starts from the current name, not from any earlier draft.
            renameText = snap.name();
            renameBox.setValue(renameText);
            setFocused(renameBox);
        } else {
            setFocused(null);
        }
        refreshWidgets();
    }

    private void rename() {
        HubPayloads.HubSnapshot snap = snapshot();
        String name = renameText.trim();
        if (snap == null || name.isEmpty()) {
            return;
        }
        // State is cleared before sending, so the row closes without waiting for an answer. The
        // server's reply arrives as feedback.
        renaming = false;
        renameText = "";
        renameBox.setValue("");
        setFocused(null);
        sendIntent(new HubPayloads.HubRename(snap.installationId(), name));
    }

    private void pressLockdown() {
        HubPayloads.HubSnapshot snap = snapshot();
        if (snap == null) {
            return;
        }
        Component name = Component.literal(snap.name());
        // Confirming the alarm sends the same "on" as turning lockdown on; only the clear button
        // or TURN_OFF sends "off".
        switch (HubRules.lockdownButton(snap.lockdown(), snap.source())) {
            case TURN_ON -> ConfirmPanel.show(this,
                    Component.translatable("hub.nerosecurity.lockdown.confirm.on.title", name),
                    Component.translatable("hub.nerosecurity.lockdown.confirm.on.body"),
                    Component.translatable("hub.nerosecurity.lockdown.confirm.on.yes"),
                    () -> sendLockdown(true));
            case TURN_OFF -> confirmLockdownOff();
            case CONFIRM_ALARM -> {
                // Minutes left before the alarm releases itself, counted
                // down against this screen's own clock.
                long minutes = Ages.ceilMinutes(
                        HubRules.remaining(snap.autoReleaseInSeconds(), hubExtraSeconds()));
                ConfirmPanel.show(this,
                        Component.translatable("hub.nerosecurity.lockdown.confirm.confirm.title", name),
                        Component.translatable("hub.nerosecurity.lockdown.confirm.confirm.body", minutes),
                        Component.translatable("hub.nerosecurity.lockdown.confirm.confirm.yes"),
                        () -> sendLockdown(true));
            }
        }
    }

    private void confirmLockdownOff() {
        HubPayloads.HubSnapshot snap = snapshot();
        if (snap == null) {
            return;
        }
        ConfirmPanel.show(this,
                Component.translatable("hub.nerosecurity.lockdown.confirm.off.title",
                        Component.literal(snap.name())),
                Component.translatable("hub.nerosecurity.lockdown.confirm.off.body"),
                Component.translatable("hub.nerosecurity.lockdown.confirm.off.yes"),
                () -> sendLockdown(false));
    }

    private void sendLockdown(boolean enabled) {
        // The installation is read again when the panel is confirmed, not when it opened.
        HubPayloads.HubSnapshot snap = snapshot();
        if (snap != null) {
            sendIntent(new HubPayloads.HubLockdown(snap.installationId(), enabled));
        }
    }

    private void openAdd() {
        adding = true;
        addText = "";
        addName.setValue("");
        setFocused(addName);
        refreshWidgets();
    }

    private void closeAdd() {
        adding = false;
        addText = "";
        addName.setValue("");
        setFocused(null);
        refreshWidgets();
    }

    private void addMember() {
        HubPayloads.HubSnapshot snap = snapshot();
        String name = addText.trim();
        if (snap == null || name.isEmpty()) {
            return;
        }
        // addLevel is kept, so the next add offers the same rung.
        addText = "";
        addName.setValue("");
        setFocused(null);
        sendIntent(new HubPayloads.HubAddMember(snap.installationId(), name, addLevel));
    }

    private void changeSelected(boolean up) {
        HubPayloads.HubSnapshot snap = snapshot();
        HubPayloads.MemberRow row = selectedRow(snap);
        if (snap == null || row == null) {
            return;
        }
        // Both a press with no selection and a press at the end of the ladder are silent no-ops.
        AccessLevel next = up ? HubRules.promoted(row.level()) : HubRules.demoted(row.level());
        if (next == null) {
            // Already at the end of the ladder: nothing to send.
            return;
        }
        sendIntent(new HubPayloads.HubSetMember(snap.installationId(), row.uuid(), next));
    }

    /** Removal is confirmed; promotion and demotion are not. */
    private void confirmRemove() {
        HubPayloads.HubSnapshot snap = snapshot();
        HubPayloads.MemberRow row = selectedRow(snap);
        if (snap == null || row == null) {
            return;
        }
        // The UUID is captured rather than the row, so the packet names
        // the member that was selected when the panel opened.
        UUID target = row.uuid();
        ConfirmPanel.show(this,
                Component.translatable("hub.nerosecurity.member.remove.title",
                        Component.literal(row.displayName())),
                Component.translatable("hub.nerosecurity.member.remove.body"),
                Component.translatable("hub.nerosecurity.member.remove.yes"),
                () -> {
                    // Selection is cleared before the packet goes, so the buttons drop back to
                    // SELECT_FIRST at once.
                    selected = null;
                    sendIntent(new HubPayloads.HubSetMember(snap.installationId(), target, AccessLevel.PUBLIC));
                });
    }

    /** Swap this screen for the chat with the erase command typed into it. */
    void openEraseChat() {
        // The instance is taken first; onClose() runs before the chat screen replaces this one.
        Minecraft minecraft = Minecraft.getInstance();
        onClose();
        minecraft.gui.setScreen(new ChatScreen(ERASE_COMMAND, false));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking a member row selects it. Rows are hit-tested here rather
        // than being widgets.
        if (!hasConfirm() && tab == TAB_OVERVIEW) {
            // The click is turned into panel-relative coordinates, matching HubLayout boxes.
            double lx = event.x() - leftPos;
            double ly = event.y() - topPos;
            HubLayout.Box window = HubLayout.listRows(HubLayout.MEMBERS);
            if (window.contains(lx, ly)) {
                HubPayloads.HubSnapshot snap = snapshot();
                List<HubPayloads.MemberRow> rows = rows(snap);
                // Rows are 11 pixels tall and four are visible. A negative index (space below the
                // last row) clears the selection. The click is consumed either way.
                int index = HubRules.rowAt(ly - window.y0(), HubLayout.ROW_H,
                        memberScroll, rows.size(), HubLayout.LIST_ROWS);
                selected = index < 0 ? null : rows.get(index).uuid();
                // Take focus off any text field so the selection is what
                // the buttons act on next.
                setFocused(null);
                refreshWidgets();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Wheel over a list scrolls that list and nothing else. */
    private final class ListWheel implements ScrollRegion {

        private final HubLayout.Box window;
        private final boolean members;

        ListWheel(HubLayout.Box list, boolean members) {
            this.window = HubLayout.listRows(list);
            this.members = members;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
            if (tab != TAB_OVERVIEW
                    || !window.contains(mouseX - leftPos, mouseY - topPos)) {
                return false;
            }
            // Wheel up moves toward the top. Any other value, zero included, moves down.
            int delta = scrollY > 0 ? -1 : 1;
            if (members) {
                // Only the floor is applied here; refreshWidgets then clamps the top end.
                memberScroll = Math.max(0, memberScroll + delta);
            } else {
                deviceScroll = Math.max(0, deviceScroll + delta);
            }
            refreshWidgets();
            return true;
        }
    }

    // ====================================================================
    //  Drawing
    // ====================================================================

    @Override
    protected void extractPanel(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (tab == TAB_PRIVACY) {
            privacy.extract(g, font, privacySnapshot(), privacyExtraSeconds());
            // Nothing else belongs on this tab.
            return;
        }
        HubPayloads.HubSnapshot snap = snapshot();

        // The boxes first — every one of them — then what lands inside them.
        drawBox(g, HubLayout.STATUS, Component.translatable("hub.nerosecurity.section.status"));
        drawBox(g, HubLayout.LOCKDOWN, Component.translatable("hub.nerosecurity.section.lockdown"));
        drawBox(g, HubLayout.MEMBERS, Component.translatable("hub.nerosecurity.section.members",
                snap == null ? 0 : rows(snap).size()));
        drawBox(g, HubLayout.DEVICES, Component.translatable("hub.nerosecurity.section.devices",
                snap == null ? 0 : snap.deviceCount()));
        drawBox(g, HubLayout.EVENTS, Component.translatable("hub.nerosecurity.section.events"));

        // Drawn even without a snapshot, so the empty-list text shows while waiting.
        events.extract(g, font);

        if (snap == null) {
            return;
        }

        drawStatus(g, font, snap);
        // The explanation uses the clear button's space and so shows only while that button is
        // hidden.
        if (!clearButton.visible) {
            // Under the big button, in the space the clear button would
            // otherwise take: what lockdown does.
            HubLayout.Box ld = HubLayout.LOCKDOWN;
            int x = leftPos + HubLayout.BIG_BUTTON.x0();
            int w = HubLayout.BIG_BUTTON.width();
            drawLines(g, font, Component.translatable("hub.nerosecurity.lockdown.explain"),
                    x, topPos + HubLayout.EXPLAIN_Y, w, WidgetColours.HINT, topPos + ld.y1() - 2);
        }
        drawMembers(g, font, snap);
        drawDevices(g, font, snap);
    }

    private void drawBox(GuiGraphicsExtractor g, HubLayout.Box box, Component caption) {
        SectionBox.draw(g, font, leftPos + box.x0(), topPos + box.y0(),
                leftPos + box.x1(), topPos + box.y1(), caption);
    }

    private void drawStatus(GuiGraphicsExtractor g, Font font, HubPayloads.HubSnapshot snap) {
        HubLayout.Box box = HubLayout.STATUS;
        int x = leftPos + box.x0() + 4;
        int w = box.width() - 8;
        long extra = hubExtraSeconds();

        HubRules.LockdownButton state = HubRules.lockdownButton(snap.lockdown(), snap.source());
        Component status = switch (state) {
            case TURN_ON -> Component.translatable(HubRules.statusKey(false, null));
            case TURN_OFF -> Component.translatable(HubRules.statusKey(true, snap.source()),
                    Ages.ago(HubRules.aged(snap.lockdownSinceSeconds(), extra)));
            case CONFIRM_ALARM -> Component.translatable(HubRules.statusKey(true, snap.source()),
                    Ages.in(HubRules.remaining(snap.autoReleaseInSeconds(), extra)));
        };
        Status mark = state == HubRules.LockdownButton.TURN_ON ? Status.OK : Status.BAD;

        int y1 = topPos + HubLayout.STATUS_LINE_1;
        StatusDot.drawGlyph(g, x, y1 + 1, mark);
        // Everything after the dot starts past it, or it lands on the word.
        int tx = x + 7 + 4;
        int statusColour = state == HubRules.LockdownButton.TURN_ON ? WidgetColours.TEXT : 0xFFFF7A7A;
        WidgetText.drawFitted(g, font, status, tx, y1, w - (tx - x), statusColour);
        if (WidgetText.overflows(font, status, w - (tx - x))) {
            explain(g, tx, y1, w - (tx - x), 9, status);
        }

        Component summary = Component.translatable("hub.nerosecurity.devices.summary",
                snap.deviceCount(), snap.devicesOk());
        g.text(font, summary, x, topPos + HubLayout.STATUS_LINE_2, WidgetColours.HINT, false);

        // ---- you are <Level> — word, colour, and meaning ---------------
        int yy = topPos + HubLayout.STATUS_YOU_ARE;
        Component lead = Component.translatable("hub.nerosecurity.you_are.lead");
        g.text(font, lead, x, yy + 2, WidgetColours.TEXT, false);
        int px = x + font.width(lead) + 4;
        int pillW = LevelPill.drawViewer(g, font, px, yy, snap.viewerLevel(), snap.admin());

        // What the level means, in words.
        Component meaning = snap.admin() ? LevelMeaning.adminMeaning() : LevelMeaning.meaning(snap.viewerLevel());
        drawLines(g, font, meaning, x, topPos + HubLayout.STATUS_MEANING, w, WidgetColours.TEXT, topPos + box.y1() - 2);

        // Hovering the lead and pill gives the whole sentence.
        explain(g, x, yy, px + pillW - x, 11,
                Component.translatable("hub.nerosecurity.you_are",
                        snap.admin() ? LevelPill.adminWord() : LevelPill.word(snap.viewerLevel()), meaning));
    }

    private void drawMembers(GuiGraphicsExtractor g, Font font, HubPayloads.HubSnapshot snap) {
        HubLayout.Box list = HubLayout.MEMBERS;
        List<HubPayloads.MemberRow> rows = rows(snap);
        int x = leftPos + HubLayout.listTextX(list);
        int textW = HubLayout.listTextWidth(list);
        int rowsX0 = leftPos + list.x0() + 1;
        int rowsX1 = leftPos + HubLayout.listArrowX(list) - 2;

        // Rows are placed at y 101 + 11·i for i = 0..3, the same grid mouseClicked hit-tests.
        for (int i = 0; i < HubLayout.LIST_ROWS; i++) {
            int index = memberScroll + i;
            if (index >= rows.size()) {
                break;
            }
            HubPayloads.MemberRow row = rows.get(index);
            int ry = topPos + HubLayout.LIST_TOP + i * HubLayout.ROW_H;

            if (row.uuid().equals(selected)) {
                // The highlight is drawn first so the pill and the name sit on top of it.
                g.fill(rowsX0, ry, rowsX1, ry + HubLayout.ROW_H, 0x553A6EA5);
            }

            // The level pill sits at the right; the name takes whatever
            // room it leaves.
            int pillW = LevelPill.width(font, row.level());
            // The pill is right-aligned in the text area; the name is fitted to the space left
            // after it and a 4-pixel gap.
            int pillX = x + textW - pillW;
            LevelPill.draw(g, font, pillX, ry, row.level());

            int nameRoom = HubRules.nameRoom(textW, pillW, 4);
            Component name = Component.literal(row.displayName());
            WidgetText.drawFitted(g, font, name, x, ry + 2, nameRoom, WidgetColours.TEXT);

            // On hover: the name, the level, and what the level means.
            Component tip = Component.translatable("hub.nerosecurity.member.row",
                    name, LevelPill.word(row.level()), LevelMeaning.meaning(row.level()));
            explain(g, rowsX0, ry, rowsX1 - rowsX0, HubLayout.ROW_H, tip);
        }
    }

    private void drawDevices(GuiGraphicsExtractor g, Font font, HubPayloads.HubSnapshot snap) {
        HubLayout.Box list = HubLayout.DEVICES;
        List<HubPayloads.DeviceRow> devices = snap.devices();
        int x = leftPos + HubLayout.listTextX(list);
        int textW = HubLayout.listTextWidth(list);
        int rowsX0 = leftPos + list.x0() + 1;
        int rowsX1 = leftPos + HubLayout.listArrowX(list) - 2;

        for (int i = 0; i < HubLayout.LIST_ROWS; i++) {
            int index = deviceScroll + i;
            if (index >= devices.size()) {
                break;
            }
            HubPayloads.DeviceRow row = devices.get(index);
            int ry = topPos + HubLayout.LIST_TOP + i * HubLayout.ROW_H;
            Status status = Status.of(row.state());

            StatusDot.drawGlyph(g, x, ry + 2, status);
            int tx = x + 7 + 3;
            int room = textW - (tx - x);

            Component name = blockName(row.block());
            Component pos = Component.literal(row.pos().getX() + ", " + row.pos().getY() + ", "
                    + row.pos().getZ());
            Component stateWord = Component.translatable(row.state().translationKey());

            // The coordinates and state word get their room first; the
            // name is fitted into what is left.
            boolean hasState = row.state() != DeviceStates.DeviceState.OK && !stateWord.getString().isEmpty();
            int tailW = font.width(pos) + (hasState ? 4 + font.width(stateWord) : 0);
            // For example, with 120 pixels of room, 50 of coordinates and 30 of state word, the
            // tail takes 84 and the name gets 32. The name room never goes below zero.
            int nameRoom = Math.max(0, room - tailW - 4);
            int nameW = WidgetText.drawFitted(g, font, name, tx, ry + 2, nameRoom, WidgetColours.TEXT);

            // The coordinates follow the width actually drawn, so a short name pulls them left.
            int px = tx + nameW + 4;
            g.text(font, pos, px, ry + 2, WidgetColours.HINT, false);
            if (hasState) {
                int sx = px + font.width(pos) + 4;
                int colour = switch (status) {
                    case OK -> WidgetColours.HINT;
                    case WARN -> Status.WARN.argb();
                    case OFF -> WidgetColours.HINT;
                    case BAD -> 0xFFFF7A7A;
                };
                g.text(font, stateWord, sx, ry + 2, colour, false);
            }

            // The tooltip reads as a sentence, followed by how to unlink.
            Component tip = hasState
                    ? Component.translatable("device.nerosecurity.tooltip", name, pos, stateWord)
                    : Component.translatable("device.nerosecurity.tooltip.ok", name, pos);
            explain(g, rowsX0, ry, rowsX1 - rowsX0, HubLayout.ROW_H,
                    tip.copy().append("\n")
                            .append(Component.translatable("device.nerosecurity.unlink_hint")
                                    .withColor(0x8DA0B4)));
        }
    }

    /** The translated name of the block a device reported. */
    private static Component blockName(Identifier block) {
        // The standard block translation key, for example minecraft:stone gives
        // block.minecraft.stone.
        return Component.translatable("block." + block.getNamespace() + "." + block.getPath());
    }

    /** Wrapped text in one box, from the top of it down, ending before
     *  {@code bottom}; whatever does not fit is offered on hover. */
    private int drawLines(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width,
            int colour, int bottom) {
        // Lines are 10 apart and each needs 9 pixels above bottom. With y 67 and bottom 100, lines
        // land at 67, 77 and 87; the next, at 97, would end at 106 and is dropped.
        List<FormattedCharSequence> lines = WidgetText.wrap(font, text, width);
        int drawn = 0;
        for (FormattedCharSequence line : lines) {
            int ly = y + drawn * HubLayout.TEXT_LINE;
            // Stop rather than draw through the bottom edge.
            if (ly + 9 > bottom) {
                break;
            }
            g.text(font, line, x, ly, colour, false);
            drawn++;
        }
        // The hover area covers the lines actually drawn, but is never less than one line tall.
        if (drawn < lines.size()) {
            // Cut off: say the whole of it on hover.
            explain(g, x, y, width, Math.max(1, drawn) * HubLayout.TEXT_LINE, text);
        }
        // Reports at least one line of height even when nothing fitted.
        return Math.max(1, drawn) * HubLayout.TEXT_LINE;
    }

    // ====================================================================
    //  Buttons
    // ====================================================================

    /** The lockdown button: its label wrapped into at most two centred lines. */
    private static final class TwoLineButton extends SecurityButton {

        TwoLineButton(int x, int y, int w, int h, Component label,
                java.util.function.Consumer<SecurityButton> onPress) {
            super(x, y, w, h, label, onPress);
        }

        @Override
        protected void extractLabel(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int colour) {
            // Three pixels of margin on each side.
            List<FormattedCharSequence> lines = WidgetText.wrap(font, getMessage(), w - 6);
            // Any third line and beyond is dropped. An empty label draws nothing.
            int n = Math.min(2, lines.size());
            int lineH = 9;
            // For example, h 20 with two lines gives y0 = y + (20 − 18) / 2 + 1 = y + 2.
            int y0 = y + (h - n * lineH) / 2 + 1;
            for (int i = 0; i < n; i++) {
                FormattedCharSequence line = lines.get(i);
                g.text(font, line, x + (w - font.width(line)) / 2, y0 + i * lineH, colour, false);
            }
        }
    }

    /** The pencil on the title bar: drawn from a few pixel strokes, and named
     *  on hover. */
    private static final class PencilButton extends SecurityButton {

        PencilButton(int x, int y, java.util.function.Consumer<SecurityButton> onPress) {
            super(x, y, HubLayout.PENCIL_SIZE, HubLayout.PENCIL_SIZE, Component.translatable("hub.nerosecurity.button.rename"), onPress);
            setHelp(Component.translatable("hub.nerosecurity.button.rename"));
        }

        @Override
        protected void extractLabel(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int colour) {
            // A diagonal stroke from upper right to lower left, with the
            // point at the lower left.
            int s = 5;
            // On the 11-pixel button, a 5-pixel mark starts 3 pixels in from each edge.
            int ox = x + (w - s) / 2;
            int oy = y + (h - s) / 2;
            for (int i = 0; i < s; i++) {
                // Each step moves one pixel left and one down, so i = 0 is the upper right and i =
                // 4 the lower left.
                int px = ox + (s - 1 - i);
                g.fill(px, oy + i, px + 1, oy + i + 1, colour);
                // A second pixel below it, thickening the stroke.
                if (i < s - 1) {
                    g.fill(px, oy + i + 1, px + 1, oy + i + 2, colour);
                }
            }
            // The mark at the lead.
            g.fill(ox, oy + s - 1, ox + 2, oy + s + 1, colour);
        }
    }

    /** A scroll arrow: three pixel strokes toward the cap. */
    private static final class ArrowButton extends SecurityButton {

        private final boolean up;

        ArrowButton(int x, int y, boolean up, java.util.function.Consumer<SecurityButton> onPress) {
            super(x, y, HubLayout.ARROW, HubLayout.ARROW, Component.translatable(
                    up ? "ui.nerosecurity.scroll.up" : "ui.nerosecurity.scroll.down"), onPress);
            this.up = up;
            setHelp(getMessage());
        }

        @Override
        protected void extractLabel(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int colour) {
            // On a 9-pixel button the centre is 4 pixels in.
            int cx = x + w / 2;
            int cy = y + h / 2;
            for (int i = 0; i < 3; i++) {
                // The widths are 1, 3 and 5 pixels. Up puts the single pixel on the top row and
                // down on the bottom row, so the point faces the scroll direction.
                int row = up ? cy - 1 + i : cy + 1 - i;
                g.fill(cx - i, row, cx + i + 1, row + 1, colour);
            }
        }
    }
}
