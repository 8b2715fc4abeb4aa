package za.co.weldedor.nerosecurity.keycard;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * The exact bytes a keycard's signature covers. Pure data, no crypto dependency.
 *
 * <p>Canonical encoding is written out manually instead of relying on Java object
 * serialization: changing the layout invalidates every card already signed. 38 bytes,
 * fixed layout: magic, installation id, level ordinal, flags, serial, issuedAt.
 */
public record KeycardPayload(
        UUID installationId,
        AccessLevel level,
        long serial,
        boolean encrypted,
        boolean bound,
        long issuedAt
) {
    /** Format marker at the start of the signed bytes. */
    public static final byte[] MAGIC = {'N', 'S', 'K', '1'};

    /**
     * 4 magic + 16 UUID + 1 level + 1 flags + 8 serial + 8 issuedAt = 38.
     */
    public static final int LENGTH = 4 + 16 + 1 + 1 + 8 + 8; // 38

    public KeycardPayload {
        Objects.requireNonNull(installationId, "installationId");
        Objects.requireNonNull(level, "level");
    }

    /** The canonical signing input. */
    public byte[] canonicalBytes() {
        ByteBuffer buf = ByteBuffer.allocate(LENGTH);
        buf.put(MAGIC);
        buf.putLong(installationId.getMostSignificantBits());
        buf.putLong(installationId.getLeastSignificantBits());
        // The level is stored by ordinal in one byte, so reordering AccessLevel constants changes
        // the signed bytes of every card.
        buf.put((byte) level.ordinal());
        // Bit 0 is encrypted and bit 1 is bound, e.g. an encrypted, bound card gives 3.
        buf.put((byte) ((encrypted ? 1 : 0) | (bound ? 2 : 0)));
        // ByteBuffer writes big-endian by default; the layout depends on that order.
        buf.putLong(serial);
        buf.putLong(issuedAt);
        // The buffer is filled exactly to LENGTH, and each call returns a new array.
        return buf.array();
    }
}
