package za.co.weldedor.nerosecurity.installation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** A device's location: dimension + a canonical immutable position. */
public record DevicePos(Identifier dimension, BlockPos pos) {
    /**
     * The position is saved as separate integer fields x, y and z beside "dim". fromParts rebuilds
     * the BlockPos from them.
     */
    public static final Codec<DevicePos> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                    Identifier.CODEC.fieldOf("dim").forGetter(DevicePos::dimension),
                    Codec.INT.fieldOf("x").forGetter(p -> p.pos().getX()),
                    Codec.INT.fieldOf("y").forGetter(p -> p.pos().getY()),
                    Codec.INT.fieldOf("z").forGetter(p -> p.pos().getZ()))
                    .apply(i, DevicePos::fromParts));

    /** Canonical value-equality via {@link BlockPos#immutable()}. */
    public DevicePos { pos = pos.immutable(); }

    /**
     * Takes the level's dimension id. The compact constructor makes the position immutable.
     */
    public static DevicePos of(ServerLevel level, BlockPos pos) {
        return new DevicePos(level.dimension().identifier(), pos);
    }

    /** True when {@code other} is in the same dimension and at most {@code maxBlocks} away (Manhattan). */
    public boolean withinManhattan(DevicePos other, int maxBlocks) {
        // A null other is never within range. Neither is a position in another dimension, whatever
        // its coordinates.
        return other != null && dimension.equals(other.dimension)
                && pos.distManhattan(other.pos) <= maxBlocks;
    }

    /**
     * Parameters are boxed Integers to match the codec's field types.
     */
    private static DevicePos fromParts(Identifier dim, Integer x, Integer y, Integer z) {
        return new DevicePos(dim, new BlockPos(x, y, z));
    }
}
