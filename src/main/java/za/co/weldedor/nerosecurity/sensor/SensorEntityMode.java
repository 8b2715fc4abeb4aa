package za.co.weldedor.nerosecurity.sensor;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * Which living entities a Security Sensor will react to. Players are <em>always</em>
 * evaluated against the access resolver, as are mobs with a known owner (resolved via
 * that owner); this mode only governs the remaining non-player mobs (see
 * {@link SensorPermission}).
 */
public enum SensorEntityMode {
    /** Only players and owned mobs are evaluated — all other entities are ignored. */
    PLAYERS_ONLY,
    /**
     * Players plus hostile monsters (non-player {@link net.minecraft.world.entity.monster.Enemy}
     * mobs). Unowned passive mobs are ignored. Default.
     */
    PLAYERS_AND_HOSTILES,
    /** Any living entity — players, hostiles, neutrals, and passive unowned mobs alike. */
    ALL_LIVING;

    /** Default entity mode for a fresh sensor install. */
    public static final SensorEntityMode DEFAULT = PLAYERS_AND_HOSTILES;

    /** Lowercase JSON token derived from the enum name. */
    public String jsonName() {
        // Locale.ROOT keeps the token the same under any default locale. Some locales case 'I'
        // differently, and these names contain it. Renaming a constant changes its persisted token
        // and its translation key.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key for this mode's label, e.g. {@code "sensor.nerosecurity.mode.all_living"}. */
    public String translationKey() {
        return "sensor.nerosecurity.mode." + jsonName();
    }

    // An unrecognized or missing token degrades to the default rather than poisoning the
    // sensor's settings on load.
    public static SensorEntityMode byName(@Nullable String raw) {
        if (raw != null) {
            for (var mode : values()) {
                if (mode.jsonName().equals(raw)) return mode;
            }
        }
        return DEFAULT;
    }

    /**
     * Decoding never fails: an unknown stored token becomes DEFAULT through byName.
     */
    public static final Codec<SensorEntityMode> CODEC =
            Codec.STRING.xmap(SensorEntityMode::byName, SensorEntityMode::jsonName);

    /**
     * The wire form is the ordinal, so reordering constants changes what sent values mean. An
     * out-of-range index such as 3 or -1 decodes to DEFAULT instead of throwing.
     */
    public static final StreamCodec<ByteBuf, SensorEntityMode> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> i >= 0 && i < values().length ? values()[i] : DEFAULT, Enum::ordinal);
}
