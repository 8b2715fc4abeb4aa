package za.co.weldedor.nerosecurity.client.screen.monitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.widget.Status;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot;

/**
 * The monitor terminal's row-builder - a pure transform of a {@link MonitorSnapshot}
 * into the left column's rows, kept apart from the {@code Screen} widgetry so that
 * deciding which rows follow from which data, and which dot each carries, can be
 * done without a running client.
 */
public final class MonitorRows {

    public static final String CAMERAS = "monitor.nerosecurity.cameras";
    public static final String LASERS = "monitor.nerosecurity.lasers";
    public static final String CAMERAS_DISABLED = "monitor.nerosecurity.cameras_disabled";

    /** Shown in place of a group that has no devices. */
    public static final String NONE = "monitor.nerosecurity.pos.none";

    /** What a row asks of {@code SensorList} to draw (hence not private). */
    public enum Kind { HEADING, DEVICE, NOTE, WARNING }

    /**
     * One row of the left column. {@code key} is the translation key of a heading,
     * note or warning; {@code device} is set only for device rows, so the renderer
     * never guesses.
     */
    public record Row(Kind kind, @Nullable String key, @Nullable MonitorSnapshot.DeviceRow device) {
        /**
         * Each factory fills exactly one of key and device, so a row never carries both.
         */
        public static Row heading(String key) { return new Row(Kind.HEADING, key, null); }
        public static Row note(String key) { return new Row(Kind.NOTE, key, null); }
        public static Row warning(String key) { return new Row(Kind.WARNING, key, null); }
        public static Row device(MonitorSnapshot.DeviceRow device) {
            return new Row(Kind.DEVICE, null, device);
        }
    }

    private MonitorRows() {
    }

    /**
     * Builds the column. When cameras are disabled a single warning replaces the
     * camera rows, so a blank section is never read as "nothing here".
     */
    public static List<Row> of(MonitorSnapshot snap) {
        List<Row> out = new ArrayList<>();
        out.add(Row.heading(CAMERAS));
        // The cameras heading stays either way. Only its rows are swapped for the warning.
        if (snap.camerasDisabled()) {
            out.add(Row.warning(CAMERAS_DISABLED));
        } else {
            group(out, snap, MonitorSnapshot.DeviceKind.CAMERA);
        }
        out.add(Row.heading(LASERS));
        group(out, snap, MonitorSnapshot.DeviceKind.LASER);
        return out;
    }

    /**
     * Appends one category's units, or a single line saying it is empty - so an
     * empty group is never mistaken for a missing one.
     */
    private static void group(List<Row> out, MonitorSnapshot snap, MonitorSnapshot.DeviceKind kind) {
        // Only appends happen below, so an unchanged size means no device of this kind matched.
        int before = out.size();
        for (MonitorSnapshot.DeviceRow row : snap.devices()) {
            if (row.kind() == kind) {
                out.add(Row.device(row));
            }
        }
        // Exactly one NONE note per empty group. It is not added when even one device matched.
        if (out.size() == before) {
            out.add(Row.note(NONE));
        }
    }

    /** Number of devices in the snapshot. */
    public static int sensorCount(MonitorSnapshot snap) {
        // Counts every device row, including cameras whose rows were replaced by the disabled
        // warning.
        return snap.devices().size();
    }

    /**
     * A sensor's dot - a fixed hue per state. A missing state and {@code UNLOADED}
     * both read as OFF.
     */
    public static Status status(MonitorSnapshot.DeviceState state) {
        // Null must be caught here because switching on a null enum throws a NullPointerException.
        if (state == null) {
            return Status.OFF;
        }
        // This switch expression has no default, so a new DeviceState constant fails to compile
        // until it is mapped here.
        return switch (state) {
            case ARMED -> Status.OK;
            case UNPOWERED, UNPAIRED -> Status.WARN;
            case UNLOADED -> Status.OFF;
        };
    }

    /** Translation key of the block a device row names; anything but a camera is a laser node. */
    public static String blockKey(MonitorSnapshot.DeviceKind kind) {
        // Any kind other than CAMERA gets the laser node name, including kinds added later.
        return kind == MonitorSnapshot.DeviceKind.CAMERA ? "block.nerosecurity.security_camera"
                : "block.nerosecurity.laser_grid_node";
    }

    /** The installation summary's dot: bad under lockdown, otherwise OK. */
    public static Status installationStatus(boolean lockdown) {
        return lockdown ? Status.BAD : Status.OK;
    }
}
