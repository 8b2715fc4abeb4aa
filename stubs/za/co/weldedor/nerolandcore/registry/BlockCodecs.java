// Stand-in for NeroLandCore's BlockCodecs: codecs for blocks built only from their properties.
package za.co.weldedor.nerolandcore.registry;

import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlockCodecs {

    private BlockCodecs() {
    }

    /**
     * A codec for a block made from properties alone. Properties are not saved in this stand-in, so
     * a block writes no fields and reading builds a block with default properties.
     */
    public static <B extends Block> MapCodec<B> simple(Function<BlockBehaviour.Properties, B> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(factory.apply(BlockBehaviour.Properties.of()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(B value, DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(fields);
            }
        };
    }
}
