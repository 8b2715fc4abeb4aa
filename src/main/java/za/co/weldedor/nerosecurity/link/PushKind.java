/*
 * Maps access-log event types to push kinds, each with a fixed severity and a flag for whether it
 * ignores the cooldown. Two kinds, REPEATED_DENIED and SUMMARY, carry no event type. of() finds a
 * kind by scanning values() for the matching event type. phraseKey() picks the lang key either
 * from the shared event phrase or from a link-only key built from the lowercase constant name.
 */
package za.co.weldedor.nerosecurity.link;

import java.util.Locale;
import java.util.Optional;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.event.SecurityEventType;

public enum PushKind {

    LASER_TRIPPED(SecurityEventType.LASER_TRIPPED, LinkAlert.Severity.CRITICAL, false),
    DOOR_FORCED(SecurityEventType.DOOR_FORCED, LinkAlert.Severity.CRITICAL, false),
    CHEST_FORCED(SecurityEventType.CHEST_FORCED, LinkAlert.Severity.CRITICAL, false),
    DEVICE_FORCED(SecurityEventType.DEVICE_FORCED, LinkAlert.Severity.CRITICAL, false),
    FIELD_OVERLOADED(SecurityEventType.FIELD_OVERLOADED, LinkAlert.Severity.CRITICAL, false),
    MOTION_DETECTED(SecurityEventType.MOTION_DETECTED, LinkAlert.Severity.WARN, false),
    POWER_LOST(SecurityEventType.POWER_LOST, LinkAlert.Severity.WARN, false),
    FIELD_COLLAPSED(SecurityEventType.FIELD_COLLAPSED, LinkAlert.Severity.WARN, false),
    /**
     * The four lockdown and admin-unlock kinds are the only ones whose bypassesCooldown is true.
     */
    LOCKDOWN_ENTERED(SecurityEventType.LOCKDOWN_ENTERED, LinkAlert.Severity.CRITICAL, true),
    LOCKDOWN_EXITED(SecurityEventType.LOCKDOWN_EXITED, LinkAlert.Severity.INFO, true),
    LOCKDOWN_AUTO_RELEASED(SecurityEventType.LOCKDOWN_AUTO_RELEASED, LinkAlert.Severity.INFO, true),
    ADMIN_UNLOCK(SecurityEventType.ADMIN_UNLOCK, LinkAlert.Severity.WARN, true),

    // Link-only kinds with no access-log event type.
    REPEATED_DENIED(null, LinkAlert.Severity.WARN, false),
    SUMMARY(null, LinkAlert.Severity.INFO, false);

    /**
     * This is null for REPEATED_DENIED and SUMMARY, so of() never returns them and phraseKey()
     * uses the link-only key for them.
     */
    final SecurityEventType eventType;
    final LinkAlert.Severity severity;
    final boolean bypassesCooldown;

    PushKind(SecurityEventType eventType, LinkAlert.Severity severity, boolean bypassesCooldown) {
        this.eventType = eventType;
        this.severity = severity;
        this.bypassesCooldown = bypassesCooldown;
    }

    /** The wire value of the {@code kind} field. */
    public String jsonName() {
        // Locale.ROOT keeps the lowercasing stable under any default locale;
        // LOCKDOWN_AUTO_RELEASED becomes lockdown_auto_released.
        return name().toLowerCase(Locale.ROOT);
    }

    public LinkAlert.Severity severity() {
        return severity;
    }

    /** Whether this kind is sent regardless of the cooldown. */
    public boolean bypassesCooldown() {
        return bypassesCooldown;
    }

    /**
     * Lang key of the push headline — the access-log event's shared phrase when this kind is one,
     * else the link-only {@code link.nerosecurity.&lt;kind&gt;} entry.
     */
    String phraseKey() {
        // For example, SUMMARY gives link.nerosecurity.summary.
        return eventType != null ? EventPhrases.key(eventType)
                : "link.nerosecurity." + jsonName();
    }

    public static Optional<PushKind> of(SecurityEventType type) {
        if (type == null) {
            return Optional.empty();
        }
        // The first kind whose eventType matches is returned; an event type with no kind gives an
        // empty Optional.
        for (PushKind kind : values()) {
            if (kind.eventType == type) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}
