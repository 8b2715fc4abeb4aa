package za.co.weldedor.nerosecurity.client.render.alarm;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * The extracted, per-frame data the Alarm beacon's
 * {@link za.co.weldedor.nerosecurity.client.render.alarm.AlarmBeaconRenderer}
 * renders from. Dependency-free of live block state: only the active flag,
 * blade angle and column alpha are extracted.
 */
public class AlarmBeaconRenderState extends BlockEntityRenderState {
    /** Whether the alarm block is in its active state; nothing renders otherwise. */
    public boolean active;
    /** Roof-blade yaw in degrees, animation-gated in the renderer's extractRenderState. */
    public float angle;
    /** Warning-column alpha, animation-gated in the renderer's extractRenderState. */
    public float columnAlpha;
}
