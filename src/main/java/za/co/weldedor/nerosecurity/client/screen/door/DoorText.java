package za.co.weldedor.nerosecurity.client.screen.door;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.client.widget.Status;

/**
 * Pure producers for the door screen's readback strings — the link row and the condition
 * lines. Each row is a status glyph plus a translation key; the caller owns the drawing,
 * so this class stays data-in/data-out and thin.
 */
public final class DoorText {

    /** A status glyph and the key of the line it colours. */
    public record Row(Status status, String key) {}

    /** The owner-only rule is not "denied" — name its cause. */
    public static final String OWNER_ONLY_KEY = "door.nerosecurity.owner_only_setting";
    /**
     * Same key as ChestText.UNLINKED_KEY, so both screens share one unlinked line.
     */
    public static final String UNLINKED_KEY = "device.nerosecurity.unlinked";
    public static final String LINKED_KEY = "door.nerosecurity.linked";
    public static final String SEALED_KEY = "door.nerosecurity.sealed";
    public static final String UNPOWERED_KEY = "door.nerosecurity.unpowered";

    private DoorText() {}

    /** linked → an OK glyph with the linked line; not linked → an OFF glyph with the unlinked line. */
    public static Row link(boolean linked) {
        return linked
                ? new Row(Status.OK, LINKED_KEY)
                : new Row(Status.OFF, UNLINKED_KEY);
    }

    /**
     * The condition row under the link, or null when neither lockdown nor outage applies.
     * Lockdown outranks the outage: a sealed, unpowered door is sealed first.
     *
     * @param lockdown is the lockdown scram active
     * @param unpowered is the door out of power
     */
    public static @Nullable Row condition(boolean lockdown, boolean unpowered) {
        // Lockdown is checked first, so a door that is both sealed and unpowered shows BAD, not
        // WARN.
        if (lockdown) return new Row(Status.BAD, SEALED_KEY);
        // Reached only without lockdown. Both false gives null and no condition line.
        if (unpowered) return new Row(Status.WARN, UNPOWERED_KEY);
        return null;
    }

    /**
     * The reason the level cannot be set — unlinked or owner-only — or null when it can.
     * Unlinked is checked first.
     *
     * @param linked will the change apply to a live installation
     * @param minLevel the door's live minimum level
     * @param ownerOrAdmin is the viewer the block's owner or a permission admin
     */
    public static @Nullable String editWhy(boolean linked, AccessLevel minLevel, boolean ownerOrAdmin) {
        if (!linked) return UNLINKED_KEY;
        // The live level fills both level slots, so the check is made against the door as it
        // stands, not against a chosen target level.
        if (!DeviceSettingsRules.mayApply(ownerOrAdmin, minLevel, minLevel)) return OWNER_ONLY_KEY;
        return null;
    }
}
