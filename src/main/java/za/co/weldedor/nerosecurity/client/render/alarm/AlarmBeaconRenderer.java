package za.co.weldedor.nerosecurity.client.render.alarm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerosecurity.block.alarm.AlarmBlock;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;

/**
 * Renders the Alarm beacon (NeroSecurity): two opposite roof blades spinning
 * about the block's vertical centre axis plus a warning-column prism rising above
 * the block, both drawn only while the alarm is active. Blades and column share
 * one warning colour; the blades use a fixed alpha, the column a softly pulsing
 * one. Both are submitted through {@link SecurityGeometry#emissive}.
 *
 * <p>BlockEntityRenderState hooks: {@code createRenderState}, {@code submit},
 * {@code extractRenderState}. The game time is read from
 * {@code be.getLevel().getGameTime()}, falling back to 0 without a level.
 */
public class AlarmBeaconRenderer implements BlockEntityRenderer<AlarmBlockEntity, AlarmBeaconRenderState> {

    /** Camera cull distance. */
    public static final int VIEW_DISTANCE = 64;

    /** Vertices reported per active frame. */
    public static final int VERTICES = 3 * 16;

    static final Identifier BLADE_TEX = SecurityGeometry.blockTexture("alarm_blade");
    static final Identifier WHITE_TEX = SecurityGeometry.blockTexture("security_led");

    @Override
    public AlarmBeaconRenderState createRenderState() {
        return new AlarmBeaconRenderState();
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(AlarmBlockEntity be) {
        // The top must reach COLUMN_Y0 + COLUMN_HEIGHT, the same y1 that drawColumn uses, or the
        // column gets culled while still on screen.
        BlockPos p = be.getBlockPos();
        // The warning column rises well above the base block.
        return new AABB(p.getX(), p.getY(), p.getZ(),
                p.getX() + 1, p.getY() + AlarmBeaconMath.COLUMN_Y0 + AlarmBeaconMath.COLUMN_HEIGHT, p.getZ() + 1);
    }

    /** Renders only within view distance of the render box; otherwise tallies the cull. */
    @Override
    public boolean shouldRender(AlarmBlockEntity be, Vec3 cameraPos) {
        // The inflate applies 64 blocks on every axis, so this is a box test rather than a
        // spherical distance. It is rebuilt from the block position on every call.
        if (getRenderBoundingBox(be).inflate(getViewDistance()).contains(cameraPos)) {
            return true;
        }
        BerStats.culled();
        return false;
    }

    @Override
    public void extractRenderState(AlarmBlockEntity be, AlarmBeaconRenderState s, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        var level = be.getLevel();
        // Without a level the time is 0, so the blade and column fall back to their first-frame
        // values, offset only by partialTick.
        long now = level == null ? 0L : level.getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();

        BlockState state = be.getBlockState();
        // getValue needs the state to carry ACTIVE, so the hasProperty check runs first. A state
        // without the property is treated as inactive.
        s.active = state.hasProperty(AlarmBlock.ACTIVE) && state.getValue(AlarmBlock.ACTIVE);
        // When inactive, angle and columnAlpha keep whatever the reused state last held. Submit
        // returns before reading them. stop(t0) still closes the timing opened above.
        if (!s.active) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }
        // The flag is read once so the blade and column agree on frozen or animated within one
        // frame.
        boolean animate = ClientAnim.animationsEnabled();
        s.angle = AlarmBeaconMath.bladeAngle(now, partialTick, animate);
        s.columnAlpha = AlarmBeaconMath.columnAlpha(now, partialTick, animate);
        BerStats.stop(t0);
    }

    @Override
    public void submit(AlarmBeaconRenderState s, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState cameraState) {
        if (!s.active) {
            return;
        }
        long t0 = BerStats.start();
        BerStats.submitted();
        float angle = s.angle;
        // ARGB warning red: fixed alpha for the blades, pulsing alpha for the column.
        int blade = SecurityColours.argb(0xE04545, 0.7F);
        int column = SecurityColours.argb(0xE04545, s.columnAlpha);
        // 15728880 is full-bright packed light, so the blades and column ignore the surrounding
        // block light.
        int light = 15728880;

        // Roof blades: two opposite emissive arms spinning about Y.
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(BLADE_TEX),
                (pose, c) -> {
                    drawBlade(c, pose, angle, blade, light);
                    // angle + 180 can exceed 360. bladeTip only takes cos/sin of it, so no wrap is
                    // needed.
                    drawBlade(c, pose, angle + 180F, blade, light);
                });

        // Warning column: an emissive prism tinted by the pulsing alpha.
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(WHITE_TEX),
                (pose, c) -> drawColumn(c, pose, column, light));

        // The fixed VERTICES constant is reported, not a count taken from the emitters.
        BerStats.vertices(VERTICES);
        BerStats.stop(t0);
    }

    /** One roof blade arm \u2014 a thin vertical quad from the hub to a tip rotated
     *  {@code degrees} around the block's vertical centre axis, in a flat tint. */
    private static void drawBlade(VertexConsumer c, PoseStack.Pose pose, float degrees, int argb, int light) {
        float[] tip = AlarmBeaconMath.bladeTip(degrees);
        // Hub and tip are stored in 1/16 units and divided to block units here. Example: at angle
        // 0 the tip is x = 11.5/16 ≈ 0.72 and the hub x = 0.5.
        float hx = AlarmBeaconMath.HUB_X / 16F;
        float hz = AlarmBeaconMath.HUB_Z / 16F;
        float tx = tip[0] / 16F;
        float tz = tip[1] / 16F;
        float y0 = AlarmBeaconMath.BLADE_Y0 / 16F;
        float y1 = AlarmBeaconMath.BLADE_Y1 / 16F;
        // Hub centre to tip, spanning y0 to y1.
        SecurityGeometry.quad(c, pose, hx, y1, hz, tx, y1, tz, tx, y0, tz, hx, y0, hz,
                0F, 0F, 1F, 1F, argb, light);
    }

    /** The open-top warning-column prism: four side faces tinted by one colour/alpha. */
    private static void drawColumn(VertexConsumer c, PoseStack.Pose pose, int argb, int light) {
        // lo and hi are 0.25 and 0.75, a half-block-wide column centred on the block.
        float lo = 0.5F - AlarmBeaconMath.COLUMN_HALF;
        float hi = 0.5F + AlarmBeaconMath.COLUMN_HALF;
        float y0 = AlarmBeaconMath.COLUMN_Y0;
        float y1 = y0 + AlarmBeaconMath.COLUMN_HEIGHT;
        // u 0.4..0.6 samples the centre fifth of the texture on every face.
        float u0 = 6.4F / 16F;
        float u1 = 9.6F / 16F;
        // north (-Z)
        SecurityGeometry.face(c, pose, 0F, 0F, -1F, hi, y1, lo, lo, y1, lo, lo, y0, lo, hi, y0, lo,
                u0, u0, u1, u1, argb, light);
        // south
        SecurityGeometry.face(c, pose, 0F, 0F, 1F, lo, y1, hi, hi, y1, hi, hi, y0, hi, lo, y0, hi,
                u0, u0, u1, u1, argb, light);
        // west
        SecurityGeometry.face(c, pose, -1F, 0F, 0F, lo, y1, lo, lo, y1, hi, lo, y0, hi, lo, y0, lo,
                u0, u0, u1, u1, argb, light);
        // east
        SecurityGeometry.face(c, pose, 1F, 0F, 0F, hi, y1, hi, hi, y1, lo, hi, y0, lo, hi, y0, hi,
                u0, u0, u1, u1, argb, light);
    }
}
