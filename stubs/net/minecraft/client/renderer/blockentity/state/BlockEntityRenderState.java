// Stand-in for Minecraft's BlockEntityRenderState: the per-frame data extracted for one block entity.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The fields every block-entity render state shares; renderers extend it with their own. Filled by
 * {@code BlockEntityRenderer.extractRenderState} and read by its {@code submit}.
 */
public class BlockEntityRenderState {
    /** Full block and sky light, packed. */
    public static final int FULL_BRIGHT = 0xF000F0;

    public @Nullable BlockPos blockPos;
    public @Nullable BlockState blockState;
    public @Nullable BlockEntityType<?> blockEntityType;
    /** Packed light at the block (block light low 16 bits, sky light high 16 bits). */
    public int lightCoords = FULL_BRIGHT;
    /** The break overlay while a player mines the block, else null. */
    public @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress;
}
