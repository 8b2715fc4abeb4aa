// Stand-in for NeroLandCore's SideGating: wraps a buffer so a face's mode limits what passes.
package za.co.weldedor.nerolandcore.sideconfig;

import java.util.function.Supplier;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;

public final class SideGating {

    private SideGating() {
    }

    /** A view of {@code buffer} that accepts energy only while the mode takes input and gives it only while it outputs. */
    public static NeroEnergyStorage energy(NeroEnergyStorage buffer, Supplier<SideMode> mode) {
        return new NeroEnergyStorage() {
            @Override
            public long getAmount() {
                return buffer.getAmount();
            }

            @Override
            public long getCapacity() {
                return buffer.getCapacity();
            }

            @Override
            public long insert(long max, boolean simulate) {
                SideMode current = mode.get();
                return current != null && current.allowsInput() ? buffer.insert(max, simulate) : 0L;
            }

            @Override
            public long extract(long max, boolean simulate) {
                SideMode current = mode.get();
                return current != null && current.allowsOutput() ? buffer.extract(max, simulate) : 0L;
            }
        };
    }
}
