package za.co.weldedor.nerosecurity.energy;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerolandcore.sideconfig.SideConfig;

/**
 * Adapter methods for the security door's input-only energy policy.
 *
 * <p>The implementation is owned by {@link InputOnlyEnergy}.
 */
public final class DoorEnergyRules {

    private DoorEnergyRules() {}

    /** A fresh input-only side configuration. */
    public static SideConfig sideConfig() {
        // Doors share InputOnlyEnergy's policy, so a change there changes door behaviour too.
        return InputOnlyEnergy.sideConfig();
    }

    /** Re-asserts the policy on a possibly restored config and reports changes. */
    public static boolean enforceInputOnly(SideConfig config) {
        // True means the config was modified; false covers a null config or one already
        // input-only.
        return InputOnlyEnergy.enforceInputOnly(config);
    }

    /** The input-only external view of {@code buffer}. */
    public static NeroEnergyStorage externalView(NeroEnergyStorage buffer, @Nullable Direction side) {
        return InputOnlyEnergy.externalView(buffer, side);
    }
}
