package za.co.weldedor.nerosecurity.client.render.door;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * Render state for the security door: the extract pass reads the block entity and
 * fills this; the submit pass emits from it.
 */
public class SecurityDoorRenderState extends BlockEntityRenderState {

    /** Horizontal quarter-turns, from the blockstate facing. */
    public int quarterTurns;

    /** Whether this is a blast door. */
    public boolean blast;

    /** Whether the panels are drawn. */
    public boolean panels;

    /** The open progress; the curve is applied at emit time. */
    public float progress;

    /** Whether the door is sealed (lockdown). */
    public boolean sealed;

    /** Status LED colour, or {@link DoorLeds#OFF}. */
    public int status = DoorLeds.OFF;

    /** The recording LED colour, or {@link DoorLeds#OFF}. */
    public int recording = DoorLeds.OFF;
}
