// Stand-in for NeroLandCore's FabricEnergyLookup: the Fabric block lookup of energy storages.
package za.co.weldedor.nerolandcore.platform;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.minecraft.core.Direction;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class FabricEnergyLookup {
    /** Energy storages by block, asked with the side they are reached through (null: no side). */
    public static final BlockApiLookup<NeroEnergyStorage, Direction> ENERGY = new BlockApiLookup<>();

    private FabricEnergyLookup() {
    }
}
