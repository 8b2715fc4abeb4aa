package za.co.weldedor.nerosecurity.sensor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;

/**
 * The configurable sensor's player-facing settings: the minimum-permission gate, the
 * entity-detection mode, and the cone-of-vision width. Serialized with {@link #CODEC} and
 * {@link #STREAM_CODEC}; {@link #save(ValueOutput)} / {@link #load(ValueInput)} handle the
 * NBT key form.
 *
 * @param minLevel the minimum {@link AccessLevel} an entity must hold to pass (never alert)
 * @param entityMode which living entities the sensor reacts to ({@link SensorEntityMode})
 * @param fovDegrees the cone-of-vision width in degrees, always one of {@link #FOV_OPTIONS}
 *     after the compact constructor clamps any out-of-range input
 */
public record SensorSettings(AccessLevel minLevel, SensorEntityMode entityMode, int fovDegrees) {

    /** The only three FOV presets the sensor offers. */
    public static final int[] FOV_OPTIONS = {60, 90, 120};

    /** The fresh-install default: members pass, hostiles alarm, 90° cone. */
    public static final SensorSettings DEFAULT =
            new SensorSettings(AccessLevel.MEMBER, SensorEntityMode.PLAYERS_AND_HOSTILES, 90);

    // NBT key names.
    public static final String KEY_MIN_LEVEL = "MinLevel";
    /**
     * These keys are stored data. Renaming one makes previously saved values read as absent, and
     * they fall back to defaults.
     */
    public static final String KEY_ENTITY_MODE = "EntityMode";
    public static final String KEY_FOV = "Fov";

    // Defaults-on codec so data missing a field falls back to the defaults rather than
    // failing to parse.
    public static final Codec<SensorSettings> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            AccessLevel.CODEC.optionalFieldOf("min_level", AccessLevel.MEMBER).forGetter(SensorSettings::minLevel),
            SensorEntityMode.CODEC.optionalFieldOf("entity_mode", SensorEntityMode.DEFAULT).forGetter(SensorSettings::entityMode),
            Codec.INT.optionalFieldOf("fov", 90).forGetter(SensorSettings::fovDegrees)
    ).apply(inst, SensorSettings::new));

    /**
     * FOV travels as a raw int. The constructor clamps it again on receipt, so a malformed packet
     * still lands on a preset.
     */
    public static final StreamCodec<ByteBuf, SensorSettings> STREAM_CODEC = StreamCodec.composite(
            AccessLevel.STREAM_CODEC, SensorSettings::minLevel,
            SensorEntityMode.STREAM_CODEC, SensorSettings::entityMode,
            ByteBufCodecs.VAR_INT, SensorSettings::fovDegrees,
            SensorSettings::new
    );

    public SensorSettings {
        // Null defaults match DEFAULT: MEMBER and PLAYERS_AND_HOSTILES.
        if (minLevel == null) minLevel = AccessLevel.MEMBER;
        if (entityMode == null) entityMode = SensorEntityMode.DEFAULT;
        // Every path goes through this constructor, so the stored FOV is always a preset: codecs,
        // load and the with* copies. Examples: 100 -> 90, 0 -> 60, 500 -> 120.
        fovDegrees = clampFov(fovDegrees);
    }

    /**
     * Snap an arbitrary requested FOV to the nearest allowed preset (ties go to the
     * earlier, smaller preset), so an out-of-range FOV can never escape as live state.
     */
    public static int clampFov(int degrees) {
        // The strict < keeps the earlier preset on a tie. 75 is 15 from both 60 and 90 and gives
        // 60. 105 gives 90.
        int best = FOV_OPTIONS[0];
        for (int option : FOV_OPTIONS) {
            if (Math.abs(option - degrees) < Math.abs(best - degrees)) best = option;
        }
        return best;
    }

    public SensorSettings withMinLevel(AccessLevel level) {
        return new SensorSettings(level, entityMode, fovDegrees);
    }

    public SensorSettings withEntityMode(SensorEntityMode mode) {
        return new SensorSettings(minLevel, mode, fovDegrees);
    }

    /**
     * The new value is clamped like any other, e.g. withFov(100) yields 90.
     */
    public SensorSettings withFov(int degrees) {
        return new SensorSettings(minLevel, entityMode, degrees);
    }

    /**
     * May a new settings tuple {@code wanted} replace {@code current}? Requires a linked
     * device and both tuples; the min-level rule is delegated to the shared
     * {@link DeviceSettingsRules}.
     */
    public static boolean mayApply(
            boolean linked, boolean ownerOrAdmin, SensorSettings current, SensorSettings wanted) {
        // Unlinked devices and null tuples are always refused. Only the min-level change is
        // judged, so entity mode and FOV changes ride along whenever that passes.
        if (!linked || current == null || wanted == null) return false;
        return DeviceSettingsRules.mayApply(
                ownerOrAdmin, current.minLevel(), wanted.minLevel());
    }

    /** Write these settings into an open {@code ValueOutput} view. */
    public void save(ValueOutput out) {
        // Tokens are the jsonName forms that load reads back through byName.
        out.putString(KEY_MIN_LEVEL, minLevel.jsonName());
        out.putString(KEY_ENTITY_MODE, entityMode.jsonName());
        out.putInt(KEY_FOV, fovDegrees);
    }

    /**
     * Read settings back out of an open {@code ValueInput} view. A missing or unrecognized
     * min level yields {@link #DEFAULT}; otherwise the mode goes through
     * {@link SensorEntityMode#byName} and the FOV through {@link #clampFov} via the
     * constructor, with 90 when absent.
     */
    public static SensorSettings load(ValueInput in) {
        // A missing or unknown min level discards the stored mode and FOV too. The whole result is
        // DEFAULT even if those keys are valid.
        return AccessLevel.byName(in.getStringOr(KEY_MIN_LEVEL, ""))
                .map(level -> new SensorSettings(level,
                        SensorEntityMode.byName(in.getStringOr(KEY_ENTITY_MODE, "")),
                        in.getIntOr(KEY_FOV, 90)))
                .orElse(DEFAULT);
    }
}
