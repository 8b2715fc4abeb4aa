package za.co.weldedor.nerosecurity.installation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.lockdown.LockdownRules;

/**
 * SavedData-backed registry of {@link Installation}s, stored in the overworld. Rows round-trip
 * through a record codec; invalid rows and entries are dropped on load instead of failing the
 * whole store.
 *
 * <p>All state changes go through this class so the device index stays coherent — two
 * installations can never claim the same block.</p>
 */
public final class SecurityInstallations extends SavedData {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("nerosecurity", "installations");
	/** On-disk schema version written by this build. */
	public static final int SCHEMA_VERSION = 1;
	/** Ledger cap used at load when {@link NeroSecurityConfig} is unavailable. */
	static final int LEDGER_CAP_FALLBACK = 4096;

	public static final Codec<SecurityInstallations> CODEC = buildCodec();
	public static final SavedDataType<SecurityInstallations> TYPE = SavedDataCompat.type(ID, SecurityInstallations::new, CODEC);
	/**
	 * The eraser resolves the store through get() on each call, never holding a store instance.
	 */
	private static final SecurityData.StoreEraser ERASER = eraser(SecurityInstallations::get);

	private final Map<UUID, Installation> byId = new LinkedHashMap<>();
	private final Map<DevicePos, UUID> deviceIndex = new HashMap<>();
	private final Map<UUID, Set<UUID>> byOwner = new HashMap<>();
	private final Set<UUID> pendingAutoRelease = new LinkedHashSet<>();

	public static SecurityInstallations get(MinecraftServer server) {
		return SavedDataRecovery.get(server.overworld(), TYPE, SecurityInstallations::new, ID.toString());
	}

	/** Registers this store's eraser with {@link SecurityData}. */
	public static void registerEraser() {
		SecurityData.addStore(ERASER);
	}

	// --- read API ------------------------------------------------------------------------------

	public synchronized Optional<Installation> byId(UUID id) {
		// A null id yields empty instead of reaching the map lookup.
		return Optional.ofNullable(id == null ? null : byId.get(id));
	}

	/** The installation a block is linked to as an attached device, if any. */
	public synchronized Optional<Installation> atDevice(DevicePos pos) {
		Installation found = indexed(pos);
		// The index also holds hubs, so a hub position only counts here if it is also in the
		// device map.
		return Optional.ofNullable(found != null && found.rawDevices().containsKey(pos) ? found : null);
	}

	/** The installation whose hub sits at this position, if any. */
	public synchronized Optional<Installation> atHub(DevicePos pos) {
		Installation found = indexed(pos);
		// A hub position only matches here if it is the found installation's current hub.
		return Optional.ofNullable(found != null && pos.equals(found.hubPos()) ? found : null);
	}

	/** Ids of the installations a player owns. Orphans still count. */
	public synchronized Set<UUID> ownedBy(UUID owner) {
		Set<UUID> owned = byOwner.get(owner);
		// Returns a copy, so callers never hold the live index set.
		return owned == null ? Set.of() : Set.copyOf(owned);
	}

	public synchronized int countOwnedBy(UUID owner) {
		Set<UUID> owned = byOwner.get(owner);
		return owned == null ? 0 : owned.size();
	}

	public synchronized List<Installation> visibleTo(UUID player) {
		List<Installation> out = new ArrayList<>();
		for (Installation i : byId.values()) {
			// Only direct owners and member rows count here; faction, colony and station bindings
			// are not consulted.
			if (i.isOwner(player) || i.rawMembers().containsKey(player)) out.add(i);
		}
		return out;
	}

	/** Every installation, orphans included. */
	public synchronized List<Installation> all() {
		return new ArrayList<>(byId.values());
	}

	public synchronized int size() {
		return byId.size();
	}

	/** Outcome of a name/id search: a unique hit, nothing, or more than one match. */
	public enum Lookup {
		FOUND,
		NOT_FOUND,
		AMBIGUOUS
	}

	public record LookupResult(Lookup status, @Nullable Installation installation) {
		@Nullable
		public Installation installation() {
			return installation;
		}
	}

	/**
	 * Lookup inside a caller-supplied scope: exact full id, then an id prefix (at least eight hex
	 * characters), then an exact, case-sensitive name. The scope is applied to every tier.
	 */
	public Optional<Installation> resolve(String input, Predicate<Installation> scope) {
		return Optional.ofNullable(resolveDetailed(input, scope).installation());
	}

	/** Like {@link #resolve} but reports missing vs ambiguous, so commands can tell the player which. */
	public synchronized LookupResult resolveDetailed(String input, Predicate<Installation> scope) {
		// Null, empty or whitespace-only input is NOT_FOUND, not an exception.
		if (input == null || input.isBlank()) return new LookupResult(Lookup.NOT_FOUND, null);
		String text = input.trim();
		try {
			// A full-id hit outside the scope falls through to the prefix and name tiers instead
			// of returning NOT_FOUND.
			Installation exact = byId.get(UUID.fromString(text));
			if (exact != null && scope.test(exact)) return new LookupResult(Lookup.FOUND, exact);
		} catch (IllegalArgumentException ignored) {
			// Not a full id; try the next tier.
		}
		String lower = text.toLowerCase(Locale.ROOT);
		// Lower-cased because UUID.toString is lower-case. For example, "1234ABCD" is searched as
		// "1234abcd"; seven characters or anything besides hex and dashes skips this tier.
		if (lower.length() >= InstallationNames.SHORT_ID_LENGTH && lower.matches("[0-9a-f-]+")) {
			LookupResult byPrefix = unique(i -> i.id().toString().startsWith(lower), scope);
			// An ambiguous prefix is reported at once; only NOT_FOUND falls through to the name
			// tier.
			if (byPrefix.status() != Lookup.NOT_FOUND) return byPrefix;
		}
		// Names are compared against the trimmed input, so surrounding spaces never match a name.
		return unique(i -> i.name().equals(text), scope);
	}

