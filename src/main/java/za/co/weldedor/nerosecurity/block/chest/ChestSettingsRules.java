package za.co.weldedor.nerosecurity.block.chest;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceSettingsRules;

/** Chest settings mutation guard; delegates to the shared device rules. */
public final class ChestSettingsRules {
    private ChestSettingsRules() {}

    /**
     * Gives the same result as DeviceSettingsRules.mayApply for every input; chests add no rule of
     * their own.
     */
    public static boolean mayApply(boolean ownerOrAdmin, AccessLevel current, AccessLevel wanted) {
        return DeviceSettingsRules.mayApply(ownerOrAdmin, current, wanted);
    }
}
