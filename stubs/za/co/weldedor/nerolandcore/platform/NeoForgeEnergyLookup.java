// Stand-in for NeroLandCore's NeoForgeEnergyLookup: the NeoForge block capability of energy storages.
package za.co.weldedor.nerolandcore.platform;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class NeoForgeEnergyLookup {
    /** Energy storages by block, asked with the side they are reached through (null: no side). */
    public static final BlockCapability<NeroEnergyStorage, @Nullable Direction> ENERGY =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("nerolandcore", "energy"), NeroEnergyStorage.class);

    private NeoForgeEnergyLookup() {
    }
}