	private LookupResult unique(Predicate<Installation> match, Predicate<Installation> scope) {
		Installation found = null;
		for (Installation i : byId.values()) {
			// Iteration follows byId's insertion order. Scanning stops at the second in-scope
			// match.
			if (!scope.test(i) || !match.test(i)) continue;
			// A second in-scope match makes the answer ambiguous.
			if (found != null) return new LookupResult(Lookup.AMBIGUOUS, null);
			found = i;
		}
		return new LookupResult(found == null ? Lookup.NOT_FOUND : Lookup.FOUND, found);
	}

	// --- mutations -----------------------------------------------------------------------------

	/** Why an installation was not created; the commands map this to concrete feedback. */
	public enum CreateStatus {
		OK,
		LIMIT_REACHED,
		POSITION_TAKEN
	}

	public record CreateResult(CreateStatus status, @Nullable Installation installation) {
		@Nullable
		public Installation installation() {
			return installation;
		}
	}

	/** Creates an installation with its hub at {@code hubPos}. Refused when the position is
	 * already in the device index or the owner already holds {@code maxPerPlayer} installations. */
	public synchronized CreateResult create(UUID owner, String name, DevicePos hubPos, long now, int maxPerPlayer) {
		// The device index holds hubs and devices alike, so a block linked as another
		// installation's device also blocks a new hub here.
		if (deviceIndex.containsKey(hubPos)) return new CreateResult(CreateStatus.POSITION_TAKEN, null);
		// countOwnedBy is synchronized on this same object, which is reentrant here. Orphaned
		// installations still count toward the limit; the tombstone owner is never counted.
		if (countOwnedBy(owner) >= maxPerPlayer) return new CreateResult(CreateStatus.LIMIT_REACHED, null);
		Installation installation = Installation.create(owner, name, now);
		installation.setHubPos(hubPos);
		// The installation goes into byId before index(), which reads its hub and owners.
		byId.put(installation.id(), installation);
		index(installation);
		setDirty();
		return new CreateResult(CreateStatus.OK, installation);
	}

	/** Removes an installation entirely. Returns whether anything was removed. */
	public synchronized boolean dissolve(UUID id) {
		Installation removed = byId.remove(id);
		if (removed == null) return false;
		unindex(removed);
		// Drops auto-release tracking too, so dueForAutoRelease never sees a dissolved id.
		pendingAutoRelease.remove(id);
		setDirty();
		return true;
	}

	/** Drops the hub association and marks the installation orphaned; links, members and ledger
	 * are kept. Returns false only when there is no such installation. */
	public synchronized boolean orphan(UUID id) {
		Installation i = byId.get(id);
		if (i == null) {
			return false;
		}
		DevicePos hub = i.hubPos();
		// The hub is only unindexed while the index still names this installation.
		if (hub != null && id.equals(deviceIndex.get(hub))) {
			deviceIndex.remove(hub);
		}
		// byOwner is left untouched, so ownedBy and countOwnedBy still include the orphan.
		i.setHubPos(null);
		i.setOrphaned(true);
		setDirty();
		return true;
	}

	/** True for the only valid binding caps: MEMBER and OFFICER. */
	public static boolean isBindingMaxLevel(@Nullable AccessLevel level) {
		return level == AccessLevel.MEMBER || level == AccessLevel.OFFICER;
	}

	/** Binds an installation to a faction with the given cap. Refused (false) for a missing
	 * installation, a null faction or a cap outside {@link #isBindingMaxLevel}. */
	public synchronized boolean bindFaction(UUID id, Identifier faction, AccessLevel max) {
		Installation i = byId.get(id);
		if (i == null || faction == null || !isBindingMaxLevel(max)) return false;
		i.setBoundFaction(faction);
		i.setFactionMaxLevel(max);
		setDirty();
		return true;
	}

	/** Removing a binding also resets the cap to its OFFICER default. */
	public synchronized boolean unbindFaction(UUID id) {
		Installation i = byId.get(id);
		if (i == null || i.boundFaction() == null) return false;
		i.setBoundFaction(null);
		// Unbinding restores OFFICER, the same default the codec uses for a missing
		// faction_max_level.
		i.setFactionMaxLevel(AccessLevel.OFFICER);
		setDirty();
		return true;
	}

	/** Colony binding: the same shape as {@link #bindFaction}, against a colony UUID, with its
	 * own cap. */
	public synchronized boolean bindColony(UUID id, UUID colony, AccessLevel max) {
		Installation i = byId.get(id);
		if (i == null || colony == null || !isBindingMaxLevel(max)) return false;
		i.setBoundColony(colony);
		i.setColonyMaxLevel(max);
		setDirty();
		return true;
	}

	public synchronized boolean unbindColony(UUID id) {
		Installation i = byId.get(id);
		if (i == null || i.boundColony() == null) return false;
		i.setBoundColony(null);
		// Unbinding restores OFFICER, the same default the codec uses for a missing
		// colony_max_level.
		i.setColonyMaxLevel(AccessLevel.OFFICER);
		setDirty();
		return true;
	}

	/** Binds the installation to a station number. */
	public synchronized boolean bindStation(UUID id, int station) {
		Installation i = byId.get(id);
		if (i == null) return false;
		// Any int is accepted; no range is checked here.
		i.setBoundStation(station);
		setDirty();
		return true;
	}

	public synchronized boolean unbindStation(UUID id) {
		Installation i = byId.get(id);
		if (i == null || i.boundStation() == null) return false;
		i.setBoundStation(null);
		setDirty();
		return true;
	}

	/** Sets whether officers are notified for this installation. */
	public synchronized boolean setNotifyOfficers(UUID id, boolean notifyOfficers) {
		Installation i = byId.get(id);
		if (i == null) return false;
		i.setNotifyOfficers(notifyOfficers);
		setDirty();
		return true;
	}

