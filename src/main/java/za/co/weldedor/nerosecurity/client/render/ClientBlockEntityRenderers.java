/*
 * Lets renderer registration be split across groups: each Contribution pushes its block-entity
 * renderer providers into a Sink, and registerAll hands one sink to every contribution in the
 * order given.
 */
package za.co.weldedor.nerosecurity.client.render;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ClientBlockEntityRenderers {
    private ClientBlockEntityRenderers() {}

    public interface Sink {
        <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T, S> provider);
    }

    @FunctionalInterface
    public interface Contribution {
        void register(Sink sink);
    }

    /**
     * A null sink or array makes this a no-op, and null entries are skipped, so one missing group
     * does not stop the others.
     */
    public static void registerAll(Sink sink, Contribution... contributions) {
        if (sink == null || contributions == null) {
            return;
        }
        for (Contribution contribution : contributions) {
            if (contribution != null) {
                contribution.register(sink);
            }
        }
    }
}
