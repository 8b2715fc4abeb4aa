package za.co.weldedor.nerosecurity.energy;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerosecurity.block.field.ForceFieldEmitterBlockEntity;

/**
 * World-to-energy binding for a Force Field Emitter.
 */
public final class FieldEnergyAccess {

    private FieldEnergyAccess() {}

    /**
     * The input-only energy view for {@code emitter}, or {@code null} for an absent
     * or removed emitter.
     */
    @Nullable
    public static NeroEnergyStorage of(@Nullable ForceFieldEmitterBlockEntity emitter, @Nullable Direction side) {
        // Same rule as doors: a null or removed emitter yields null, and no face allows output.
        if (emitter == null || emitter.isRemoved()) {
            return null;
        }
        return InputOnlyEnergy.externalView(emitter.getEnergy(), side);
    }
}