	public synchronized boolean rename(UUID id, String name) {
		Installation i = byId.get(id);
		if (i == null) return false;
		i.setName(name);
		setDirty();
		return true;
	}

	/** Outcome of {@link #setMember}. {@link #LIMIT_REACHED} is checked only for new members —
	 * re-tiering or removing an existing member works at the cap. */
	public enum MemberResult {
		ADDED,
		CHANGED,
		REMOVED,
		UNCHANGED,
		NOT_A_MEMBER_LEVEL,
		LIMIT_REACHED,
		IS_OWNER,
		NO_INSTALLATION
	}

	/** Grant, retier or revoke a member. PUBLIC revokes (removes the row), so the store never holds
	 * a PUBLIC grant. OWNER is refused; owners cannot be changed through this setter. */
	public synchronized MemberResult setMember(UUID id, UUID target, AccessLevel level, int maxMembers) {
		Installation i = byId.get(id);
		if (i == null) return MemberResult.NO_INSTALLATION;
		// The tombstone owner can never be made a member.
		if (target == null || level == null || level == AccessLevel.OWNER || Installation.TOMBSTONE_OWNER.equals(target)) {
			return MemberResult.NOT_A_MEMBER_LEVEL;
		}
		// An owner is never also stored as a member.
		if (i.rawOwners().contains(target)) return MemberResult.IS_OWNER;
		Map<UUID, AccessLevel> members = i.rawMembers();
		AccessLevel current = members.get(target);
		if (level == AccessLevel.PUBLIC) {
			if (current == null) return MemberResult.UNCHANGED;
			members.remove(target);
			setDirty();
			return MemberResult.REMOVED;
		}
		if (current == level) return MemberResult.UNCHANGED;
		if (current == null) {
			// The member cap only applies to additions; re-tiering an existing member never hits
			// it.
			if (members.size() >= maxMembers) return MemberResult.LIMIT_REACHED;
			members.put(target, level);
			setDirty();
			return MemberResult.ADDED;
		}
		members.put(target, level);
		setDirty();
		return MemberResult.CHANGED;
	}

	// --- mutations (devices) -------------------------------------------------------------------

	/** Outcome of {@link #link}. {@link #IS_HUB} refuses linking a block that is some installation's
	 * hub; {@link #LIMIT_REACHED} is the per-installation device ceiling. */
	public enum LinkResult {
		OK,
		ALREADY_LINKED_HERE,
		LINKED_ELSEWHERE,
		IS_HUB,
		LIMIT_REACHED,
		NO_INSTALLATION
	}

	LinkResult link(UUID id, DevicePos pos, Identifier blockId) {
		// This package-private overload applies no device ceiling.
		return link(id, pos, blockId, Integer.MAX_VALUE);
	}

	public synchronized LinkResult link(UUID id, DevicePos pos, Identifier blockId, int maxDevices) {
		Installation i = byId.get(id);
		if (i == null) return LinkResult.NO_INSTALLATION;
		// Any indexed block, whether a hub or a device of any installation, is refused before the
		// device cap is checked. Relinking a block at the cap therefore reports
		// ALREADY_LINKED_HERE rather than LIMIT_REACHED.
		UUID prior = deviceIndex.get(pos);
		if (prior != null) {
			// The block is already indexed; a hub position is never linkable as a device.
			Installation holder = byId.get(prior);
			// IS_HUB is tested before the same-id case, so linking an installation's own hub
			// reports IS_HUB.
			if (holder != null && pos.equals(holder.hubPos())) return LinkResult.IS_HUB;
			return prior.equals(id) ? LinkResult.ALREADY_LINKED_HERE : LinkResult.LINKED_ELSEWHERE;
		}
		if (i.rawDevices().size() >= maxDevices) return LinkResult.LIMIT_REACHED;
		i.rawDevices().put(pos, blockId);
		deviceIndex.put(pos, id);
		setDirty();
		return LinkResult.OK;
	}

	/** Unlinks a device. Returns false when it was not linked to this installation. Only removes the
	 * index entry if it still points at this installation. */
	public synchronized boolean unlink(UUID id, DevicePos pos) {
		Installation i = byId.get(id);
		if (i == null || i.rawDevices().remove(pos) == null) return false;
		// The index entry is only cleared while it still names this installation.
		if (id.equals(deviceIndex.get(pos))) deviceIndex.remove(pos);
		setDirty();
		return true;
	}

	// --- mutations (keycard ledger) ------------------------------------------------------------

	/** What {@link #issueCard} actually did, so a caller can tell a missing installation from a
	 * full ledger. */
	public enum IssueStatus {
		OK,
		/** The ledger already holds {@code cap} cards. */
		LEDGER_FULL,
		NO_INSTALLATION
	}

	public record IssueResult(IssueStatus status, long serial, @Nullable CardRecord record) {
		static IssueResult refused(IssueStatus status) {
			return new IssueResult(status, 0, null);
		}

		@Nullable
		public CardRecord record() {
			return record;
		}
	}

	/** Issue the next card under an installation: the ledger mints the serial (strictly increasing,
	 * never reused) and records level, encryption and holder. Refused when the ledger already holds
	 * {@code cap} cards. */
	public synchronized IssueResult issueCard(UUID id, AccessLevel level, boolean encrypted, @Nullable UUID boundOwner, long now, int cap) {
		if (level == null) {
			// Fail on the caller's stack rather than later when the ledger is serialised.
			throw new IllegalArgumentException("card level must not be null");
		}
		Installation i = byId.get(id);
		if (i == null) return IssueResult.refused(IssueStatus.NO_INSTALLATION);
		// The cap counts rows currently held, so revoked cards free room for new ones.
		if (i.rawCards().size() >= cap) return IssueResult.refused(IssueStatus.LEDGER_FULL);
		// The serial is read and then the counter is bumped. Revoking a card never lowers
		// nextSerial, so freed ledger slots get new, higher serials.
		long serial = i.nextSerial();
		i.setNextSerial(serial + 1);
		CardRecord record = new CardRecord(level, encrypted, boundOwner, now);
		i.rawCards().put(serial, record);
		setDirty();
		return new IssueResult(IssueStatus.OK, serial, record);
	}

