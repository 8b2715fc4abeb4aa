package za.co.weldedor.nerosecurity.audit;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/**
 * How long the store keeps things, resolved from config at the moment it is used.
 *
 * <p>Resolved per call rather than captured at registration, so a config change
 * takes effect on the next use.</p>
 */
public record RetentionPolicy(int auditDays, int presenceMinutes, int maxEntries, int hardCapDays) {

	private static final long MINUTE_MS = 60_000L;
	/**
	 * 24 * 60 * 60,000 = 86,400,000 ms. It is long so the products in auditMs stay in long
	 * arithmetic.
	 */
	private static final long DAY_MS = 24L * 60 * MINUTE_MS;

	/** Reads the live config, and the per-installation audit override, each call. */
	public static RetentionPolicy fromConfig(@Nullable Integer installationOverrideDays) {
		return of(NeroSecurityConfig.privacyAuditRetentionDays(),
				NeroSecurityConfig.privacyCameraEventRetentionMinutes(),
				NeroSecurityConfig.privacyAuditMaxEntriesPerInstallation(),
				NeroSecurityConfig.privacyRetentionHardCapDays(),
				installationOverrideDays);
	}

	/**
	 * {@link #fromConfig} minus the reads.
	 *
	 * <p>The hard cap is clamped to {@code [1, 90]} days. The installation override,
	 * when present, replaces the configured audit days, and the result is clamped to
	 * {@code [1, hard cap]}.</p>
	 */
	public static RetentionPolicy of(int auditDays, int presenceMinutes, int maxEntries, int hardCapDays,
			@Nullable Integer installationOverrideDays) {
		// The cap is kept within [1, 90]: 0 becomes 1 and 365 becomes 90.
		int cap = Math.max(1, Math.min(NeroSecurityConfig.MAX_RETENTION_DAYS, hardCapDays));
		int requested = installationOverrideDays != null ? installationOverrideDays : auditDays;
		// An override of 0 or less becomes 1 day, and an override of 120 under a 90-day cap
		// becomes 90.
		int days = Math.min(cap, Math.max(1, requested));
		// Presence can never be kept longer than the audit retention.
		int presence = (int) Math.min(Math.max(1, presenceMinutes), days * 1_440L);
		// maxEntries is at least 1, so a zero or negative config still keeps one row.
		return new RetentionPolicy(days, presence, Math.max(1, maxEntries), cap);
	}

	/** Milliseconds a full audit entry is kept for. */
	public long auditMs() {
		// 90 days is 7,776,000,000 ms, past the int range, which is why DAY_MS is long.
		return auditDays * DAY_MS;
	}

	/** Milliseconds camera presence is kept for; never longer than {@link #auditMs}. */
	public long presenceMs() {
		return presenceMinutes * MINUTE_MS;
	}
}
