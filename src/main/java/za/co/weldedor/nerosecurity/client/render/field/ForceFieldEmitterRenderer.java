/*
 * Draws a force-field emitter's two rotating core shells and an optional overload LED, and plays a
 * throttled hum while the field projects. shouldRender culls by distance. extractRenderState
 * resolves the field state into an angle, a tint, a full-bright flag and an LED phase through
 * EmitterCoreMath, with access-denied flashes overriding the tint, and submit draws from that
 * state alone. The renderer's only mutable state is lastHum, a map keyed by block position that is
 * shared by every emitter this instance draws and is updated only during extraction.
 */
package za.co.weldedor.nerosecurity.client.render.field;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.SecurityColours;
import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.anim.Blink;
import za.co.weldedor.nerosecurity.client.anim.ClientAnim;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * Draws the emitter's two counter-rotating cores, the blinking overload LED and the
 * access-denied pulse, and plays the projection hum. The rotation and tint maths live in
 * {@link EmitterCoreMath}.
 */
public class ForceFieldEmitterRenderer implements BlockEntityRenderer<ForceFieldEmitterBlockEntity, ForceFieldEmitterRenderState> {

    /**
     * Render distance in blocks; tested in {@link #shouldRender}.
     */
    public static final int VIEW_DISTANCE = 48;

    /**
     * Vertices of the two core boxes.
     */
    public static final int CORE_VERTICES = 2 * 3 * 4 * 4;

    /**
     * Vertices of the overload LED.
     */
    public static final int LED_VERTICES = 8;

    /**
     * Minimum ticks between two hums of one emitter.
     */
    public static final int HUM_INTERVAL_TICKS = 80;
    /**
     * Blocks within which the camera hears the hum.
     */
    public static final double HUM_RANGE = 12.0;

    static final Identifier CORE_TEX = SecurityGeometry.blockTexture("force_field_emitter_core");
    static final Identifier WHITE_TEX = SecurityGeometry.blockTexture("security_led");

    /**
     * The block centre in pixels; the rotation pivot.
     */
    static final float[] CENTRE = {8, 8, 8};

    /**
     * Once lastHum holds more than this many keys, each new hum first sweeps out stale entries.
     */
    private static final int HUM_PURGE_SIZE = 64;

    /**
     * Per-emitter hum throttle; stale entries are purged once it holds more than
     * {@link #HUM_PURGE_SIZE} keys.
     */
    private final Map<Long, Long> lastHum = new HashMap<>();

    @Override
    public ForceFieldEmitterRenderState createRenderState() {
        return new ForceFieldEmitterRenderState();
    }

    // ---- Bounded rendering -----------------------------------------------------------

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public AABB getRenderBoundingBox(ForceFieldEmitterBlockEntity blockEntity) {
        // A single-block box; inflated by 48, the test accepts a camera up to 48 blocks away on
        // each axis.
        return new AABB(blockEntity.getBlockPos());
    }

    @Override
    public boolean shouldRender(ForceFieldEmitterBlockEntity blockEntity, Vec3 cameraPos) {
        if (getRenderBoundingBox(blockEntity).inflate(getViewDistance()).contains(cameraPos)) {
            return true;
        }
        BerStats.culled();
        return false;
    }

    // ---- Tick-and-extract ------------------------------------------------------------

    @Override
    public void extractRenderState(ForceFieldEmitterBlockEntity blockEntity, ForceFieldEmitterRenderState state,
                                   float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);
        // Without a level, time is 0, so the angle and blink phases are computed at tick 0.
        long now = blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime();
        BerStats.frame(now, partialTick);
        long t0 = BerStats.start();

        BlockState blockState = blockEntity.getBlockState();
        // Without a facing there is nothing to draw.
        state.valid = blockState.hasProperty(ForceFieldEmitterBlock.FACING);
        // The other fields keep last frame's values here, but submit checks valid first and never
        // reads them.
        if (!state.valid) {
            BerStats.culled();
            BerStats.stop(t0);
            return;
        }

        boolean animate = ClientAnim.animationsEnabled();
        FieldState field = blockEntity.renderState();
        state.facing = blockState.getValue(ForceFieldEmitterBlock.FACING);
        // For example, PROJECTING in bucket 2 turns at 120 degrees per second; at tick 30 with
        // partial 0.5 that gives 120 / 20 × 30.5 = 183 degrees.
        state.angle = EmitterCoreMath.angle(
                EmitterCoreMath.degreesPerSecond(field, blockEntity.renderDrawBucket()), now, partialTick, animate);

