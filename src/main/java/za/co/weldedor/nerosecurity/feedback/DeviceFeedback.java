/*
 * Network payload telling a client that a device at a block position denied or accepted something.
 * It is encoded as the position followed by one kind byte, and is checked on decode and normalised
 * on construction.
 */
package za.co.weldedor.nerosecurity.feedback;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DeviceFeedback(BlockPos pos, byte kind) implements CustomPacketPayload {

    public static final byte DENIED = 0;

    public static final byte ACCEPTED = 1;

    public static final Type<DeviceFeedback> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("nerosecurity", "device_feedback"));

    public static final StreamCodec<FriendlyByteBuf, DeviceFeedback> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeBlockPos(v.pos);
                buf.writeByte(v.kind);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                byte kind = buf.readByte();
                // Unknown kinds are rejected on decode, so a malformed packet fails rather than
                // being read as a denial.
                if (kind != DENIED && kind != ACCEPTED) {
                    throw new DecoderException("unknown device feedback kind");
                }
                return new DeviceFeedback(pos, kind);
            });

    public DeviceFeedback {
        // Stored immutable so a mutable position passed in cannot change after the payload is
        // built.
        pos = pos.immutable();
        // Any kind other than ACCEPTED becomes DENIED, e.g. 5 becomes 0, so denied() is the only
        // check callers need.
        kind = kind == ACCEPTED ? ACCEPTED : DENIED;
    }

    public boolean denied() {
        return kind == DENIED;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
