// Stand-in for Minecraft's ByteBufCodecs: only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Basic stream codecs over a plain netty buffer. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    /** Longest encoding of a 32-bit varint: five groups of seven bits. */
    private static final int VAR_INT_MAX_BYTES = 5;

    /** A 32-bit int as a little-endian base-128 varint (7 bits per byte, high bit = more follows). */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> {
                int v = value;
                while ((v & ~0x7F) != 0) {
                    buf.writeByte((v & 0x7F) | 0x80);
                    v >>>= 7;
                }
                buf.writeByte(v);
            },
            buf -> {
                int result = 0;
                for (int i = 0; i < VAR_INT_MAX_BYTES; i++) {
                    if (!buf.isReadable()) {
                        throw new DecoderException("varint truncated");
                    }
                    byte b = buf.readByte();
                    result |= (b & 0x7F) << (7 * i);
                    if ((b & 0x80) == 0) {
                        return result;
                    }
                }
                throw new DecoderException("varint longer than " + VAR_INT_MAX_BYTES + " bytes");
            });

    /** A boolean as one byte: 1 for true, 0 for false; any non-zero byte reads as true. */
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(
            (buf, value) -> buf.writeBoolean(value),
            buf -> {
                if (!buf.isReadable()) {
                    throw new DecoderException("boolean truncated");
                }
                return buf.readBoolean();
            });

    /**
     * A string of at most {@code maxLength} chars, written as a varint byte count followed by its
     * UTF-8 bytes. Longer strings fail to encode; oversized or truncated input fails to decode.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        int maxBytes = maxLength * 3; // a UTF-16 char never takes more than three UTF-8 bytes
        return StreamCodec.of(
                (buf, value) -> {
                    if (value.length() > maxLength) {
                        throw new EncoderException("string of " + value.length() + " chars exceeds " + maxLength);
                    }
                    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > maxBytes) {
                        throw new EncoderException("string of " + bytes.length + " bytes exceeds " + maxBytes);
                    }
                    VAR_INT.encode(buf, bytes.length);
                    buf.writeBytes(bytes);
                },
                buf -> {
                    int length = VAR_INT.decode(buf);
                    if (length < 0 || length > maxBytes) {
                        throw new DecoderException("string byte length " + length + " outside 0.." + maxBytes);
                    }
                    if (buf.readableBytes() < length) {
                        throw new DecoderException("string truncated: need " + length + " bytes, have " + buf.readableBytes());
                    }
                    byte[] bytes = new byte[length];
                    buf.readBytes(bytes);
                    String value = new String(bytes, StandardCharsets.UTF_8);
                    if (value.length() > maxLength) {
                        throw new DecoderException("string of " + value.length() + " chars exceeds " + maxLength);
                    }
                    return value;
                });
    }

    /** A presence flag (one boolean byte), then the value only when present. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of(
                (buf, value) -> {
                    buf.writeBoolean(value.isPresent());
                    value.ifPresent(v -> codec.encode(buf, v));
                },
                buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }
}
