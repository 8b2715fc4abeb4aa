package za.co.weldedor.nerosecurity.audit;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * One audit entry with its identity removed.
 *
 * <p>It carries when something happened, how bad it was and where, but nothing about who:
 *
 * <ul>
 *   <li>the device, only as a {@code BlockPos};</li>
 *   <li>the event {@link #type()}, its severity, how long ago it happened, and a coarse
 *       {@link #actorKind()} — whether an actor existed, never who.</li>
 * </ul>
 *
 * <p>No {@link AuditEntry#actor() actor UUID} is carried. The actor kind is stored identity-free:
 * {@code WITHHELD} folds to {@code PLAYER}.
 *
 * <p>Enums ride on the wire as varint ordinals; an out-of-range ordinal wraps rather than failing.
 *
 * @param type the event class
 * @param severity its severity
 * @param agoSeconds how many seconds ago the event happened (never negative)
 * @param devicePos the device position, or {@code null} when the entry had no device
 * @param actorKind the event's coarse actor class, identity-free
 */
public record AnonymousEvent(SecurityEventType type, SecuritySeverity severity, int agoSeconds, @Nullable BlockPos devicePos,
        ActorKind actorKind) {

    /**
     * floorMod maps any int, negatives included, into range. With four constants, 5 decodes as
     * ordinal 1 and -1 as ordinal 3. Reordering the enum constants changes what the wire values
     * mean.
     */
    private static final StreamCodec<ByteBuf, SecurityEventType> TYPE_CODEC = ByteBufCodecs.VAR_INT.map(
            i -> SecurityEventType.values()[Math.floorMod(i, SecurityEventType.values().length)], Enum::ordinal);
    private static final StreamCodec<ByteBuf, SecuritySeverity> SEVERITY_CODEC = ByteBufCodecs.VAR_INT.map(
            i -> SecuritySeverity.values()[Math.floorMod(i, SecuritySeverity.values().length)], Enum::ordinal);
    private static final StreamCodec<ByteBuf, ActorKind> KIND_CODEC = ByteBufCodecs.VAR_INT.map(
            i -> ActorKind.values()[Math.floorMod(i, ActorKind.values().length)], Enum::ordinal);

    /**
     * The order of fields here is the byte order on the wire; encoder and decoder must share it.
     */
    public static final StreamCodec<ByteBuf, AnonymousEvent> STREAM_CODEC = StreamCodec.composite(
            TYPE_CODEC, AnonymousEvent::type,
            SEVERITY_CODEC, AnonymousEvent::severity,
            ByteBufCodecs.VAR_INT, AnonymousEvent::agoSeconds,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), e -> Optional.ofNullable(e.devicePos()),
            KIND_CODEC, AnonymousEvent::actorKind,
            AnonymousEvent::fromParts);

    public AnonymousEvent {
        // A negative age is clamped to 0.
        agoSeconds = Math.max(0, agoSeconds);
        // A null kind becomes NONE; WITHHELD folds to PLAYER so no withheld/unwithheld split ships.
        actorKind = actorKind == null ? ActorKind.NONE : actorKind.identityFree();
    }

    /**
     * Projects a stored {@link AuditEntry} to its anonymous view at {@code now}, dropping the actor
     * and keeping only the identity-free {@link ActorKind}.
     */
    public static AnonymousEvent of(AuditEntry entry, long now) {
        // A timestamp later than {@code now} gives a delta of 0, not a negative age.
        long deltaMs = Math.max(0L, now - entry.at());
        // Integer division truncates, so 90_500 ms becomes 90 s. Deltas beyond the int range
        // saturate at Integer.MAX_VALUE seconds.
        return new AnonymousEvent(entry.type(), entry.severity(),
                (int) Math.min(Integer.MAX_VALUE, deltaMs / 1000L),
                entry.devicePos() == null ? null : entry.devicePos().pos(),
                ActorKind.of(entry).identityFree());
    }

    /** Projects a list by applying {@link #of} to each entry, in order. */
    public static List<AnonymousEvent> of(List<AuditEntry> entries, long now) {
        List<AnonymousEvent> out = new ArrayList<>(entries.size());
        for (AuditEntry e : entries) {
            out.add(of(e, now));
        }
        return out;
    }

    /** The device position, or {@code null} when the entry had no device. */
    public @Nullable BlockPos devicePos() {
        return devicePos;
    }

    /** Builds an event from its decoded wire parts. */
    private static AnonymousEvent fromParts(SecurityEventType type, SecuritySeverity severity, Integer ago,
            Optional<BlockPos> pos, ActorKind actorKind) {
        // VAR_INT decodes to a boxed Integer, which is unboxed into the record here.
        return new AnonymousEvent(type, severity, ago, pos.orElse(null), actorKind);
    }
}
