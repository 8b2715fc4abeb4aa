package za.co.weldedor.nerosecurity.block.door;

import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * Pure, Minecraft-free door decision rules for the power gate, lockdown,
 * redstone and resident gating.
 *
 * <ul>
 *   <li>{@link #passesPowerGate} / {@link #isPrivileged} — privileged users (owner,
 *       admins) may open with an unpowered battery; holders of a normal grant
 *       cannot.</li>
 *   <li>{@link #residentMayOpen} — resident access honours the power gate.</li>
 *   <li>{@link #lockdownCloses} — lockdown shuts doors for every opener except
 *       an effective-Owner/admin.</li>
 * </ul>
 */
public final class DoorRules {

    /** Minimum ticks a door takes to open. */
    public static final int MIN_OPEN_TICKS = 5;

    /** Hardness multiplier applied per Hardness module. */
    public static final double HARDNESS_FACTOR = 1.5;

    private DoorRules() {
    }

    /**
     * Open duration in ticks for a base open ticks and the open-speed module count.
     * Zero modules reproduces the base; never below {@link #MIN_OPEN_TICKS}.
     */
    public static int openDuration(int baseTicks, int openSpeedModules) {
        int modules = Math.max(0, openSpeedModules);
        // Negative module counts act as zero. For example, base 20 with 2 modules gives 20/2.0 =
        // 10, and base 8 with 4 modules gives 2.67, rounded to 3 and then raised to 5.
        return Math.max(MIN_OPEN_TICKS, (int) Math.round(baseTicks / (1.0 + 0.5 * modules)));
    }

    /**
     * Blast-resistance/hardness multiplier for a door with the given hardness
     * module count, lowered so the resistance does not exceed a positive cap.
     */
    public static double hardnessMultiplier(double baseResistance, int hardnessModules, double explosionCap) {
        double multiplier = Math.pow(HARDNESS_FACTOR, Math.max(0, hardnessModules));
        if (baseResistance > 0 && explosionCap > 0) {
            // The cap applies only when both values are positive, which also avoids dividing by
            // zero. For example, base 10, cap 30 and 3 modules gives min(3.375, 3.0) = 3.0. The
            // inner max keeps a cap below the base from pushing the multiplier under 1.
            multiplier = Math.min(multiplier, Math.max(1.0, explosionCap / baseResistance));
        }
        return Math.max(1.0, multiplier);
    }

    /** Effective blast resistance for a door. */
    public static float blastResistance(float baseResistance, int hardnessModules, double explosionCap) {
        double scaled = baseResistance * hardnessMultiplier(baseResistance, hardnessModules, explosionCap);
        // The cap also clamps a base that already exceeds it. For example, base 50 with cap 30
        // gives 30 even when the multiplier is 1.
        return (float) (explosionCap > 0 ? Math.min(scaled, explosionCap) : scaled);
    }

    /** Block-destroy progress divided by the hardness multiplier, so hardened doors mine slower. */
    public static float destroyProgress(float vanillaProgress, float baseResistance, int hardnessModules,
                                        double explosionCap) {
        // The multiplier is never below 1, so hardening never speeds mining. One module with no
        // cap divides progress by 1.5.
        return (float) (vanillaProgress / hardnessMultiplier(baseResistance, hardnessModules, explosionCap));
    }

    /** A door can open when it does not require power, or has enough energy now. */
    public static boolean hasPowerToOpen(boolean requirePower, long energy, long openCost) {
        // Energy exactly equal to the cost counts as enough.
        return !requirePower || energy >= openCost;
    }

    /**
     * True only for openers whose empty battery does not stop them: an admin or
     * an effective-Owner.
     */
    public static boolean mayOpenUnpowered(AccessLevel effective, boolean admin) {
        return admin || effective == AccessLevel.OWNER;
    }

    /**
     * The power gate for a decided access: a denied decision never passes, and an
     * allowed decision without power passes only for a privileged opener.
     */
    public static boolean passesPowerGate(AccessDecision decision, boolean hasPowerToOpen) {
        // With enough power, any allowed decision passes, whatever the opener's level.
        return decision.allowed() && (hasPowerToOpen || mayOpenUnpowered(decision.effective(), decision.admin()));
    }

    /** True when the decision is allowed and the opener may open without power. */
    public static boolean isPrivileged(AccessDecision decision) {
        return decision.allowed() && mayOpenUnpowered(decision.effective(), decision.admin());
    }

    /**
     * Whether a redstone signal may open the door. Redstone only opens in
     * {@code OPEN_WHILE_POWERED}, and is suppressed during lockdown and without
     * enough power.
     */
    public static boolean redstoneMayOpen(RedstoneMode mode, boolean redstoneAllowed, boolean powered,
                                          boolean lockdownActive, boolean hasPowerToOpen) {
        return mode == RedstoneMode.OPEN_WHILE_POWERED
                && redstoneAllowed && powered && !lockdownActive && hasPowerToOpen;
    }

    /**
     * Whether a resident opens the door: only if the access is enabled, not in
     * lockdown, powered, and the resident is in the claim.
     */
    public static boolean residentMayOpen(boolean enabled, boolean lockdownActive, boolean hasPowerToOpen,
                                          boolean inClaim) {
        return enabled && !lockdownActive && hasPowerToOpen && inClaim;
    }

    /** Resident access is always on for unlinked doors; linked doors follow the setting. */
    public static boolean residentsPassEnabled(boolean linked, boolean residentsPassSetting) {
        return !linked || residentsPassSetting;
    }

    /** Lockdown closes doors for every opener except an admin/effective-Owner. */
    public static boolean lockdownCloses(boolean lockdownActive, boolean openedPrivileged) {
        return lockdownActive && !openedPrivileged;
    }

    /** A door is animating while opening or while any part's open-ticks remain. */
    public static boolean animating(boolean opening, int openTicks) {
        return opening || openTicks > 0;
    }

    /** Battery "low" is meaningful only inside an installation when power is required. */
    public static boolean powerLow(boolean linked, boolean requirePower, long energy, long openCost) {
        // Unlinked doors never report low power, even with no energy.
        return linked && !hasPowerToOpen(requirePower, energy, openCost);
    }

    /**
     * Whether a denial event is due after the cooldown; {@link Long#MIN_VALUE}
     * is the never-played sentinel. Negative cooldowns count as zero.
     */
    public static boolean deniedEventDue(long lastAt, long now, int cooldownTicks) {
        // The sentinel is tested first because now - Long.MIN_VALUE overflows to a negative number
        // and would never be due.
        return lastAt == Long.MIN_VALUE || now - lastAt >= Math.max(0, cooldownTicks);
    }
}
