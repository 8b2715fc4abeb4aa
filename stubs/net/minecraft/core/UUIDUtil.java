// Stand-in for Minecraft's UUIDUtil: only the members this mod calls.
package net.minecraft.core;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Codecs for {@link UUID}. */
public final class UUIDUtil {
    /** Saved as four ints, most significant first. */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(UUIDUtil::fromInts, UUIDUtil::toInts);

    /** Sent as two longs, most significant first. */
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, uuid) -> {
                buf.writeLong(uuid.getMostSignificantBits());
                buf.writeLong(uuid.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }

    private static DataResult<UUID> fromInts(List<Integer> ints) {
        if (ints.size() != 4) {
            return DataResult.error(() -> "A UUID needs 4 ints, got " + ints.size());
        }
        long most = ((long) ints.get(0) << 32) | (ints.get(1) & 0xFFFFFFFFL);
        long least = ((long) ints.get(2) << 32) | (ints.get(3) & 0xFFFFFFFFL);
        return DataResult.success(new UUID(most, least));
    }

    private static List<Integer> toInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        // Returned as a plain list, so NbtOps here saves it as a list tag of ints; Minecraft's
        // UUID codec goes through an int stream and is saved as an int array tag.
        return List.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    }
}
