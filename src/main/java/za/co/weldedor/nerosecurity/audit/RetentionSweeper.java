package za.co.weldedor.nerosecurity.audit;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Drives retention on an interval, so the store does not keep growing between
 * reads.
 *
 * <p>Enforcement-on-read, done by
 * {@link AuditService#readAs(net.minecraft.server.MinecraftServer, java.util.UUID,
 * za.co.weldedor.nerosecurity.installation.Installation, za.co.weldedor.nerosecurity.installation.DevicePos,
 * int) AuditService.readAs}, guarantees an aged-out row is never handed out. The
 * sweep is the other half: without it the store only shrinks when someone reads.</p>
 */
public final class RetentionSweeper {

	private static final AtomicBoolean INITIALISED = new AtomicBoolean();

	private RetentionSweeper() {}

	public static void init() {
		// Only the first call registers hooks. A second call would otherwise make every sweep run
		// twice.
		if (!INITIALISED.compareAndSet(false, true)) {
			return;
		}
		// One pass at server start, then one per configured interval.
		ServerHooks.onStarted(RetentionSweeper::sweep);
		ServerHooks.onTick(server -> {
			// The interval is read every tick, so a config change applies at once. 15 minutes * 60
			// * 20 is 18,000 ticks. Max(1, …) keeps a zero or negative setting from making the
			// modulo divide by zero; such a setting sweeps every tick.
			long interval = Math.max(1, NeroSecurityConfig.privacyPurgeIntervalMinutes() * 60L * 20L);
			int tick = server.getTickCount();
			// Tick 0 is skipped because the start hook has already swept.
			if (tick > 0 && tick % interval == 0L) {
				sweep(server);
			}
		});
	}

	/** Purges the audit store and reports how much went. */
	public static int sweep(MinecraftServer server) {
		var installations = SecurityInstallations.get(server);
		int total = sweep(installations, SecurityAuditLog.get(server), System.currentTimeMillis(), SecurityEventBus::publish);
		// The log line appears only when something was removed.
		if (total > 0) {
			NeroSecurityCommon.LOGGER.info("[NeroSecurity] audit retention sweep removed {} entr(ies).", total);
		}
		return total;
	}

	/**
	 * The testable core: applies each installation's own policy (its audit
	 * retention override may differ from the global one) and removes any log
	 * whose installation the save no longer records.
	 */
	public static int sweep(SecurityInstallations installations, SecurityAuditLog audit,
			long now, Consumer<SecurityEvent> publisher) {
		// One snapshot of the live installations, looked up by id below.
		var live = new HashMap<UUID, Installation>();
		// If two installations share an id, the later one wins the map slot.
		for (Installation installation : installations.all()) {
			live.put(installation.id(), installation);
		}
		var liveIds = live.keySet();
		// The null check falls back to the global policy with no override.
		var removed = audit.purgeAll(now,
				id -> RetentionPolicy.fromConfig(live.get(id) == null ? null : live.get(id).auditRetentionDaysOverride()),
				liveIds);

		int total = 0;
		for (var entry : removed.entrySet()) {
			// The total includes rows from orphaned logs, even though those are not announced.
			total += entry.getValue();
			// Only purges of live installations are announced; an orphaned log
			// vanishing is counted but not reported.
			if (liveIds.contains(entry.getKey())) {
				publisher.accept(SecurityEvent.of(SecurityEventType.AUDIT_PURGED, entry.getKey(), null, null, now));
			}
		}
		return total;
	}
}
