package za.co.weldedor.nerosecurity.client.screen;

/**
 * Where every part of the hub sits.
 *
 * <p>All coordinates are panel-local: zero is the panel's top-left corner. Absolute positions are
 * {@code left() + x} and {@code top() + y}, which keeps this class pure data.
 */
public final class HubLayout {
	/** The panel's width; what the hub screen reserves and sizes itself to. */
	public static final int PANEL_W = 300;
	/** The panel's height. */
	public static final int PANEL_H = 230;

	/** @param x0 inclusive left @param y0 inclusive top @param x1 exclusive right @param y1 exclusive bottom */
	public record Box(int x0, int y0, int x1, int y1) {
		public int width() {
			return x1 - x0;
		}

		public int height() {
			return y1 - y0;
		}

		public boolean contains(double x, double y) {
			// Boxes are half-open, so a point on x1 or y1 is outside. Two boxes that only share an
			// edge never both claim a click.
			return x >= x0 && x < x1 && y >= y0 && y < y1;
		}

		/** Whether two boxes share any pixel. Edges touching does not count. */
		public boolean overlaps(Box other) {
			return x0 < other.x1 && other.x0 < x1 && y0 < other.y1 && other.y0 < y1;
		}

		/** Whether this box lies inside {@code outer}. */
		public boolean within(Box outer) {
			return x0 >= outer.x0 && y0 >= outer.y0 && x1 <= outer.x1 && y1 <= outer.y1;
		}
	}

	/** The whole panel, at the origin. */
	public static final Box PANEL = new Box(0, 0, PANEL_W, PANEL_H);

	/** First body line. */
	public static final int BODY_Y = 30;
	/** The housekeeping strip along the panel's foot. */
	public static final int FOOTER_H = 14;
	/** Uniform inset. */
	public static final int PAD = 8;

	/** Everything below the tabs and above the footer, full body width. */
	public static final Box BODY = new Box(0, BODY_Y, PANEL_W, PANEL_H - FOOTER_H);

	/** The tab row. */
	public static final int TABS_X = 150;
	public static final int TABS_Y = 4;

	/** The edit pencil, just left of the tab row. */
	public static final int PENCIL_X = 136;
	public static final int PENCIL_Y = 4;
	public static final int PENCIL_SIZE = 11;

	/**
	 * The rename input. It stops short of the tab row so the tabs remain reachable with a long
	 * name typed.
	 */
	public static final int RENAME_X = 8;
	public static final int RENAME_Y = 3;
	public static final int RENAME_W = 90;
	public static final int RENAME_H = 13;
	/**
	 * The save button starts at 8 + 90 + 4 = 102 and ends at 134, two pixels short of the pencil
	 * at 136.
	 */
	public static final int RENAME_SAVE_X = RENAME_X + RENAME_W + 4;
	public static final int RENAME_SAVE_W = 32;

	/** The room the panel's title leaves at the right, so it stops at the pencil before the tab row. */
	public static final int TITLE_INSET = TABS_X + 6;

	/** The home status cards. */
	public static final Box STATUS = new Box(PAD, BODY_Y, 140, 90);
	/**
	 * STATUS ends at 140 and LOCKDOWN starts at 144, a four-pixel gutter. MEMBERS and DEVICES
	 * below use the same split.
	 */
	public static final Box LOCKDOWN = new Box(144, BODY_Y, PANEL_W - PAD, 90);
	/** Status card text lines. */
	public static final int STATUS_LINE_1 = 37;
	public static final int STATUS_LINE_2 = 47;
	/** "You are" stands alone, and its verdict begins the line after it. */
	public static final int STATUS_YOU_ARE = 57;
	public static final int STATUS_MEANING = 69;
	/** One body text line's pitch. */
	public static final int TEXT_LINE = 10;

	/** The tall lockdown button, and the "clear alarm" button under it. */
	public static final Box BIG_BUTTON = new Box(148, 38, PANEL_W - PAD - 4, 64);
	/**
	 * Both buttons end at 300 - 8 - 4 = 288, four pixels inside LOCKDOWN's right edge of 292. The
	 * clear button starts three pixels under the big one.
	 */
	public static final Box CLEAR_BUTTON = new Box(148, 67, PANEL_W - PAD - 4, 81);
	/** The line under the big button. */
	public static final int EXPLAIN_Y = 67;

	/** The rows carry no fill of their own, so their pitch is the whole visual spacing. */
	public static final int ROW_H = 11;
	/**
	 * The rows span 101 to 101 + 4 * 11 = 145, which fits inside the list boxes' bottom of 149.
	 */
	public static final int LIST_ROWS = 4;
	/** The first row's top. */
	public static final int LIST_TOP = 101;
	public static final Box MEMBERS = new Box(PAD, 94, 140, 149);
	public static final Box DEVICES = new Box(144, 94, PANEL_W - PAD, 149);
	/** The size of a list's scroll arrow. */
	public static final int ARROW = 9;
	/** Insets that keep a list's text clear of its board edge and of its arrows. */
	public static final int LIST_INSET = 3;
	public static final int LIST_ARROW_GAP = 2;
	public static final int ARROW_UP_Y = LIST_TOP;
	/**
	 * The down arrow runs from 136 to 136 + 9 = 145, ending flush with the last row.
	 */
	public static final int ARROW_DOWN_Y = 136;

