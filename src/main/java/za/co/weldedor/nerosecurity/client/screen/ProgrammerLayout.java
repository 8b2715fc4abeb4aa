package za.co.weldedor.nerosecurity.client.screen;

/**
 * Where the programmer's controls sit, in pixels relative to the panel's
 * top-left corner.
 *
 * <p>{@link #INV_X} and {@link #INVENTORY_WIDTH} position the player
 * inventory and must agree with the menu's slot positions.
 */
public final class ProgrammerLayout {

    public static final int PANEL_W = 300;
    public static final int PANEL_H = 162;

    /** The device's box: one captioned column on the left. */
    public static final int SLOT_BOX_X0 = 8;
    public static final int SLOT_BOX_X1 = 48;
    public static final int SLOT_BOX_Y0 = 30;
    public static final int SLOT_BOX_Y1 = 126;

    /** Slot caption positions. */
    public static final int SLOT_X = 20;
    public static final int CARD_Y = 46;
    public static final int BLANK_Y = 76;
    public static final int MODULE_Y = 106;

    /** The description column. */
    public static final int COL_X = 60;
    public static final int COL_W = 228;
    public static final int CAPTION_Y = 30;

    public static final int LADDER_Y = 40;
    public static final int MEANING_Y = 62;
    public static final int TOGGLE_Y = 86;
    /** Measured from the panel's left edge, like the other positions. */
    public static final int TOGGLE_BIND_X = 150;

    /** The preview band under the toggles. */
    public static final int BAND_Y = 104;
    /**
     * Fits exactly two 11 px text lines. The band ends at 104 + 22 = 126, just above the buttons
     * at 130.
     */
    public static final int BAND_H = 22;

    public static final int BUTTON_Y = 130;
    public static final int BUTTON_W = 60;
    public static final int BUTTON_H = 16;
    public static final int BUTTON_GAP = 4;

    /** Player inventory placement; kept in step with the menu. */
    public static final int INVENTORY_WIDTH = 162;
    /**
     * Centres the 162 px inventory in the 300 px panel: (300 - 162) / 2 = 69.
     */
    public static final int INV_X = 69;

    private ProgrammerLayout() {
    }

    /** Left edge of the button at the given index. */
    public static int buttonX(int index) {
        // Gives 60, 124 and 188 for indices 0 to 2. The last button ends at 248, inside the
        // column's right edge at 60 + 228 = 288.
        return COL_X + index * (BUTTON_W + BUTTON_GAP);
    }
}
