/*
 * Draws the moving panels, red seal clamps and status and recording LEDs for a door two blocks
 * tall, using the one-column security layout or the two-column blast layout according to a
 * constructor flag. shouldRender culls by distance from a box around the door and counts misses.
 * extractRenderState copies block-entity data into the render state: facing as quarter turns,
 * eased progress, and whether panels, clamps and LEDs show. submit then turns that state into up
 * to three custom-geometry submissions. Each static geometry helper returns the vertex count it
 * emitted, which is reported to BerStats.
 */
package za.co.weldedor.nerosecurity.client.render.door;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import za.co.weldedor.nerosecurity.block.door.AbstractSecurityDoorBlock;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.DoorChestHubRenderers;

/**
 * Renders the moving panels, seal clamps and LEDs of the security door and of the 2x2
 * blast door. The panel progress comes from {@link ClientAnim#progress}; off-screen doors
 * are counted through {@link BerStats#culled()}.
 */
public class SecurityDoorRenderer implements BlockEntityRenderer<SecurityDoorBlockEntity, SecurityDoorRenderState> {

    /**
     * Render distance in blocks.
     */
    public static final int VIEW_DISTANCE = 64;

    private static final RenderType DOOR_PANEL =
            SecurityGeometry.cutout(SecurityGeometry.blockTexture("security_door_panel"));
    private static final RenderType BLAST_PANEL =
            SecurityGeometry.cutout(SecurityGeometry.blockTexture("blast_door_panel"));
    private static final RenderType DOOR_CLAMP =
            SecurityGeometry.emissive(SecurityGeometry.blockTexture("security_door_clamp"));
    private static final RenderType BLAST_CLAMP =
            SecurityGeometry.emissive(SecurityGeometry.blockTexture("blast_door_clamp"));
    private static final RenderType LED = SecurityGeometry.emissive(DoorChestHubRenderers.LED_TEXTURE);

    /**
     * The LED plates are drawn at depth -PROUD, one tenth of a unit in front of the z = 0 plane of
     * the rotated frame.
     */
    private static final float PROUD = 0.1F;

    /**
     * Whether this renderer draws the blast door rather than the security door.
     */
    private final boolean blast;

    /**
     * The flag decides the textures, geometry, bounding box and flash positions, so each door kind
     * needs its own renderer instance.
     */
    public SecurityDoorRenderer(boolean blast) {
        this.blast = blast;
    }

    @Override
    public SecurityDoorRenderState createRenderState() {
        return new SecurityDoorRenderState();
    }

    // ---- Culling: distance only, counted ------------------------------------------------

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    /**
     * The security door box is one block wide and two tall. For the blast door, with the
     * controller at (10,64,5) facing north, the counter-clockwise neighbour is (9,64,5), giving x
     * 9..11, y 64..66, z 5..6.
     */
    public AABB getRenderBoundingBox(SecurityDoorBlockEntity blockEntity) {
        BlockPos controller = blockEntity.getBlockPos();
        if (blast) {
            // The blast door spans the controller and its counter-clockwise neighbour.
            BlockPos sibling = controller.relative(facing(blockEntity.getBlockState()).getCounterClockWise());
            return new AABB(Math.min(controller.getX(), sibling.getX()), controller.getY(),
                    Math.min(controller.getZ(), sibling.getZ()), Math.max(controller.getX(), sibling.getX()) + 1,
                    controller.getY() + 2, Math.max(controller.getZ(), sibling.getZ()) + 1);
        }
        return new AABB(controller.getX(), controller.getY(), controller.getZ(),
                controller.getX() + 1, controller.getY() + 2, controller.getZ() + 1);
    }

    @Override
    public boolean shouldRender(SecurityDoorBlockEntity blockEntity, Vec3 cameraPos) {
        // inflate grows the box on every axis, so this is a per-axis distance test: a camera 64
        // blocks off on each of x, y and z, about 110 blocks away, still passes.
        boolean visible = getRenderBoundingBox(blockEntity).inflate(getViewDistance()).contains(cameraPos);
        if (!visible) {
            BerStats.culled();
        }
        return visible;
    }

    // ---- Tick-and-extract ---------------------------------------------------------------

