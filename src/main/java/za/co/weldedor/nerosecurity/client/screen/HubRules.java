package za.co.weldedor.nerosecurity.client.screen;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.MemberEditRule;
import za.co.weldedor.nerosecurity.installation.LockdownSource;

/**
 * The hub's behaviour as data, with no widget and no minecraft type in sight, so the rules can be
 * tested on their own.
 */
public final class HubRules {
	/** The player-facing lockdown states; the button in the home tab says what it does next. */
	public enum LockdownButton {
		/** Not in lockdown, so the button starts one, and an officer or above may. */
		TURN_ON("hub.nerosecurity.lockdown.button.off", AccessLevel.OFFICER),
		/** A lockdown is running, so the button ends it, and only the owner may. */
		TURN_OFF("hub.nerosecurity.lockdown.button.on", AccessLevel.OWNER),
		/** An alarm is running, so the button confirms it, and only the owner may. */
		CONFIRM_ALARM("hub.nerosecurity.lockdown.button.alarm", AccessLevel.OWNER);

		private final String labelKey;
		private final AccessLevel needs;

		LockdownButton(final String labelKey, final AccessLevel needs) {
			this.labelKey = labelKey;
			this.needs = needs;
		}

		public String labelKey() {
			return this.labelKey;
		}

		/** The minimum level for this button. */
		public AccessLevel needs() {
			return this.needs;
		}
	}

	private HubRules() {
	}

	/**
	 * Which lockdown button the home tab shows.
	 *
	 * @param lockdown whether the facility is in lockdown at all
	 * @param source  what set it, or {@code null} when it is not in lockdown
	 */
	public static LockdownButton lockdownButton(final boolean lockdown, final @Nullable LockdownSource source) {
		if (!lockdown) {
			return LockdownButton.TURN_ON;
		}
		// Any source other than ALARM, including null, is treated as a manual lockdown that the
		// owner turns off.
		return source == LockdownSource.ALARM ? LockdownButton.CONFIRM_ALARM : LockdownButton.TURN_OFF;
	}

	/** The line key for a lockdown state: normal, lockdown, or lockdown raised by an alarm. */
	public static String statusKey(final boolean lockdown, final @Nullable LockdownSource source) {
		// Deriving the status from the button choice keeps the status line and the button from
		// ever disagreeing.
		return switch (HubRules.lockdownButton(lockdown, source)) {
			case TURN_ON -> "hub.nerosecurity.status.normal";
			case TURN_OFF -> "hub.nerosecurity.status.lockdown";
			case CONFIRM_ALARM -> "hub.nerosecurity.status.lockdown_alarm";
		};
	}

	/**
	 * The level an actor acts at: a server admin acts as the owner, otherwise their membership,
	 * otherwise public.
	 */
	public static AccessLevel actorLevel(final @Nullable AccessLevel viewer, final boolean admin) {
		if (admin) {
			return AccessLevel.OWNER;
		}
		// Admin is checked first, so it wins even with no membership.
		return viewer == null ? AccessLevel.PUBLIC : viewer;
	}

	/** Whether the actor may use a lockdown button at all. */
	public static boolean mayLockdown(final LockdownButton button, final @Nullable AccessLevel viewer,
			final boolean admin) {
		return HubRules.actorLevel(viewer, admin).atLeast(button.needs());
	}

	/** Whether the actor edits as an owner (or a server admin standing in for one). */
	public static boolean isOwnerOrAdmin(final @Nullable AccessLevel viewer, final boolean admin) {
		// An officer gets false here. Only OWNER, directly or through admin, passes.
		return HubRules.actorLevel(viewer, admin) == AccessLevel.OWNER;
	}

	/**
	 * The level a promotion would move a subject to, or {@code null} when one is not possible.
	 *
	 * Only a member steps up, to officer.
	 */
	public static @Nullable AccessLevel promoted(final @Nullable AccessLevel current) {
		return current == AccessLevel.MEMBER ? AccessLevel.OFFICER : null;
	}

	/**
	 * The level a demotion would move a subject to, or {@code null} when one is not possible.
	 *
	 * Only an officer steps down to a member. A member is not lowered to public by a button: that
	 * is removal.
	 */
	public static @Nullable AccessLevel demoted(final @Nullable AccessLevel current) {
		return current == AccessLevel.OFFICER ? AccessLevel.MEMBER : null;
	}

	/**
	 * Whether a hub edit is allowed: the actor resolved to a level, and {@link MemberEditRule}
	 * would apply it.
	 */
	public static boolean mayEdit(final @Nullable AccessLevel viewer, final boolean admin,
			final @Nullable AccessLevel current, final @Nullable AccessLevel next) {
		return MemberEditRule.canEdit(HubRules.actorLevel(viewer, admin), current, next);
	}

	/** Whether an Add button at this level would be lit: {@link #mayEdit} from public. */
	public static boolean mayAddAt(final @Nullable AccessLevel viewer, final boolean admin, final AccessLevel level) {
		// Adding someone is modelled as editing a subject from PUBLIC to the chosen level.
		return HubRules.mayEdit(viewer, admin, AccessLevel.PUBLIC, level);
	}

	/**
	 * A list scroll offset held to what the list can show: never negative, never past the last
	 * row that still fills the window.
	 */
	public static int clampScroll(final int scroll, final int rows, final int visible) {
		// A window of zero or less counts as one row. For 10 rows and 4 visible, the maximum is 6.
		// With fewer rows than the window, the offset is held at 0.
		int max = Math.max(0, rows - Math.max(1, visible));
		return Math.max(0, Math.min(scroll, max));
	}

	/**
	 * Which row a vertical offset lands on, offset by the scroll and given the rows actually
	 * present: a click below the last row is no click at all.
	 *
	 * @return the row index, or -1 for no row
	 */
	public static int rowAt(final double dy, final int rowHeight, final int scroll, final int rows, final int visible) {
		if (dy < 0 || rowHeight <= 0) {
			return -1;
		}
		// The cast truncates, so dy 21.9 with a row height of 11 lands on slot 1.
		int slot = (int) (dy / rowHeight);
		if (slot >= visible) {
			return -1;
		}
		int index = scroll + slot;
		// Example: three rows scrolled by 1, slot 2 gives index 3, which is no row.
		return index < rows ? index : -1;
	}

	/**
	 * The pixels a list's name column may use: its width less the pill and the gap between them,
	 * so an identity always draws clear of the level it carries.
	 */
	public static int nameRoom(final int columnWidth, final int pillWidth, final int gap) {
		// Example: a 115-pixel column, a 30-pixel pill and a 4-pixel gap leave 81. The result is
		// held at 0 when the pill alone is wider than the column.
		return Math.max(0, columnWidth - pillWidth - gap);
	}

	/** Seconds left on a countdown that had {@code total} left at the snapshot and has aged {@code extraSeconds}. */
	public static long remaining(final int total, final long extraSeconds) {
		// A negative elapsed time counts as zero, so a countdown never goes up. A total of 90 with
		// 100 elapsed gives 0.
		return Math.max(0L, total - Math.max(0L, extraSeconds));
	}

	/**
	 * How long ago something happened, given how old it was in the server's snapshot and how much
	 * time has passed since. Negative inputs clamp to zero. The widget turns the total into a
	 * phrase via {@link Ages}.
	 */
	public static long aged(final int ageAtSnapshotSeconds, final long extraSeconds) {
		// The age is widened to long before adding, so the sum cannot overflow int. 3590 plus 15
		// gives 3605, which reads "1 hour".
		return Math.max(0L, ageAtSnapshotSeconds) + Math.max(0L, extraSeconds);
	}
}
