package za.co.weldedor.nerosecurity.lockdown;

import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.LockdownSource;

/**
 * Pure decision layer for facility lockdown: whether an alarm enters
 * lockdown, whether a timed one has run out, and whether a release counts
 * as a drill. Every predicate is a side-effect-free function of its inputs.
 */
public final class LockdownRules {

    /** Why a lockdown request was refused (or that it was honoured). */
    public enum Verdict {
        /** Enter lockdown. */
        ENTER,
        /** Already locked down. */
        ALREADY_ACTIVE,
        /** Within the cooldown after the last release. */
        COOLDOWN,
        /** Below the configured minimum alarm severity. */
        BELOW_SEVERITY,
        /** A master switch is off. */
        DISABLED
    }

    private LockdownRules() {
    }

    /**
     * The alarm-lockdown entry decision. Order: master switches first (a
     * disabled subsystem is inert regardless of anything else), then
     * ALREADY_ACTIVE (re-tripping a running lockdown must never look like a
     * refusal), then the severity floor, then the cooldown.
     *
     * @param currentLockdown  the current lockdown, or {@code null} if none
     * @param lastEndedAt      when the last lockdown ended; {@code <= 0} = never
     * @param now              now, ms
     * @param severity         the trip's computed severity
     * @param minSeverity      the configured minimum
     * @param lockdownEnabled  master lockdown switch
     * @param alarmLockdownEnabled whether alarms may enter lockdown
     * @param cooldownMs       cooldown after the last release, ms ({@code <= 0} = none)
     */
    public static Verdict alarmEntry(Lockdown currentLockdown, long lastEndedAt, long now,
                                     SecuritySeverity severity, SecuritySeverity minSeverity,
                                     boolean lockdownEnabled, boolean alarmLockdownEnabled,
                                     long cooldownMs) {
        // Switches come first, so a disabled subsystem reports DISABLED even while a lockdown is
        // active.
        if (!lockdownEnabled || !alarmLockdownEnabled) {
            return Verdict.DISABLED;
        }
        if (currentLockdown != null && currentLockdown.active()) {
            return Verdict.ALREADY_ACTIVE;
        }
        // A null severity or minimum is refused. Severities compare by declaration order, so a
        // later constant counts as more severe.
        if (severity == null || minSeverity == null
                || severity.ordinal() < minSeverity.ordinal()) {
            return Verdict.BELOW_SEVERITY;
        }
        // Worked example: ended at 10_000 with a 30_000 cooldown. At now 25_000 the gap of 15_000
        // gives COOLDOWN; at 40_000 the gap of 30_000 gives ENTER. A negative cooldown is clamped
        // to 0 and never blocks.
        if (lastEndedAt > 0L && now - lastEndedAt < Math.max(0L, cooldownMs)) {
            return Verdict.COOLDOWN;
        }
        return Verdict.ENTER;
    }

    /**
     * Has an alarm lockdown's window elapsed? Only alarm lockdowns
     * auto-release.
     */
    public static boolean dueForAutoRelease(Lockdown lockdown, long now) {
        // Inclusive: a lockdown is due at exactly its autoReleaseAt.
        return lockdown != null && lockdown.isAlarm() && now >= lockdown.autoReleaseAt();
    }

    /**
     * Does releasing {@code previous} count as an owner drill? Only a MANUAL
     * lockdown entered by the owner and released by the owner counts.
     */
    public static boolean countsForDrill(Lockdown previous, boolean actorIsOwner) {
        // All four conditions must hold, and a null previous never counts.
        return previous != null
                && previous.source() == LockdownSource.MANUAL
                && previous.enteredByOwner()
                && actorIsOwner;
    }
}
