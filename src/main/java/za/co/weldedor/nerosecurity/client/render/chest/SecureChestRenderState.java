package za.co.weldedor.nerosecurity.client.render.chest;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import za.co.weldedor.nerosecurity.client.render.door.DoorLeds;

/**
 * Render state for the secure chest: facing, the lid's pose and the light colours,
 * extracted from the block entity and submitted later.
 */
public class SecureChestRenderState extends BlockEntityRenderState {

    /** Horizontal quarter-turns, from the blockstate facing. */
    public int quarterTurns;

    /** Lid hinge angle in degrees (0 closed .. 90 open) — see {@link LidMath}. */
    public float lidDegrees;

    /** Latch plate tint (RGB, no alpha). */
    public int plate;

    /** Face LED tint (RGB, no alpha); {@link DoorLeds#OFF} = dark. */
    public int led = DoorLeds.OFF;
}
