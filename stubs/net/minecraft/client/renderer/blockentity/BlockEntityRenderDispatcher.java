// Stand-in for Minecraft's BlockEntityRenderDispatcher: holds the registered renderers and runs one for a block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The client's block-entity renderers. Loaders register a provider per type; the first lookup of a
 * type builds its renderer, which is then kept (renderers hold per-block memory, e.g. animation
 * anchors). {@link #render} runs one frame of one block entity into a fresh collector.
 */
public final class BlockEntityRenderDispatcher {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderDispatcher() {}

    /** Registers the provider for {@code type}, replacing an earlier one (and its built renderer). */
    public static synchronized <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        if (type == null || provider == null) {
            throw new IllegalArgumentException("null block-entity type or renderer provider");
        }
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    /** The types that have a renderer provider, in registration order. */
    public static synchronized Set<BlockEntityType<?>> registeredTypes() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(PROVIDERS.keySet()));
    }

    /** The renderer for {@code type}, built on first use; null when none is registered. */
    public static synchronized @Nullable BlockEntityRenderer<?, ?> rendererFor(BlockEntityType<?> type) {
        BlockEntityRenderer<?, ?> renderer = RENDERERS.get(type);
        if (renderer == null) {
            BlockEntityRendererProvider<?, ?> provider = PROVIDERS.get(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(new BlockEntityRendererProvider.Context());
            RENDERERS.put(type, renderer);
        }
        return renderer;
    }

    /**
     * One frame of {@code blockEntity} seen from {@code cameraPos}: when its renderer's
     * {@code shouldRender} passes, a fresh state is extracted and submitted with the pose placing the
     * block relative to the camera, and the submissions are flushed. Returns the flushed collector
     * (empty when culled), or null when the type has no renderer.
     */
    @SuppressWarnings("unchecked")
    public static @Nullable SubmitNodeCollector render(BlockEntity blockEntity, float partialTick, Vec3 cameraPos) {
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) rendererFor(blockEntity.getType());
        if (renderer == null) {
            return null;
        }
        SubmitNodeCollector collector = new SubmitNodeCollector();
        if (!renderer.shouldRender(blockEntity, cameraPos)) {
            return collector;
        }
        BlockEntityRenderState state = renderer.createRenderState();
        // The stand-in client mines nothing, so there is never a break overlay.
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, null);
        PoseStack poseStack = new PoseStack();
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = cameraPos;
        renderer.submit(state, poseStack, collector, camera);
        collector.flush();
        return collector;
    }
}
