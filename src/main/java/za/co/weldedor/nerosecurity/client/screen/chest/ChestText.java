package za.co.weldedor.nerosecurity.client.screen.chest;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;
import za.co.weldedor.nerosecurity.block.chest.AutomationWhy;
import za.co.weldedor.nerosecurity.client.widget.Status;

/**
 * Pure producer for the chest settings screen's readback strings — the automation
 * row and the "why" chain. Keeping them out of the widget keeps the rule set free of
 * any font. Each method returns a translation key or null (nothing to draw) so the
 * caller owns the drawing and the rendering stays thin.
 */
public final class ChestText {

    /** The owner-only rule is not "denied" — name its cause. */
    public static final String OWNER_ONLY_KEY = "chest.nerosecurity.owner_only_setting";
    /**
     * Same key as DoorText.UNLINKED_KEY, so the chest and door screens show the same unlinked
     * line.
     */
    public static final String UNLINKED_KEY = "device.nerosecurity.unlinked";
    public static final String SEALED_KEY = "chest.nerosecurity.sealed";
    public static final String AUTOMATION_KEY = "chest.nerosecurity.automation";
    public static final String AUTOMATION_OFF_KEY = "chest.nerosecurity.automation.off";

    /**
     * The automation readback. {@code policyLevel} is null when no policy is set;
     * {@code status} colours the glyph and {@code whyKey} carries the cause.
     */
    public record Automation(Status status, @Nullable AccessLevel policyLevel, String whyKey) {
        /**
         * Returns the component unchanged. Null means no policy is set, and the screen then draws
         * the off label in place of a level pill.
         */
        @Nullable
        public AccessLevel policyLevel() {
            return policyLevel;
        }
    }

    private ChestText() {}

    /**
     * Translation key for the sealed warning, or null when the chest is open — only a
     * locked-down chest needs the warning line.
     *
     * @param lockdown is the lockdown scram active
     */
    public static @Nullable String sealedKey(boolean lockdown) {
        return lockdown ? SEALED_KEY : null;
    }

    /**
     * The reason the level cannot be set — unlinked or owner-only — or null when it is
     * settable. Unlinked is checked first.
     *
     * @param linked will the change apply to a live installation
     * @param minLevel the chest's live minimum level
     * @param ownerOrAdmin is the viewer the block's owner or a permission admin
     */
    public static @Nullable String editWhy(boolean linked, AccessLevel minLevel, boolean ownerOrAdmin) {
        if (!linked) return UNLINKED_KEY;
        // The live level fills both level slots, so the check is made against the chest as it
        // stands and not against a level the viewer might pick.
        if (!DeviceSettingsRules.mayApply(ownerOrAdmin, minLevel, minLevel)) return OWNER_ONLY_KEY;
        return null;
    }

    /**
     * The automation row. An allowed pusher is styled OK, anything else OFF. Without an
     * explicit cause the why falls back to OK or OFF to match {@code allowed}.
     *
     * @param linked is the chest linked to a live installation
     * @param policy the automation policy, null when none is set
     * @param allowed does the pusher clear the policy right now
     * @param why the cause that decided, or null when none is known
     * @return the row to draw, or null when the chest is not linked
     */
    public static @Nullable Automation automation(boolean linked, @Nullable AccessLevel policy,
                                                  boolean allowed, @Nullable AutomationWhy why) {
        // Unlinked gives no row at all. The screen then skips the automation row, its why line and
        // both hints.
        if (!linked) return null;
        // An explicit cause always wins, even if it disagrees with allowed. Only the status colour
        // follows allowed in every case.
        AutomationWhy reason = why != null ? why : (allowed ? AutomationWhy.OK : AutomationWhy.OFF);
        return new Automation(allowed ? Status.OK : Status.OFF, policy, reason.translationKey());
    }
}