	/** Ledger-side revocation: the serial drops out of the ledger. */
	public synchronized boolean revokeCard(UUID id, long serial) {
		Installation i = byId.get(id);
		if (i == null || i.rawCards().remove(serial) == null) return false;
		setDirty();
		return true;
	}

	/** Revoke every card the installation has issued, and raise {@code minValidSerial} to at least
	 * {@code nextSerial} so no serial issued so far is valid again.
	 *
	 * @return the number of cards revoked, or -1 when there is no such installation. */
	public synchronized int revokeAllCards(UUID id) {
		Installation i = byId.get(id);
		if (i == null) return -1;
		int removed = i.rawCards().size();
		i.rawCards().clear();
		// Math.max never lowers a fence raised earlier. For example, nextSerial 8 with
		// minValidSerial 3 becomes 8, which puts serials 1 to 7 below the fence even though the
		// next card issued is 8.
		i.setMinValidSerial(Math.max(i.minValidSerial(), i.nextSerial()));
		setDirty();
		return removed;
	}

	/** A legal automation level: absent (off), MEMBER, or OFFICER. */
	public static boolean isAutomationLevel(@Nullable AccessLevel level) {
		return level == null || level == AccessLevel.MEMBER || level == AccessLevel.OFFICER;
	}

	/** Sets the automation level. Returns false for a missing installation or a value outside
	 * {@link #isAutomationLevel}. */
	public synchronized boolean setAutomationLevel(UUID id, @Nullable AccessLevel level) {
		Installation i = byId.get(id);
		if (i == null || !isAutomationLevel(level)) return false;
		i.setAutomationLevelInternal(level);
		setDirty();
		return true;
	}


	/** Sets the lockdown state and updates auto-release tracking. */
	public synchronized boolean setLockdown(UUID id, Lockdown state) {
		Installation i = byId.get(id);
		if (i == null) return false;
		i.setLockdown(state);
		trackAutoRelease(i);
		setDirty();
		return true;
	}
	/** Records when the last alarm lockdown ended. */
	public synchronized boolean setLastAlarmLockdownEndedAt(UUID id, long at) {
		Installation i = byId.get(id);
		if (i == null) return false;
		i.setLastAlarmLockdownEndedAt(at);
		setDirty();
		return true;
	}

	/** Sets the alarm silence deadline; only marks the store dirty when the value changes. */
	public synchronized boolean setAlarmSilencedUntil(UUID id, long until) {
		Installation i = byId.get(id);
		if (i == null) return false;
		// The stored value is compared against until clamped at zero, so a negative until matches
		// a stored 0 and leaves the store clean.
		if (i.alarmSilencedUntil() != Math.max(0L, until)) {
			i.setAlarmSilencedUntil(until);
			setDirty();
		}
		return true;
	}

	/** Installations whose auto-release is due; only installations tracked as in alarm lockdown are
	 * checked, not the whole store. */
	public synchronized List<Installation> dueForAutoRelease(long now) {
		List<Installation> due = new ArrayList<>();
		for (UUID id : pendingAutoRelease) {
			Installation i = byId.get(id);
			if (i != null && LockdownRules.dueForAutoRelease(i.lockdown(), now)) due.add(i);
		}
		return due;
	}

	private void trackAutoRelease(Installation i) {
		// Only alarm lockdowns are tracked; any other state drops the id.
		if (i.lockdown().isAlarm()) pendingAutoRelease.add(i.id());
		else pendingAutoRelease.remove(i.id());
	}
	/** Full player erasure for installation state. Member rows and cards bound to the player are
	 * removed. An installation left with no owner gets the tombstone owner, is orphaned, renamed via
	 * {@link InstallationNames#orphanedFor} and its lockdown no longer counts as owner-entered.
	 * Returns the ids of the installations orphaned this way. */
	public synchronized List<UUID> erase(UUID player) {
		List<UUID> orphaned = new ArrayList<>();
		if (player == null) return orphaned;
		boolean changed = false;
		for (Installation i : byId.values()) {
			if (i.rawMembers().remove(player) != null) changed = true;
			if (i.rawCards().values().removeIf(card -> player.equals(card.boundOwner()))) changed = true;
			if (i.removeOwnerInternal(player)) {
				changed = true;
				// The tombstone is added only once the last real owner is gone. It keeps the
				// installation owned, so it is never left with an empty owner set.
				if (i.hasNoOwners()) {
					i.addOwnerInternal(Installation.TOMBSTONE_OWNER);
					i.setOrphaned(true);
					i.setName(InstallationNames.orphanedFor(i.id()));
					// Once orphaned, a lockdown no longer counts as entered by an owner.
					i.setLockdown(i.lockdown().withEnteredByOwner(false));
					orphaned.add(i.id());
				}
			}
		}
		if (changed) {
			// The owner index is rebuilt wholesale, because one erasure can remove owners from
			// many installations. The tombstone is skipped as in index().
			rebuildOwnerIndex();
			setDirty();
		}
		return orphaned;
	}
	public synchronized boolean hasMemberRow(UUID player) { for (Installation i : byId.values()) if (i.rawMembers().containsKey(player)) return true; return false; }
	public synchronized boolean isOwnerAnywhere(UUID player) { for (Installation i : byId.values()) if (i.rawOwners().contains(player)) return true; return false; }
	public synchronized boolean hasCardBoundTo(UUID player) { for (Installation i : byId.values()) for (CardRecord c : i.rawCards().values()) if (player.equals(c.boundOwner())) return true; return false; }

	// --- player erasure and backup -------------------------------------------------------------

