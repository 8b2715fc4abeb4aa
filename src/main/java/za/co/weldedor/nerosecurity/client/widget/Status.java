package za.co.weldedor.nerosecurity.client.widget;

import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.menu.DeviceStates;

/**
 * The status vocabulary: {@link DeviceStates.DeviceState} collapsed onto the
 * four words a screen has to show, each with a fixed <em>shape</em>.
 *
 * <p>Shape is the load-bearing part, so colour is never the only cue:
 * {@code OK} is a <em>filled</em> square, {@code WARN} a <em>hollow</em> one
 * with a dot, {@code OFF} an <em>outline</em> square and {@code BAD} a
 * <em>cross</em>. The word next to the shape carries it again.</p>
 *
 * <p>The state-to-word mapping: {@code OK} -&gt; {@code OK};
 * {@code UNPOWERED}, {@code UNPAIRED}, {@code ACTIVE} -&gt; {@code WARN};
 * {@code IDLE}, {@code UNLOADED} -&gt; {@code OFF};
 * {@code SEALED}, {@code OVERLOADED} -&gt; {@code BAD}.</p>
 */
public enum Status {

    /** Working as intended. Filled square, green. */
    OK(Shape.FILLED_SQUARE, 0x55D55A),

    /** Worth a look: powered down, active, or simply not linked. */
    WARN(Shape.HOLLOW_WITH_DOT, 0xE0A526),

    /** Not doing anything. */
    OFF(Shape.OUTLINE, 0x6A7280),

    /** Needs fixing: a sealed or overloaded device. */
    BAD(Shape.CROSS, 0xE04545);

    /** The shape a {@link Status} is drawn as, before it is coloured. */
    public enum Shape {
        FILLED_SQUARE,
        HOLLOW_WITH_DOT,
        OUTLINE,
        CROSS
    }

    private final Shape shape;
    /**
     * Plain 0xRRGGBB; argb() adds the alpha for drawing.
     */
    private final int colour;

    Status(Shape shape, int colour) {
        this.shape = shape;
        this.colour = colour;
    }

    public Shape shape() { return shape; }

    /** Without the alpha byte. */
    public int colour() { return colour; }

    /** Ready to pass to {@code fill}. */
    public int argb() { return SecurityColours.opaque(colour); }

    /**
     * Collapse a device state onto a status word. A device with no state of its
     * own ({@code null}) is rendered {@link #OFF} rather than drawn as healthy.
     */
    public static Status of(DeviceStates.DeviceState state) {
        // A null state maps to OFF, so a missing state never shows as healthy.
        if (state == null) return OFF;
        // No default branch, so the exhaustive switch fails to compile until a new DeviceState
        // constant is mapped.
        return switch (state) {
            case OK -> OK;
            case UNPOWERED, UNPAIRED, ACTIVE -> WARN;
            case IDLE, UNLOADED -> OFF;
            case SEALED, OVERLOADED -> BAD;
        };
    }
}
