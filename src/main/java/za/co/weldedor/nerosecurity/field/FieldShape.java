/*
 * The two field shapes, with a lowercase text name for data and an ordinal for the network.
 */
package za.co.weldedor.nerosecurity.field;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum FieldShape {

    PLANE,

    BOX;

    public static final Codec<FieldShape> CODEC =
            Codec.STRING.xmap(FieldShape::byName, FieldShape::jsonName);

    public static final StreamCodec<ByteBuf, FieldShape> STREAM_CODEC = ByteBufCodecs.VAR_INT
            .map(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);

    public String jsonName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding spaces, and null or unknown names give PLANE, so
     * decoding never fails.
     */
    public static FieldShape byName(String raw) {
        if (raw != null) {
            String wanted = raw.trim().toUpperCase(Locale.ROOT);
            for (FieldShape shape : values()) {
                if (shape.name().equals(wanted)) {
                    return shape;
                }
            }
        }
        return PLANE;
    }
}