	/** The member-list button row, stamped from {@link #MEMBER_BUTTON_X}. */
	public static final int BUTTON_ROW_Y = 153;
	public static final int BUTTON_ROW_H = 14;
	/** Per-column width for the member-list row: four equal columns, four-pixel gaps. */
	public static final int MEMBER_BUTTON_W = 68;
	public static final int MEMBER_BUTTON_GAP = 4;
	/** Four button columns stamped out from one width and gap rather than typed by hand. */
	public static final int[] MEMBER_BUTTON_X = {
			PAD, PAD + MEMBER_BUTTON_W + MEMBER_BUTTON_GAP,
			PAD + 2 * (MEMBER_BUTTON_W + MEMBER_BUTTON_GAP),
			PAD + 3 * (MEMBER_BUTTON_W + MEMBER_BUTTON_GAP)
	};

	/** The add-member row: a name box beside level buttons. */
	public static final Box ADD_NAME = new Box(PAD, BUTTON_ROW_Y, 110, BUTTON_ROW_Y + BUTTON_ROW_H);
	/** One button per level the actor may grant. */
	public static final int ADD_LADDER_X = ADD_NAME.x1() + 4;
	public static final int ADD_LADDER_BUTTON_W = 46;
	public static final Box ADD_GO = new Box(214, BUTTON_ROW_Y, 252, BUTTON_ROW_Y + BUTTON_ROW_H);
	/**
	 * Cancel spans 256 to 292, four pixels after ADD_GO ends at 252, and is right-aligned to the
	 * inset.
	 */
	public static final Box ADD_CANCEL = new Box(PANEL_W - PAD - 36, BUTTON_ROW_Y, PANEL_W - PAD, BUTTON_ROW_Y + BUTTON_ROW_H);

	/** The events board under the member controls. */
	public static final Box EVENTS = new Box(PAD, 171, PANEL_W - PAD, PANEL_H - FOOTER_H - 1);
	public static final Box EVENT_LIST = new Box(11, 178, PANEL_W - PAD - 3, 211);

	/* ---------- Privacy tab ---------- */

	/** What the hub keeps, on its own card. */
	public static final Box KEPT = new Box(PAD, BODY_Y, PANEL_W - PAD, 118);
	public static final int KEPT_LABEL_X = PAD + 4;
	/** Values start past the longest label so the two columns are flush down the card. */
	public static final int KEPT_VALUE_X = 84;
	/**
	 * 292 - 84 - 4 = 204 pixels for wrapped values, keeping four pixels clear of the card's right
	 * edge.
	 */
	public static final int KEPT_VALUE_W = KEPT.x1() - KEPT_VALUE_X - 4;
	public static final int KEPT_FIRST_Y = BODY_Y + 8;
	public static final int KEPT_ROW_GAP = 3;

	/** The privacy actions. */
	public static final Box YOURS = new Box(PAD, 122, PANEL_W - PAD, 214);
	public static final int YOURS_BUTTON_Y = 130;
	public static final int YOURS_BUTTON_H = 14;
	public static final int YOURS_BUTTON_W = 88;
	/**
	 * The buttons start at 12, 106 and 200 with six-pixel gaps. The last ends at 288, four pixels
	 * inside YOURS.
	 */
	public static final int[] YOURS_BUTTON_X = {
			PAD + 4,
			PAD + 4 + YOURS_BUTTON_W + 6,
			PAD + 4 + 2 * (YOURS_BUTTON_W + 6)
	};
	/** The explanations that sit under the buttons: three short paragraphs. */
	public static final int YOURS_TEXT_Y = YOURS_BUTTON_Y + YOURS_BUTTON_H + 5;
	public static final int YOURS_TEXT_X = PAD + 4;
	public static final int YOURS_TEXT_W = PANEL_W - PAD - 4 - YOURS_TEXT_X;
	public static final int YOURS_PARAGRAPH_GAP = 2;

	private HubLayout() {
	}

	/** Where a list draws its text, which is where a click's hit test starts. */
	public static int listTextX(Box list) {
		return list.x0() + LIST_INSET;
	}

	/** The widest a list's text may be drawn before it would run under its own arrows. */
	public static int listTextWidth(Box list) {
		// For MEMBERS the arrows sit at 140 - 3 - 9 = 128, so text runs from 11 and is 128 - 2 -
		// 11 = 115 wide.
		int arrowX = list.x1() - LIST_INSET - ARROW;
		return arrowX - LIST_ARROW_GAP - listTextX(list);
	}

	/** Where the arrows sit, derived from the right edge. */
	public static int listArrowX(Box list) {
		return list.x1() - LIST_INSET - ARROW;
	}

	/** The rows' click box: from the list's left edge to just before its arrows, over all rows. */
	public static Box listRows(Box list) {
		int arrowX = listArrowX(list);
		int rowsBottom = LIST_TOP + LIST_ROWS * ROW_H;
		// For MEMBERS this is x 9 to 126 and y 101 to 145. It starts one pixel in from the board
		// edge and stops two short of the arrows.
		return new Box(list.x0() + 1, LIST_TOP, arrowX - 2, rowsBottom);
	}

	/** One of the four member buttons. */
	public static Box memberButton(int index) {
		// The index must be 0 to 3. Anything else throws ArrayIndexOutOfBoundsException.
		int x = MEMBER_BUTTON_X[index];
		return new Box(x, BUTTON_ROW_Y, x + MEMBER_BUTTON_W, BUTTON_ROW_Y + BUTTON_ROW_H);
	}

	/** One of the three privacy buttons. */
	public static Box yoursButton(int index) {
		// The index must be 0 to 2. Anything else throws ArrayIndexOutOfBoundsException.
		int x = YOURS_BUTTON_X[index];
		return new Box(x, YOURS_BUTTON_Y, x + YOURS_BUTTON_W, YOURS_BUTTON_Y + YOURS_BUTTON_H);
	}
}
