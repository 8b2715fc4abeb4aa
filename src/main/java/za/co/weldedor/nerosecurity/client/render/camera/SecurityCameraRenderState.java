package za.co.weldedor.nerosecurity.client.render.camera;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * The extracted, per-frame data the security camera's
 * {@link za.co.weldedor.nerosecurity.client.render.camera.SecurityCameraRenderer}
 * renders from (NeroSecurity). Dependency-free of live block state: only the
 * facing, the camera-tilt degrees, the derived LED flag and its colour are
 * extracted.
 */
public class SecurityCameraRenderState extends BlockEntityRenderState {
    /** Whether the camera state carries FACING and may emit geometry. A state
     *  without FACING is treated as culled. */
    public boolean valid;
    /** Resolved mounting facing, so the renderer can pick the correct
     *  device-local to world axis rotation. */
    public Direction facing = Direction.NORTH;
    /** Camera-tilt pose (local Euler degrees), computed in the renderer's extractRenderState:
     *  a resting sweep blended toward a clamped look-at pose by an eased weight. */
    public float xDeg;
    /**
     * xDeg, yDeg and zDeg hold pose[0..2] from CameraTilt.pose. The sweep writes -pan into yDeg on
     * wall mounts and pan into zDeg on floor or ceiling mounts. The look writes pitch into xDeg
     * and yaw into yDeg.
     */
    public float yDeg;
    public float zDeg;
    /** Derived: the lens LED should render (feedback flash, or armed <b>and</b>
     *  in the recording blink half, or armed with animations off). */
    public boolean ledOn;
    /** LED colour (RGB). Recording red normally; the device-feedback flash
     *  uses its own colour. */
    public int ledColour;
}
