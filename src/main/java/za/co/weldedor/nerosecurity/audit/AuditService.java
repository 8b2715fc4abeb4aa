package za.co.weldedor.nerosecurity.audit;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessAction;
import za.co.weldedor.nerosecurity.access.AccessQuery;
import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * The read gate for the audit log.
 *
 * <p>{@link #DEFAULT} wires the live resolver, saved-data store, config, clock,
 * retention policy and event bus; the constructor takes them explicitly so each
 * can be replaced.</p>
 *
 * <ul>
 *   <li>A gated read publishes a {@code LOG_READ} event before any entry is
 *       returned.</li>
 *   <li>Retention is applied on read as well: an entry that has aged out is not
 *       handed out merely because the purge sweep has not run yet.</li>
 *   <li>A disabled store returns nothing.</li>
 * </ul>
 */
public final class AuditService {

	/** Upper bound on one read, so a typo'd {@code 2147483647} cannot allocate a world. */
	public static final int MAX_READ = 100;

	/** The live wiring. */
	public static final AuditService DEFAULT = new AuditService(
			AccessResolver.DEFAULT,
			SecurityAuditLog::get,
			NeroSecurityConfig::isAuditLogEnabled,
			System::currentTimeMillis,
			installation -> RetentionPolicy.fromConfig(installation.auditRetentionDaysOverride()),
			SecurityEventBus::publish);

	/** Machine outcome of a read. */
	public enum Status {
		/** Entries were read. */
		OK,
		/** The access gate refused it. */
		DENIED,
		/** The audit store is switched off. */
		DISABLED
	}

	/**
	 * Outcome of a read.
	 *
	 * @param status  the outcome
	 * @param message the refusal reason, or the empty-state line, for display
	 * @param entries newest first, aged-out entries already removed; empty unless
	 *                {@link #status} is {@link Status#OK}
	 */
	public record ReadResult(Status status, Component message, List<AuditEntry> entries) {

		/**
		 * Copying keeps the result fixed if the caller's list changes later. List.copyOf also
		 * throws on a null list or a null entry.
		 */
		public ReadResult {
			entries = List.copyOf(entries);
		}

		/** @return true when the read happened and {@link #entries} is the answer */
		public boolean ok() {
			return status == Status.OK;
		}

		/**
		 * A refusal never carries rows, so ok() and a non-empty entries list never disagree.
		 */
		static ReadResult denied(Component message) {
			return new ReadResult(Status.DENIED, message, List.of());
		}

		static ReadResult disabled() {
			return new ReadResult(Status.DISABLED, Component.translatable("command.nerosecurity.log.disabled"), List.of());
		}

		/**
		 * An empty read shows the "none" line. A non-empty read carries an empty message, so the
		 * rows speak for themselves.
		 */
		static ReadResult of(List<AuditEntry> entries) {
			return new ReadResult(Status.OK,
					entries.isEmpty() ? Component.translatable("command.nerosecurity.log.none") : Component.empty(),
					entries);
		}
	}

	private final AccessResolver resolver;
	private final Function<MinecraftServer, SecurityAuditLog> store;
	private final BooleanSupplier auditEnabled;
	private final LongSupplier clock;
	private final Function<Installation, RetentionPolicy> policy;
	private final Consumer<SecurityEvent> publisher;

	public AuditService(AccessResolver resolver,
			Function<MinecraftServer, SecurityAuditLog> store,
			BooleanSupplier auditEnabled,
			LongSupplier clock,
			Function<Installation, RetentionPolicy> policy,
			Consumer<SecurityEvent> publisher) {
		this.resolver = resolver;
		this.store = store;
		this.auditEnabled = auditEnabled;
		this.clock = clock;
		this.policy = policy;
		this.publisher = publisher;
	}

	// ------------------------------------------------------------------
	// Reading
	// ------------------------------------------------------------------

	/** The command request: resolves, gates, records, and returns in one call. */
	public static ReadResult read(ServerPlayer reader, Installation installation, @Nullable DevicePos at, int limit) {
		// Static entry points always go through DEFAULT, so a service built with other wiring is
		// reached only through its instance methods.
		return DEFAULT.readAs(reader.level().getServer(), reader.getUUID(), installation, at, limit);
	}

	/**
	 * Newest first, bounded, with aged-out entries already removed; a disabled
	 * store reads as no rows at all. <b>Not gated.</b>
	 */
	public static java.util.List<AuditEntry> peek(net.minecraft.server.MinecraftServer server,
			Installation installation, int limit) {
		return DEFAULT.peekAs(server, installation, limit);
	}

	/** {@link #peek} mapped to anonymous events. */
	public static java.util.List<za.co.weldedor.nerosecurity.audit.AnonymousEvent> peekAnonymous(
			net.minecraft.server.MinecraftServer server, Installation installation, int limit) {
		// Takes its time from the wall clock directly, not from DEFAULT's clock.
		return za.co.weldedor.nerosecurity.audit.AnonymousEvent.of(
				peek(server, installation, limit), System.currentTimeMillis());
	}

	/**
	 * Resolves the reader's decision, checks that the store is enabled, publishes
	 * the read event and returns the entries.
	 *
	 * @param reader   the player reading
	 * @param at       the device the read happens at, or null
	 * @param limit    how many rows to return, clamped to {@code [1, MAX_READ]}
	 */
	public ReadResult readAs(@Nullable MinecraftServer server, UUID reader,
			Installation installation, @Nullable DevicePos at, int limit) {
		var decision = resolver.resolve(new AccessQuery(server, reader, installation,
				AccessAction.READ_LOG, at), AccessAction.READ_LOG.defaultMinimum);
		// The gate comes first. A refused reader is told "denied" even when the store is off, and
		// nothing is published.
		if (!decision.allowed()) {
			return ReadResult.denied(decision.message());
		}
		// The enabled check comes before publishing, so a read of a disabled store is not recorded
		// as LOG_READ.
		if (!auditEnabled.getAsBoolean()) {
			return ReadResult.disabled();
		}

		// The read is recorded before anything is returned.
		long now = clock.getAsLong();
		// The event and the purge below share one timestamp, so the recorded read and the
		// retention cut-off agree.
		publisher.accept(SecurityEvent.of(SecurityEventType.LOG_READ, installation.id(), at, reader, now));

		var log = store.apply(server);
		// An aged-out row is not handed out just because the sweep has not run.
		log.purge(installation.id(), now, policy.apply(installation));
		// The limit is clamped here, so 0 returns one row and 500 returns 100.
		return ReadResult.of(log.newestFirst(installation.id(), clamp(limit)));
	}

	/** Ungated read: just the rows a purge has not yet taken. */
	public java.util.List<AuditEntry> peekAs(@Nullable net.minecraft.server.MinecraftServer server,
			Installation installation, int limit) {
		// No gate and no LOG_READ event on this path. Only the enabled check applies.
		if (!auditEnabled.getAsBoolean()) {
			return java.util.List.of();
		}
		var log = store.apply(server);
		// Purging changes the store and can mark it dirty, so a peek is not read-only.
		log.purge(installation.id(), clock.getAsLong(), policy.apply(installation));
		return log.newestFirst(installation.id(), clamp(limit));
	}

	/**
	 * Clamps to [1, MAX_READ]: clamp(-5) = 1, clamp(0) = 1, clamp(250) = 100.
	 */
	private static int clamp(int limit) {
		return Math.max(1, Math.min(MAX_READ, limit));
	}
}
