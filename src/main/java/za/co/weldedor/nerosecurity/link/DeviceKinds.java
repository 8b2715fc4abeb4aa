package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;

/**
 * Inventory grouping + generic per-installation labels. Labels are keyed by
 * device KIND with a per-installation ordinal — never dimension or
 * coordinates — so a label reads "Door 3" without exposing location.
 */
public final class DeviceKinds {
    /** The nine installable NeroSecurity device kinds (block ids in this mod). */
    public static final List<String> KINDS = List.of(
            "security_door", "blast_door", "laser_grid_node", "security_camera",
            "alarm", "secure_chest", "force_field_emitter", "keycard_programmer",
            "security_monitor");

    /**
     * Kind for blocks outside this mod's namespace and for paths not in KINDS.
     */
    public static final String OTHER = "other";

    private static final String LABEL_PREFIX = "link.nerosecurity.device.";

    /** One device's generic label: its kind and the human text ("Door 3"). */
    public record Label(String kind, String text) {
    }

    private DeviceKinds() {
    }

    /** Block id -> kind. Unknown blocks have kind {@link #OTHER}. */
    public static String kind(@Nullable Identifier blockId) {
        // A block from another namespace is OTHER even if its path matches a listed kind.
        if (blockId == null || !"nerosecurity".equals(blockId.getNamespace())) {
            return OTHER;
        }
        String path = blockId.getPath();
        return KINDS.contains(path) ? path : OTHER;
    }

    /**
     * Per-kind counts of an installation's registered devices. Security and
     * blast doors count together as doors; unlisted kinds count as other.
     */
    public static JsonObject counts(Map<DevicePos, Identifier> devices) {
        // keycard_programmer and security_monitor have no bucket of their own and land in "other".
        // total is the map size, so it equals the sum of the buckets.
        int doors = 0;
        int fields = 0;
        int lasers = 0;
        int cameras = 0;
        int alarms = 0;
        int chests = 0;
        int other = 0;
        for (Identifier id : devices.values()) {
            switch (kind(id)) {
                case "security_door", "blast_door" -> doors++;
                case "force_field_emitter" -> fields++;
                case "laser_grid_node" -> lasers++;
                case "security_camera" -> cameras++;
                case "alarm" -> alarms++;
                case "secure_chest" -> chests++;
                default -> other++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("doors", doors);
        out.addProperty("fields", fields);
        out.addProperty("lasers", lasers);
        out.addProperty("cameras", cameras);
        out.addProperty("alarms", alarms);
        out.addProperty("chests", chests);
        out.addProperty("other", other);
        out.addProperty("total", devices.size());
        return out;
    }

    /**
     * The generic label for the device at {@code pos}, or {@code null} when it
     * is not registered. Ordinals count same-kind devices in the map's
     * iteration order.
     */
    public static @Nullable Label label(Map<DevicePos, Identifier> devices,
                                        @Nullable DevicePos pos) {
        // A null map or position yields no label rather than an exception.
        if (pos == null || devices == null) {
            return null;
        }
        Identifier target = devices.get(pos);
        if (target == null) {
            return null;
        }
        String kind = kind(target);
        // The ordinal counts same-kind entries up to and including pos, so it starts at 1. Labels
        // shift when an earlier same-kind device is added or removed, or when the map iterates in
        // another order.
        int ordinal = 0;
        for (var e : devices.entrySet()) {
            if (kind.equals(kind(e.getValue()))) {
                ordinal++;
            }
            if (e.getKey().equals(pos)) {
                return new Label(kind, labelText(kind, ordinal));
            }
        }
        return null;
    }

    /**
     * "Door 3" for ordinal 3 — the pattern is read through
     * {@link PushCopy#english} with built-in English fallbacks. Unknown kinds
     * render "Device N".
     */
    public static String labelText(String kind, int ordinal) {
        // Unknown kinds use the "other" key and pattern, never a key built from arbitrary input.
        String safeKind = KINDS.contains(kind) ? kind : OTHER;
        String pattern = PushCopy.english(LABEL_PREFIX + safeKind,
                fallbackPattern(safeKind));
        // A pattern from translations may not fit the ordinal. A format exception falls back to
        // the built-in English pattern for the same kind.
        try {
            return String.format(Locale.ROOT, pattern, ordinal);
        } catch (RuntimeException badPattern) {
            return String.format(Locale.ROOT, fallbackPattern(safeKind), ordinal);
        }
    }

    /**
     * Each pattern holds exactly one %s, which receives the ordinal.
     */
    private static String fallbackPattern(String kind) {
        return switch (kind) {
            case "security_door" -> "Door %s";
            case "blast_door" -> "Blast door %s";
            case "laser_grid_node" -> "Laser grid %s";
            case "security_camera" -> "Camera %s";
            case "alarm" -> "Alarm %s";
            case "secure_chest" -> "Chest %s";
            case "force_field_emitter" -> "Field %s";
            case "keycard_programmer" -> "Programmer %s";
            case "security_monitor" -> "Monitor %s";
            default -> "Device %s";
        };
    }
}
