// Stand-in for NeoForge's RegisterCapabilitiesEvent: where mods attach capability providers to blocks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus once the registries are complete. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /** {@code provider} answers for every block entity of {@code type}. */
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(null, type,
                (level, pos, state, blockEntity, context) -> provider.getCapability((BE) blockEntity, context));
    }

    /** {@code provider} answers for these blocks, whatever block entity they have. */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
            Block... blocks) {
        for (Block block : blocks) {
            capability.register(block, null, provider);
        }
    }
}
