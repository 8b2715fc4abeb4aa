package za.co.weldedor.nerosecurity.client.screen.sensor;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.client.widget.Status;

/**
 * Title and state wording for the sensor screen, as pure functions over snapshot facts.
 */
public final class SensorText {

    // Translation keys used by the sensor screen.
    public static final String OWNER_ONLY_KEY = "door.nerosecurity.owner_only_setting";
    public static final String UNLINKED_KEY = "device.nerosecurity.unlinked";
    public static final String TITLE_LASER_KEY = "sensor.nerosecurity.title.laser";
    public static final String TITLE_CAMERA_KEY = "sensor.nerosecurity.title.camera";
    public static final String ARMED_KEY = "sensor.nerosecurity.armed";
    public static final String UNPAIRED_KEY = "sensor.nerosecurity.unpaired";
    public static final String NO_POWER_KEY = "sensor.nerosecurity.disarmed.power";
    public static final String DISARMED_KEY = "sensor.nerosecurity.disarmed";
    public static final String NOT_LINKED_KEY = "sensor.nerosecurity.disarmed.unlinked";

    /**
     * The state line. {@code recording} marks a row the screen draws with a red square instead of
     * the status glyph.
     */
    public record Row(Status status, String key, boolean recording) {
    }

    private SensorText() {
    }

    public static String titleKey(boolean laser) {
        return laser ? TITLE_LASER_KEY : TITLE_CAMERA_KEY;
    }

    /**
     * The plain-language state readout.
     *
     * <p>Precedence: not linked; armed (recording); a laser without its pair -> unpaired; no
     * power; otherwise merely disarmed.
     */
    public static Row state(boolean linked, boolean armed, boolean laser, boolean paired, boolean powered) {
        // A sensor without a link is not armed, whatever else is reported.
        if (!linked) {
            // Unlinked outranks every other fact, armed included.
            return new Row(Status.OFF, NOT_LINKED_KEY, false);
        }
        if (armed) {
            // Only the armed row is marked as recording.
            return new Row(Status.OK, ARMED_KEY, true);
        }
        // Pairing matters only for lasers; a camera skips straight to the power check.
        if (laser && !paired) {
            return new Row(Status.WARN, UNPAIRED_KEY, false);
        }
        if (!powered) {
            return new Row(Status.WARN, NO_POWER_KEY, false);
        }
        // Reached when the sensor is linked, unarmed and powered, and is either a camera or a
        // paired laser.
        return new Row(Status.WARN, DISARMED_KEY, false);
    }

    /** Index of {@code fov} within {@code options}, or -1 when it is not one of them. */
    public static int indexOf(int[] options, int fov) {
        for (int i = 0; i < options.length; i++) {
            if (options[i] == fov) {
                return i;
            }
        }
        // Also -1 for an empty array; with duplicate options the first index wins.
        return -1;
    }

    /**
     * Translation key explaining why every control is frozen, or {@code null} when editable. An
     * unlinked sensor freezes everything; otherwise {@link DeviceSettingsRules#mayApply} decides.
     */
    public static @Nullable String editWhy(boolean linked, AccessLevel minLevel, boolean ownerOrAdmin) {
        // Checked first, so the unlinked reason wins over the owner-only one.
        if (!linked) {
            return UNLINKED_KEY;
        }
        if (!DeviceSettingsRules.mayApply(ownerOrAdmin, minLevel, minLevel)) {
            return OWNER_ONLY_KEY;
        }
        return null;
    }

}
