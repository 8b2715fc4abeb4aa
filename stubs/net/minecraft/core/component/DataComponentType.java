// Stand-in for Minecraft's DataComponentType: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * One kind of value an item stack can carry. Types are compared by identity. A type built with
 * {@code persistent} is saved with the stack; one built with {@code networkSynchronized} can be
 * sent to clients.
 */
public final class DataComponentType<T> {
    /** Ids of the types that have one, both ways; filled by {@link #register}. */
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();
    private static final Map<DataComponentType<?>, Identifier> IDS = new ConcurrentHashMap<>();

    /** A type saved as its id string; only types with a known id encode or decode. */
    public static final Codec<DataComponentType<?>> CODEC = new Codec<>() {
        @Override
        public <O> DataResult<O> encodeStart(DynamicOps<O> ops, DataComponentType<?> type) {
            Identifier id = IDS.get(type);
            return id != null
                    ? Identifier.CODEC.encodeStart(ops, id)
                    : DataResult.error(() -> "Data component type has no id: " + type);
        }

        @Override
        public <O> DataResult<DataComponentType<?>> parse(DynamicOps<O> ops, O input) {
            Optional<Identifier> id = Identifier.CODEC.parse(ops, input).result();
            DataComponentType<?> type = id.map(BY_ID::get).orElse(null);
            return type != null
                    ? DataResult.success(type)
                    : DataResult.error(() -> "Unknown data component type: " + input);
        }
    };

    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(@Nullable Codec<T> codec,
            @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** How the value is saved, or null when it is not saved. */
    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    /** How the value is sent over the network, or null when it is not sent. */
    @Nullable
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    /** Gives {@code type} the id it is saved under. */
    static <T> DataComponentType<T> register(Identifier id, DataComponentType<T> type) {
        BY_ID.put(id, type);
        IDS.put(type, id);
        return type;
    }

    @Override
    public String toString() {
        Identifier id = IDS.get(this);
        return id != null ? id.toString() : "DataComponentType@" + Integer.toHexString(hashCode());
    }

    public static final class Builder<T> {
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        private Builder() {
        }

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
