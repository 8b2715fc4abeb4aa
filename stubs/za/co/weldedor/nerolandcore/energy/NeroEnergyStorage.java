// Stand-in for NeroLandCore's NeroEnergyStorage: the loader-neutral energy buffer interface.
package za.co.weldedor.nerolandcore.energy;

public interface NeroEnergyStorage {

    long getAmount();

    long getCapacity();

    /** Adds up to {@code max}; returns how much was (or, when simulating, would be) accepted. */
    long insert(long max, boolean simulate);

    /** Removes up to {@code max}; returns how much was (or, when simulating, would be) removed. */
    long extract(long max, boolean simulate);
}
