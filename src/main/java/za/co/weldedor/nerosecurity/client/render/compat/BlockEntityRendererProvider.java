/*
 * Functional interface adding a render state type parameter to the game's renderer provider, with
 * no methods of its own.
 */
package za.co.weldedor.nerosecurity.client.render.compat;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState>
        extends net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> {
}
