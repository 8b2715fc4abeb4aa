/*
 * Static-only helper: of() returns null for a missing or removed node, otherwise the side-specific
 * view that InputOnlyEnergy builds over the node's storage.
 */
package za.co.weldedor.nerosecurity.block.laser;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerosecurity.energy.InputOnlyEnergy;

/**
 * Exposes a node's energy storage to external callers as an input-only view.
 */
public final class LaserEnergyAccess {
    private LaserEnergyAccess() {
    }

    @Nullable
    public static NeroEnergyStorage of(@Nullable LaserGridNodeBlockEntity node, @Nullable Direction side) {
        // A removed node yields null, so a caller holding a stale reference gets no storage.
        if (node == null || node.isRemoved()) {
            return null;
        }
        return InputOnlyEnergy.externalView(node.getEnergy(), side);
    }
}
