package za.co.weldedor.nerosecurity.client.render.camera;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlock;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.Blink;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;

/**
 * Renders the articulated security camera (NeroSecurity). Culling uses
 * {@link #getViewDistance()} and {@link #getRenderBoundingBox} through a
 * {@code shouldRender} override.
 *
 * <h3>Articulation</h3>
 * The body and lens boxes are posed by one local-Euler degree triple, rotated
 * about a shared pivot by {@code Frame.box} and mapped to the world by the
 * camera's facing. When the lens LED is on, an emissive dot and a soft bloom
 * halo follow the same pose.
 *
 * <p>BlockEntityRenderState hooks: {@code createRenderState}, {@code submit},
 * {@code extractRenderState}. The game time is read from
 * {@code be.getLevel().getGameTime()}, falling back to 0 without a level.
 */
public class SecurityCameraRenderer implements BlockEntityRenderer<SecurityCameraBlockEntity, SecurityCameraRenderState> {

    /** Camera cull distance. */
    public static final int VIEW_DISTANCE = 48;

    /** Two boxes (body + lens). */
    public static final int BODY_VERTICES = 2 * 48;

    /** The lens LED. */
    public static final int LED_VERTICES = 16;

    static final Identifier BODY_TEX = SecurityGeometry.blockTexture("security_camera_body");
    static final Identifier LENS_TEX = SecurityGeometry.blockTexture("security_camera_lens");
    static final Identifier WHITE_TEX = SecurityGeometry.blockTexture("security_led");

    /** Articulation pivot in 1/16-block units, passed as the {@code pivot} to {@code Frame.box}. */
    static final float[] PIVOT = {8.0f, 7.5f, 10.0f};

    @Override
    public SecurityCameraRenderState createRenderState() {
        return new SecurityCameraRenderState();
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(SecurityCameraBlockEntity be) {
        // The box is the block grown by 0.25 on each side, so the cull box spans 1.5 blocks per
        // axis before the view-distance inflate.
        return new AABB(be.getBlockPos()).inflate(0.25);
    }

    /** Renders only within {@code getViewDistance} of the BE's render AABB;
     *  otherwise tallies the cull and skips. */
    @Override
    public boolean shouldRender(SecurityCameraBlockEntity be, Vec3 cameraPos) {
        // The box is inflated by 48 on every axis, so this is a box test, not a spherical
        // distance.
        if (getRenderBoundingBox(be).inflate(getViewDistance()).contains(cameraPos)) {
            return true;
        }
        BerStats.culled();
        return false;
    }

    @Override
    public void extractRenderState(SecurityCameraBlockEntity be, SecurityCameraRenderState s, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        var level = be.getLevel();
        long now = level == null ? 0L : level.getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();

        BlockState state = be.getBlockState();
        // A state without FACING (e.g. after the block was replaced) is skipped
        // before getValue() runs.
        s.valid = state.hasProperty(SecurityCameraBlock.FACING);
        // When invalid, facing, pose and LED fields keep the reused state's previous values.
        // Submit checks valid before reading any of them.
        if (!s.valid) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }
        boolean animate = ClientAnim.animationsEnabled();
        // A state without ARMED counts as disarmed, giving a zero pose and an LED lit only by a
        // feedback flash.
        boolean armed = state.hasProperty(SecurityCameraBlock.ARMED) && state.getValue(SecurityCameraBlock.ARMED);

        // Camera-tilt pose \u2014 resting sweep blended toward a clamped look-at pose by
        // an eased weight, so the camera settles onto a sensed entity rather
        // than panning past it.
        s.facing = state.getValue(SecurityCameraBlock.FACING);
        // s.facing must be assigned first, because the pose is computed in that facing's local
        // frame.
        float[] pose = CameraTilt.pose(s.facing, now, partialTick, be.sweepTicks(), armed,
                be.hasLook(), be.lookSeenAt(), be.lastYaw(), be.lastPitch(), animate);
        s.xDeg = pose[0];
        s.yDeg = pose[1];
        s.zDeg = pose[2];

        // The feedback LED flash overrides the normal LED; otherwise the LED is lit
        // only when armed AND in the recording blink half.
        if (ClientDeviceFeedback.flashOn(be.getBlockPos(), now, partialTick)) {
            // The flash lights the LED even on a disarmed camera.
            s.ledOn = true;
            s.ledColour = 0xE04545; // warning red for the device-feedback flash
        } else {
            // Static mode: steady on while armed.
            s.ledOn = armed && (!animate || Blink.recording(now));
            // This colour is written even when the LED is off, so it is always defined.
            s.ledColour = 0xFF2020;
        }
        BerStats.stop(t0);
    }

    @Override
    public void submit(SecurityCameraRenderState s, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState cameraState) {
        if (!s.valid) {
            return;
        }
        long t0 = BerStats.start();
        BerStats.submitted();
        Direction f = s.facing;
        float xd = s.xDeg;
        float yd = s.yDeg;
        float zd = s.zDeg;
        // The body and lens use the block's own light, so they darken in shade, while the LED
        // quads use full-bright light.
        int light = s.lightCoords;

        // Body \u2014 solid, posed by the camera-tilt degrees, NOT emissive.
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.cutout(BODY_TEX),
                (pose, c) -> SensorFieldRenderers.Frame.box(c, pose, f, 4f, 4f, 2f, 12f, 11f, 10f, PIVOT, xd, yd, zd,
                        1f, 0f, 0f, 1f, 1f, 0xFFFFFFFF, light));
        // Lens \u2014 the same degree pose.
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.cutout(LENS_TEX),
                (pose, c) -> SensorFieldRenderers.Frame.box(c, pose, f, 6f, 5f, 1f, 10f, 9f, 2f, PIVOT, xd, yd, zd,
                        1f, 0f, 0f, 1f, 1f, 0xFFFFFFFF, light));
        int vertices = BODY_VERTICES;

        if (s.ledOn) {
            int led = SecurityColours.argb(s.ledColour, 255);
            int bloom = SecurityColours.argb(s.ledColour, 0.35F);
            // LED \u2014 an emissive dot + a soft bloom halo on the lens front,
            // following the lens pose, fully lit.
            collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(WHITE_TEX),
                    (pose, c) -> {
                        // The dot and bloom use the same PIVOT and degrees as the lens, so they
                        // stay on it as it tilts. The bloom is the wider quad, at depth 1.6
                        // against the dot's 1.9.
                        SensorFieldRenderers.Frame.quadZ(c, pose, f, 10f, 9.5f, 12f, 11f, 1.9f, PIVOT, xd, yd, zd,
                                0.4f, 0.4f, 0.6f, 0.6f, led, 15728880);
                        SensorFieldRenderers.Frame.quadZ(c, pose, f, 9f, 8.5f, 13f, 12f, 1.6f, PIVOT, xd, yd, zd,
                                0.4f, 0.4f, 0.6f, 0.6f, bloom, 15728880);
                    });
            // LED vertices are counted only on frames where the LED is submitted.
            vertices += LED_VERTICES;
        }
        BerStats.vertices(vertices);
        BerStats.stop(t0);
    }
}
