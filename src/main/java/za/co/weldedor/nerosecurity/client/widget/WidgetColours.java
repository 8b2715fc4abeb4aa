package za.co.weldedor.nerosecurity.client.widget;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * The widget palette, as opaque ARGB.
 *
 * <p>The colours live in one place so no widget picks a hex on the spot.</p>
 */
public final class WidgetColours {

    // --- Text -----------------------------------------------------------

    /** Primary text. */
    public static final int TEXT = 0xFFD6ECFF;

    /** Hint / muted text. */
    public static final int HINT = 0xFF8DA0B4;

    /** A button's label. */
    public static final int BUTTON_TEXT = 0xFFCFE7FF;

    /** A button label at hover. */
    public static final int BUTTON_TEXT_HOT = 0xFFFFFFFF;

    /** Disabled text. */
    public static final int DISABLED_TEXT = 0xFF8A94A2;

    // --- Fields ---------------------------------------------------------

    /** Edge of a focused or hovered control. */
    public static final int EDGE_HOT = 0xFF5F8FAD;

    /** Disabled body and edge - flat. */
    public static final int DISABLED_BODY = 0xFF12161F;

    /**
     * Pairs with DISABLED_BODY so a disabled control reads as flat.
     */
    public static final int DISABLED_EDGE = 0xFF262B33;

    // --- Buttons --------------------------------------------------------

    /** Body of a selected control. */
    public static final int SELECTED_BODY = 0xFF123042;

    /** Danger accent at hover. */
    public static final int DANGER_HOT = 0xFF561A20;

    // --- Screen --------------------------------------------------------

    /** The translucent black dim behind a modal. */
    public static final int MODAL_DIM = 0xC0_000000;

    // --- Footer ---------------------------------------------------------

    /** Footer line, per {@link Feedback.Kind}. */
    public static int footerText(Feedback.Kind kind) {
        // No default branch, so the exhaustive switch fails to compile until a new Feedback.Kind
        // is given a colour.
        return switch (kind) {
            case OK -> 0xFF7CE08A;
            case DENY -> 0xFFFF7A7A;
            case HINT -> HINT;
        };
    }

    // --- Pills (data, not an action) ------------------------------------

    /** A level pill's fill: the level's colour, opaque. */
    public static int pillFill(AccessLevel level) {
        return SecurityColours.opaque(SecurityColours.levelColour(level));
    }

    /** Its label: the ink that reads on the level's colour. */
    public static int pillText(AccessLevel level) {
        return SecurityColours.opaque(SecurityColours.inkFor(SecurityColours.levelColour(level)));
    }

    /** The admin pill's fill. */
    public static int adminFill() {
        return SecurityColours.opaque(SecurityColours.admin());
    }

    /** The admin pill's label. */
    public static int adminText() {
        return SecurityColours.opaque(SecurityColours.inkFor(SecurityColours.admin()));
    }

    // --- Permission ladder (state, never an action) ---------------------

    /**
     * A ladder segment's band: the level's colour when enabled, otherwise
     * mixed toward the disabled body colour.
     */
    public static int ladderBand(AccessLevel level, boolean enabled) {
        int rgb = SecurityColours.levelColour(level);
        // 0x12161F is DISABLED_BODY without its alpha. The mix is done on RGB, and opaque() is
        // applied afterwards.
        return SecurityColours.opaque(enabled ? rgb : SecurityColours.mix(rgb, 0x12161F, 0.6F));
    }

    // --- Severity (alert dots) -----------------------------------------

    /** A severity's mark colour; shapes are {@link #severityShape}. */
    public static int severity(SecuritySeverity severity) {
        // A null severity takes the INFO colour.
        if (severity == null) return HINT;
        return switch (severity) {
            case INFO -> HINT;
            // Alert dots match the device status colours.
            case WARN -> Status.WARN.argb();
            case CRITICAL -> Status.BAD.argb();
        };
    }

    /**
     * A severity's shape - each tier its own form, never hue alone. Drawn
     * through {@link StatusDot#drawShape}.
     */
    public static Status.Shape severityShape(SecuritySeverity severity) {
        // A null severity draws as the INFO outline, the lowest tier, never as a cross.
        if (severity == null) return Status.Shape.OUTLINE;
        return switch (severity) {
            case INFO -> Status.Shape.OUTLINE;
            case WARN -> Status.Shape.FILLED_SQUARE;
            case CRITICAL -> Status.Shape.CROSS;
        };
    }

    /**
     * Only constants and static helpers; never instantiated.
     */
    private WidgetColours() {}
}
