package za.co.weldedor.nerosecurity.installation;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * One security installation: owners, members, linked devices, lockdown state, signing secret and issued
 * cards.
 */
public final class Installation {
    /** The all-zero UUID is reserved as the orphan tombstone and never counts as an owner. */
    public static final UUID TOMBSTONE_OWNER = new UUID(0L, 0L);
    public static final int NAME_MAX = 32;
    /**
     * A secret of any other length given to the constructor is replaced. 32 bytes matches the
     * HMAC-SHA256 output size.
     */
    public static final int SECRET_BYTES = 32;

    /**
     * One shared generator for every installation. SecureRandom is safe to share between threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UUID id;
    private String name;
    /** Owners in insertion order. */
    private final Set<UUID> owners = new LinkedHashSet<>();
    /** Explicit per-player levels. */
    private final Map<UUID, AccessLevel> members = new LinkedHashMap<>();
    private @Nullable DevicePos hubPos;
    /** Linked devices: position → device type id. */
    private final Map<DevicePos, Identifier> devices = new LinkedHashMap<>();
    /**
     * Starts unlocked. setLockdown maps null back to NONE, so this field is never null.
     */
    private Lockdown lockdown = Lockdown.NONE;
    /** Epoch millis when an alarm lockdown last ended; {@code 0} when unset. */
    private long lastAlarmLockdownEndedAt;
    /**
     * Never handed out directly. secret() returns a clone, so callers cannot change the signing
     * key.
     */
    private final byte[] secret;
    private boolean orphaned;
    private final long createdAt;
    /** Next serial to mint. */
    private long nextSerial = 1L;
    /** Lowest serial still considered valid. */
    private long minValidSerial = 1L;
    /** Issued cards by serial. */
    private final Map<Long, CardRecord> cards = new LinkedHashMap<>();
    /** Automation access level, or null when unset. */
    private @Nullable AccessLevel automationLevel;
    /** The bound faction, null ⇒ unbound. */
    private @Nullable Identifier boundFaction;
    /** Ceiling for faction-derived levels. */
    private AccessLevel factionMaxLevel = AccessLevel.OFFICER;
    /** The bound colony, null ⇒ unbound. */
    private @Nullable UUID boundColony;
    /** Ceiling for colony-derived levels. */
    private AccessLevel colonyMaxLevel = AccessLevel.OFFICER;
    /** The bound station id, or {@code null} when unbound. */
    private @Nullable Integer boundStation;
    /** Whether this installation's alerts are also sent to officers. */
    private boolean notifyOfficers;
    /** Per-installation audit retention override in days, or null to use the global setting. */
    private @Nullable Integer auditRetentionDaysOverride;
    /** Epoch millis until which the alarm is silenced (0 = not silenced). */
    private long alarmSilencedUntil;

    public Installation(UUID id, UUID firstOwner, String name, long createdAt, byte[] secret) {
        this.id = id;
        // firstOwner is not checked. If it is the tombstone UUID it is stored, but isOwner never
        // reports it.
        this.owners.add(firstOwner);
        // The stored name is always the sanitised form. setName applies the same rule.
        this.name = InstallationNames.sanitise(name, id);
        this.createdAt = createdAt;
        // A null or wrong-length secret is not an error: fresh random bytes are used instead. A
        // valid one is cloned, so later writes to the caller's array cannot alter the key.
        this.secret = (secret != null && secret.length == SECRET_BYTES)
                ? secret.clone() : newSecret();
    }

    /** Creates a fresh installation with a random id and a random secret. */
    public static Installation create(UUID firstOwner, String requestedName, long now) {
        // The constructor still clones this fresh secret.
        return new Installation(UUID.randomUUID(), firstOwner, requestedName, now, newSecret());
    }

    static byte[] newSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // -- identity & admin -----------------------------------------------------------------------

    public UUID id()        { return id; }
    public String name()    { return name; }
    /** Read-only copy of the owners. */
    public Set<UUID> owners() { return Collections.unmodifiableSet(new LinkedHashSet<>(owners)); }
    /** Read-only copy of the member levels. */
    public Map<UUID, AccessLevel> members() { return Collections.unmodifiableMap(new LinkedHashMap<>(members)); }
    public @Nullable DevicePos hubPos() { return hubPos; }
    /** Read-only copy of the linked devices. */
    public Map<DevicePos, Identifier> devices() { return Collections.unmodifiableMap(new LinkedHashMap<>(devices)); }
    public long createdAt() { return createdAt; }

    /** The explicit member level — {@link AccessLevel#PUBLIC} when absent. */
    public AccessLevel memberLevel(UUID player) {
        // A null player and a player with no entry both read as PUBLIC, never null.
        AccessLevel level = player == null ? null : members.get(player);
        return level == null ? AccessLevel.PUBLIC : level;
    }

