// Stand-in for NeroLandCore's ForgeEnergyLookup: the Forge capability of energy storages.
package za.co.weldedor.nerolandcore.platform;

import net.minecraftforge.common.capabilities.Capability;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class ForgeEnergyLookup {
    /** Energy storages offered through Forge capabilities; providers compare against it by identity. */
    public static final Capability<NeroEnergyStorage> ENERGY = new Capability<>("nerolandcore:energy");

    private ForgeEnergyLookup() {
    }
}
