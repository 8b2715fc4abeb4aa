/*
 * Reads a secure chest block entity once per frame into a SecureChestRenderState, then draws only
 * from that state. extractRenderState turns the facing into quarter-turns, the open flag into a
 * lid angle through a LidMath.Anchor kept per block entity across frames, and the link, level,
 * lockdown, recording and swipe-flash data into plate and LED colours via ChestLights. submit
 * emits the body, then the lid and latch plate, both swung about one hinge through hinged, and the
 * face LED only when its colour is not DoorLeds.OFF. Both passes are timed with BerStats
 * start/stop pairs.
 */
package za.co.weldedor.nerosecurity.client.render.chest;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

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

import za.co.weldedor.nerosecurity.block.chest.SecureChestBlock;
import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.DoorChestHubRenderers;
import za.co.weldedor.nerosecurity.client.render.door.DoorLeds;

/**
 * Renders the secure chest: a body, a lid that swings on its back hinge, a lit
 * latch plate riding the lid, and a status LED on the face.
 *
 * <p>The lid animates: each open/close is a continuous arc that reverses
 * mid-swing — see {@link LidMath}. With animations disabled the lid snaps.
 */
public class SecureChestRenderer implements BlockEntityRenderer<SecureChestBlockEntity, SecureChestRenderState> {

    /** Render distance in blocks. */
    public static final int VIEW_DISTANCE = 48;

    private static final RenderType BODY = SecurityGeometry.cutout(SecurityGeometry.blockTexture("secure_chest_body"));
    private static final RenderType LID = SecurityGeometry.cutout(SecurityGeometry.blockTexture("secure_chest_lid"));
    private static final RenderType PLATE = SecurityGeometry.cutout(SecurityGeometry.blockTexture("secure_chest_plate"));

    /** The face LED, glowing like the door's. */
    private static final RenderType LED = SecurityGeometry.emissive(DoorChestHubRenderers.LED_TEXTURE);

    /** Lid swing anchors, one per block entity. */
    private final Map<SecureChestBlockEntity, LidMath.Anchor> anchors = new WeakHashMap<>();

