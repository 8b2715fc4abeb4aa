/*
 * Draws the laser beam for an armed grid node, in two phases. extractRenderState reads the node's
 * blockstate, its beam partner and its last trip stamp, and turns them into a LaserBeamRenderState
 * using LaserBeamMath. submit then reads only that snapshot and emits the glow, the core and the
 * trip ring. The active flag is the link between the two phases: submit draws nothing unless the
 * last extraction reached its end. shouldRender culls against the same beam box that LaserBeamMath
 * computes, grown by the view distance.
 */
package za.co.weldedor.nerosecurity.client.render.laser;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlock;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;

/**
 * The beam itself: an armed grid node draws its half of the beam toward its partner,
 * a glow plus a core. During a trip the core strobes white and a red ring lights on
 * the node's face.
 *
 * <p>Trip feedback writes no blockstate — it reads the trip's game-time stamp on the
 * node block entity.
 */
public class LaserBeamRenderer implements BlockEntityRenderer<LaserGridNodeBlockEntity, LaserBeamRenderState> {

    /**
     * Added on every axis to the beam's box, not to the node's own block box, so a long beam stays
     * drawn while the camera is near its middle even if the node is far away.
     */
    public static final int VIEW_DISTANCE = 64;

    /**
     * Passed to quadBetween as the width sizes of the red core and the glow, in blocks: 0.0625 is
     * one model pixel and 0.1875 is three.
     */
    public static final float CORE_HALF = 0.0625f;
    public static final float GLOW_HALF = 0.1875f;

    /** Vertex count reported for the beam. */
    public static final int BEAM_VERTICES = 32;
    /** Vertex count reported for the trip ring. */
    public static final int RING_VERTICES = 32;

    /**
     * The beam texture is scrolled along u. The LED texture is only sampled in a small 0.4 to 0.6
     * window, for the white core and the ring.
     */
    static final Identifier BEAM_TEX = SecurityGeometry.blockTexture("laser_beam");
    static final Identifier WHITE_TEX = SecurityGeometry.blockTexture("security_led");

    /** Depth of the trip ring on the node's face. */
    private static final float RING_Z = 1.9f;

    /** The ring's nominal pivot — {@code SensorFieldRenderers.Frame.quadZ} needs one to call. */
    private static final float[] NO_PIVOT = { 8, 8, 8 };

    @Override
    public LaserBeamRenderState createRenderState() {
        return new LaserBeamRenderState();
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(LaserGridNodeBlockEntity be) {
        BlockState state = be.getBlockState();
        // A missing facing property is passed on as null, which makes LaserBeamMath.box fall back
        // to the node's own block box.
        Direction facing = state.hasProperty(LaserGridNodeBlock.FACING)
                ? state.getValue(LaserGridNodeBlock.FACING) : null;
        return LaserBeamMath.box(be.getBlockPos(), facing, be.beamPartner());
    }

    @Override
    public boolean shouldRender(LaserGridNodeBlockEntity be, Vec3 cameraPos) {
        if (getRenderBoundingBox(be).inflate(getViewDistance()).contains(cameraPos)) {
            return true;
        }
        BerStats.culled();
        return false;
    }

    @Override
    public void extractRenderState(LaserGridNodeBlockEntity be, LaserBeamRenderState s, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The base extraction runs first, so the common fields are filled even when this method
        // returns early below.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();

        // Cleared before any early return, so a disarmed node, a node without a partner or a node
        // without a facing leaves submit with nothing to draw.
        s.active = false;
        BlockState state = be.getBlockState();
        BlockPos partner = be.beamPartner();
        boolean armed = state.hasProperty(LaserGridNodeBlock.ARMED)
                && state.getValue(LaserGridNodeBlock.ARMED);
        if (!armed || partner == null || !state.hasProperty(LaserGridNodeBlock.FACING)) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }
        boolean animate = ClientAnim.animationsEnabled();

        BlockPos pos = be.getBlockPos();
        s.facing = state.getValue(LaserGridNodeBlock.FACING);
        // Offsets are the partner's position minus this node's position; a partner four blocks
        // north gives (0, 0, -4). The segment stops at the midpoint between the two lenses, so two
        // partnered nodes each draw one half and the halves meet.
        float[] seg = LaserBeamMath.halfSegment(s.facing,
                partner.getX() - pos.getX(), partner.getY() - pos.getY(), partner.getZ() - pos.getZ());
        s.fromX = seg[0];
        s.fromY = seg[1];
        s.fromZ = seg[2];
        s.toX = seg[3];
        s.toY = seg[4];
        s.toZ = seg[5];

        s.pulse = LaserBeamMath.pulse(now, partialTick, animate);
        s.uStart = LaserBeamMath.uStart(now, partialTick, animate);

        long lastTrip = be.lastTripGameTime();
        // trip stays true for 40 ticks after the stamp. white also needs animations on and strobes
        // within that window. For example, at 7 ticks, floor(7 / 5) = 1, so the phase is 7 - 5 =
        // 2, which is below 2.5, so the core is white.
        s.trip = LaserBeamMath.tripping(lastTrip, now, partialTick);
        s.white = LaserBeamMath.tripWhite(lastTrip, now, partialTick, animate);
        s.active = true;
        BerStats.stop(t0);
    }

