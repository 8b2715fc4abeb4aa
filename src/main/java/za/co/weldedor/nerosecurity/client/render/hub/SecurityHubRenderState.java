package za.co.weldedor.nerosecurity.client.render.hub;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * Frame snapshot for the Security Hub dynamic overlay: the recording lens and the
 * edge strip, resolved in extraction so the submit call only draws.
 */
public class SecurityHubRenderState extends BlockEntityRenderState {
    /** Facing as quarter-turns, as given by {@code DoorChestHubRenderers.quarterTurns}. */
    public int quarterTurns;
    /** Blinking-lens argb, or {@code -1} for a fixed-off lens. */
    public int recording = -1;
    /** Edge-strip argb (device-feedback flash or lockdown), or {@code -1} off. */
    public int strip = -1;
}
