package za.co.weldedor.nerosecurity.block;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * The rule a device settings change must pass: without owner or admin rights,
 * neither the current nor the wanted level may be {@code Owner}.
 */
public final class DeviceSettingsRules {

	private DeviceSettingsRules() {
	}

	/** May this write replace the current level with the wanted one? */
	public static boolean mayApply(boolean ownerOrAdmin, AccessLevel current, AccessLevel wanted) {
		if (ownerOrAdmin) {
			return true;
		}
		// Checking the current level stops a non-owner from lowering an Owner-only device.
		// Checking the wanted level stops them from raising one to Owner.
		return current != AccessLevel.OWNER && wanted != AccessLevel.OWNER;
	}
}
