package za.co.weldedor.nerosecurity.access;

/**
 * Every gated action in the mod, each with a required minimum level.
 * <ul>
 *   <li>The base action→level table lives <em>here</em>.</li>
 *   <li>{@link #adminOnly} actions are admin-only regardless of level. The resolver simply does not
 *       evaluate sources for them, so no source can grant them.</li>
 * </ul>
 */
public enum AccessAction {

    /**
     * OPEN, SENSOR_PASS and PASS_FIELD are the only actions a keycard may satisfy; every other
     * action needs the actor's own standing.
     */
    OPEN(AccessLevel.MEMBER, false, true),
    EDIT_MEMBERS(AccessLevel.OFFICER, false, false),
    LINK_DEVICE(AccessLevel.OFFICER, false, false),
    READ_LOG(AccessLevel.OFFICER, false, false),
    LOCKDOWN_TOGGLE(AccessLevel.OFFICER, false, false),
    RENAME(AccessLevel.OWNER, false, false),
    DISSOLVE(AccessLevel.OWNER, false, false),
    PROGRAM_CARD(AccessLevel.OFFICER, false, false),
    REVOKE_CARD(AccessLevel.OWNER, false, false),
    CONFIGURE_DEVICE(AccessLevel.OFFICER, false, false),
    SET_AUTOMATION(AccessLevel.OWNER, false, false),
    SENSOR_PASS(AccessLevel.MEMBER, false, true),
    CONFIGURE_ALARM_LOCKDOWN(AccessLevel.OWNER, false, false),
    SILENCE_ALARM(AccessLevel.OFFICER, false, false),
    /**
     * ADMIN_UNLOCK is the only admin-only action. Its OWNER minimum is never reached, because the
     * resolver denies it before any source votes.
     */
    ADMIN_UNLOCK(AccessLevel.OWNER, true, false),
    SET_NOTIFY_OFFICERS(AccessLevel.OWNER, false, false),
    PASS_FIELD(AccessLevel.MEMBER, false, true),
    BIND_INTEGRATION(AccessLevel.OWNER, false, false),
    OPEN_HUB(AccessLevel.OFFICER, false, false),
    VIEW_INSTALLATION(AccessLevel.MEMBER, false, false);

    /** The minimum level required if nothing raises it. */
    public final AccessLevel defaultMinimum;

    /** Admin-only: evaluate no source, grant to the gamemaster tier only. */
    public final boolean adminOnly;

    /**
     * Whether a keycard may satisfy this action. A {@code false} here removes the keycard's grant
     * from the contest for the action, so the member/owner behind the click is what actually
     * authorises it.
     */
    public final boolean keycardMayGrant;

    /**
     * Ranking comes from AccessLevel order, not from the order of these constants, so actions may
     * be reordered freely.
     */
    AccessAction(final AccessLevel defaultMinimum, final boolean adminOnly, final boolean keycardMayGrant) {
        this.defaultMinimum = defaultMinimum;
        this.adminOnly = adminOnly;
        this.keycardMayGrant = keycardMayGrant;
    }
}
