/*
 * Immutable configuration of a projected field: shape, offset from the emitter, width, height,
 * depth, access rules and an enabled flag. It converts to and from data through CODEC, to the
 * network through STREAM_CODEC, and to saved block data through save and load under fixed keys.
 * The with methods return modified copies, and the numbers are checked by FieldGeometry.validate
 * rather than here.
 */
package za.co.weldedor.nerosecurity.field;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;

public record FieldSettings(FieldShape shape, int offset, int width, int height, int depth,
        DeviceAccessSettings access, boolean enabled) {

    /**
     * The default is a 5 by 5 plane two blocks out; depth 1 has no effect on a plane but still
     * passes the odd-size checks.
     */
    public static final FieldSettings DEFAULT =
            new FieldSettings(FieldShape.PLANE, 2, 5, 5, 1, DeviceAccessSettings.DEFAULT, true);

    /**
     * Keys for the saved form; they are capitalised, unlike the lowercase names CODEC uses, so the
     * two formats are not interchangeable.
     */
    public static final String KEY_SHAPE = "Shape";

    public static final String KEY_OFFSET = "Offset";

    public static final String KEY_WIDTH = "Width";

    public static final String KEY_HEIGHT = "Height";

    public static final String KEY_DEPTH = "Depth";

    public static final String KEY_ACCESS = "Access";

    public static final String KEY_ENABLED = "Enabled";

    /**
     * Every field is optional and falls back to its default value, so partial data decodes;
     * numbers are not range-checked here.
     */
    public static final Codec<FieldSettings> CODEC = RecordCodecBuilder.create(inst ->
            inst.group(
                    FieldShape.CODEC.optionalFieldOf("shape", DEFAULT.shape()).forGetter(FieldSettings::shape),
                    Codec.INT.optionalFieldOf("offset", DEFAULT.offset()).forGetter(FieldSettings::offset),
                    Codec.INT.optionalFieldOf("width", DEFAULT.width()).forGetter(FieldSettings::width),
                    Codec.INT.optionalFieldOf("height", DEFAULT.height()).forGetter(FieldSettings::height),
                    Codec.INT.optionalFieldOf("depth", DEFAULT.depth()).forGetter(FieldSettings::depth),
                    DeviceAccessSettings.CODEC
                            .optionalFieldOf("access", DeviceAccessSettings.DEFAULT)
                            .forGetter(FieldSettings::access),
                    Codec.BOOL.optionalFieldOf("enabled", true).forGetter(FieldSettings::enabled))
            .apply(inst, FieldSettings::new));

    /**
     * The order of pairs here is the wire order, which both ends must share; decoded numbers are
     * not range-checked.
     */
    public static final StreamCodec<ByteBuf, FieldSettings> STREAM_CODEC = StreamCodec.composite(
            FieldShape.STREAM_CODEC, FieldSettings::shape,
            ByteBufCodecs.VAR_INT, FieldSettings::offset,
            ByteBufCodecs.VAR_INT, FieldSettings::width,
            ByteBufCodecs.VAR_INT, FieldSettings::height,
            ByteBufCodecs.VAR_INT, FieldSettings::depth,
            DeviceAccessSettings.STREAM_CODEC, FieldSettings::access,
            ByteBufCodecs.BOOL, FieldSettings::enabled,
            FieldSettings::new);

    /**
     * Null shape or access are replaced so that later calls such as save never see null; numeric
     * fields are kept as given.
     */
    public FieldSettings {
        if (shape == null) {
            shape = FieldShape.PLANE;
        }
        if (access == null) {
            access = DeviceAccessSettings.DEFAULT;
        }
    }

    /**
     * Copies are not validated; FieldGeometry.validate is where the numbers get checked.
     */
    public FieldSettings withShape(FieldShape value) {
        return new FieldSettings(value, offset, width, height, depth, access, enabled);
    }

    public FieldSettings withOffset(int value) {
        return new FieldSettings(shape, value, width, height, depth, access, enabled);
    }

    public FieldSettings withSize(int newWidth, int newHeight, int newDepth) {
        return new FieldSettings(shape, offset, newWidth, newHeight, newDepth, access, enabled);
    }

    public FieldSettings withAccess(DeviceAccessSettings value) {
        return new FieldSettings(shape, offset, width, height, depth, value, enabled);
    }

    public FieldSettings withEnabled(boolean value) {
        return new FieldSettings(shape, offset, width, height, depth, access, value);
    }

    public void save(ValueOutput out) {
        out.putString(KEY_SHAPE, shape.jsonName());
        out.putInt(KEY_OFFSET, offset);
        out.putInt(KEY_WIDTH, width);
        out.putInt(KEY_HEIGHT, height);
        out.putInt(KEY_DEPTH, depth);
        // Access settings are nested under their own child key.
        access.save(out.child(KEY_ACCESS));
        out.putBoolean(KEY_ENABLED, enabled);
    }

    /**
     * Missing keys fall back to the defaults, and an unknown shape name reads as PLANE through
     * byName.
     */
    public static FieldSettings load(ValueInput in) {
        FieldSettings read = new FieldSettings(
                FieldShape.byName(in.getStringOr(KEY_SHAPE, DEFAULT.shape().jsonName())),
                in.getIntOr(KEY_OFFSET, DEFAULT.offset()),
                in.getIntOr(KEY_WIDTH, DEFAULT.width()),
                in.getIntOr(KEY_HEIGHT, DEFAULT.height()),
                in.getIntOr(KEY_DEPTH, DEFAULT.depth()),
                DeviceAccessSettings.load(in.childOrEmpty(KEY_ACCESS)),
                in.getBooleanOr(KEY_ENABLED, true));

        // Any non-positive offset or size replaces the whole record with DEFAULT, which discards
        // the loaded access and enabled values too. Even sizes pass this check and are left for
        // FieldGeometry.validate to reject.
        return read.offset() < 1
                        || read.width() < 1
                        || read.height() < 1
                        || read.depth() < 1
                ? DEFAULT
                : read;
    }
}
