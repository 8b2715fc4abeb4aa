// Stand-in for Forge's ICapabilityProvider: something that answers capability queries.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

public interface ICapabilityProvider {
    /** What this offers of {@code cap} through {@code side} (null: no particular side); empty when nothing. */
    <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side);
}
