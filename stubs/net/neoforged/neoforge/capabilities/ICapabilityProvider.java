// Stand-in for NeoForge's ICapabilityProvider: makes the capability of one object (here a block entity).
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /** The capability of {@code object} for {@code context}, or null when it offers none. */
    @Nullable
    T getCapability(O object, C context);
}
