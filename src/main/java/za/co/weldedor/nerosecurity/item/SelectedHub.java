package za.co.weldedor.nerosecurity.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import za.co.weldedor.nerosecurity.installation.Installation;

/** The installation a {@link LinkingToolItem} has selected for wiring. A read cache; truth lives in the store. */
public record SelectedHub(UUID installationId, String name) {
    // Hub names are capped at 32 characters, in saved data and on the wire.
    private static final Codec<String> NAME_CODEC = Codec.string(0, Installation.NAME_MAX);

    /**
     * The installation id is required; only the cached name may be missing.
     */
    public static final Codec<SelectedHub> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("installation").forGetter(SelectedHub::installationId),
            // Optional with default: the name is cached display only, so a missing one
            // loads as empty instead of failing the whole stack.
            NAME_CODEC.optionalFieldOf("name", "").forGetter(SelectedHub::name))
            .apply(inst, SelectedHub::new));

    /**
     * The wire form also caps the name at 32 and, unlike saved data, always carries it; a longer
     * name fails to encode.
     */
    public static final StreamCodec<ByteBuf, SelectedHub> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, SelectedHub::installationId,
                    ByteBufCodecs.stringUtf8(Installation.NAME_MAX), SelectedHub::name, SelectedHub::new);
}
