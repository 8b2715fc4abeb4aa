package za.co.weldedor.nerosecurity.block.chest;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;

/**
 * Pure automation gate for the secure chest. Unlinked chests behave like plain chests; linked
 * chests allow automation only when the installation's automation level (capped at
 * {@code OFFICER}) meets the chest's minimum level, the chest is not keycard-only, and no
 * lockdown is active.
 */
public final class GatedChestAccess {
    private GatedChestAccess() {}

    /**
     * May non-player automation interact with this chest?
     *
     * @param linked true when the chest belongs to an installation
     * @param policy the installation's automation level; null or PUBLIC means no grant
     * @param settings the device settings; null means no grant
     * @param lockdownActive whether the installation is in lockdown
     */
    public static boolean automationAllowed(
        boolean linked,
        @Nullable AccessLevel policy,
        @Nullable DeviceAccessSettings settings,
        boolean lockdownActive
    ) {
        // Unlinked chests are never gated, so hoppers work as on a plain chest.
        if (!linked) return true;
        AccessLevel actor = cappedPolicy(policy);
        // Missing settings deny outright rather than falling back to defaults.
        if (actor == null || settings == null) return false;
        return actor.atLeast(settings.minLevel())
            && !settings.keycardOnly()
            && !lockdownActive;
    }

    /**
     * The reason behind {@link #automationAllowed} for the same inputs, checked in the order
     * linked, capped policy, keycard-only, lockdown, level.
     */
    public static AutomationWhy why(
        boolean linked,
        @Nullable AccessLevel policy,
        @Nullable DeviceAccessSettings settings,
        boolean lockdownActive
    ) {
        if (!linked) return AutomationWhy.OK;
        AccessLevel actor = cappedPolicy(policy);
        if (actor == null || settings == null) return AutomationWhy.OFF;
        // Keycard and lockdown come before level, so a chest failing several checks reports one of
        // those. OK is returned only when all three pass, matching automationAllowed.
        if (settings.keycardOnly()) return AutomationWhy.KEYCARD;
        if (lockdownActive) return AutomationWhy.LOCKDOWN;
        return actor.atLeast(settings.minLevel()) ? AutomationWhy.OK : AutomationWhy.LEVEL;
    }

    /** True only when the block entity is a secure chest that currently allows automation. */
    public static boolean allows(@Nullable Object blockEntity) {
        return blockEntity instanceof SecureChestBlockEntity chest && chest.isAutomationAllowed();
    }

    /**
     * Whether at least {@code cooldownTicks} have passed since {@code last}. No previous stamp,
     * a non-positive cooldown or a clock that went backwards all count as elapsed.
     */
    public static boolean cooldownElapsed(long last, long now, long cooldownTicks) {
        // Long.MIN_VALUE marks "never stamped". Testing it first also keeps now - last from
        // overflowing. A clock that went backwards, e.g. last 100 and now 90, counts as elapsed.
        if (last == Long.MIN_VALUE || cooldownTicks <= 0L || now < last) return true;
        // Example: last 100, cooldown 20. At 119 the cooldown has not elapsed; at 120 it has.
        return now - last >= cooldownTicks;
    }

    /**
     * Caps the automation level at {@link AccessLevel#OFFICER}: {@code OWNER} becomes
     * {@code OFFICER}, and {@code PUBLIC} or null mean no grant.
     */
    @Nullable
    static AccessLevel cappedPolicy(@Nullable AccessLevel policy) {
        if (policy == null || policy == AccessLevel.PUBLIC) return null;
        // MEMBER and OFFICER pass through unchanged; only OWNER is lowered.
        return policy == AccessLevel.OWNER ? AccessLevel.OFFICER : policy;
    }
}
