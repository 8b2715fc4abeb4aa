package za.co.weldedor.nerosecurity.audit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.installation.DevicePos;

/**
 * One entry in the self-bounded audit log.
 *
 * <p>{@code MOTION_DETECTED} and {@code CAMERA_MEMBER_SEEN} are the presence classes
 * ({@link #isPresence()}), which the log may age out on a shorter window than other entries.
 *
 * <p>If the actor is withheld ({@link #actorWithheld()}), the actor is cleared while the device and
 * time are kept.
 *
 * @param at epoch-millis timestamp
 * @param type the event class
 * @param actor the subject player, or {@code null} for an unattributed event — and always
 *             {@code null} when {@code actorWithheld} is set
 * @param actorWithheld whether the actor was cleared. Kept distinct from {@code null} so a reader can
 *             tell "an actor was here but is hidden" apart from "no actor". Rows without the field
 *             decode to {@code false}.
 * @param devicePos where the signal came from, or {@code null} for an unattributed signal
 * @param severity its severity; defaults to the type's default severity
 */
public record AuditEntry(long at,
                         SecurityEventType type,
                         @Nullable UUID actor,
                         boolean actorWithheld,
                         @Nullable DevicePos devicePos,
                         SecuritySeverity severity) {

    /**
     * The entry codec: decodes leniently through {@link Raw}, then validates with
     * {@link #fromRaw(AuditEntry.Raw)}; a malformed or unknown entry is an error result.
     */
    public static final Codec<AuditEntry> CODEC = Raw.CODEC.comapFlatMap(
            raw -> fromRaw(raw).<DataResult<AuditEntry>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "unknown or malformed audit entry")),
            AuditEntry::toRaw);

    public AuditEntry {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null");
        }
        // A null severity takes the type's default rather than failing.
        if (severity == null) {
            severity = type.defaultSeverity;
        }
        // A withheld entry carries no actor — identity is gone, presence remains.
        if (actorWithheld) {
            // The actor is cleared even if the caller passed one, so actor-keyed lookups never
            // match a withheld row.
            actor = null;
        }
    }

    /** Projects to the stored shape. */
    Raw toRaw() {
        // Names are stored lower-case and parsed back upper-case under Locale.ROOT, e.g.
        // MOTION_DETECTED becomes "motion_detected" and reads back the same. The fixed locale
        // keeps case mapping independent of the host's default locale.
        return new Raw(at, lower(type.name()),
                Optional.ofNullable(actor).map(UUID::toString), actorWithheld,
                Optional.ofNullable(devicePos), lower(severity.name()));
    }

    /** Rebuilds a validated entry, or empty to drop a malformed/unknown record (never throws). */
    static Optional<AuditEntry> fromRaw(Raw raw) {
        // A missing type field decodes as "" and is rejected here.
        SecurityEventType t = parseType(raw.type());
        if (t == null) {
            return Optional.empty(); // unknown type — drop this row only
        }
        @Nullable UUID actor = null;
        if (raw.actor().isPresent()) {
            try {
                // A malformed UUID drops the whole row; it is not kept as an unattributed entry.
                actor = UUID.fromString(raw.actor().get());
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }
        SecuritySeverity severity = parseSeverity(raw.severity());
        // A missing time decodes as 0.
        return Optional.of(new AuditEntry(raw.at(), t, actor, raw.withheld(), raw.pos().orElse(null),
                severity == null ? t.defaultSeverity : severity));
    }

    /** Whether this is one of the motion / camera-observer presence classes. */
    public boolean isPresence() {
        return type == SecurityEventType.MOTION_DETECTED
                || type == SecurityEventType.CAMERA_MEMBER_SEEN;
    }

    /**
     * The coarse actor class: {@code NONE} when no actor was captured, {@code PLAYER} for a known
     * actor, {@code WITHHELD} when an actor existed but was cleared.
     */
    public ActorKind actorKind() {
        return ActorKind.of(this);
    }

    private static @Nullable SecurityEventType parseType(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            // Locale.ROOT matches the lower-casing in {@code lower}, so stored names round-trip.
            return SecurityEventType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null; // a type this build doesn't know — the row is dropped
        }
    }

    private static @Nullable SecuritySeverity parseSeverity(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return SecuritySeverity.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null; // an unknown severity falls back to the type's default
        }
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        // Actor and device are left out of the text, so printing an entry shows no identity or
        // position.
        return "AuditEntry[" + type + ", " + severity + ", at=" + at + "]";
    }

    /**
     * Lenient stored shape: {@code type} and {@code severity} are read as raw strings and validated
     * in {@link #fromRaw}, so an unknown or absent value drops one row rather than failing the whole
     * list decode.
     */
    record Raw(long at, String type, Optional<String> actor, boolean withheld,
               Optional<DevicePos> pos, String severity) {

        /**
         * lenientOptionalFieldOf also uses the default when a field is present but undecodable,
         * e.g. a non-numeric "at" reads as 0, so one bad field does not fail the row.
         */
        static final Codec<Raw> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.lenientOptionalFieldOf("at", 0L).forGetter(Raw::at),
                Codec.STRING.lenientOptionalFieldOf("type", "").forGetter(Raw::type),
                Codec.STRING.lenientOptionalFieldOf("actor").forGetter(Raw::actor),
                Codec.BOOL.lenientOptionalFieldOf("withheld", false).forGetter(Raw::withheld),
                DevicePos.CODEC.lenientOptionalFieldOf("pos").forGetter(Raw::pos),
                Codec.STRING.lenientOptionalFieldOf("severity", "").forGetter(Raw::severity)
        ).apply(i, Raw::new));
    }
}