        int stateTint = EmitterCoreMath.tint(field, blockEntity.renderLockdown(), now, animate);
        BlockPos pos = blockEntity.getBlockPos();
        boolean flashing = ClientDeviceFeedback.flashing(pos, now);
        boolean flashOn = flashing && ClientDeviceFeedback.flashOn(pos, now, partialTick);
        // A denial flash replaces the state tint with red on its on phase and dark otherwise.
        state.tint = EmitterCoreMath.denyTint(stateTint, flashing, flashOn, animate);
        // While a denial flashes, the core is full-bright only on the red phase.
        state.lit = flashing ? state.tint == 0xE04545 : EmitterCoreMath.lit(field, state.tint);
        // The LED follows the Blink.warning phase and is held on when animation is disabled.
        state.overloadLed = field == FieldState.OVERLOADED && (!animate || Blink.warning(now));

        if (field == FieldState.PROJECTING) {
            // The hum is driven from extraction, so it is only attempted for emitters that passed
            // shouldRender.
            hum(pos, now, cameraPos);
        }
        BerStats.stop(t0);
    }

    private void hum(BlockPos pos, long now, Vec3 cameraPos) {
        // This compares squared distances from the block centre, so the hum is limited to 12
        // blocks; a null camera plays nothing.
        if (cameraPos == null || cameraPos.distanceToSqr(Vec3.atCenterOf(pos)) > HUM_RANGE * HUM_RANGE) {
            return;
        }
        long key = pos.asLong();
        Long last = this.lastHum.get(key);
        // The first sighting stores a back-dated time and stays silent. With floorMod(key, 80) =
        // 30 at tick 1000, it stores 970, and the first hum comes at tick 1050.
        if (last == null) {
            // Stagger first sights across the interval so a freshly loaded hall doesn't
            // hum in unison.
            this.lastHum.put(key, now - Math.floorMod(key, HUM_INTERVAL_TICKS));
            return;
        }
        // A clock that went backwards plays at once.
        if (now >= last && now - last < HUM_INTERVAL_TICKS) {
            return;
        }
        // The sweep drops entries older than 320 ticks or dated in the future. It may drop this
        // key too, which the next line writes back.
        if (this.lastHum.size() > HUM_PURGE_SIZE) {
            this.lastHum.values().removeIf(t -> now - t > HUM_INTERVAL_TICKS * 4L || t > now);
        }
        this.lastHum.put(key, now);
        try {
            // The sound plays in the client's own level at the emitter, with no distance delay.
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                SecuritySounds hum = SecuritySounds.FIELD_HUM;
                level.playLocalSound(pos, hum.event(), SoundSource.BLOCKS, hum.volume(), hum.pitch(), false);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Sound playback is best-effort.
        }
    }

    @Override
    public void submit(ForceFieldEmitterRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraState) {
        // Invalid states were already counted as culled during extraction, so no count is added
        // here.
        if (!state.valid) {
            return;
        }
        long t0 = BerStats.start();
        BerStats.submitted();
        Direction f = state.facing;
        float angle = state.angle;
        int argb = SecurityColours.argb(state.tint, 0xFF);
        // 0xF000F0 is full-bright packed light; otherwise the block's own light from extraction is
        // used.
        int light = state.lit ? 0xF000F0 : state.lightCoords;
        collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(CORE_TEX), (pose, c) -> {
            // Two counter-rotating shells.
            SensorFieldRenderers.Frame.box(c, pose, f, 6, 6, 6, 10, 10, 10, CENTRE, 0, 0, angle,
                    1f, 0f, 0f, 1f, 1f, argb, light);
            // The second shell differs only in its fixed 45 and 45 arguments, its negated
            // half-speed angle and 0.8 in place of 1.
            SensorFieldRenderers.Frame.box(c, pose, f, 6, 6, 6, 10, 10, 10, CENTRE, 45, 45, -angle * 0.5F,
                    0.8f, 0f, 0f, 1f, 1f, argb, light);
        });
        // Vertex counts come from constants rather than from the draw calls: 96 for the cores,
        // plus 8 when the LED is drawn.
        int vertices = CORE_VERTICES;
        if (state.overloadLed) {
            // The overload LED, just in front of the core.
            int led = SecurityColours.argb(0xE04545, 0xFF);
            // A small quad at x 7..9, y 13..13.5 and depth 5.95, always at full brightness.
            collector.order(1).submitCustomGeometry(poseStack, SecurityGeometry.emissive(WHITE_TEX),
                    (pose, c) -> SensorFieldRenderers.Frame.quadZ(c, pose, f, 7, 13, 9, 13.5F, 5.95F, CENTRE, 0, 0, 0, 0.4f, 0.4f, 0.6f, 0.6f, led, 0xF000F0));
            vertices += LED_VERTICES;
        }
        BerStats.vertices(vertices);
        BerStats.stop(t0);
    }
}
