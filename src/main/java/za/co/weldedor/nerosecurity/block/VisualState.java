package za.co.weldedor.nerosecurity.block;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * When blocks should re-evaluate their visual state, and what the "recording"
 * and lockdown indicators show.
 */
public final class VisualState {

	/** Period, in ticks, between a block's refreshes. */
	public static final int REFRESH_TICKS = 40;

	private VisualState() {
	}

	/**
	 * Whether a block at {@code posKey} refreshes this tick. The position hash
	 * spreads blocks over the period rather than refreshing them all on one tick.
	 */
	public static boolean refreshDue(long gameTime, long posKey) {
		// Mixes the bits so that adjacent position keys get unrelated offsets, rather than a
		// stripe of equal ones.
		long h = posKey;
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		// floorMod keeps the offset in 0..39 even for a negative hash. With offset 7, the block
		// refreshes when gameTime mod 40 == 33, once every 40 ticks.
		return Math.floorMod(gameTime + Math.floorMod(h, REFRESH_TICKS), REFRESH_TICKS) == 0L;
	}

	/** The recording indicator: the device is linked and audit logging is on. */
	public static boolean recording(boolean linked, boolean auditLogEnabled) {
		return linked && auditLogEnabled;
	}

	/** The lockdown indicator: linked, lockdown enabled in the config, and lockdown active. */
	public static boolean lockdownShown(boolean linked, boolean lockdownEnabled, boolean lockdownActive) {
		return linked && lockdownEnabled && lockdownActive;
	}

	/** Live-installation wrapper over {@link #recording(boolean, boolean)}. */
	public static boolean recording(@Nullable Installation installation) {
		// An unlinked block never shows recording, whatever the config says.
		return recording(
				installation != null,
				NeroSecurityConfig.isAuditLogEnabled());
	}

	/** Live-installation wrapper over {@link #lockdownShown(boolean, boolean, boolean)}. */
	public static boolean lockdownShown(@Nullable Installation installation) {
		// A null installation short-circuits before the config and lockdown reads. Linked is
		// implied here, so true is passed.
		return installation != null && lockdownShown(
				true,
				NeroSecurityConfig.isLockdownEnabled(),
				installation.lockdown().active());
	}
}
