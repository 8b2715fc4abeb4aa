package za.co.weldedor.nerosecurity.client.render.field;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/**
 * Everything {@link ForceFieldEmitterRenderer#submit} draws: the facing, the core's roll,
 * the core tint and the overload LED's blink state.
 */
public class ForceFieldEmitterRenderState extends BlockEntityRenderState {

    /**
     * Whether the block state has a facing; nothing is drawn otherwise.
     */
    public boolean valid;

    /**
     * Stays NORTH when valid is false; submit draws nothing in that case.
     */
    public Direction facing = Direction.NORTH;

    /**
     * The core's roll in degrees this frame; 0 with animation off.
     */
    public float angle;

    /**
     * The cores' tint this frame, blink already folded in.
     */
    public int tint;

    /**
     * Whether the cores draw at full brightness instead of ambient light.
     */
    public boolean lit;

    /**
     * Whether the overload LED burns bright this frame.
     */
    public boolean overloadLed;
}
