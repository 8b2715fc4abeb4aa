/*
 * Adapts the game's block entity renderer to a two-step flow: data is first copied from the block
 * entity into a fresh render state, then drawing is submitted from that state alone. The inherited
 * render method runs both steps through renderLegacy, which wraps the caller's buffers in a
 * SubmitNodeCollector and the camera position in a CameraRenderState.
 */
package za.co.weldedor.nerosecurity.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
        extends net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> {
    /**
     * renderLegacy asks for a new state on every render call.
     */
    S createRenderState();

    default void extractRenderState(T be, S state, float partialTick, Vec3 cameraPos,
                                    ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = be.getBlockPos();
        state.blockState = be.getBlockState();
        state.blockEntityType = be.getType();
        // Full brightness when the block entity has no level
        state.lightCoords = be.getLevel() == null
                ? 15728880
                : LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos());
        state.breakProgress = breakProgress;
    }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera);

    private void renderLegacy(T be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, Vec3 cameraPos) {
        S state = createRenderState();
        extractRenderState(be, state, partialTick, cameraPos, null);
        // Replaces the light computed during extraction with the caller's light value; no
        // crumbling overlay is passed in this path.
        state.lightCoords = light;
        CameraRenderState camera = new CameraRenderState();
        camera.pos = cameraPos;
        submit(state, poseStack, new SubmitNodeCollector(buffers), camera);
    }

    @Override
    default public void render(T be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Vec3 cameraPos) {
        renderLegacy(be, partialTick, poseStack, buffers, light, cameraPos);
    }
}
