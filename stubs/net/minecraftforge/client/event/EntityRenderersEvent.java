// Stand-in for Forge's EntityRenderersEvent: the client's renderer registration.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityRenderersEvent {
    private EntityRenderersEvent() {
    }

    /** Posted once on the client; renderers registered here go to the client's dispatcher. */
    public static final class RegisterRenderers {
        public static final EventBus<RegisterRenderers> BUS = EventBus.create(RegisterRenderers.class);

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            BlockEntityRenderDispatcher.register(type, provider);
        }
    }
}