    @Override
    public SecureChestRenderState createRenderState() {
        return new SecureChestRenderState();
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(SecureChestBlockEntity be) {
        return new AABB(be.getBlockPos());
    }

    @Override
    public boolean shouldRender(SecureChestBlockEntity be, Vec3 cameraPos) {
        // The block's unit box grown by 48 on every side, so the camera must lie within 48 blocks
        // of a face along each axis.
        boolean visible = getRenderBoundingBox(be).inflate(getViewDistance()).contains(cameraPos);
        if (!visible) {
            BerStats.culled();
        }
        return visible;
    }

    @Override
    public void extractRenderState(SecureChestBlockEntity be, SecureChestRenderState s, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        Level level = be.getLevel();
        // With no level, time reads as 0, so the lid anchor and the blinks see tick 0.
        long now = level == null ? 0L : level.getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();
        // Fills the shared state fields, including lightCoords, which submit reads.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        BlockState state = be.getBlockState();
        // Falls back to north when the blockstate lacks the facing property.
        Direction facing = state.hasProperty(SecureChestBlock.FACING)
                ? state.getValue(SecureChestBlock.FACING) : Direction.NORTH;
        boolean animate = ClientAnim.animationsEnabled();

        s.quarterTurns = DoorChestHubRenderers.quarterTurns(facing);

        boolean open = be.isOpenForRender();
        // Fractional time keeps the swing smooth between ticks, e.g. tick 100 with partialTick 0.5
        // gives 100.5.
        double time = (double) now + partialTick;
        // A chest seen for the first time is anchored at rest in its current state, so one already
        // open appears open instead of swinging up.
        LidMath.Anchor anchor = anchors.computeIfAbsent(be, k -> new LidMath.Anchor(open, time));
        // Example: opened at time 100 and closed at 104, the anchor re-bases at progress 0.4 and
        // the lid is shut again by 108.
        float progress = anchor.at(open, time);
        /* With animations off the lid snaps to its open state. */
        s.lidDegrees = LidMath.angle(animate ? progress : (open ? 1.0F : 0.0F));

        BlockPos pos = be.getBlockPos();
        boolean flashing = ClientDeviceFeedback.flashing(pos, now);
        // With animations off a flash counts as on for its whole length, giving steady red.
        boolean flashOn = flashing && (!animate || ClientDeviceFeedback.flashOn(pos, now, partialTick));
        boolean linked = be.renderLinked();
        // The plate takes the colour of the chest's minimum level when linked.
        s.plate = ChestLights.plate(linked, SecurityColours.levelColour(be.renderMinLevel()), flashOn);
        s.led = ChestLights.led(linked, be.renderLockdown(), be.renderRecording(),
                flashing, flashOn, now, animate);
        BerStats.stop(t0);
    }

    @Override
    public void submit(SecureChestRenderState s, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        long t0 = BerStats.start();
        BerStats.submitted();
        int q = s.quarterTurns;
        int light = s.lightCoords;
        float lid = s.lidDegrees;
        // Alpha is forced to 255; the state holds RGB only.
        int plate = SecurityColours.argb(s.plate, 255);

        /* The body box, 1..15 x 0..10 x 1..15 pixels. */
        collector.order(1).submitCustomGeometry(poseStack, BODY, (pose, c) ->
                BerStats.vertices(DoorChestHubRenderers.box(c, pose, q,
                        1.0F, 0.0F, 1.0F, 15.0F, 10.0F, 15.0F, 0.0F, 0.0F, 16.0F, 16.0F, -1, light)));

        /* The lid, one cuboid rotated about the hinge. */
        collector.order(1).submitCustomGeometry(poseStack, LID, (pose, c) ->
                BerStats.vertices(hinged(c, pose, q, lid,
                        8.0F, 12.0F, 8.0F, 7.0F, 2.0F, 7.0F, -1, light)));

        /* The latch plate on the face, riding the lid (same hinge). */
        collector.order(1).submitCustomGeometry(poseStack, PLATE, (pose, c) ->
                BerStats.vertices(hinged(c, pose, q, lid,
                        8.0F, 10.0F, 0.25F, 2.0F, 3.0F, 0.75F, plate, light)));

        // No LED geometry is submitted in a blink's off half or when dark.
        if (s.led != DoorLeds.OFF) {
            int led = SecurityColours.argb(s.led, 255);
            // The LED uses packed full-bright light rather than the block's light, so it glows
            // regardless of surroundings.
            collector.order(1).submitCustomGeometry(poseStack, LED, (pose, c) ->
                    BerStats.vertices(DoorChestHubRenderers.plate(c, pose, q,
                            13.0F, 8.0F, 14.0F, 9.0F, 0.45F,
                            led, 15728880)));
        }
        BerStats.stop(t0);
    }

    /** A cube hinged about the back edge of the lid — the shared swing primitive. */
    static int hinged(VertexConsumer c, PoseStack.Pose pose, int q, float degrees,
            float cx, float cy, float cz, float hx, float hy, float hz, int argb, int light) {
        // Rotates the centre about the hinge in model pixels. Example: the lid centre (8,12,8) at
        // 90 degrees becomes (8,17,17).
        float[] centre = LidMath.hingedCentre(cx, cy, cz, degrees);
        // Only X and Z turn with the facing; the hinge height is the same in every direction.
        float[] turned = DoorChestHubRenderers.turn(centre[0], centre[2], q);
        // Model pixels to block units: 16 pixels per block.
        float px = 1.0F / 16.0F;
        // The cube rotates by the lid angle about X and by -90 degrees per quarter-turn about Y,
        // so its faces match the moved centre.
        return SecurityGeometry.cubeRotated(c, pose,
                turned[0] * px, centre[1] * px, turned[1] * px,
                hx * px, hy * px, hz * px,
                degrees, -90.0F * q, 0.0F, argb, light);
    }
}
