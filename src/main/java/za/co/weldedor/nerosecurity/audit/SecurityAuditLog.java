package za.co.weldedor.nerosecurity.audit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;

/**
 * Saved-data store holding one audit log per installation.
 *
 * <p>{@link #append} is the one write path; reads, purges and actor removal
 * operate on the logs held here.</p>
 */
public final class SecurityAuditLog extends SavedData {

	/**
	 * The ID string is also the recovery key used by get and backupNow.
	 */
	public static final Identifier ID = Identifier.fromNamespaceAndPath("nerosecurity", "audit");
	public static final int SCHEMA_VERSION = 1;

	/** Per-installation ceiling used on load when the config value is unavailable. */
	static final int CAP_FALLBACK = 5000;

	/** One installation's log as stored on disk. */
	private record LogRow(String installation, List<AuditEntry.Raw> entries) {

		/**
		 * A missing installation field decodes to "", which fails UUID parsing in fromData, so
		 * that row is dropped.
		 */
		static final Codec<LogRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.lenientOptionalFieldOf("installation", "").forGetter(LogRow::installation),
				AuditEntry.Raw.CODEC.listOf().lenientOptionalFieldOf("entries", List.of()).forGetter(LogRow::entries))
				.apply(inst, LogRow::new));
	}

	private record Root(int schemaVersion, List<LogRow> logs) {}

	/**
	 * A missing schema_version is read as the current version, so an old file raises no warning.
	 */
	public static final Codec<SecurityAuditLog> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
			Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
			LogRow.CODEC.listOf().optionalFieldOf("logs", List.of()).forGetter(Root::logs))
			.apply(inst, Root::new))
			.xmap(SecurityAuditLog::fromData, SecurityAuditLog::toData);

	public static final SavedDataType<SecurityAuditLog> TYPE = SavedDataCompat.type(
			ID, SecurityAuditLog::new, CODEC);

	/**
	 * Insertion order fixes the order logs are saved in and the order purgeAll reports them. Rule:
	 * no empty log is kept here.
	 */
	private final Map<UUID, AuditLog> logs = new LinkedHashMap<>();

	/** @return the store for the overworld, created empty if it has never been saved */
	public static SecurityAuditLog get(MinecraftServer server) {
		return SavedDataRecovery.get(server.overworld(), TYPE, SecurityAuditLog::new, ID.toString());
	}

	/** Registers this store's eraser, which removes a player's rows from every log. */
	public static void registerEraser() {
		SecurityData.addStore(ERASER);
	}

	private static final SecurityData.StoreEraser ERASER = eraser(SecurityAuditLog::get);

	/** The eraser over an arbitrary store, so a test can aim it at one it built itself. */
	public static SecurityData.StoreEraser eraser(Function<MinecraftServer, SecurityAuditLog> lookup) {
		return new SecurityData.StoreEraser() {
			@Override public String name() { return "audit"; }
			// The store is looked up on each call, so the eraser always acts on the server's
			// current store.
			@Override public void erase(MinecraftServer server, UUID player) { lookup.apply(server).removeActor(player); }
			@Override public void backupNow(MinecraftServer server) {
				SavedDataRecovery.backupNow(server.overworld(), TYPE, lookup.apply(server), ID.toString());
			}
		};
	}

	/**
	 * Appends, keeping the log within its bound.
	 *
	 * @param maxEntries the per-installation entry bound
	 */
	public synchronized void append(UUID installationId, AuditEntry entry, int maxEntries) {
		// Null ids or entries are ignored, and the store is not marked dirty.
		if (installationId == null || entry == null) {
			return;
		}
		// A log is created lazily on its first append.
		logs.computeIfAbsent(installationId, id -> new AuditLog()).append(entry, maxEntries);
		setDirty();
	}

	/** Purges one installation against a policy. */
	public synchronized int purge(UUID installationId, long now, RetentionPolicy policy) {
		var log = installationId == null ? null : logs.get(installationId);
		if (log == null) {
			return 0;
		}
		int removed = log.purge(now, policy.auditMs(), policy.presenceMs());
		// Removing the emptied log keeps the no-empty-log rule.
		if (log.isEmpty()) {
			logs.remove(installationId);
		}
		// The store is marked dirty only when something was removed, so a no-op purge forces no
		// save.
		if (removed > 0) {
			setDirty();
		}
		return removed;
	}

	/**
	 * Purges every retained log.
	 *
	 * <p>Takes the installation ids to keep rather than looking them up, so this
	 * store does not depend on the installations store.</p>
	 *
	 * @param liveIds      the installations the save still records; a log whose
	 *                     installation is absent was orphaned and is dropped outright
	 * @param policyFor    resolves each installation's own retention
	 * @return rows removed, by installation
	 */
	public synchronized Map<UUID, Integer> purgeAll(long now,
			Function<UUID, RetentionPolicy> policyFor,
			Set<UUID> liveIds) {
		var removed = new LinkedHashMap<UUID, Integer>();
		var iterator = logs.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			var log = entry.getValue();
			if (!liveIds.contains(entry.getKey())) {
				// An orphaned log is dropped whole; its rows still count as removed.
				if (!log.isEmpty()) {
					// An orphaned log that is already empty is removed without being reported.
					removed.put(entry.getKey(), log.size());
				}
				iterator.remove();
				continue;
			}

			// Called only for ids in liveIds, since orphans have already continued past this
			// point.
			var policy = policyFor.apply(entry.getKey());
			int count = log.purge(now, policy.auditMs(), policy.presenceMs());
			if (count > 0) {
				removed.put(entry.getKey(), count);
			}
			if (log.isEmpty()) {
				iterator.remove();
			}
		}
		if (!removed.isEmpty()) {
			setDirty();
		}
		return removed;
	}

	/** Strips one actor from every log, returning rows removed. */
	public synchronized int removeActor(UUID actor) {
		int removed = 0;
		for (var log : logs.values()) {
			removed += log.removeActor(actor);
		}
		// Emptied logs are removed after the loop, not while iterating values.
		logs.values().removeIf(AuditLog::isEmpty);
		if (removed > 0) {
			setDirty();
		}
		return removed;
	}

	/** Every row attributed to an actor, by installation. */
	public synchronized Map<UUID, List<AuditEntry>> rowsByActor(UUID actor) {
		var out = new LinkedHashMap<UUID, List<AuditEntry>>();
		logs.forEach((id, log) -> {
			var rows = log.byActor(actor);
			if (!rows.isEmpty()) {
				out.put(id, rows);
			}
		});
		return out;
	}

	/** Drops an installation's log. */
	public synchronized void drop(UUID installationId) {
		if (installationId != null && logs.remove(installationId) != null) {
			setDirty();
		}
	}

	/** @return newest first; empty for an unknown installation */
	public synchronized List<AuditEntry> newestFirst(UUID installationId, int limit) {
		var log = installationId == null ? null : logs.get(installationId);
		// A negative limit is treated as 0 and yields an empty list.
		return log == null ? List.of() : log.newestFirst(Math.max(0, limit));
	}

	public synchronized int size(UUID installationId) {
		var log = installationId == null ? null : logs.get(installationId);
		return log == null ? 0 : log.size();
	}

	/** Earliest retained entry, 0 when empty. */
	public synchronized long oldestAt(UUID installationId) {
		var log = installationId == null ? null : logs.get(installationId);
		return log == null ? 0L : log.oldestAt();
	}

	/** True if any retained log carries a row for a player. */
	public synchronized boolean hasActorRows(UUID actor) {
		for (var log : logs.values()) {
			if (log.hasActor(actor)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Persistence
	// ------------------------------------------------------------------

	private synchronized Root toData() {
		// Runs under the same lock as the mutators, so a save sees a consistent map.
		var rows = new ArrayList<LogRow>();
		logs.forEach((id, log) -> rows.add(new LogRow(id.toString(), log.toRaw())));
		return new Root(SCHEMA_VERSION, rows);
	}

	/**
	 * Rebuilds the store, tolerating a mis-saved file: a bad row is dropped and
	 * logged, not fatal.
	 */
	private static SecurityAuditLog fromData(Root root) {
		var store = new SecurityAuditLog();
		// A newer file is still loaded. Fields this build does not know are ignored rather than
		// failing the load.
		if (root.schemaVersion() > SCHEMA_VERSION) {
			NeroSecurityCommon.LOGGER.warn("[NeroSecurity] audit store has schema version {} (this build reads {}); loading what is understood.",
					root.schemaVersion(), SCHEMA_VERSION);
		}
		int cap = capForLoad();
		int droppedLogs = 0;
		int droppedEntries = 0;
		for (LogRow row : root.logs()) {
			UUID id;
			try {
				// A malformed id drops the whole row and counts it.
				id = UUID.fromString(row.installation());
			} catch (IllegalArgumentException notAnId) {
				droppedLogs++;
				continue;
			}
			// With a duplicate id, the first row wins and later ones are counted as dropped.
			if (store.logs.containsKey(id)) {
				droppedLogs++;
				continue;
			}
			// The entry cap is applied on load as well.
			var loaded = AuditLog.fromRaw(row.entries(), cap);
			droppedEntries += loaded.dropped();
			// An empty log is not stored, which keeps the no-empty-log rule from load onward.
			if (!loaded.log().isEmpty()) {
				store.logs.put(id, loaded.log());
			}
		}
		if (droppedLogs > 0 || droppedEntries > 0) {
			NeroSecurityCommon.LOGGER.warn(
					"[NeroSecurity] audit store: dropped {} invalid log(s) and {} entr(ies) on load.",
					droppedLogs, droppedEntries);
		}
		return store;
	}

	private static int capForLoad() {
		try {
			// LinkageError is caught too, so a config class that cannot load still falls back to
			// CAP_FALLBACK.
			return NeroSecurityConfig.privacyAuditMaxEntriesPerInstallation();
		} catch (RuntimeException | LinkageError configUnavailable) {
			// Config not available: fall back rather than fail the load.
			return CAP_FALLBACK;
		}
	}
}