    @Override
    public void extractRenderState(SecurityDoorBlockEntity blockEntity, SecurityDoorRenderState state,
                                   float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        Level level = blockEntity.getLevel();
        // Without a level the tick falls back to 0, so progress, flash and LED calculations all
        // see time 0.
        long now = level == null ? 0L : level.getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();
        // The base call fills shared render-state fields, including the lightCoords that submit
        // uses to light the panels.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);

        BlockState blockState = blockEntity.getBlockState();
        Direction facing = facing(blockState);
        boolean animate = ClientAnim.animationsEnabled();
        state.blast = blast;
        // This rotation count becomes q for every geometry helper, so all boxes and plates are
        // laid out once in a north-facing frame.
        state.quarterTurns = DoorChestHubRenderers.quarterTurns(facing);

        // The direction is +1 while opening and -1 while closing. ClientAnim.progress combines it
        // with the open ticks, change tick, duration and partial tick, and the result is eased per
        // door kind.
        int direction = blockEntity.opening() ? 1 : -1;
        float raw = ClientAnim.progress(blockEntity.openTicks(), direction, blockEntity.changedAt(), now, partialTick, blockEntity.openDuration(), animate);
        state.progress = DoorPanelMath.eased(raw, blast);

        // Panels are drawn only while the block is animating and the progress leaves some
        // panel geometry to draw.
        boolean animating = blockState.hasProperty(AbstractSecurityDoorBlock.ANIMATING)
                && blockState.getValue(AbstractSecurityDoorBlock.ANIMATING);
        // The vertex check skips an empty panel submission, for example when the progress leaves
        // no panel width to draw.
        state.panels = animating && DoorPanelMath.panelVertices(blast, state.progress) > 0;

        state.sealed = blockEntity.renderSealed();

        // A flash on any part of the door counts for the whole door.
        BlockPos pos = blockEntity.getBlockPos();
        boolean flashing = false;
        boolean flashOn = false;
        // parts yields two positions for the security door and four for the blast door. flashOn is
        // OR-ed, so one part in its on phase lights the whole door.
        for (BlockPos part : parts(pos, facing)) {
            if (ClientDeviceFeedback.flashing(part, now)) {
                flashing = true;
                flashOn |= ClientDeviceFeedback.flashOn(part, now, partialTick);
            }
        }
        // The status colour starts from the colour of the lowest level and is adjusted for seal,
        // low power and flash. DoorLeds.OFF means that LED is not drawn.
        state.status = DoorLeds.status(SecurityColours.levelColour(blockEntity.renderMinLevel()),
                state.sealed, blockEntity.renderPowerLow(), flashing, flashOn, now, animate);
        state.recording = DoorLeds.recording(blockEntity.renderRecording(), now, animate);
        BerStats.stop(t0);
    }

    // ---- Submit -------------------------------------------------------------------------

