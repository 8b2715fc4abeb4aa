// Stand-in for Minecraft's DataComponents: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

/** The game's own component types, registered under "minecraft:" ids. */
public final class DataComponents {

    /** A compound tag, rebuilt in whatever format it is saved to. */
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData value) {
            return NbtOps.INSTANCE.convertTo(ops, value.copyTag());
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            Optional<Tag> tag = ops.convertTo(NbtOps.INSTANCE, input).result();
            // Only a compound is accepted; Minecraft's custom data codec also accepts the compound
            // written as an SNBT string.
            return tag.isPresent() && tag.get() instanceof CompoundTag compound
                    ? DataResult.success(CustomData.of(compound))
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    private static final Codec<Float> FLOAT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float value) {
            return DataResult.success(ops.createNumeric(value));
        }

        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            Optional<Number> number = ops.getNumberValue(input).result();
            return number.isPresent()
                    ? DataResult.success(number.get().floatValue())
                    : DataResult.error(() -> "Not a number: " + input);
        }
    };

    /** Four lists, each optional and empty when absent. */
    private static final Codec<CustomModelData> CUSTOM_MODEL_DATA_CODEC = RecordCodecBuilder.create(inst -> inst.group(
            FLOAT_CODEC.listOf().optionalFieldOf("floats", List.of()).forGetter(CustomModelData::floats),
            Codec.BOOL.listOf().optionalFieldOf("flags", List.of()).forGetter(CustomModelData::flags),
            Codec.STRING.listOf().optionalFieldOf("strings", List.of()).forGetter(CustomModelData::strings),
            Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(CustomModelData::colors))
            .apply(inst, CustomModelData::new));

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<CustomData>builder().persistent(CUSTOM_DATA_CODEC).build());
    /**
     * Built without networkSynchronized, so streamCodec() is null, while Minecraft sends custom
     * model data to clients. Its colors here read as plain ints only; Minecraft's codec also takes
     * a color as three floats.
     */
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data",
            DataComponentType.<CustomModelData>builder().persistent(CUSTOM_MODEL_DATA_CODEC).build());

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        // The type only goes into DataComponentType's id maps, not into
        // BuiltInRegistries.DATA_COMPONENT_TYPE as Minecraft's register puts it.
        return DataComponentType.register(Identifier.fromNamespaceAndPath("minecraft", name), type);
    }
}