	public static SecurityData.StoreEraser eraser(Function<MinecraftServer, SecurityInstallations> lookup) {
		return new SecurityData.StoreEraser() {
			@Override public String name() { return "installations"; }
			@Override public void erase(MinecraftServer server, UUID player) {
				List<UUID> orphaned = lookup.apply(server).erase(player);
				// The erasure always runs; ORPHANED events are only published when a server is
				// given.
				if (server != null) {
					// All events from one erasure share one timestamp.
					long now = System.currentTimeMillis();
					for (UUID id : orphaned) {
						SecurityEventBus.publish(SecurityEvent.of(SecurityEventType.INSTALLATION_ORPHANED, id, null, null, now));
					}
				}
			}
			@Override public void backupNow(MinecraftServer server) {
				SavedDataRecovery.backupNow(server.overworld(), TYPE, lookup.apply(server), ID.toString());
			}
		};
	}

	// --- the index -----------------------------------------------------------------------------

	@Nullable
	private Installation indexed(DevicePos pos) {
		UUID id = pos == null ? null : deviceIndex.get(pos);
		return id == null ? null : byId.get(id);
	}

	private void index(Installation i) {
		// Hub first, then devices; the tombstone owner is never indexed.
		DevicePos hub = i.hubPos();
		if (hub != null) deviceIndex.put(hub, i.id());
		for (DevicePos pos : i.rawDevices().keySet()) deviceIndex.put(pos, i.id());
		for (UUID owner : i.rawOwners()) {
			// The tombstone owner is never added here, so it is never counted as owning anything.
			if (!Installation.TOMBSTONE_OWNER.equals(owner)) byOwner.computeIfAbsent(owner, u -> new LinkedHashSet<>()).add(i.id());
		}
	}

	private void unindex(Installation i) {
		// This removes every index entry naming this id, covering both the hub and all devices.
		deviceIndex.values().removeIf(i.id()::equals);
		for (UUID owner : i.rawOwners()) {
			Set<UUID> owned = byOwner.get(owner);
			if (owned != null) {
				owned.remove(i.id());
				// Empty sets are removed, so a player with nothing left reads as absent here.
				if (owned.isEmpty()) {
					byOwner.remove(owner);
				}
			}
		}
	}

	private void rebuildOwnerIndex() {
		byOwner.clear();
		for (Installation i : byId.values()) {
			for (UUID owner : i.rawOwners()) {
				if (!Installation.TOMBSTONE_OWNER.equals(owner)) byOwner.computeIfAbsent(owner, u -> new LinkedHashSet<>()).add(i.id());
			}
		}
	}

	// --- serialisation -------------------------------------------------------------------------

