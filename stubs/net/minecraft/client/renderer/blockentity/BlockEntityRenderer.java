// Stand-in for Minecraft's BlockEntityRenderer: extract a block entity into a render state, then submit geometry from it.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Draws one kind of block entity in two steps: {@link #extractRenderState} copies what a frame needs
 * from the live block entity into a state object, and {@link #submit} turns that state into geometry
 * submitted to a collector. {@link #shouldRender} decides first whether the block entity is drawn.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {

    /** Blocks from the camera within which {@link #shouldRender} draws by default. */
    int DEFAULT_VIEW_DISTANCE = 64;

    /** A fresh, empty state for this renderer. */
    S createRenderState();

    /**
     * Fills the shared fields: position, block state, type, light and break overlay. The stand-in world
     * keeps no light levels, so every block is fully lit.
     */
    default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPos,
            @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        state.lightCoords = BlockEntityRenderState.FULL_BRIGHT;
        state.breakProgress = breakProgress;
    }

    /** Submits this frame's geometry for {@code state}, placed by the top of {@code poseStack}. */
    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    /**
     * Whether to draw the block entity this frame: by default, when the camera is within
     * {@link #DEFAULT_VIEW_DISTANCE} blocks of the block's centre.
     */
    default boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        BlockPos pos = blockEntity.getBlockPos();
        double dx = pos.getX() + 0.5 - cameraPos.x;
        double dy = pos.getY() + 0.5 - cameraPos.y;
        double dz = pos.getZ() + 0.5 - cameraPos.z;
        return dx * dx + dy * dy + dz * dz < (double) DEFAULT_VIEW_DISTANCE * DEFAULT_VIEW_DISTANCE;
    }
}
