package za.co.weldedor.nerosecurity.client.render.laser;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * Frame snapshot for the beam BER. Endpoints are block-relative and may lie outside
 * the node's own block.
 */
public class LaserBeamRenderState extends BlockEntityRenderState {
    /**
     * Reset at the start of every extraction. While it is false, submit draws nothing and the
     * other fields may hold an earlier frame's values.
     */
    public boolean active;

    // Node facing, used to orient the trip ring.
    public Direction facing = Direction.NORTH;

    // Half-beam endpoints: this node's lens to the midpoint toward the partner.
    public float fromX;
    public float fromY;
    public float fromZ;
    public float toX;
    public float toY;
    public float toZ;

    /** Idle pulse envelope scaling the glow's alpha, 0–1. */
    public float pulse;

    /** Texture offset along the beam's {@code u} span, 0–0.5. */
    public float uStart;

    /** Beam is mid-trip this frame; the trip ring is drawn. */
    public boolean trip;

    /** Trip strobe: the beam core is drawn white this frame. */
    public boolean white;
}
