/*
 * Lifecycle states of a field, carried over the network by ordinal and mapped to lowercase names
 * and translation keys.
 */
package za.co.weldedor.nerosecurity.field;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public enum FieldState {

    IDLE,

    PROJECTING,

    BROWNOUT,

    OVERLOADED;

    public static final StreamCodec<ByteBuf, FieldState> STREAM_CODEC = ByteBufCodecs.VAR_INT
            .map(i -> values()[Math.floorMod(i, values().length)], Enum::ordinal);

    public String jsonName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        // For example, BROWNOUT gives field.nerosecurity.state.brownout.
        return "field.nerosecurity.state." + jsonName();
    }

    public static FieldState byName(String raw) {
        if (raw != null) {
            String wanted = raw.trim().toUpperCase(Locale.ROOT);
            for (FieldState state : values()) {
                if (state.name().equals(wanted)) {
                    return state;
                }
            }
        }
        // Null or unknown names fall back to IDLE.
        return IDLE;
    }
}
