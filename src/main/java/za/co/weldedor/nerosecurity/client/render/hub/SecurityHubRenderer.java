package za.co.weldedor.nerosecurity.client.render.hub;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.DoorChestHubRenderers;
import za.co.weldedor.nerosecurity.client.render.door.DoorLeds;

/**
 * The Security Hub's dynamic overlay.
 *
 * Two LEDs ride the front: the lens blinks while the hub is recording, and the
 * strip shows the lockdown ({@code LOCKDOWN} blockstate). A device-feedback flash
 * takes precedence over the lockdown state on the strip.
 */
public class SecurityHubRenderer implements BlockEntityRenderer<SecurityHubBlockEntity, SecurityHubRenderState> {

    /**
     * Culling reach: the camera must be within 32 blocks of the hub's block box on every
     * axis, as shouldRender tests.
     */
    public static final int VIEW_DISTANCE = 32;

    /** LEDs render fullbright — they're light sources, not surfaces. */
    private static final RenderType LED = SecurityGeometry.emissive(DoorChestHubRenderers.LED_TEXTURE);

    /** The hub front face plane (north-facing reference). */
    private static final float FRONT_Z = -0.6F;

    @Override
    public SecurityHubRenderState createRenderState() {
        return new SecurityHubRenderState();
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(SecurityHubBlockEntity be) {
        return new AABB(be.getBlockPos());
    }

    @Override
    public boolean shouldRender(SecurityHubBlockEntity be, Vec3 cameraPos) {
        boolean visible = getRenderBoundingBox(be).inflate(getViewDistance()).contains(cameraPos);
        if (!visible) BerStats.culled();
        return visible;
    }

    @Override
    public void extractRenderState(SecurityHubBlockEntity be, SecurityHubRenderState s, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        Level level = be.getLevel();
        // With no level the clock reads 0, so the blink and flash phases still get a defined time.
        long now = level == null ? 0L : level.getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);

        BlockState state = be.getBlockState();
        // A blockstate without these properties falls back to north and no lockdown, since
        // getValue on an absent property throws.
        Direction facing = state.hasProperty(SecurityHubBlock.FACING)
                ? state.getValue(SecurityHubBlock.FACING) : Direction.NORTH;
        boolean lockdown = state.hasProperty(SecurityHubBlock.LOCKDOWN)
                && state.getValue(SecurityHubBlock.LOCKDOWN);
        boolean animate = ClientAnim.animationsEnabled();

        s.quarterTurns = DoorChestHubRenderers.quarterTurns(facing);
        s.recording = DoorLeds.recording(be.isRecording(), now, animate);
        BlockPos pos = be.getBlockPos();
        // A device-feedback flash overrides lockdown on the strip. With animations off the flash
        // holds steady on instead of blinking.
        if (ClientDeviceFeedback.flashing(pos, now)) {
            s.strip = animate && !ClientDeviceFeedback.flashOn(pos, now, partialTick)
                    ? DoorLeds.OFF : 14697797;
        } else {
            s.strip = DoorLeds.lockdown(lockdown, now, animate);
        }
        BerStats.stop(t0);
    }

    @Override
    public void submit(SecurityHubRenderState s, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        long t0 = BerStats.start();
        // With both LEDs off nothing is submitted, and the frame counts as culled in the stats.
        if (s.recording == DoorLeds.OFF && s.strip == DoorLeds.OFF) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }
        BerStats.submitted();
        // Read into locals so the geometry callback captures plain values, not the state object.
        int q = s.quarterTurns;
        int rec = s.recording;
        int strip = s.strip;
        collector.order(1).submitCustomGeometry(poseStack, LED, (pose, c) -> {
            // Sums the vertex counts returned by each plate for BerStats.
            int n = 0;
            // The blinking lens — 2×2 model px in the corner of the front face.
            if (rec != DoorLeds.OFF) {
                n += DoorChestHubRenderers.plate(c, pose, q, 13f, 13f, 15f, 15f, FRONT_Z,
                        SecurityColours.argb(rec, 0xFF), 15728880);
            }
            // The edge strip — a thin band along the top of the front face.
            if (strip != DoorLeds.OFF) {
                // Model px x 1–15 and y 15–15.5 give a band 14 px wide and 0.5 px tall.
                n += DoorChestHubRenderers.plate(c, pose, q, 1f, 15f, 15f, 15.5f, FRONT_Z,
                        SecurityColours.argb(strip, 0xFF), 15728880);
            }
            BerStats.vertices(n);
        });
        BerStats.stop(t0);
    }
}
