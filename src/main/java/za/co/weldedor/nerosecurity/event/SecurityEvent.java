package za.co.weldedor.nerosecurity.event;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;

/**
 * One installation-scoped security occurrence as delivered on the in-process
 * {@link SecurityEventBus}.
 *
 * <p>{@code devicePos} and {@code actor} are {@code @Nullable} when the event
 * is not device- or player-scoped.
 *
 * @param type           what happened
 * @param installationId the owning installation
 * @param devicePos      the device central to the event, or {@code null}
 * @param actor          the acting player's UUID, or {@code null}
 * @param at             time the event occurred
 * @param severity       the event's severity
 */
public record SecurityEvent(
        SecurityEventType type,
        UUID installationId,
        @Nullable DevicePos devicePos,
        @Nullable UUID actor,
        long at,
        SecuritySeverity severity) {

    /** Build an event, deriving {@link #severity()} from the type's default. */
    public static SecurityEvent of(SecurityEventType type, UUID installationId,
                                   @Nullable DevicePos devicePos, @Nullable UUID actor, long at) {
        // Severity is always copied from the type. A caller needing a different severity must use
        // the canonical constructor. A null type throws NullPointerException here because of the
        // field read.
        return new SecurityEvent(type, installationId, devicePos, actor, at, type.defaultSeverity);
    }
}
