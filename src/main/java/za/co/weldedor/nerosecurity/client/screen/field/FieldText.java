package za.co.weldedor.nerosecurity.client.screen.field;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.field.FieldGeometry;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldShape;
import za.co.weldedor.nerosecurity.field.FieldState;

/**
 * Pure mapping behind {@link FieldSettingsScreen}: the field-state → status row, the
 * edit-availability rule, and the per-dimension stepper bounds — the last derived from
 * {@link FieldGeometry} so the controls and the geometry validation agree about what fits.
 */
public final class FieldText {

    public static final String OWNER_ONLY_KEY = "door.nerosecurity.owner_only_setting";
    public static final String UNLINKED_KEY = "device.nerosecurity.unlinked";
    public static final String SERVER_DISABLED_KEY = "field.nerosecurity.disabled_server";
    public static final String LOCKDOWN_KEY = "field.nerosecurity.state.lockdown";

    /**
     * The detailed status line: state, effective strength vs its maximum,
     * occupancy/area, per-tick draw, load.
     */
    public static final String STATUS_KEY = "field.nerosecurity.status";

    /** One field dimension a stepper edits. */
    public enum Dim { OFFSET, WIDTH, HEIGHT, DEPTH }

    /**
     * One status line's display. {@code detailed} marks {@code PROJECTING}, which shows
     * the full readouts; {@code cooldown} marks {@code OVERLOADED}, which shows its
     * cooldown seconds.
     */
    public record Row(Status status, String key, boolean detailed, boolean cooldown) {
    }

    private FieldText() {
    }

    /**
     * Status row: glyph status + translation key. Server switch, link and lockdown
     * override the field state.
     */
    public static Row state(boolean serverEnabled, boolean linked, boolean lockdown,
            @Nullable FieldState state) {
        // Precedence is server switch, link, lockdown, then field state. An unlinked controller in
        // lockdown shows the unlinked row.
        if (!serverEnabled) {
            return new Row(Status.WARN, SERVER_DISABLED_KEY, false, false);
        }
        if (!linked) {
            return new Row(Status.OFF, UNLINKED_KEY, false, false);
        }
        if (lockdown) {
            return new Row(Status.BAD, LOCKDOWN_KEY, false, false);
        }
        // A missing state is shown as IDLE.
        return switch (state == null ? FieldState.IDLE : state) {
            case PROJECTING -> new Row(Status.OK, FieldState.PROJECTING.translationKey(), true, false);
            case BROWNOUT -> new Row(Status.WARN, FieldState.BROWNOUT.translationKey(), false, false);
            case OVERLOADED -> new Row(Status.BAD, FieldState.OVERLOADED.translationKey(), false, true);
            case IDLE -> new Row(Status.OFF, FieldState.IDLE.translationKey(), false, false);
        };
    }

    /**
     * Why the settings controls are unusable, or {@code null} when they are usable:
     * server switch off, no link, or {@link DeviceSettingsRules} refusing the edit.
     * Individual value bounds stay in the controls themselves.
     *
     * @param ownerOrAdmin the viewer is an admin or the owner
     */
    @Nullable
    public static String editWhy(boolean serverEnabled, boolean linked,
            AccessLevel minLevel, boolean ownerOrAdmin) {
        if (!serverEnabled) {
            return SERVER_DISABLED_KEY;
        }
        if (!linked) {
            return UNLINKED_KEY;
        }
        if (!DeviceSettingsRules.mayApply(ownerOrAdmin, minLevel, minLevel)) {
            return OWNER_ONLY_KEY;
        }
        return null;
    }

    // ------------------------------------------------------------------ bounds

    /** Smallest legal value: a BOX is at least 3 deep, everything else at least 1. */
    public static int min(Dim dim, FieldShape shape) {
        // Matches reshaped() in FieldSettingsScreen, which raises a box to at least 3 deep.
        return dim == Dim.DEPTH && shape == FieldShape.BOX ? 3 : 1;
    }

    public static int value(FieldSettings s, Dim dim) {
        return switch (dim) {
            case OFFSET -> s.offset();
            case WIDTH -> s.width();
            case HEIGHT -> s.height();
            case DEPTH -> s.depth();
        };
    }

    public static FieldSettings with(FieldSettings s, Dim dim, int v) {
        return switch (dim) {
            case OFFSET -> s.withOffset(v);
            case WIDTH -> s.withSize(v, s.height(), s.depth());
            case HEIGHT -> s.withSize(s.width(), v, s.depth());
            case DEPTH -> s.withSize(s.width(), s.height(), v);
        };
    }

    /**
     * The largest legal value for {@code dim} given the rest of the settings, the field
     * range and the area limit: the highest step that {@link FieldGeometry#validate}
     * still accepts. The scan stops at the first failing step above the minimum, and
     * falls back to the minimum when nothing above it is accepted.
     */
    public static int max(FieldSettings s, Dim dim, int range, int maxArea) {
        int lo = min(dim, s.shape());
        // Starting from an odd minimum, a step of 2 visits only odd sizes: 1, 3, 5, or 3, 5, 7 for
        // box depth.
        int step = dim == Dim.OFFSET ? 1 : 2; // sizes stay odd
        // No size can exceed the range on both sides plus the centre. Range 4 gives a cap of 9. A
        // negative range collapses the cap to the minimum.
        int cap = Math.max(lo, 2 * Math.max(0, range) + 1);
        int best = lo;
        // A failure at the minimum itself does not stop the scan. For example, 1 rejected and 3
        // accepted gives 3, until the first later rejection ends the scan.
        for (int v = lo; v <= cap; v += step) {
            if (FieldGeometry.validate(with(s, dim, v), range, maxArea).isEmpty()) {
                best = v;
            } else if (v > lo) {
                break;
            }
        }
        return best;
    }

    /**
     * Normalise the stepper's raw value for {@code dim}: sizes stay odd, so an even
     * value moves on in the direction of the step away from {@code previous}.
     */
    public static int snap(Dim dim, int v, int previous) {
        // Offsets and odd sizes are only clamped to at least 1.
        if (dim == Dim.OFFSET || (v & 1) == 1) {
            return Math.max(1, v);
        }
        // An even value moves on in the direction of travel. For example, 4 from 3 gives 5, 4 from
        // 5 gives 3, and 0 from 1 is clamped to 1.
        return Math.max(1, v > previous ? v + 1 : v - 1);
    }

    /**
     * The numeric argument of an invalid-settings message key — the range or area
     * limit, or {@code null} for keys that take no number.
     */
    @Nullable
    public static Integer invalidArgument(String key, int range, int maxArea) {
        // These keys must match the strings FieldGeometry.validate returns. Any other key gets no
        // argument.
        if ("field.nerosecurity.invalid.range".equals(key)) {
            return range;
        }
        if ("field.nerosecurity.invalid.area".equals(key)) {
            return maxArea;
        }
        return null;
    }
}
