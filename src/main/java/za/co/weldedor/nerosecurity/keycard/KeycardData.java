package za.co.weldedor.nerosecurity.keycard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * The data component stored on physical keycard items. Also the network/NBT wire form.
 *
 * <p>equals/hashCode/toString are overridden because the signature is a byte array:
 * without the overrides, record equality would compare array identity.
 */
public record KeycardData(
        UUID installationId,
        AccessLevel level,
        long serial,
        boolean encrypted,      // encrypted cards do not show their level
        boolean bound,          // bound to a specific holder
        long issuedAt,
        byte[] signature,
        String label // header text, or empty for none
) {
    /** Signature length in bytes. */
    public static final int SIGNATURE_BYTES = 16;
    /**
     * The same cap is applied by the constructor, the saved-data codec and the stream codec.
     */
    public static final int LABEL_MAX = 32;

    private static final Codec<byte[]> SIGNATURE_CODEC =
            com.mojang.serialization.Codec.BYTE_BUFFER.comapFlatMap(buf -> {
                // Reading from a duplicate leaves the source buffer's position where it was.
                java.nio.ByteBuffer dup = buf.duplicate();
                byte[] out = new byte[dup.remaining()];
                dup.get(out);
                // Any length other than exactly 16 bytes fails decoding of the whole card.
                return out.length == SIGNATURE_BYTES
                                ? DataResult.success(out)
                                : DataResult.error(() -> "Keycard signature must be " + SIGNATURE_BYTES + " bytes");
            }, java.nio.ByteBuffer::wrap);
    // Labels are capped at LABEL_MAX; the field is optional in saved data.
    private static final Codec<String> LABEL_CODEC = Codec.string(0, LABEL_MAX);

    /**
     * Every field is required except the label, which loads as an empty string when absent.
     */
    public static final Codec<KeycardData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("installation").forGetter(KeycardData::installationId),
            AccessLevel.CODEC.fieldOf("level").forGetter(KeycardData::level),
            Codec.LONG.fieldOf("serial").forGetter(KeycardData::serial),
            Codec.BOOL.fieldOf("encrypted").forGetter(KeycardData::encrypted),
            Codec.BOOL.fieldOf("bound").forGetter(KeycardData::bound),
            Codec.LONG.fieldOf("issued_at").forGetter(KeycardData::issuedAt),
            SIGNATURE_CODEC.fieldOf("signature").forGetter(KeycardData::signature),
            LABEL_CODEC.optionalFieldOf("label", "").forGetter(KeycardData::label)
    ).apply(inst, KeycardData::new));

    // Hand-rolled stream codec: eight fields, with the signature written at a fixed length.
    private static final StreamCodec<ByteBuf, String> LABEL_STREAM =
            ByteBufCodecs.stringUtf8(LABEL_MAX);

    /**
     * Delegates to writeCard and readCard, which must keep the same field order.
     */
    public static final StreamCodec<ByteBuf, KeycardData> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> writeCard(buf, data),
            buf -> readCard(buf));

    /** Compact constructor: copies the signature, normalises null signature/label to empty and truncates long labels. */
    public KeycardData {
        Objects.requireNonNull(installationId, "installationId");
        Objects.requireNonNull(level, "level");
        // Cloning stops the caller's array from changing the card after construction.
        signature = signature == null ? new byte[0] : signature.clone();
        // Truncation keeps the first 32 chars, e.g. a 40-char label loses its last 8.
        label = label == null ? "" : (label.length() > LABEL_MAX ? label.substring(0, LABEL_MAX) : label);
    }

    /** Defensive copies: nobody gets to mutate what validates trust decisions. */
    public byte[] signature() {
        // Each call returns a fresh copy, so callers cannot alter the stored signature.
        return signature.clone();
    }

    /** Rebuilds the exact payload the signature covers, for validation. */
    public KeycardPayload payload() {
        // The label and signature are left out, so the label is not covered by the signature and
        // can change without breaking it.
        return new KeycardPayload(installationId, level, serial, encrypted, bound, issuedAt);
    }

    /** Builds a card from a payload, its signature and a label. */
    public static KeycardData of(KeycardPayload payload, byte[] signature, String label) {
        return new KeycardData(
                payload.installationId(), payload.level(), payload.serial(),
                payload.encrypted(), payload.bound(), payload.issuedAt(), signature, label);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeycardData that)) {
            return false;
        }
        // Compares signature contents rather than array identity; the label takes part in equality
        // too.
        return serial == that.serial && encrypted == that.encrypted && bound == that.bound
                && issuedAt == that.issuedAt && installationId.equals(that.installationId)
                && level == that.level && Arrays.equals(signature, that.signature)
                && label.equals(that.label);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(installationId, level, serial, encrypted, bound, issuedAt, label);
        return 31 * result + Arrays.hashCode(signature);
    }

    @Override
    public String toString() {
        // Prints only serial, level and flags; the signature, installation id and label are left
        // out.
        return "KeycardData[#" + serial + ", " + level.jsonName()
                + (encrypted ? ", encrypted" : "") + (bound ? ", bound" : "") + "]";
    }

    // Field order must match writeCard exactly.
    private static KeycardData readCard(ByteBuf buf) {
        UUID installationId = UUIDUtil.STREAM_CODEC.decode(buf);
        AccessLevel level = AccessLevel.STREAM_CODEC.decode(buf);
        long serial = buf.readLong();
        boolean encrypted = buf.readBoolean();
        boolean bound = buf.readBoolean();
        long issuedAt = buf.readLong();
        // Checked up front so a short buffer fails with a clear DecoderException before any
        // signature bytes are read.
        if (buf.readableBytes() < SIGNATURE_BYTES) {
            throw new io.netty.handler.codec.DecoderException("Truncated keycard signature");
        }
        byte[] signature = new byte[SIGNATURE_BYTES];
        buf.readBytes(signature);
        String label = LABEL_STREAM.decode(buf);
        return new KeycardData(installationId, level, serial, encrypted, bound, issuedAt, signature, label);
    }

    private static void writeCard(ByteBuf buf, KeycardData data) {
        UUIDUtil.STREAM_CODEC.encode(buf, data.installationId());
        AccessLevel.STREAM_CODEC.encode(buf, data.level());
        buf.writeLong(data.serial());
        buf.writeBoolean(data.encrypted());
        buf.writeBoolean(data.bound());
        buf.writeLong(data.issuedAt());
        // Writes the stored array zero-padded or cut to SIGNATURE_BYTES, matching readCard, which
        // always reads exactly SIGNATURE_BYTES.
        buf.writeBytes(Arrays.copyOf(data.signature, SIGNATURE_BYTES)); // fixed length, readers know it
        LABEL_STREAM.encode(buf, data.label());
    }
}
