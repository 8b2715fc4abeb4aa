/*
 * Enumerates the kinds of security event, each carrying a fixed default severity that
 * SecurityEvent.of copies into every event built through it. EventPhrases lowercases the
 * constant's name to form the translation key, so renaming a constant also changes its key. For
 * example, DOOR_DENIED maps to event.nerosecurity.type.door_denied.
 */
package za.co.weldedor.nerosecurity.event;

/**
 * The kinds of installation-scoped security occurrence a {@link SecurityEvent}
 * can be. Each constant has an {@code event.nerosecurity.type.<lowercased name>}
 * translation key (see {@link EventPhrases}).
 */
public enum SecurityEventType {
    /**
     * The severity passed here is only a default: the SecurityEvent record constructor accepts any
     * SecuritySeverity, and only SecurityEvent.of reads this value.
     */
    INSTALLATION_CREATED(SecuritySeverity.INFO),
    INSTALLATION_DISSOLVED(SecuritySeverity.WARN),
    INSTALLATION_ORPHANED(SecuritySeverity.WARN),
    MEMBER_ADDED(SecuritySeverity.INFO),
    MEMBER_REMOVED(SecuritySeverity.INFO),
    LEVEL_CHANGED(SecuritySeverity.INFO),

    DEVICE_LINKED(SecuritySeverity.INFO),
    DEVICE_UNLINKED(SecuritySeverity.INFO),

    LOCKDOWN_ENTERED(SecuritySeverity.WARN),
    LOCKDOWN_EXITED(SecuritySeverity.INFO),
    ADMIN_UNLOCK(SecuritySeverity.WARN),

    // Keycard lifecycle and doors.
    KEYCARD_WRITTEN(SecuritySeverity.INFO),
    KEYCARD_CLONED(SecuritySeverity.INFO),
    KEYCARD_WIPED(SecuritySeverity.INFO),
    KEYCARD_REVOKED(SecuritySeverity.WARN),
    KEYCARD_REJECTED(SecuritySeverity.WARN),
    DOOR_OPENED(SecuritySeverity.INFO),
    DOOR_DENIED(SecuritySeverity.WARN),
    /**
     * CRITICAL is given to five constants: DOOR_FORCED, CHEST_FORCED, LASER_TRIPPED, DEVICE_FORCED
     * and FIELD_OVERLOADED. Every other constant is INFO or WARN.
     */
    DOOR_FORCED(SecuritySeverity.CRITICAL),
    POWER_LOST(SecuritySeverity.WARN),

    // Secure chest.
    CHEST_OPENED(SecuritySeverity.INFO),
    CHEST_CHANGED(SecuritySeverity.INFO),
    CHEST_DENIED(SecuritySeverity.WARN),
    CHEST_FORCED(SecuritySeverity.CRITICAL),
    DEVICE_CONFIGURED(SecuritySeverity.INFO),
    AUTOMATION_POLICY_CHANGED(SecuritySeverity.INFO),

    // Sensor / detection.
    LASER_TRIPPED(SecuritySeverity.CRITICAL),
    MOTION_DETECTED(SecuritySeverity.WARN),
    CAMERA_MEMBER_SEEN(SecuritySeverity.INFO),
    DEVICE_FORCED(SecuritySeverity.CRITICAL),

    // Alarm / response.
    ALARM_TRIGGERED(SecuritySeverity.WARN),
    ALARM_SILENCED(SecuritySeverity.INFO),
    ALARM_LOCKDOWN_SUPPRESSED(SecuritySeverity.WARN),
    LOCKDOWN_AUTO_RELEASED(SecuritySeverity.INFO),
    LOCKDOWN_CONFIRMED(SecuritySeverity.INFO),

    // Administration.
    LOG_READ(SecuritySeverity.INFO),
    AUDIT_PURGED(SecuritySeverity.INFO),
    NOTIFY_OFFICERS_CHANGED(SecuritySeverity.INFO),

    // Force field.
    FIELD_OVERLOADED(SecuritySeverity.CRITICAL),
    FIELD_COLLAPSED(SecuritySeverity.WARN),
    FIELD_RESTORED(SecuritySeverity.INFO),
    FIELD_BREACH_ATTEMPT(SecuritySeverity.WARN),

    // Bindings.
    FACTION_BOUND(SecuritySeverity.INFO),
    FACTION_UNBOUND(SecuritySeverity.INFO),
    FACTION_SUSPENDED(SecuritySeverity.WARN),
    COLONY_BOUND(SecuritySeverity.INFO),
    COLONY_UNBOUND(SecuritySeverity.INFO),
    COLONY_SUSPENDED(SecuritySeverity.WARN),
    STATION_BOUND(SecuritySeverity.INFO),
    STATION_UNBOUND(SecuritySeverity.INFO),
    /**
     * As the last constant it ends with the semicolon. EventPhrases maps it to
     * event.nerosecurity.type.field_obstructed, as it does for any constant added here.
     */
    FIELD_OBSTRUCTED(SecuritySeverity.WARN);

    /** Default triage severity for this event kind. */
    public final SecuritySeverity defaultSeverity;

    /**
     * Every constant passes a severity, so the final defaultSeverity is set exactly once per
     * constant.
     */
    SecurityEventType(SecuritySeverity defaultSeverity) {
        this.defaultSeverity = defaultSeverity;
    }
}
