// Stand-in for Fabric API's BlockEntityRendererRegistry: registers a block-entity renderer provider with the client.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/** Fabric's entry point for block-entity renderers; it hands them to the client's dispatcher. */
public final class BlockEntityRendererRegistry {
    private BlockEntityRendererRegistry() {}

    /** Registers {@code provider} as the renderer source for {@code type}. */
    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        BlockEntityRenderDispatcher.register(type, provider);
    }

    /** The renderer registered for {@code type} (built on first use), or null. */
    public static @Nullable BlockEntityRenderer<?, ?> get(BlockEntityType<?> type) {
        return BlockEntityRenderDispatcher.rendererFor(type);
    }
}
