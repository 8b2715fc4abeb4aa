package za.co.weldedor.nerosecurity.access;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * How a player stands with an installation. Ordered, so "at least OFFICER" is an ordinal compare.
 * <p>
 * Cross-platform: no {@link net.minecraft.network.chat.Style}/{@code TextColor}, no client classes.
 */
public enum AccessLevel {
    /**
     * Declaration order is the ranking. atLeast, max and the wire codec all use the ordinal, so
     * inserting or reordering changes comparisons and the packet format. Storage uses the key, so
     * keys must stay stable.
     */
    PUBLIC(0xA0A0A0, "public"),
    MEMBER(0x55D55A, "member"),
    OFFICER(0xE0A526, "officer"),
    OWNER(0xE04545, "owner");

    /** Admin's own identity. Not an {@link AccessLevel} — the bypass lives in the resolver fast-path. */
    public static final int ADMIN_COLOUR = 0xFFFFFF;
    public static final String ADMIN_KEY = "access.nerosecurity.level.admin";
    public static final String ADMIN_MEANING_KEY = "access.nerosecurity.level.admin.meaning";

    /** Also the JSON name, and case-insensitively the command token. */
    public static final Codec<AccessLevel> CODEC = Codec.STRING.comapFlatMap(
            name -> byName(name)
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown access level")),
            AccessLevel::jsonName
    );

    /** Ordinal-based on the wire, matching {@link #CODEC}'s reference-by-name on disk. */
    public static final StreamCodec<ByteBuf, AccessLevel> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(AccessLevel::byOrdinal, Enum::ordinal);

    public final int colour;
    private final String key;

    AccessLevel(final int colour, final String key) {
        this.colour = colour;
        this.key = key;
    }

    public String translationKey() {
        return "access.nerosecurity.level." + this.key;
    }

    public String meaningKey() {
        return "access.nerosecurity.level." + this.key + ".meaning";
    }

    public String jsonName() {
        return this.key;
    }

    public MutableComponent displayName() {
        return Component.translatable(this.translationKey()).withColor(this.colour);
    }

    public static MutableComponent adminDisplayName() {
        return Component.translatable(ADMIN_KEY).withColor(ADMIN_COLOUR);
    }

    /** Command-token parse. Uses {@link Locale#ROOT} so a Turkish-locale server can't break it. */
    public static Optional<AccessLevel> byName(final String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Trim, then lowercase with the root locale, so " Officer " matches OFFICER. Null and
        // unknown names give empty, and the codec turns empty into a parse error.
        final String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (final AccessLevel level : values()) {
            if (level.key.equals(wanted)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }

    public boolean atLeast(final AccessLevel other) {
        // Equal levels pass. For example, OWNER.atLeast(OFFICER) is true because 3 ≥ 2.
        return this.ordinal() >= other.ordinal();
    }

    public static AccessLevel max(final AccessLevel a, final AccessLevel b) {
        // On a tie, a is returned. It is the same constant either way.
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    private static AccessLevel byOrdinal(final int ordinal) {
        final AccessLevel[] all = values();
        // An out-of-range varint, such as 4 or -1, throws DecoderException, so a bad packet fails
        // decoding instead of throwing an index error.
        if (ordinal < 0 || ordinal >= all.length) {
            throw new DecoderException("Invalid access level");
        }
        return all[ordinal];
    }
}