    /** True for a player among the owners. Never true for the tombstone owner. */
    public boolean isOwner(UUID player) {
        // The tombstone check comes first. The all-zero UUID gets no owner rights even while it is
        // in the owners set.
        return player != null && !TOMBSTONE_OWNER.equals(player) && owners.contains(player);
    }

    public Lockdown lockdown()               { return lockdown; }
    public boolean isOrphaned()              { return orphaned; }
    public long lastAlarmLockdownEndedAt()   { return lastAlarmLockdownEndedAt; }

    public int deviceCount()       { return devices.size(); }
    /** The bound faction's id, or null when unbound. */
    public @Nullable Identifier boundFaction() { return boundFaction; }
    /** The faction-derived level ceiling. */
    public AccessLevel factionMaxLevel() { return factionMaxLevel; }
    /** The bound colony's id, or null when unbound. */
    public @Nullable UUID boundColony() { return boundColony; }
    /** The colony-derived level ceiling. */
    public AccessLevel colonyMaxLevel() { return colonyMaxLevel; }
    /** The bound station id, or null when unbound. */
    public @Nullable Integer boundStation() { return boundStation; }
    public boolean notifyOfficers() { return notifyOfficers; }
    /** Audit retention override in days, or null for the global setting. */
    public @Nullable Integer auditRetentionDaysOverride() { return auditRetentionDaysOverride; }
    /** Epoch millis the alarm is silenced until; 0 = not silenced. */
    public long alarmSilencedUntil() { return alarmSilencedUntil; }
    public long nextSerial()       { return nextSerial; }
    public long minValidSerial()   { return minValidSerial; }
    /** Issued cards: serial → record. Read-only copy. */
    public Map<Long, CardRecord> cards() { return Collections.unmodifiableMap(new LinkedHashMap<>(cards)); }
    public @Nullable CardRecord card(long serial) { return cards.get(serial); }
    public int cardCount() { return cards.size(); }

    /** The automation access level, or null when unset. */
    public @Nullable AccessLevel automationLevel() { return automationLevel; }

    /** "inst:&lt;uuid&gt;". */
    public String scopeKey() { return "inst:" + id; }

    /** A copy of the HMAC secret — package-internal. */
    byte[] secret() { return secret.clone(); }

    @Override
    public String toString() {
        // Shows only the id, so logging an installation never prints its secret, owners or
        // members.
        return "Installation[" + id + "]";
    }

    // -- mutators: package-private ----------------------------------------------------------------

    void setName(String name)           { this.name = InstallationNames.sanitise(name, id); }
    void addOwnerInternal(UUID owner)   { owners.add(owner); }
    boolean removeOwnerInternal(UUID owner) { return owners.remove(owner); }
    /**
     * Can become true only through removals, because the constructor always adds one owner.
     */
    boolean hasNoOwners()               { return owners.isEmpty(); }
    /**
     * The raw accessors return the live collections. Writes through them change this installation
     * directly, unlike the public copies.
     */
    Set<UUID> rawOwners()               { return owners; }
    Map<UUID, AccessLevel> rawMembers() { return members; }
    Map<DevicePos, Identifier> rawDevices() { return devices; }
    void setHubPos(@Nullable DevicePos hubPos) { this.hubPos = hubPos; }
    void setLockdown(Lockdown lockdown) { this.lockdown = lockdown == null ? Lockdown.NONE : lockdown; }
    /**
     * Negative values clamp to 0, which means unset.
     */
    void setLastAlarmLockdownEndedAt(long at) { this.lastAlarmLockdownEndedAt = Math.max(0L, at); }
    void setOrphaned(boolean orphaned)  { this.orphaned = orphaned; }
    void setBoundFaction(@Nullable Identifier boundFaction) { this.boundFaction = boundFaction; }
    /**
     * null restores the OFFICER default, the same ceiling a new installation starts with.
     */
    void setFactionMaxLevel(AccessLevel level) { this.factionMaxLevel = level == null ? AccessLevel.OFFICER : level; }
    void setBoundColony(@Nullable UUID boundColony) { this.boundColony = boundColony; }
    void setColonyMaxLevel(AccessLevel level) { this.colonyMaxLevel = level == null ? AccessLevel.OFFICER : level; }
    void setBoundStation(@Nullable Integer boundStation) { this.boundStation = boundStation; }
    void setNotifyOfficers(boolean notifyOfficers) { this.notifyOfficers = notifyOfficers; }
    void setAuditRetentionDaysOverride(@Nullable Integer days) { this.auditRetentionDaysOverride = days; }
    /**
     * Negative values clamp to 0, which means not silenced.
     */
    void setAlarmSilencedUntil(long until) { this.alarmSilencedUntil = Math.max(0L, until); }
    Map<Long, CardRecord> rawCards()    { return cards; }
    void setNextSerial(long nextSerial) { this.nextSerial = nextSerial; }
    void setMinValidSerial(long minValidSerial) { this.minValidSerial = minValidSerial; }
    void setAutomationLevelInternal(@Nullable AccessLevel level) { this.automationLevel = level; }
}
