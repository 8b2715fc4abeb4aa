// Stand-in for Minecraft's BlockEntityRendererProvider: makes the renderer for one block-entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Builds a renderer when the client sets up its renderers. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {

    BlockEntityRenderer<T, S> create(Context context);

    /** What a provider may draw on while building its renderer; the stand-in client offers nothing yet. */
    final class Context {
        public Context() {}
    }
}
