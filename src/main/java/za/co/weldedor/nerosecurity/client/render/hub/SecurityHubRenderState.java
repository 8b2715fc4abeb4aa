package za.co.weldedor.nerosecurity.client.render.hub;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import za.co.weldedor.nerosecurity.client.render.door.DoorLeds;

/**
 * Frame snapshot for the Security Hub dynamic overlay: the recording lens and the
 * edge strip, resolved in extraction so the submit call only draws.
 */
public class SecurityHubRenderState extends BlockEntityRenderState {
    /** Facing as quarter-turns, as given by {@code DoorChestHubRenderers.quarterTurns}. */
    public int quarterTurns;
    /** Blinking-lens colour (RGB), or {@link DoorLeds#OFF} for a fixed-off lens. */
    public int recording = DoorLeds.OFF;
    /** Edge-strip colour (RGB; device-feedback flash or lockdown), or {@link DoorLeds#OFF} off. */
    public int strip = DoorLeds.OFF;
}