	/** A device position as a dimension id string plus block coordinates. */
	private record PosRow(String dim, int x, int y, int z) {
		static final Codec<PosRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("dim").forGetter(PosRow::dim),
				Codec.INT.fieldOf("x").forGetter(PosRow::x),
				Codec.INT.fieldOf("y").forGetter(PosRow::y),
				Codec.INT.fieldOf("z").forGetter(PosRow::z)
		).apply(inst, PosRow::new));

		static PosRow of(DevicePos pos) {
			return new PosRow(pos.dimension().toString(), pos.pos().getX(), pos.pos().getY(), pos.pos().getZ());
		}

		@Nullable
		DevicePos toPos() {
			Identifier id = Identifier.tryParse(dim);
			if (id == null) return null;
			return new DevicePos(id, new BlockPos(x, y, z));
		}
	}

	private record DeviceRow(String dim, int x, int y, int z, String block) {
		static final Codec<DeviceRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("dim").forGetter(DeviceRow::dim),
				Codec.INT.fieldOf("x").forGetter(DeviceRow::x),
				Codec.INT.fieldOf("y").forGetter(DeviceRow::y),
				Codec.INT.fieldOf("z").forGetter(DeviceRow::z),
				Codec.STRING.fieldOf("block").forGetter(DeviceRow::block)
		).apply(inst, DeviceRow::new));
	}

	private record MemberRow(String player, String level) {
		static final Codec<MemberRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("player").forGetter(MemberRow::player),
				Codec.STRING.fieldOf("level").forGetter(MemberRow::level)
		).apply(inst, MemberRow::new));
	}

	private record LockdownRow(boolean active, long since, boolean byOwner, String source, long autoReleaseAt) {
		static final Codec<LockdownRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.BOOL.optionalFieldOf("active", false).forGetter(LockdownRow::active),
				Codec.LONG.optionalFieldOf("since", 0L).forGetter(LockdownRow::since),
				Codec.BOOL.optionalFieldOf("by_owner", false).forGetter(LockdownRow::byOwner),
				Codec.STRING.optionalFieldOf("source", "manual").forGetter(LockdownRow::source),
				Codec.LONG.optionalFieldOf("auto_release_at", 0L).forGetter(LockdownRow::autoReleaseAt)
		).apply(inst, LockdownRow::new));

		static LockdownRow of(Lockdown lockdown) {
			return new LockdownRow(lockdown.active(), lockdown.since(), lockdown.enteredByOwner(), lockdown.source().jsonName(), lockdown.autoReleaseAt());
		}

		Lockdown toLockdown() {
			// A negative auto_release_at loads as 0.
			return new Lockdown(active, since, byOwner, LockdownSource.byName(source), Math.max(0L, autoReleaseAt));
		}

	}

	/** The installation's core columns. Only {@code id} is required; everything else is optional
	 * or defaulted. */
	private record Row(
			String id,
			String name,
			long createdAt,
			List<String> owners,
			List<MemberRow> members,
			Optional<PosRow> hub,
			List<DeviceRow> devices,
			Optional<LockdownRow> lockdown,
			Optional<String> secret,
			boolean orphaned,
			Optional<String> boundFaction,
			String factionMaxLevel,
			Optional<Integer> boundStation,
			boolean notifyOfficers,
			Optional<Integer> auditRetentionDays,
			// Decoded when present, but always written back as an empty list.
			List<Dynamic<?>> audit) {
		static final MapCodec<Row> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
				Codec.STRING.fieldOf("id").forGetter(Row::id),
				Codec.STRING.optionalFieldOf("name", "").forGetter(Row::name),
				Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Row::createdAt),
				Codec.STRING.listOf().optionalFieldOf("owners", List.of()).forGetter(Row::owners),
				MemberRow.CODEC.listOf().optionalFieldOf("members", List.of()).forGetter(Row::members),
				PosRow.CODEC.optionalFieldOf("hub").forGetter(Row::hub),
				DeviceRow.CODEC.listOf().optionalFieldOf("devices", List.of()).forGetter(Row::devices),
				LockdownRow.CODEC.optionalFieldOf("lockdown").forGetter(Row::lockdown),
				Codec.STRING.optionalFieldOf("secret").forGetter(Row::secret),
				Codec.BOOL.optionalFieldOf("orphaned", false).forGetter(Row::orphaned),
				Codec.STRING.optionalFieldOf("bound_faction").forGetter(Row::boundFaction),
				Codec.STRING.optionalFieldOf("faction_max_level", "officer").forGetter(Row::factionMaxLevel),
				Codec.INT.optionalFieldOf("bound_station").forGetter(Row::boundStation),
				Codec.BOOL.optionalFieldOf("notify_officers", false).forGetter(Row::notifyOfficers),
				Codec.INT.optionalFieldOf("audit_retention_days").forGetter(Row::auditRetentionDays),
				Codec.PASSTHROUGH.listOf().optionalFieldOf("audit", List.of()).forGetter(Row::audit)
		).apply(inst, Row::new));
	}

	private record CardRow(long serial, String level, boolean encrypted, Optional<String> boundOwner, long issuedAt) {
		static final Codec<CardRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.LONG.optionalFieldOf("serial", -1L).forGetter(CardRow::serial),
				Codec.STRING.optionalFieldOf("level", "").forGetter(CardRow::level),
				Codec.BOOL.optionalFieldOf("encrypted", false).forGetter(CardRow::encrypted),
				Codec.STRING.optionalFieldOf("bound_owner").forGetter(CardRow::boundOwner),
				Codec.LONG.optionalFieldOf("issued_at", 0L).forGetter(CardRow::issuedAt)
		).apply(inst, CardRow::new));
	}

	private record LedgerRow(long nextSerial, long minValidSerial, List<CardRow> cards, String automationLevel) {
		static final MapCodec<LedgerRow> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
				Codec.LONG.optionalFieldOf("next_serial", 1L).forGetter(LedgerRow::nextSerial),
				Codec.LONG.optionalFieldOf("min_valid_serial", 1L).forGetter(LedgerRow::minValidSerial),
				CardRow.CODEC.listOf().optionalFieldOf("cards", List.of()).forGetter(LedgerRow::cards),
				// "off" stands for no automation level.
				Codec.STRING.optionalFieldOf("automation_level", "off").forGetter(LedgerRow::automationLevel)
		).apply(inst, LedgerRow::new));
	}

	/** Colony binding columns, kept outside {@link Row}, which already uses all sixteen fields a
	 * codec group takes. */
	private record BindingRow(Optional<String> boundColony, String colonyMaxLevel) {
		static final MapCodec<BindingRow> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
				Codec.STRING.optionalFieldOf("bound_colony").forGetter(BindingRow::boundColony),
				Codec.STRING.optionalFieldOf("colony_max_level", "officer").forGetter(BindingRow::colonyMaxLevel)
		).apply(inst, BindingRow::new));
	}

	/** One installation's persisted form: the core row flattened with the ledger, the colony
	 * bindings and the alarm timestamps. */
	private record Entry(Row row, LedgerRow ledger, BindingRow bindings, long lastAlarmLockdownEndedAt, long alarmSilencedUntil) {
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Row.MAP_CODEC.forGetter(Entry::row),
				LedgerRow.MAP_CODEC.forGetter(Entry::ledger),
				BindingRow.MAP_CODEC.forGetter(Entry::bindings),
				Codec.LONG.optionalFieldOf("last_alarm_lockdown_ended_at", 0L).forGetter(Entry::lastAlarmLockdownEndedAt),
				Codec.LONG.optionalFieldOf("alarm_silenced_until", 0L).forGetter(Entry::alarmSilencedUntil)
		).apply(inst, Entry::new));
	}

	/** The on-disk shape: a version number plus installation rows. */
	private record Root(int schemaVersion, List<Entry> installations) {
	}

	private static Codec<SecurityInstallations> buildCodec() {
		Codec<Root> root = RecordCodecBuilder.create(inst -> inst.group(
				Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
				Entry.CODEC.listOf().optionalFieldOf("installations", List.of()).forGetter(Root::installations)
		).apply(inst, Root::new));
		return root.xmap(SecurityInstallations::fromData, SecurityInstallations::toData);
	}

	private synchronized Root toData() {
		List<Entry> rows = new ArrayList<>();
		for (Installation i : byId.values()) {
			List<String> owners = new ArrayList<>();
			i.rawOwners().forEach(owner -> owners.add(owner.toString()));
			List<MemberRow> members = new ArrayList<>();
			i.rawMembers().forEach((player, level) -> members.add(new MemberRow(player.toString(), level.jsonName())));
			List<DeviceRow> devices = new ArrayList<>();
			i.rawDevices().forEach((pos, block) -> devices.add(new DeviceRow(
					pos.dimension().toString(), pos.pos().getX(), pos.pos().getY(), pos.pos().getZ(), block.toString())));
			Lockdown lockdown = i.lockdown();
			List<CardRow> cards = new ArrayList<>();
			i.rawCards().forEach((serial, card) -> cards.add(new CardRow(serial, card.level().jsonName(),
					card.encrypted(), Optional.ofNullable(card.boundOwner()).map(UUID::toString), card.issuedAt())));
			AccessLevel automation = i.automationLevel();
			// A null automation level is written as "off". On load, "off" or any level outside
			// isAutomationLevel comes back as null.
			LedgerRow ledger = new LedgerRow(i.nextSerial(), i.minValidSerial(), cards, automation == null ? "off" : automation.jsonName());
			rows.add(new Entry(new Row(
					i.id().toString(),
					i.name(),
					i.createdAt(),
					owners,
					members,
					Optional.ofNullable(i.hubPos()).map(PosRow::of),
					devices,
					Optional.of(LockdownRow.of(lockdown)),
					Optional.of(Base64.getEncoder().encodeToString(i.secret())),
					i.isOrphaned(),
					Optional.ofNullable(i.boundFaction()).map(Identifier::toString),
					i.factionMaxLevel().jsonName(),
					Optional.ofNullable(i.boundStation()),
					i.notifyOfficers(),
					Optional.ofNullable(i.auditRetentionDaysOverride()),
					List.of()
				),
				ledger,
				new BindingRow(Optional.ofNullable(i.boundColony()).map(UUID::toString),
						i.colonyMaxLevel().jsonName()),
				i.lastAlarmLockdownEndedAt(),
				i.alarmSilencedUntil()));
		}
		// The current SCHEMA_VERSION is always written, even when the store was loaded from a
		// higher one.
		return new Root(SCHEMA_VERSION, rows);
	}

	private static SecurityInstallations fromData(Root root) {
		SecurityInstallations store = new SecurityInstallations();
		// Keys this build does not know are skipped when decoding and are not written back, since
		// toData only emits known fields.
		if (root.schemaVersion() > SCHEMA_VERSION) {
			// Written by a newer build: load what this codec understands.
			NeroSecurityCommon.LOGGER.warn("[NeroSecurity] installations store has schema version {} (this build reads {}); loading what is understood.",
					root.schemaVersion(), SCHEMA_VERSION);
		}
		int droppedRows = 0;
		int droppedEntries = 0;
		int regeneratedSecrets = 0;
		// The cap is read once for the whole load.
		int ledgerCap = ledgerCapForLoad();
		for (Entry entry : root.installations()) {
			Row row = entry.row();
			UUID id = parseUuid(row.id());
			// The first row with a given id wins; a later duplicate is dropped whole.
			if (id == null || store.byId.containsKey(id)) {
				droppedRows++;
				continue;
			}
			List<UUID> owners = new ArrayList<>();
			for (String raw : row.owners()) {
				UUID owner = parseUuid(raw);
				// Duplicate owner ids in a row count as dropped entries rather than dropping the
				// row.
				if (owner == null || owners.contains(owner)) {
					droppedEntries++;
				} else {
					owners.add(owner);
				}
			}
			if (owners.isEmpty()) {
				// A row without any valid owner is dropped.
				droppedRows++;
				continue;
			}
			// A regenerated key keeps the installation. Cards signed with the old key stop
			// verifying.
			byte[] secret = decodeSecret(row.secret());
			if (secret == null) {
				// Keep the installation but with a fresh signing key; cards signed with the old
				// key stop verifying.
				secret = Installation.newSecret();
				regeneratedSecrets++;
			}
			// Owners keep file order, and the first valid one goes to the constructor. The loop
			// below adds the rest.
			Installation i = new Installation(id, owners.get(0), row.name(), row.createdAt(), secret);
			for (int n = 1; n < owners.size(); n++) {
				i.addOwnerInternal(owners.get(n));
			}
			for (MemberRow member : row.members()) {
				UUID player = parseUuid(member.player());
				Optional<AccessLevel> level = AccessLevel.byName(member.level());
				// This mirrors setMember's rules, so no PUBLIC or OWNER row, owner or tombstone
				// survives a load as a member.
				if (player == null || level.isEmpty() || level.get() == AccessLevel.PUBLIC || level.get() == AccessLevel.OWNER
						|| owners.contains(player) || Installation.TOMBSTONE_OWNER.equals(player)) {
					droppedEntries++;
				} else {
					i.rawMembers().put(player, level.get());
				}
			}
			DevicePos hub = row.hub().map(PosRow::toPos).orElse(null);
			// The hub check sees hubs of earlier rows, because store.index runs at the end of each
			// row. Devices of earlier rows are already in the index as well.
			if (hub != null && store.deviceIndex.containsKey(hub)) {
				// The hub position is already claimed by an earlier row: first claim wins, this
				// installation loads without a hub (and so orphaned).
				droppedEntries++;
				hub = null;
			}
			i.setHubPos(hub);
			// A row without a usable hub always loads orphaned, whatever its orphaned flag says.
			i.setOrphaned(row.orphaned() || hub == null);
			for (DeviceRow device : row.devices()) {
				Identifier dim = Identifier.tryParse(device.dim());
				Identifier block = Identifier.tryParse(device.block());
				if (dim == null || block == null) {
					droppedEntries++;
					continue;
				}
				// Drop a device on this installation's own hub, on a position another row already
				// claimed, or a duplicate within this row.
				DevicePos pos = new DevicePos(dim, new BlockPos(device.x(), device.y(), device.z()));
				if (pos.equals(hub) || store.deviceIndex.containsKey(pos) || i.rawDevices().containsKey(pos)) {
					droppedEntries++;
					continue;
				}
				i.rawDevices().put(pos, block);
				// Devices are indexed as they load, so later rows in the same file see the claim
				// before their own hub and devices are checked.
				store.deviceIndex.put(pos, id);
			}
			row.lockdown().ifPresent(l -> i.setLockdown(l.toLockdown()));
			i.setLastAlarmLockdownEndedAt(entry.lastAlarmLockdownEndedAt());
			i.setAlarmSilencedUntil(entry.alarmSilencedUntil());
			row.boundFaction().map(Identifier::tryParse).ifPresent(i::setBoundFaction);
			// Only the binding range is loaded (isBindingMaxLevel); anything else becomes OFFICER.
			i.setFactionMaxLevel(AccessLevel.byName(row.factionMaxLevel()).filter(SecurityInstallations::isBindingMaxLevel)
					.orElse(AccessLevel.OFFICER));
			row.boundStation().ifPresent(i::setBoundStation);
			entry.bindings().boundColony().map(SecurityInstallations::parseUuid).ifPresent(i::setBoundColony);
			// Same clamp as the faction cap above.
			i.setColonyMaxLevel(AccessLevel.byName(entry.bindings().colonyMaxLevel())
				.filter(SecurityInstallations::isBindingMaxLevel).orElse(AccessLevel.OFFICER));
			i.setNotifyOfficers(row.notifyOfficers());
			row.auditRetentionDays()
					.filter(days -> days >= 0)
					.ifPresent(i::setAuditRetentionDaysOverride);
			// Dropped card rows and rows trimmed by the cap both count as dropped entries.
			droppedEntries += loadLedger(i, entry.ledger(), ledgerCap);
			store.byId.put(id, i);
			// This adds the hub and the owner sets. Devices already indexed above are put again
			// with the same id.
			store.index(i);
			// pendingAutoRelease is not persisted; it is rebuilt from each loaded lockdown.
			store.trackAutoRelease(i);
		}
		if (droppedRows > 0 || droppedEntries > 0) {
			NeroSecurityCommon.LOGGER.warn("[NeroSecurity] installations store: dropped {} invalid installation(s) and {} invalid entr(ies) on load.", droppedRows, droppedEntries);
		}
		if (regeneratedSecrets > 0) {
			NeroSecurityCommon.LOGGER.warn("[NeroSecurity] installations store: regenerated {} missing or invalid signing secret(s); cards signed with the old secret will stop working.", regeneratedSecrets);
		}
		return store;
	}

	/** Loads one installation's ledger rows, keeping only cards with a serial in [floor, next), a
	 * known level, a parseable bound holder that is not the tombstone, and no duplicate serial; the
	 * result is then clamped to {@code cap}. Returns the number of card rows dropped. */
	private static int loadLedger(Installation installation, LedgerRow ledger, int cap) {
		long floor = Math.max(1, ledger.minValidSerial());
		// Never mint below the revocation fence or serial 0: clamp next up to the floor on load.
		long next = Math.max(floor, Math.max(1, ledger.nextSerial()));
		installation.setMinValidSerial(floor);
		installation.setNextSerial(next);
		int dropped = 0;
		for (CardRow card : ledger.cards()) {
			Optional<AccessLevel> level = AccessLevel.byName(card.level());
			UUID bound = null;
			boolean badOwner = false;
			if (card.boundOwner().isPresent()) {
				bound = parseUuid(card.boundOwner().get());
				badOwner = bound == null || Installation.TOMBSTONE_OWNER.equals(bound);
			}
			// Only serials in [floor, next) survive, along with known levels, parseable
			// non-tombstone holders and the first row for each serial. For example, floor 2 and
			// next 5 keep serials 2, 3 and 4, while 1 and 5 are dropped. A missing serial defaults
			// to -1, so that row is always dropped.
			if (card.serial() >= next || card.serial() < floor || level.isEmpty() || badOwner || installation.rawCards().containsKey(card.serial())) {
				dropped++;
			} else {
				installation.rawCards().put(card.serial(), new CardRecord(level.get(), card.encrypted(), bound, card.issuedAt()));
			}
		}
		dropped = clampLedger(installation.rawCards(), cap) + dropped;
		// OWNER, PUBLIC or an unknown name all load as no automation.
		AccessLevel automation = AccessLevel.byName(ledger.automationLevel()).filter(SecurityInstallations::isAutomationLevel).orElse(null);
		// Anything outside the automation range (OWNER or garbage) loads as off.
		installation.setAutomationLevelInternal(automation);
		return dropped;
	}

	/** Trims a ledger to {@code cap} cards by dropping the highest serials, so the oldest cards
	 * survive. Returns the number dropped; 0 when at or below the cap. */
	static int clampLedger(Map<Long, CardRecord> cards, int cap) {
		// A negative cap is treated as 0, which empties the ledger.
		int limit = Math.max(0, cap);
		if (cards.size() <= limit) return 0;
		TreeSet<Long> serials = new TreeSet<>(cards.keySet());
		int dropped = 0;
		while (serials.size() > limit) {
			// pollLast takes the highest remaining serial. For example, cap 2 with serials {3, 7,
			// 9} drops 9 and returns 1.
			cards.remove(serials.pollLast());
			dropped++;
		}
		return dropped;
	}

	/** The keycard-ledger cap used at load: the configured value, or {@link #LEDGER_CAP_FALLBACK}
	 * when the config cannot be read. */
	private static int ledgerCapForLoad() {
		try {
			return NeroSecurityConfig.keycardsPerInstallation();
		} catch (RuntimeException | LinkageError e) {
			return LEDGER_CAP_FALLBACK;
		}
	}

	@Nullable
	private static UUID parseUuid(String raw) {
		if (raw == null) return null;
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Returns the raw 32-byte key, or null when the saved one is unusable and a fresh key must be
	 * minted: a missing field, or bytes that are not valid base64 or not 32 bytes long — the
	 * store must not refuse to load on one corrupted key. */
	private static byte[] decodeSecret(Optional<String> encoded) {
		if (encoded.isEmpty()) return null;
		try {
			byte[] bytes = Base64.getDecoder().decode(encoded.get());
			// A key of any other length is treated as unusable and a new key is minted by the
			// caller.
			return bytes.length == Installation.SECRET_BYTES ? bytes : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}


	/** Immutable copy of the device index. */
	synchronized Map<DevicePos, UUID> deviceIndexView() {
		// The live index is copied before wrapping, so later changes do not show through.
		return Collections.unmodifiableMap(new HashMap<>(deviceIndex));
	}
}
