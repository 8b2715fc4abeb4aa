package za.co.weldedor.nerosecurity.block.door;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a door answers a redstone signal. */
public enum RedstoneMode {
    IGNORE,
    OPEN_WHILE_POWERED;

    public static final StreamCodec<FriendlyByteBuf, RedstoneMode> STREAM_CODEC = StreamCodec.of(
            (buf, mode) -> buf.writeUtf(mode.serializedName(), 32),
            buf -> byName(buf.readUtf(32)));

    /** The saved form. */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Never null: blank or unknown names read as {@link #IGNORE}. */
    public static RedstoneMode byName(String name) {
        for (RedstoneMode mode : values()) {
            if (mode.serializedName().equals(name)) {
                return mode;
            }
        }
        return IGNORE;
    }
}
