package za.co.weldedor.nerosecurity.menu.monitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.LockdownSource;
import za.co.weldedor.nerosecurity.sensor.SensorHost;

/**
 * Server-side preparation of the monitor feed.
 *
 * <p>The console receives events only through the {@link AnonymousEvent} projection, so no
 * actor reaches the wire.
 */
public final class MonitorSnapshots {
	private MonitorSnapshots() {}

	/**
	 * Builds the live monitor snapshot from one installation and its current lockdown.
	 *
	 * <p>The event count comes from {@link NeroSecurityConfig#monitorEventCount()}: the server
	 * peeks at most that many rows and {@link #assemble} bounds the list again.
	 */
	public static MonitorSnapshot build(ServerLevel level, Installation installation, BlockPos monitorPos) {
		// assemble subtracts lockdown.since() and autoReleaseAt() from this value, so those are
		// read as epoch milliseconds.
		long now = System.currentTimeMillis();
		boolean auditEnabled = NeroSecurityConfig.isAuditLogEnabled();
		boolean camerasEnabled = NeroSecurityConfig.isCamerasEnabled();
		int limit = NeroSecurityConfig.monitorEventCount();
		List<AnonymousEvent> events = auditEnabled
			? AuditService.peekAnonymous(level.getServer(), installation, limit)
			: List.of();
		// Only known device ids in this level's dimension are probed; unknown kinds and cameras
		// disabled by config never become rows.
		java.util.List<MonitorSnapshot.DeviceRow> devices = deviceRows(
			installation.devices(),
			level.dimension().identifier(),
			camerasEnabled,
			(pos, kind) -> probe(level, pos, kind)
		);
		return assemble(monitorPos, installation.name(), installation.lockdown(),
			NeroSecurityConfig.isLockdownEnabled(), now, camerasEnabled, auditEnabled, devices, events, limit);
	}