    @Override
    public void submit(LaserBeamRenderState s, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState cameraState) {
        // Returns before the timing starts, so inactive nodes add nothing to the submit stats.
        if (!s.active) return;
        long t0 = BerStats.start();
        BerStats.submitted();
        float ax = s.fromX, ay = s.fromY, az = s.fromZ;
        float bx = s.toX, by = s.toY, bz = s.toZ;
        float u = s.uStart;
        int light = 15728880;
        // The glow alpha follows the pulse, from 0.25 when the pulse is 0 up to 0.4 when it is 1.
        int glow = SecurityColours.argb(16747146,
                0.25f + 0.15f * s.pulse);
        boolean white = s.white;
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(BEAM_TEX), (pose, c) -> {
            SecurityGeometry.quadBetween(c, pose, ax, ay, az, bx, by, bz,
                    GLOW_HALF, u, 0.5f, glow, light);
            // While strobing, the red core is left out here and replaced by the white one below.
            // The white core needs the LED texture, so it goes in its own submission.
            if (!white) {
                SecurityGeometry.quadBetween(c, pose, ax, ay, az, bx, by, bz,
                        CORE_HALF, u, 0.5f, SecurityColours.argb(16726843, 0.9f), light);
            }
        });
        if (white) {
            // A colour of -1 has every ARGB bit set, which is opaque white. u starts at 0.4 with a
            // span of 0.2, so it stays inside the LED texture's window and does not scroll.
            collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(WHITE_TEX), (pose, c) ->
                    SecurityGeometry.quadBetween(c, pose, ax, ay, az, bx, by, bz,
                            CORE_HALF, 0.4f, 0.2f, -1, light));
        }
        // Reported counts are the fixed constants, not counted from the quads actually emitted.
        int vertices = BEAM_VERTICES;

        // Trip ring — one red square ring on the node's face while the trip lasts.
        if (s.trip) {
            Direction facing = s.facing;
            int ring = SecurityColours.argb(14697797, 0xFF);
            collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(WHITE_TEX), (pose, c) ->
                    drawRing(c, pose, facing, ring, light));
            vertices += RING_VERTICES;
        }
        BerStats.vertices(vertices);
        BerStats.stop(t0);
    }

    /**
     * A square ring on the facing's plane, built from four strips: 9x9 px outer
     * square, 1 px wide.
     */
    private static void drawRing(VertexConsumer c, PoseStack.Pose pose, Direction facing, int argb, int light) {
        // The hole runs from 4.5 to 11.5 inside the outer bounds of 3.5 to 12.5, so each strip is
        // 12.5 - 11.5 = 1 px wide and the hole is 7 px across.
        final float lo = 3.5f;
        final float hi = 12.5f;
        final float holeLo = 4.5f;
        final float holeHi = 11.5f;

        // The top and bottom strips span the full width. The side strips fill only between holeLo
        // and holeHi, so corners are not drawn twice.
        SensorFieldRenderers.Frame.quadZ(c, pose, facing, lo, holeHi, hi, hi, RING_Z, NO_PIVOT, 0, 0, 0, 0.4f, 0.4f, 0.6f, 0.6f, argb, light);
        // All four strips share the same depth, pivot and UV window, so they differ only in their
        // rectangle on the face.
        SensorFieldRenderers.Frame.quadZ(c, pose, facing, lo, lo, hi, holeLo, RING_Z, NO_PIVOT, 0, 0, 0, 0.4f, 0.4f, 0.6f, 0.6f, argb, light);
        SensorFieldRenderers.Frame.quadZ(c, pose, facing, lo, holeLo, holeLo, holeHi, RING_Z, NO_PIVOT, 0, 0, 0, 0.4f, 0.4f, 0.6f, 0.6f, argb, light);
        SensorFieldRenderers.Frame.quadZ(c, pose, facing, holeHi, holeLo, hi, holeHi, RING_Z, NO_PIVOT, 0, 0, 0, 0.4f, 0.4f, 0.6f, 0.6f, argb, light);
    }
}
