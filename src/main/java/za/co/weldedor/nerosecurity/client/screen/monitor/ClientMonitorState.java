package za.co.weldedor.nerosecurity.client.screen.monitor;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot;

/**
 * The latest {@link MonitorSnapshot} received by this client. The monitor screen
 * reads it when it opens and watches {@link #version()} to notice new data while
 * open. One snapshot, not a per-player map, because there is only ever one local
 * player. Cleared when the monitor screen closes so a stale view never flashes on
 * the next opening.
 */
public final class ClientMonitorState {

	@Nullable private static MonitorSnapshot current;
	private static long receivedAt;
	private static long version;

	private ClientMonitorState() {
	}

	public static void accept(MonitorSnapshot snapshot) {
		current = snapshot;
		receivedAt = System.currentTimeMillis();
		// Bumped even when the new snapshot matches the old one, so an open screen still rebuilds
		// and reports each answer.
		version++;
	}

	/** Empty until the first snapshot arrives, or after {@link #clear()}. */
	@Nullable
	public static MonitorSnapshot current() {
		return current;
	}

	/** Wall-clock time ({@code System.currentTimeMillis()}) the snapshot arrived, or the epoch. */
	public static long receivedAt() {
		return receivedAt;
	}

	/** Bumped on every {@link #accept} and {@link #clear}. */
	public static long version() {
		return version;
	}

	public static void clear() {
		current = null;
		// Bumped here too, so a watcher holding the old version notices the change. receivedAt is
		// left as it was.
		version++;
	}
}