	/** Reads one loaded host's operational state. An unloaded chunk is {@link MonitorSnapshot.DeviceState#UNLOADED}. */
	private static MonitorSnapshot.DeviceState probe(ServerLevel level, BlockPos pos, MonitorSnapshot.DeviceKind kind) {
		// A loaded block without a SensorHost also reports UNLOADED. The load check comes first so
		// an unloaded position is never read.
		if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof SensorHost host)) {
			return MonitorSnapshot.DeviceState.UNLOADED;
		}
		// The floor of 1 means a zero or negative per-tick cost still needs at least 1 stored
		// energy to count as powered.
		long perTick = kind == MonitorSnapshot.DeviceKind.LASER
			? NeroSecurityConfig.laserPowerPerTick()
			: NeroSecurityConfig.cameraPowerPerTick();
		return state(kind, host.armed(), host.energyAmount() >= Math.max(1L, perTick));
	}

	/** Maps armed/powered flags to a state; unpaired applies only to a powered laser node. */
	public static MonitorSnapshot.DeviceState state(MonitorSnapshot.DeviceKind kind, boolean armed, boolean powered) {
		// Armed wins whatever the power level. An unarmed camera is always UNPOWERED, even with
		// energy.
		if (armed) return MonitorSnapshot.DeviceState.ARMED;
		return kind == MonitorSnapshot.DeviceKind.LASER && powered
			? MonitorSnapshot.DeviceState.UNPAIRED
			: MonitorSnapshot.DeviceState.UNPOWERED;
	}

	/** Maps the exact camera and laser node ids to a kind; any other id is {@code null}. */
	@Nullable
	public static MonitorSnapshot.DeviceKind kindOf(@Nullable Identifier blockId) {
		if (DeviceIds.SECURITY_CAMERA.equals(blockId)) return MonitorSnapshot.DeviceKind.CAMERA;
		if (DeviceIds.LASER_GRID_NODE.equals(blockId)) return MonitorSnapshot.DeviceKind.LASER;
		return null;
	}

	/**
	 * Pure id/dimension/config binding and capped sorted ordering. A {@code null} result from the
	 * probe callback reads as {@link MonitorSnapshot.DeviceState#UNLOADED}.
	 */
	public static List<MonitorSnapshot.DeviceRow> deviceRows(
		Map<DevicePos, Identifier> devices,
		Identifier dimension,
		boolean camerasEnabled,
		BiFunction<BlockPos, MonitorSnapshot.DeviceKind, MonitorSnapshot.DeviceState> probe
	) {
		record Candidate(BlockPos pos, MonitorSnapshot.DeviceKind kind) {}
		List<Candidate> candidates = new ArrayList<>();
		for (Map.Entry<DevicePos, Identifier> entry : devices.entrySet()) {
			DevicePos at = entry.getKey();
			MonitorSnapshot.DeviceKind kind = kindOf(entry.getValue());
			// Skips null keys, unknown ids and devices registered in another dimension.
			if (at == null || kind == null || !dimension.equals(at.dimension())) continue;
			if (kind == MonitorSnapshot.DeviceKind.CAMERA && !camerasEnabled) continue;
			candidates.add(new Candidate(at.pos(), kind));
		}
		// Sorting before the cap makes the same devices survive it every snapshot: cameras first
		// (enum order), then by position. Only kept rows are probed.
		candidates.sort(Comparator.comparing(Candidate::kind).thenComparing(Candidate::pos));
		int n = Math.min(candidates.size(), MonitorSnapshot.MAX_DEVICES);
		List<MonitorSnapshot.DeviceRow> rows = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			Candidate c = candidates.get(i);
			MonitorSnapshot.DeviceState probed = probe.apply(c.pos(), c.kind());
			rows.add(new MonitorSnapshot.DeviceRow(c.pos(), c.kind(),
				probed == null ? MonitorSnapshot.DeviceState.UNLOADED : probed));
		}
		return rows;
	}

	/** Newest first, bounded by the clamped limit. */
	public static List<AnonymousEvent> rows(List<AuditEntry> entries, long now, int limit) {
		List<AuditEntry> sorted = new ArrayList<>(entries);
		// Newest first by timestamp. The sort is stable, so equal timestamps keep their input
		// order.
		sorted.sort(Comparator.comparingLong(AuditEntry::at).reversed());
		int n = Math.min(sorted.size(), clampLimit(limit));
		return AnonymousEvent.of(sorted.subList(0, n), now);
	}

	/**
	 * Builds a monitor snapshot from prepared inputs with no direct lockdown-state read: the
	 * lockdown fields are sourced only from {@code lockdown} and the captured booleans.
	 */
	public static MonitorSnapshot assemble(
		BlockPos monitorPos,
		String installationName,
		Lockdown lockdown,
		boolean lockdownEnabled,
		long now,
		boolean camerasEnabled,
		boolean auditEnabled,
		List<MonitorSnapshot.DeviceRow> devices,
		List<AnonymousEvent> events,
		int limit
	) {
		// While lockdown is disabled by config the snapshot shows inactive, with no elapsed
		// time or source.
		boolean active = lockdownEnabled && lockdown != null && lockdown.active();
		int since = 0;
		int release = 0;
		@Nullable LockdownSource source = null;
		if (active && lockdown != null) {
			// Elapsed time rounds down, e.g. 1999 ms shows as 1 s.
			since = seconds(now - lockdown.since(), false);
			// Elapsed time rounds down; an alarm's auto-release countdown rounds up. Other
			// lockdowns carry no countdown.
			release = lockdown.isAlarm() ? seconds(lockdown.autoReleaseAt() - now, true) : 0;
			// A null source here, or when inactive, becomes MANUAL in the constructor.
			source = lockdown.source();
		}
		// With the audit log off the feed is empty.
		List<AnonymousEvent> shown = auditEnabled ? events : List.of();
		// subList is only a view; the constructor copies it.
		int n = Math.min(shown.size(), clampLimit(limit));
		return new MonitorSnapshot(monitorPos, installationName, active, source,
			since, release, !camerasEnabled, !auditEnabled, devices, shown.subList(0, n), true, null);
	}

	/** Per-config row bound, clamped to the wire codec's absolute one. */
	private static int clampLimit(int limit) {
		// At least one row and at most MAX_EVENTS, e.g. 0 becomes 1 and 80 becomes 50.
		return Math.max(1, Math.min(MonitorSnapshot.MAX_EVENTS, limit));
	}

	private static int seconds(long millis, boolean roundUp) {
		// Zero or negative spans, such as an expired deadline or a clock step back, read as 0.
		if (millis <= 0) return 0;
		long s = roundUp ? (millis + 999L) / 1000L : millis / 1000L;
		// Saturates rather than wrapping when seconds exceed the int range.
		return (int) Math.min(Integer.MAX_VALUE, s);
	}
}