    @Override
    public void submit(SecurityDoorRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        long t0 = BerStats.start();
        // With nothing to draw, the door counts as culled but the timer is still stopped.
        if (!state.panels && !state.sealed && state.status == DoorLeds.OFF && state.recording == DoorLeds.OFF) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }
        BerStats.submitted();
        int q = state.quarterTurns;
        int light = state.lightCoords;
        if (state.panels) {
            float p = state.progress;
            // Each geometry lambda hands the vertex count it emitted to BerStats.vertices.
            collector.order(1).submitCustomGeometry(poseStack, state.blast ? BLAST_PANEL : DOOR_PANEL,
                    (pose, c) -> BerStats.vertices(state.blast ? irisPanels(c, pose, q, p, light) : slidingPanels(c, pose, q, p, light)));
        }
        if (state.sealed) {
            // Clamps are drawn in opaque red at packed light 0xF000F0, full brightness whatever
            // the ambient light.
            int lock = SecurityColours.argb(0xE04545, 0xFF);
            collector.order(1).submitCustomGeometry(poseStack, state.blast ? BLAST_CLAMP : DOOR_CLAMP,
                    (pose, c) -> BerStats.vertices(state.blast ? blastClamps(c, pose, q, lock) : doorClamps(c, pose, q, lock)));
        }
        if (state.status != DoorLeds.OFF || state.recording != DoorLeds.OFF) {
            int status = state.status;
            int rec = state.recording;
            boolean isBlast = state.blast;
            collector.order(1).submitCustomGeometry(poseStack, LED,
                    (pose, c) -> BerStats.vertices(leds(c, pose, q, isBlast, status, rec)));
        }
        BerStats.stop(t0);
    }

    // ---- Geometry -----------------------------------------------------------------------

    static int slidingPanels(VertexConsumer c, PoseStack.Pose pose, int q, float p, int light) {
        // x holds the edges of the two leaves as x0, x1, x2, x3, and u holds the matching texture
        // columns. Each leaf spans y 0..32 (two blocks) and z 6..10, and a leaf is skipped when
        // drawn rejects its width.
        float[] x = DoorPanelMath.securityPanels(p);
        float[] u = DoorPanelMath.securityPanelUv(p);
        // -1 is 0xFFFFFFFF, opaque white, so the texture colours are not tinted.
        int white = -1;
        int n = 0;
        if (DoorPanelMath.drawn(x[1] - x[0])) {
            n += DoorChestHubRenderers.box(c, pose, q, x[0], 0, 6, x[1], 32, 10,
                    u[0], 0, u[1], 16, white, light);
        }
        if (DoorPanelMath.drawn(x[3] - x[2])) {
            n += DoorChestHubRenderers.box(c, pose, q, x[2], 0, 6, x[3], 32, 10,
                    u[2], 0, u[3], 16, white, light);
        }
        return n;
    }

    /**
     * Draws the four quadrants of the blast door's iris.
     */
    static int irisPanels(VertexConsumer c, PoseStack.Pose pose, int q, float p, int light) {
        // When irisLength fails drawn, all four quadrants are skipped at once.
        if (!DoorPanelMath.drawn(DoorPanelMath.irisLength(p))) {
            return 0;
        }
        int white = -1;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // The two low bits of i step through all four flag combinations. r holds x0, y0, x1,
            // y1 and then u0, v0, u1, v1 in box's argument order, with depth 5..11.
            float[] r = DoorPanelMath.irisQuadrant((i & 1) != 0, (i & 2) != 0, p);
            n += DoorChestHubRenderers.box(c, pose, q, r[0], r[1], 5, r[2], r[3], 11,
                    r[4], r[5], r[6], r[7], white, light);
        }
        return n;
    }

    static int doorClamps(VertexConsumer c, PoseStack.Pose pose, int q, int argb) {
        int n = 0;
        // Four clamp bars, each drawn on both faces of the door.
        float[] bars = {3, 11, 19, 27};
        for (float y : bars) {
            // Bars sit at y 3, 11, 19 and 27, each 2 tall and spanning x 2..14. The plates at 4.9
            // and 11.1 lie just outside the panel depth of 6..10 on either side.
            n += DoorChestHubRenderers.plate(c, pose, q, 2, y, 14, y + 2, 4.9F, argb, 0xF000F0);
            n += DoorChestHubRenderers.plate(c, pose, q, 2, y, 14, y + 2, 11.1F, argb, 0xF000F0);
        }
        return n;
    }

    static int blastClamps(VertexConsumer c, PoseStack.Pose pose, int q, int argb) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            boolean right = (i & 1) != 0;
            boolean top = (i & 2) != 0;
            // Right-hand clamps use negative x to reach into the neighbouring column. For i = 3
            // (right and top) the plate spans x -14..0, y 23..25, and is drawn at 3.9 and 12.1,
            // outside the iris depth of 5..11.
            float x0 = right ? -14 : 0;
            float x1 = right ? 0 : 14;
            float y0 = top ? 23 : 7;
            n += DoorChestHubRenderers.plate(c, pose, q, x0, y0, x1, y0 + 2, 3.9F, argb, 0xF000F0);
            n += DoorChestHubRenderers.plate(c, pose, q, x0, y0, x1, y0 + 2, 12.1F, argb, 0xF000F0);
        }
        return n;
    }

    /**
     * The status and recording LEDs, drawn on both faces of the door.
     */
    static int leds(VertexConsumer c, PoseStack.Pose pose, int q, boolean blast, int status, int rec) {
        // Each LED is a 1x1 plate. The status LED is at sx and the recording LED at rx, and the
        // blast door row sits slightly higher.
        float y0 = blast ? 30.5F : 30.2F;
        float sx = blast ? 10 : 6;
        float rx = blast ? 12 : 9;
        float z = -PROUD;
        int n = 0;
        for (int side = 0; side < 2; side++) {
            // The second pass adds two quarter turns, a half rotation, so the same plates land on
            // the back face.
            int turns = q + 2 * side;
            if (status != DoorLeds.OFF) {
                n += DoorChestHubRenderers.plate(c, pose, turns, sx, y0, sx + 1, y0 + 1, z,
                        SecurityColours.argb(status, 0xFF), 0xF000F0);
            }
            if (rec != DoorLeds.OFF) {
                n += DoorChestHubRenderers.plate(c, pose, turns, rx, y0, rx + 1, y0 + 1, z,
                        SecurityColours.argb(rec, 0xFF), 0xF000F0);
            }
        }
        return n;
    }

    /**
     * A state without the facing property is treated as facing north, so rendering still gets a
     * valid orientation.
     */
    private static Direction facing(BlockState state) {
        return state.hasProperty(AbstractSecurityDoorBlock.FACING)
                ? state.getValue(AbstractSecurityDoorBlock.FACING) : Direction.NORTH;
    }

    private BlockPos[] parts(BlockPos controller, Direction facing) {
        if (!blast) {
            return new BlockPos[]{controller, controller.above()};
        }
        // This is the same counter-clockwise neighbour used by getRenderBoundingBox, so the flash
        // check and the culling box cover the same two columns.
        BlockPos right = controller.relative(facing.getCounterClockWise());
        return new BlockPos[]{controller, right, controller.above(), right.above()};
    }
}
