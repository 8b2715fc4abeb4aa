/*
 * Declares one config schema and attaches every NeroSecurity setting to it as a static field, each
 * with a key, a default, an allowed range where numeric, and the text shown to admins. Static
 * accessors read each setting on demand through get(); most return the stored value as is. Three
 * string settings are parsed into enums or null with a restrictive fallback for unknown text, and
 * audit retention is clamped to a separately set hard cap, warning once per process when that
 * happens. init() hands the finished schema to ConfigManager, and the static initializers have
 * filled it by the time that call runs.
 */
package za.co.weldedor.nerosecurity.config;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * NeroSecurity's config schema, registered with Weldedor Core's {@link
 * za.co.weldedor.nerolandcore.config.ConfigManager}, plus typed accessors.
 *
 * Every accessor reads the current value rather than caching it.
 */

public final class NeroSecurityConfig {

    /**
     * Must stay above every setting: each ConfigValue below is built by calling a method on it in
     * a static initializer, and Java rejects a simple-name forward reference to a static field
     * there. init() is the only place it is passed to ConfigManager.
     */
    public static final ConfigSchema SCHEMA = ConfigSchema.create("nerosecurity",
            "NeroSecurity configuration.");

    /** Upper bound, in days, for any retention setting. */
    public static final int MAX_RETENTION_DAYS = 90;

    /**
     * bool takes the key, the default, a flag and the admin-facing text. This setting and
     * renderAnimationsEnabled are the only two in the schema that pass false as that flag; every
     * other call of any kind passes true. isTelemetryEnabled() is the only reader in this class.
     */
    private static final ConfigValue<Boolean> TELEMETRY = SCHEMA.bool("telemetryEnabled", true,
            false,
            "send anonymous, NeroSecurity-only crash reports (Sentry, EU servers) - ON by default. "
                    + "Sends the stack trace, mod/MC/loader/OS/Java versions and your other installed mods' "
                    + "ids and versions; never your IP, username, UUID, world data or chat; file paths are "
                    + "scrubbed of your account name. Set false to opt out of all of it (takes effect on "
                    + "restart). See PRIVACY.md");

    /**
     * Second of the two settings whose third bool argument is false. Its only reader here is
     * renderAnimationsEnabled(), which returns the raw value.
     */
    private static final ConfigValue<Boolean> RENDER_ANIMATIONS_ENABLED = SCHEMA.bool("renderAnimationsEnabled",
            true, false,
            "Client only. false = security devices draw a still frame instead of animating (doors, "
                    + "lids, beams, cameras, alarm beacons and field cores keep their shape but do not "
                    + "move).");

    // ----- Kill switches -----

    private static final ConfigValue<Boolean> LOCKDOWN_ENABLED = SCHEMA.bool("lockdownEnabled",
            true, true,
            "-- Kill switches -- Whether installations can be locked down. While false, lockdown cannot be "
                    + "entered and any stored lockdown state is ignored (it is kept, so turning this back on "
                    + "restores it).");

    /**
     * Read through isLockdownChannelEnabled() independently of lockdownEnabled, so the
     * announcement switch and the lockdown switch can be set in any combination.
     */
    private static final ConfigValue<Boolean> LOCKDOWN_CHANNEL_ENABLED = SCHEMA.bool("lockdownChannelEnabled",
            true, true,
            "Whether lockdown on/off is announced on the Weldedor Core threshold channel "
                    + "nerosecurity:lockdown (for quest packs). The scope is an opaque installation id; "
                    + "never a player, name or position.");

    /**
     * Separate from forceFieldBreachable: this switch is returned by isForceFieldsEnabled(), the
     * other by isForceFieldBreachable(), and neither accessor consults the other.
     */
    private static final ConfigValue<Boolean> FORCE_FIELDS_ENABLED = SCHEMA.bool("forceFieldsEnabled",
            true, true,
            "Whether force field emitters project anything. While false emitters stay idle and any field "
                    + "blocks left in the world are passable to everyone and fade.");

    /**
     * Each integration switch from here on has its own is...Enabled() accessor that returns the
     * plain boolean; the limits in the descriptions, such as never above officer or claims only
     * refusing, are not enforced in this class.
     */
    private static final ConfigValue<Boolean> FACTIONS_INTEGRATION_ENABLED = SCHEMA.bool("factionsIntegrationEnabled",
            true, true,
            "Whether NeroFactions membership on a bound faction may grant access (never above officer).");

    /**
     * Default on; returned unchanged by isColoniesIntegrationEnabled().
     */
    private static final ConfigValue<Boolean> COLONIES_INTEGRATION_ENABLED = SCHEMA.bool("coloniesIntegrationEnabled",
            true, true,
            "Whether NeroColonies roles on a bound colony may grant access (never above officer).");

    /**
     * Default on; returned unchanged by isNerospaceIntegrationEnabled().
     */
    private static final ConfigValue<Boolean> NEROSPACE_INTEGRATION_ENABLED = SCHEMA.bool("nerospaceIntegrationEnabled",
            true, true,
            "Whether the current owner of a bound Nerospace station gets officer on that installation.");

    /**
     * Default on; returned unchanged by isClaimsIntegrationEnabled().
     */
    private static final ConfigValue<Boolean> CLAIMS_INTEGRATION_ENABLED = SCHEMA.bool("claimsIntegrationEnabled",
            true, true,
            "Whether a land-claim mod (Open Parties and Claims) may refuse access on claimed land. Claims "
                    + "only ever refuse; they never grant.");

    // ----- Installations -----

    private static final ConfigValue<Integer> MAX_INSTALLATIONS_PER_PLAYER =
            SCHEMA.intRange("maxInstallationsPerPlayer", 8, 1, 64, true,
                    "-- Installations -- How many security hubs one player may own (anti-spam).");

    /**
     * intRange takes the key, the default, then the lowest and highest allowed values, the flag
     * and the text: here a default of 64 member rows within 1..1000.
     */
    private static final ConfigValue<Integer> MAX_MEMBERS_PER_INSTALLATION =
            SCHEMA.intRange("maxMembersPerInstallation", 64, 1, 1000, true,
                    "Member rows per installation, owners not counted.");

    /**
     * Manhattan distance adds the axis gaps: a device 100 east, 20 up and 10 south of its hub is
     * 130 blocks away, just past the default 128.
     */
    private static final ConfigValue<Integer> MAX_DEVICE_DISTANCE =
            SCHEMA.intRange("maxDeviceDistance", 128, 16, 1024, true,
                    "How far (Manhattan blocks) from its hub a device may be linked. Same dimension only.");

    /**
     * Default 256 within 16..4096; maxDevicesPerInstallation() returns it without further checks.
     */
    private static final ConfigValue<Integer> MAX_DEVICES_PER_INSTALLATION =
            SCHEMA.intRange("maxDevicesPerInstallation", 256, 16, 4096, true,
                    "How many devices one installation may have linked (bounds store size).");

    // ----- Keycards -----

    private static final ConfigValue<Integer> KEYCARDS_PER_INSTALLATION =
            SCHEMA.intRange("keycardsPerInstallation", 512, 16, 4096, true,
                    "-- Keycards -- Issued-card ledger cap per installation. At the cap the programmer "
                            + "refuses to write or copy cards until the owner revokes some; nothing is "
                            + "ever evicted.");

    /**
     * Parsed by parseBasicMax on every read, so a bad value cannot fail a read: text that
     * AccessLevel.byName does not resolve, and public, both come back as OFFICER.
     */
    private static final ConfigValue<String> KEYCARD_BASIC_MAX_LEVEL = SCHEMA.string("keycardBasicMaxLevel",
            "officer", true,
            "Highest level a non-encrypted (copyable) card may carry: member, officer or owner. OWNER "
                    + "cards must be encrypted unless this is raised to owner. Anything else reads as officer.");

    // ----- Doors -----

    private static final ConfigValue<Boolean> DOORS_REQUIRE_POWER = SCHEMA.bool("doorsRequirePower",
            false, true,
            "-- Doors -- When true, an unpowered door admits only its owners and operators. False suits "
                    + "servers without a power mod, where doors could never be charged.");

    /**
     * Zero is allowed, which leaves a closed, linked door with no standing draw.
     */
    private static final ConfigValue<Integer> DOOR_POWER_PER_TICK =
            SCHEMA.intRange("doorPowerPerTick", 2, 0, 100, true,
                    "Energy a linked, closed door draws each tick while it has energy.");

    /**
     * With the defaults, a full 20000 buffer covers 100 openings at 200 each; with no openings, a
     * 2-per-tick draw empties it in 10000 ticks.
     */
    private static final ConfigValue<Integer> DOOR_OPEN_COST =
            SCHEMA.intRange("doorOpenCost", 200, 0, 100000, true,
                    "Energy taken per opening when available; also the threshold doorsRequirePower checks.");

    /**
     * The lower bound of 1000 keeps room for five openings at the default cost.
     */
    private static final ConfigValue<Integer> DOOR_ENERGY_CAPACITY =
            SCHEMA.intRange("doorEnergyCapacity", 20000, 1000, 1000000, true,
                    "Energy buffer per door.");

    /**
     * Worked with the description's formula: the default 20 ticks with two open-speed modules
     * gives 20 / (1 + 0.5 x 2) = 10 ticks.
     */
    private static final ConfigValue<Integer> DOOR_OPEN_TICKS =
            SCHEMA.intRange("doorOpenTicks", 20, 5, 100, true,
                    "Base open/close time in ticks. Each open-speed module divides it by (1 + 0.5 x modules).");

    /**
     * The range starts at 0, and the description gives 0 the meaning that the door stays open, so
     * 0 is a mode and not a zero-length wait.
     */
    private static final ConfigValue<Integer> DOOR_AUTO_CLOSE_TICKS =
            SCHEMA.intRange("doorAutoCloseTicks", 60, 0, 1200, true,
                    "Ticks a fully open door waits before closing itself. 0 = stays open until used again.");

    /**
     * The default 3600 is three times the 1200 that the description cites for obsidian. The range
     * stays between 100 and 100000.
     */
    private static final ConfigValue<Double> DOOR_MAX_BLAST_RESISTANCE =
            SCHEMA.doubleRange("doorMaxBlastResistance", 3600.0, 100.0, 100000.0, true,
                    "Hardness modules can never push a door's blast resistance past this (obsidian is 1200).");

    /**
     * Default on; returned unchanged by doorRedstoneAllowed(). The lockdown rule in the
     * description is not checked here.
     */
    private static final ConfigValue<Boolean> DOOR_REDSTONE_ALLOWED = SCHEMA.bool("doorRedstoneAllowed",
            true, true,
            "Whether a door may be set to open on redstone. Redstone never opens a door during lockdown.");

    /**
     * 40 ticks is two seconds at the standard 20 ticks per second; the range starts at 0, which by
     * the description removes the spacing.
     */
    private static final ConfigValue<Integer> DOOR_DENIED_EVENT_COOLDOWN_TICKS =
            SCHEMA.intRange("doorDeniedEventCooldownTicks", 40, 0, 1200, true,
                    "Per actor per device: minimum spacing of door/chest denied events. The deny message is "
                            + "always shown; this only limits event volume.");

    // ----- Secure chests -----

    private static final ConfigValue<String> CHEST_AUTOMATION_DEFAULT = SCHEMA.string("chestAutomationDefault",
            "off", true,
            "-- Secure chests -- Automation policy for newly registered installations: off, member or "
                    + "officer. Hoppers and pipes act as that level; never during lockdown or on a "
                    + "keycard-only chest. Anything else reads as off.");

    /**
     * The range runs from one second (20 ticks) to one hour (72000); the default 1200 is one
     * minute per chest.
     */
    private static final ConfigValue<Integer> CHEST_AUTOMATION_EVENT_INTERVAL_TICKS =
            SCHEMA.intRange("chestAutomationEventIntervalTicks", 1200, 20, 72000, true,
                    "Minimum spacing of automation-caused chest-changed events per chest.");

    // ----- Cameras -----

    private static final ConfigValue<Boolean> CAMERAS_ENABLED = SCHEMA.bool("camerasEnabled",
            true, true,
            "-- Kill switches (sensors) -- Whether cameras sense anything. While false every camera is dark "
                    + "and raises nothing; the blocks stay.");

    // ----- Audit log -----

    private static final ConfigValue<Boolean> LOG_ENABLED = SCHEMA.bool("auditLogEnabled",
            true, true,
            "Whether security events are written to the audit log. While false nothing is persisted and "
                    + "log reads say so; events still drive alarms.");

    // ----- Alarms -----

    private static final ConfigValue<Boolean> ALARM_CHAT_ENABLED = SCHEMA.bool("alarmChatEnabled",
            true, true,
            "Whether alarms may message online owners and officers. Messages name the installation and the "
                    + "event, never a player.");

    /**
     * Global gate over a per-alarm choice. Together with alarmLockdownMinSeverity and the
     * auto-release and cooldown settings below, it bounds alarm-triggered lockdowns, but this
     * class only exposes the values.
     */
    private static final ConfigValue<Boolean> ALARM_LOCKDOWN_ENABLED = SCHEMA.bool("alarmLockdownEnabled",
            true, true,
            "Whether any alarm may be configured (by its owner) to trigger lockdown. Off per alarm by "
                    + "default.");

    // ----- Privacy -----

    private static final ConfigValue<Integer> PRIVACY_LOG_RETENTION_DAYS =
            SCHEMA.intRange("privacyAuditRetentionDays", 7, 1, MAX_RETENTION_DAYS, true,
                    "-- Privacy -- Audit entries older than this many days are purged at server start and "
                            + "every privacyPurgeIntervalMinutes. Never more than privacyRetentionHardCapDays.");

    /**
     * The 1440-minute ceiling is exactly one day, the smallest value the retention hard cap
     * allows, so no value here can outlast the hard cap even though this accessor applies no
     * clamp.
     */
    private static final ConfigValue<Integer> PRIVACY_CAMERA_EVENT_RETENTION_MINUTES =
            SCHEMA.intRange("privacyCameraEventRetentionMinutes", 60, 1, 1440, true,
                    "Presence events (motion detected, member seen by camera) are purged after this many "
                            + "minutes; one day is the ceiling.");

    /**
     * A count, not an age: with the default 500, an installation that logs 600 entries within the
     * retention window keeps only the newest 500.
     */
    private static final ConfigValue<Integer> PRIVACY_LOG_MAX_ENTRIES =
            SCHEMA.intRange("privacyAuditMaxEntriesPerInstallation", 500, 10, 5000, true,
                    "Audit entries kept per installation (a ring buffer: the oldest are evicted first).");

    /**
     * Default and upper bound are both MAX_RETENTION_DAYS, so an untouched config clamps nothing.
     * Lowering this to 5 while audit retention stays at its default 7 makes
     * privacyAuditRetentionDays() return 5 and log the one-time warning.
     */
    private static final ConfigValue<Integer> PRIVACY_RETENTION_HARD_CAP_DAYS =
            SCHEMA.intRange("privacyRetentionHardCapDays", MAX_RETENTION_DAYS, 1, MAX_RETENTION_DAYS, true,
                    "!!! LOUD - HARD CAP !!! The ceiling for every retention setting, per-installation "
                            + "overrides included. Admins may lengthen privacyAuditRetentionDays up to this "
                            + "value and no further; it can itself only be lowered (1..90). Nothing "
                            + "NeroSecurity logs is ever kept longer than 90 days.");

    /**
     * The range runs from 5 minutes to 1440 minutes, one day, between scheduled sweeps; the
     * start-up and pre-read sweeps named in the description come on top of these.
     */
    private static final ConfigValue<Integer> PRIVACY_PURGE_INTERVAL_MINUTES =
            SCHEMA.intRange("privacyPurgeIntervalMinutes", 60, 5, 1440, true,
                    "How often the retention sweep runs (it also runs at server start and before every log "
                            + "read).");

    /**
     * Default false; privacyCameraLogsMembers() returns it directly.
     */
    private static final ConfigValue<Boolean> PRIVACY_CAMERA_LOGS_MEMBERS = SCHEMA.bool("privacyCameraLogsMembers",
            false, true,
            "When true, cameras also log permitted players (member seen by camera). Off by default: "
                    + "members are not logged.");

    /**
     * The range runs from 10 seconds to 86400, one day; the default allows one export per player
     * per minute.
     */
    private static final ConfigValue<Integer> PRIVACY_EXPORT_COOLDOWN_SECONDS =
            SCHEMA.intRange("privacyExportCooldownSeconds", 60, 10, 86400, true,
                    "A player may run /nerosecurity privacy export (or the hub's Export my data) at most "
                            + "once per this many seconds. Export files are deleted after 7 days and by an "
                            + "erasure request.");

    // ----- Laser grid -----

    private static final ConfigValue<Integer> LASER_BASE_RANGE =
            SCHEMA.intRange("laserBaseRange", 8, 2, 32, true,
                    "-- Laser grid -- Blocks a node pairs across; each range module adds 4.");

    /**
     * Worked with the defaults: base 8 plus 4 per range module reaches the 32 cap at six modules,
     * so a seventh module adds nothing.
     */
    private static final ConfigValue<Integer> LASER_MAX_RANGE =
            SCHEMA.intRange("laserMaxRange", 32, 2, 64, true,
                    "Hard cap on a node's pairing range after modules.");

    /**
     * The default of 2 ticks means ten beam checks a second per pair at 20 ticks per second.
     */
    private static final ConfigValue<Integer> LASER_SCAN_INTERVAL_TICKS =
            SCHEMA.intRange("laserScanIntervalTicks", 2, 1, 20, true,
                    "Beam check cadence per pair, in ticks (staggered across nodes).");

    /**
     * 100 ticks is five seconds between tripped events for the same entity at the same node.
     */
    private static final ConfigValue<Integer> LASER_TRIP_COOLDOWN_TICKS =
            SCHEMA.intRange("laserTripCooldownTicks", 100, 1, 1200, true,
                    "One laser-tripped event per entity per node per this many ticks.");

    /**
     * The default 0.0 makes beams report without harming anyone; the range allows up to 10.0.
     */
    private static final ConfigValue<Double> LASER_TRIP_DAMAGE =
            SCHEMA.doubleRange("laserTripDamage", 0.0, 0.0, 10.0, true,
                    "Damage dealt to a non-permitted living entity when it trips a beam. 0 = none.");

    /**
     * Zero is allowed, which removes the armed draw.
     */
    private static final ConfigValue<Integer> LASER_POWER_PER_TICK =
            SCHEMA.intRange("laserPowerPerTick", 1, 0, 100, true,
                    "Energy a node draws each tick while armed.");

    /**
     * With the defaults, a full 4000 buffer at 1 per tick lasts 4000 ticks, 200 seconds, with no
     * input.
     */
    private static final ConfigValue<Integer> LASER_ENERGY_CAPACITY =
            SCHEMA.intRange("laserEnergyCapacity", 4000, 500, 1000000, true,
                    "Energy buffer per laser grid node.");

    // ----- Cameras -----

    private static final ConfigValue<Integer> CAMERA_BASE_RANGE =
            SCHEMA.intRange("cameraBaseRange", 16, 4, 48, true,
                    "-- Cameras -- Length of a camera's view cone; each range module adds 4.");

    /**
     * Worked with the defaults: 16 + 4 x 4 = 32, so four range modules reach the cap.
     */
    private static final ConfigValue<Integer> CAMERA_MAX_RANGE =
            SCHEMA.intRange("cameraMaxRange", 32, 4, 64, true,
                    "Hard cap on a camera's range after modules.");

    /**
     * The default 10 ticks is two cone scans a second per camera.
     */
    private static final ConfigValue<Integer> CAMERA_SCAN_INTERVAL_TICKS =
            SCHEMA.intRange("cameraScanIntervalTicks", 10, 2, 40, true,
                    "Cone scan cadence per camera, in ticks (staggered across cameras).");

    /**
     * Bounds line-of-sight work per scan: with 12 candidates and the default 8, the four farthest
     * are not checked on that scan.
     */
    private static final ConfigValue<Integer> CAMERA_MAX_RAYCASTS_PER_SCAN =
            SCHEMA.intRange("cameraMaxRaycastsPerScan", 8, 1, 32, true,
                    "Nearest candidates checked for line of sight per scan.");

    /**
     * 200 ticks is ten seconds between motion events for the same entity and camera.
     */
    private static final ConfigValue<Integer> CAMERA_EVENT_COOLDOWN_TICKS =
            SCHEMA.intRange("cameraEventCooldownTicks", 200, 20, 6000, true,
                    "One motion-detected event per entity per camera per this many ticks.");

    /**
     * The default of 200 ticks is a ten-second pan.
     */
    private static final ConfigValue<Integer> CAMERA_SWEEP_TICKS =
            SCHEMA.intRange("cameraSweepTicks", 200, 40, 1200, true,
                    "Length of a camera's full pan cycle, in ticks.");

    /**
     * Zero is allowed, which removes the armed draw.
     */
    private static final ConfigValue<Integer> CAMERA_POWER_PER_TICK =
            SCHEMA.intRange("cameraPowerPerTick", 2, 0, 100, true,
                    "Energy a camera draws each tick while armed.");

    /**
     * At the default 2 per tick, a full 4000 buffer lasts 2000 ticks, 100 seconds.
     */
    private static final ConfigValue<Integer> CAMERA_ENERGY_CAPACITY =
            SCHEMA.intRange("cameraEnergyCapacity", 4000, 500, 1000000, true,
                    "Energy buffer per camera.");

    // ----- Alarms -----

    private static final ConfigValue<Integer> ALARM_COALESCE_SECONDS =
            SCHEMA.intRange("alarmCoalesceSeconds", 10, 1, 120, true,
                    "-- Alarms -- Events inside this window after a firing become one '+N more' firing.");

    /**
     * The default 40 ticks is a two-second pulse per firing.
     */
    private static final ConfigValue<Integer> ALARM_REDSTONE_PULSE_TICKS =
            SCHEMA.intRange("alarmRedstonePulseTicks", 40, 1, 1200, true,
                    "Redstone output length per firing, in ticks.");

    /**
     * The default 200 ticks is ten seconds lit per firing; it is set separately from the redstone
     * pulse length.
     */
    private static final ConfigValue<Integer> ALARM_ACTIVE_TICKS =
            SCHEMA.intRange("alarmActiveTicks", 200, 20, 1200, true,
                    "How long an alarm stays lit per firing, in ticks.");

    /**
     * The range is 1..1440 minutes. By its description, the companion-app silence action is
     * bounded by this same value.
     */
    private static final ConfigValue<Integer> ALARM_SILENCE_MAX_MINUTES =
            SCHEMA.intRange("alarmSilenceMaxMinutes", 60, 1, 1440, true,
                    "Longest an officer may silence an alarm. A lockdown overrides the silence.");

    /**
     * Parsed by parseLockdownMinSeverity on each read: only warn, in any case and with surrounding
     * spaces, lowers the threshold; every other text, typos included, keeps CRITICAL.
     */
    private static final ConfigValue<String> ALARM_LOCKDOWN_MIN_SEVERITY =
            SCHEMA.string("alarmLockdownMinSeverity", "critical", true,
                    "Lowest firing severity an alarm may lock down on: warn or critical. Anything else "
                            + "reads as critical.");

    /**
     * The default 300 seconds is five minutes; the range runs from half a minute to an hour.
     */
    private static final ConfigValue<Integer> ALARM_LOCKDOWN_AUTO_RELEASE_SECONDS =
            SCHEMA.intRange("alarmLockdownAutoReleaseSeconds", 300, 30, 3600, true,
                    "An alarm lockdown ends by itself after this many seconds unless an owner confirms it.");

    /**
     * The range starts at 0, which leaves no gap between alarm lockdowns; the default 600 is ten
     * minutes.
     */
    private static final ConfigValue<Integer> ALARM_LOCKDOWN_COOLDOWN_SECONDS =
            SCHEMA.intRange("alarmLockdownCooldownSeconds", 600, 0, 86400, true,
                    "After an alarm lockdown ends, alarms cannot start another on that installation for "
                            + "this long.");

    // ----- Notice -----

    private static final ConfigValue<Integer> NOTICE_MARGIN_BLOCKS =
            SCHEMA.intRange("noticeMarginBlocks", 16, 4, 64, true,
                    "-- Notice -- How far beyond the outermost device the monitored-area notice is shown. "
                            + "The notice itself cannot be switched off while anything is logged.");

    /**
     * The default 40 ticks checks players twice a second.
     */
    private static final ConfigValue<Integer> NOTICE_CHECK_INTERVAL_TICKS =
            SCHEMA.intRange("noticeCheckIntervalTicks", 40, 10, 200, true,
                    "How often online players are checked against monitored areas, in ticks.");

    // ----- Monitor -----

    private static final ConfigValue<Integer> MONITOR_EVENT_COUNT =
            SCHEMA.intRange("monitorEventCount", 10, 1, 50, true,
                    "-- Monitor -- Events a security monitor shows.");

    // ----- Force fields -----

    private static final ConfigValue<Boolean> FORCE_FIELD_BREACHABLE =
            SCHEMA.bool("forceFieldBreachable", true, true,
                    "-- Force fields -- Whether melee, projectiles and explosions overload a field. False "
                            + "makes fields blast-proof and never overloaded (unraidable; not recommended).");

    /**
     * The default 5 combines with fieldLoadCapacityPerStrength: 5 x 40 = 200 load before overload.
     * Raising fields to this value in lockdown is switched separately by fieldLockdownRaisesToMax.
     */
    private static final ConfigValue<Integer> MAX_FIELD_STRENGTH =
            SCHEMA.intRange("maxFieldStrength", 5, 1, 10, true,
                    "Cap on an emitter's strength after strength modules; lockdown raises fields to this.");

    /**
     * The default 400 blocks is, for example, one 20 by 20 wall.
     */
    private static final ConfigValue<Integer> MAX_FIELD_AREA =
            SCHEMA.intRange("maxFieldArea", 400, 16, 4096, true,
                    "Most field blocks one emitter may project.");

    /**
     * Chebyshev distance takes the largest single axis gap: a block 8 east, 3 up and 5 north is 8
     * away, inside the default base range.
     */
    private static final ConfigValue<Integer> FIELD_BASE_RANGE =
            SCHEMA.intRange("fieldBaseRange", 8, 2, 32, true,
                    "How far (Chebyshev blocks) from its emitter a field may reach; each range module adds 4.");

    /**
     * Worked with the defaults: 8 + 4 x 4 = 24, so four range modules reach the cap.
     */
    private static final ConfigValue<Integer> FIELD_MAX_RANGE =
            SCHEMA.intRange("fieldMaxRange", 24, 2, 64, true,
                    "Hard cap on an emitter's range after modules.");

    /**
     * This base is charged on top of the per-block term described on fieldPowerPerBlockStrength.
     */
    private static final ConfigValue<Integer> FIELD_BASE_POWER_PER_TICK =
            SCHEMA.intRange("fieldBasePowerPerTick", 5, 0, 1000, true,
                    "Energy a projecting emitter draws each tick before its blocks are counted.");

    /**
     * Worked with the description's formula and defaults: a 400-block field at strength 5 draws 5
     * + ceil(400 x 5 x 0.25) = 505 per tick; at 0.0 only the base 5 remains.
     */
    private static final ConfigValue<Double> FIELD_POWER_PER_BLOCK_STRENGTH =
            SCHEMA.doubleRange("fieldPowerPerBlockStrength", 0.25, 0.0, 10.0, true,
                    "Draw per tick = base + ceil(blocks x strength x this).");

    /**
     * At the 505-per-tick example above, a full default buffer lasts about 198 ticks, under ten
     * seconds, without input.
     */
    private static final ConfigValue<Integer> FIELD_ENERGY_CAPACITY =
            SCHEMA.intRange("fieldEnergyCapacity", 100000, 1000, 10000000, true,
                    "Energy buffer per emitter.");

    /**
     * At 505 per tick, 100 ticks of draw is 50500, so that field needs the default 100000 buffer
     * more than half full before it forms.
     */
    private static final ConfigValue<Integer> FIELD_RESTART_TICKS =
            SCHEMA.intRange("fieldRestartTicks", 100, 20, 1200, true,
                    "The buffer must hold this many ticks of draw before a field forms or re-forms.");

    /**
     * 20 ticks is one second of shortage; the range starts at 0.
     */
    private static final ConfigValue<Integer> FIELD_BROWNOUT_GRACE_TICKS =
            SCHEMA.intRange("fieldBrownoutGraceTicks", 20, 0, 200, true,
                    "Ticks without enough energy before a field collapses.");

    /**
     * The range runs from 5 seconds to an hour.
     */
    private static final ConfigValue<Integer> FORCE_FIELD_OVERLOAD_SECONDS =
            SCHEMA.intRange("forceFieldOverloadSeconds", 60, 5, 3600, true,
                    "After an overload the emitter cannot project again for this many seconds.");

    /**
     * Capacity scales linearly: strength 3 gives 3 x 40 = 120 load.
     */
    private static final ConfigValue<Double> FIELD_LOAD_CAPACITY_PER_STRENGTH =
            SCHEMA.doubleRange("fieldLoadCapacityPerStrength", 40.0, 1.0, 1000.0, true,
                    "Overload meter capacity per point of strength.");

    /**
     * A full 120-load meter cools to zero in 60 seconds at 2.0 per second; 0.0 stops cooling.
     */
    private static final ConfigValue<Double> FIELD_LOAD_DECAY_PER_SECOND =
            SCHEMA.doubleRange("fieldLoadDecayPerSecond", 2.0, 0.0, 100.0, true,
                    "How fast the overload meter cools, per second.");

    /**
     * At 1.0 per hit, a strength-5 field with 200 capacity takes 200 unpermitted hits with no
     * cooling.
     */
    private static final ConfigValue<Double> FIELD_MELEE_LOAD =
            SCHEMA.doubleRange("fieldMeleeLoad", 1.0, 0.0, 100.0, true,
                    "Load per hit by a player not permitted to pass.");

    /**
     * The default 2.0 counts a projectile as two melee hits.
     */
    private static final ConfigValue<Double> FIELD_PROJECTILE_LOAD =
            SCHEMA.doubleRange("fieldProjectileLoad", 2.0, 0.0, 100.0, true,
                    "Load per projectile hit (owner not permitted or unknown).");

    /**
     * A blast of radius 4 adds 4 x 10 = 40 load, so five such blasts fill a strength-5 field's
     * 200.
     */
    private static final ConfigValue<Double> FIELD_EXPLOSION_LOAD_PER_RADIUS =
            SCHEMA.doubleRange("fieldExplosionLoadPerRadius", 10.0, 0.0, 1000.0, true,
                    "Load per block of explosion radius (TNT is 4).");

    /**
     * Each 40-load blast also drains 40 x 50 = 2000 energy from the emitter.
     */
    private static final ConfigValue<Integer> FIELD_ENERGY_PER_LOAD =
            SCHEMA.intRange("fieldEnergyPerLoad", 50, 0, 10000, true,
                    "Energy drained from the emitter per point of load absorbed.");

    /**
     * The upper bound of 1200 equals the obsidian figure cited on doorMaxBlastResistance; the
     * default 6.0 is the stone figure in this description.
     */
    private static final ConfigValue<Double> FIELD_BLAST_RESISTANCE =
            SCHEMA.doubleRange("fieldBlastResistance", 6.0, 0.0, 1200.0, true,
                    "Explosion resistance of a field block while fields are breachable (stone is 6).");

    /**
     * Default on; the strength it raises to is maxFieldStrength, read through its own accessor.
     */
    private static final ConfigValue<Boolean> FIELD_LOCKDOWN_RAISES_TO_MAX =
            SCHEMA.bool("fieldLockdownRaisesToMax", true, true,
                    "Whether lockdown runs fields at maxFieldStrength, at no extra power.");

    /**
     * The default 40 ticks is one re-check every two seconds.
     */
    private static final ConfigValue<Integer> FIELD_REPROJECT_INTERVAL_TICKS =
            SCHEMA.intRange("fieldReprojectIntervalTicks", 40, 10, 200, true,
                    "How often an emitter re-checks its field blocks, in ticks.");

    /**
     * The default 10 ticks re-sends twice a second.
     */
    private static final ConfigValue<Integer> FIELD_SYNC_INTERVAL_TICKS =
            SCHEMA.intRange("fieldSyncIntervalTicks", 10, 1, 40, true,
                    "How often nearby players are re-sent whether they may pass, in ticks.");

    /**
     * 200 ticks is ten seconds per attacker per emitter.
     */
    private static final ConfigValue<Integer> FIELD_BREACH_EVENT_COOLDOWN_TICKS =
            SCHEMA.intRange("fieldBreachEventCooldownTicks", 200, 20, 6000, true,
                    "One force-field-attacked event per attacker per emitter per this many ticks.");

    // ----- NeroLink -----

    private static final ConfigValue<Boolean> LINK_MODULE_ENABLED = SCHEMA.bool("linkModuleEnabled",
            true, true,
            "-- NeroLink -- Whether NeroSecurity registers its module (sections, actions, live events) "
                    + "with Weldedor Core's link API for the NeroLink companion app. Takes effect on "
                    + "restart.");

    /**
     * Read independently of linkModuleEnabled through isPushNotificationsEnabled().
     */
    private static final ConfigValue<Boolean> PUSH_NOTIFICATIONS_ENABLED =
            SCHEMA.bool("pushNotificationsEnabled", true, true,
                    "Kill switch: companion-app notifications, stored alerts and in-game login summaries "
                            + "for security events. While false nothing is sent or stored; the app can "
                            + "still read installations.");

    /**
     * With the default 60 seconds, five events in one minute for one installation give one
     * notification that counts four more.
     */
    private static final ConfigValue<Integer> PUSH_COOLDOWN_SECONDS =
            SCHEMA.intRange("pushCooldownSeconds", 60, 10, 3600, true,
                    "At most one notification per installation per this many seconds; later events are "
                            + "counted into it (\"+N more\"). Lockdown changes bypass it.");

    /**
     * Worked with the defaults: three denials within 60 seconds at one installation produce one
     * notification, and two produce none.
     */
    private static final ConfigValue<Integer> PUSH_DENIED_THRESHOLD =
            SCHEMA.intRange("pushDeniedThreshold", 3, 1, 50, true,
                    "Denied-access events (doors, chests, keycards) within pushDeniedWindowSeconds before "
                            + "one \"Repeated access denied\" notification. Single denials are not notified.");

    /**
     * The range is 10..3600 seconds; the count is kept per installation.
     */
    private static final ConfigValue<Integer> PUSH_DENIED_WINDOW_SECONDS =
            SCHEMA.intRange("pushDeniedWindowSeconds", 60, 10, 3600, true,
                    "The window pushDeniedThreshold counts in, per installation.");

    /**
     * Parsed by parseLinkLockdownMode on every read; misspellings fall back to OFF, the narrowest
     * mode.
     */
    private static final ConfigValue<String> LINK_LOCKDOWN_MODE =
            SCHEMA.string("linkLockdownMode", "off", true,
                    "Whether the companion app may change lockdown: off = never (default); release = may "
                            + "only clear a lockdown; full = may also start one. With release or full, a "
                            + "lost or unlocked phone can unseal (and with full also seal) its owner's "
                            + "bases. Anything else reads as off.");

    /**
     * Default false. This class reads it separately from linkLockdownMode, so it matters only
     * where a caller also finds that mode is release or full.
     */
    private static final ConfigValue<Boolean> LINK_LOCKDOWN_ALLOW_OFFLINE =
            SCHEMA.bool("linkLockdownAllowOffline", false, true,
                    "Whether the app's lockdown action works while the owner is not logged in to the "
                            + "game. This is the point of the feature, and also the stolen-phone trade-off.");

    /**
     * Default on; returned unchanged by isLinkActionAckEnabled().
     */
    private static final ConfigValue<Boolean> LINK_ACTION_ACK_ENABLED =
            SCHEMA.bool("linkActionAckEnabled", true, true,
                    "Whether the companion app may acknowledge the player's own security alerts.");

    /**
     * Default on; the limit in minutes comes from alarmSilenceMaxMinutes, not from this flag.
     */
    private static final ConfigValue<Boolean> LINK_ACTION_SILENCE_ENABLED =
            SCHEMA.bool("linkActionSilenceEnabled", true, true,
                    "Whether the companion app may silence an installation's alarms for up to "
                            + "alarmSilenceMaxMinutes (owners only; a lockdown still overrides the silence).");

    /**
     * Default on; returned unchanged by isLoginAlertSummaryEnabled().
     */
    private static final ConfigValue<Boolean> LOGIN_ALERT_SUMMARY_ENABLED =
            SCHEMA.bool("loginAlertSummaryEnabled", true, true,
                    "Whether a player gets one private chat line with unread security-alert counts "
                            + "shortly after joining. Counts only, never the alerts' text.");

    /** One warning per process when privacyAuditRetentionDays is clamped to a lowered hard cap. */
    private static final AtomicBoolean RETENTION_CLAMP_WARNED = new AtomicBoolean();

    /**
     * Static holder only; the private constructor prevents instances.
     */
    private NeroSecurityConfig() {}

    /**
     * Like most accessors below, this calls get() on each call rather than holding a copy, so it
     * reports whatever the ConfigValue currently holds.
     */
    public static boolean isForceFieldsEnabled() { return FORCE_FIELDS_ENABLED.get(); }
    public static boolean isFactionsIntegrationEnabled() { return FACTIONS_INTEGRATION_ENABLED.get(); }
    public static boolean isColoniesIntegrationEnabled() { return COLONIES_INTEGRATION_ENABLED.get(); }
    public static boolean isNerospaceIntegrationEnabled() { return NEROSPACE_INTEGRATION_ENABLED.get(); }
    public static boolean isClaimsIntegrationEnabled() { return CLAIMS_INTEGRATION_ENABLED.get(); }

    /**
     * Read independently of isForceFieldsEnabled().
     */
    public static boolean isForceFieldBreachable() { return FORCE_FIELD_BREACHABLE.get(); }

    public static int maxFieldStrength() { return MAX_FIELD_STRENGTH.get(); }
    public static int maxFieldArea() { return MAX_FIELD_AREA.get(); }
    public static int fieldBaseRange() { return FIELD_BASE_RANGE.get(); }
    public static int fieldMaxRange() { return FIELD_MAX_RANGE.get(); }

    /**
     * Per-tick draw inputs; the combining formula lives in the description of
     * fieldPowerPerBlockStrength, not in code here.
     */
    public static int fieldBasePowerPerTick() { return FIELD_BASE_POWER_PER_TICK.get(); }
    public static double fieldPowerPerBlockStrength() { return FIELD_POWER_PER_BLOCK_STRENGTH.get(); }
    public static int fieldEnergyCapacity() { return FIELD_ENERGY_CAPACITY.get(); }
    public static int fieldRestartTicks() { return FIELD_RESTART_TICKS.get(); }
    public static int fieldBrownoutGraceTicks() { return FIELD_BROWNOUT_GRACE_TICKS.get(); }

    /**
     * Overload inputs: capacity is strength times fieldLoadCapacityPerStrength, and the melee,
     * projectile and explosion loads below are what fill it.
     */
    public static int forceFieldOverloadSeconds() { return FORCE_FIELD_OVERLOAD_SECONDS.get(); }
    public static double fieldLoadCapacityPerStrength() { return FIELD_LOAD_CAPACITY_PER_STRENGTH.get(); }
    public static double fieldLoadDecayPerSecond() { return FIELD_LOAD_DECAY_PER_SECOND.get(); }
    public static double fieldMeleeLoad() { return FIELD_MELEE_LOAD.get(); }
    public static double fieldProjectileLoad() { return FIELD_PROJECTILE_LOAD.get(); }
    public static double fieldExplosionLoadPerRadius() { return FIELD_EXPLOSION_LOAD_PER_RADIUS.get(); }
    public static int fieldEnergyPerLoad() { return FIELD_ENERGY_PER_LOAD.get(); }
    public static double fieldBlastResistance() { return FIELD_BLAST_RESISTANCE.get(); }
    public static boolean fieldLockdownRaisesToMax() { return FIELD_LOCKDOWN_RAISES_TO_MAX.get(); }

    public static int fieldReprojectIntervalTicks() { return FIELD_REPROJECT_INTERVAL_TICKS.get(); }
    public static int fieldSyncIntervalTicks() { return FIELD_SYNC_INTERVAL_TICKS.get(); }
    public static int fieldBreachEventCooldownTicks() { return FIELD_BREACH_EVENT_COOLDOWN_TICKS.get(); }

    public static boolean isCamerasEnabled() { return CAMERAS_ENABLED.get(); }
    public static boolean isAuditLogEnabled() { return LOG_ENABLED.get(); }
    public static boolean isAlarmChatEnabled() { return ALARM_CHAT_ENABLED.get(); }
    public static boolean isAlarmLockdownEnabled() { return ALARM_LOCKDOWN_ENABLED.get(); }

    /**
     * The effective audit retention. The hard cap wins; the first time a value is clamped, a
     * warning is logged.
     */
    public static int privacyAuditRetentionDays() {
        // The raw value and the cap are read on each call, so a change to either takes effect on
        // the next call.
        int raw = PRIVACY_LOG_RETENTION_DAYS.get();
        int cap = privacyRetentionHardCapDays();
        // Example: raw 30 with cap 14 gives 14; raw 7 with cap 90 stays 7.
        int limited = clampRetentionDays(raw, cap);
        // compareAndSet flips the flag exactly once per process, so concurrent readers log one
        // warning between them; later clamps, even against a different cap, stay silent because
        // the flag is never reset.
        if (limited != raw && RETENTION_CLAMP_WARNED.compareAndSet(false, true)) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] privacyAuditRetentionDays ({}) exceeds privacyRetentionHardCapDays ({}); using {}.",
                    raw, cap, limited);
        }
        // Always within 1..cap; an out-of-range raw value is never returned.
        return limited;
    }

    /**
     * Clamp days into [1, cap], where cap is hardCapDays kept within 1..90.
     */
    public static int clampRetentionDays(int days, int hardCapDays) {
        // The cap is bounded first, so a caller passing 0 or 200 as the hard cap gets 1 or 90.
        int cap = Math.max(1, Math.min(MAX_RETENTION_DAYS, hardCapDays));
        // Then days are bounded: 0 becomes 1, and 120 under a cap of 90 becomes 90. The method
        // reads no config, so it also works on values not taken from the settings.
        return Math.max(1, Math.min(cap, days));
    }

    public static int privacyCameraEventRetentionMinutes() { return PRIVACY_CAMERA_EVENT_RETENTION_MINUTES.get(); }
    public static int privacyAuditMaxEntriesPerInstallation() { return PRIVACY_LOG_MAX_ENTRIES.get(); }

    /** The hard cap itself, clamped into 1..90. */
    public static int privacyRetentionHardCapDays() {
        // This repeats the 1..90 range declared on the setting, so the accessor's result stays
        // inside it whatever is stored.
        return Math.max(1, Math.min(MAX_RETENTION_DAYS, PRIVACY_RETENTION_HARD_CAP_DAYS.get()));
    }

    public static int privacyPurgeIntervalMinutes() { return PRIVACY_PURGE_INTERVAL_MINUTES.get(); }
    public static boolean privacyCameraLogsMembers() { return PRIVACY_CAMERA_LOGS_MEMBERS.get(); }
    public static int privacyExportCooldownSeconds() { return PRIVACY_EXPORT_COOLDOWN_SECONDS.get(); }

    public static int laserBaseRange() { return LASER_BASE_RANGE.get(); }
    public static int laserMaxRange() { return LASER_MAX_RANGE.get(); }
    public static int laserScanIntervalTicks() { return LASER_SCAN_INTERVAL_TICKS.get(); }
    public static int laserTripCooldownTicks() { return LASER_TRIP_COOLDOWN_TICKS.get(); }
    public static double laserTripDamage() { return LASER_TRIP_DAMAGE.get(); }
    public static int laserPowerPerTick() { return LASER_POWER_PER_TICK.get(); }
    public static int laserEnergyCapacity() { return LASER_ENERGY_CAPACITY.get(); }

    public static int cameraBaseRange() { return CAMERA_BASE_RANGE.get(); }
    public static int cameraMaxRange() { return CAMERA_MAX_RANGE.get(); }
    public static int cameraScanIntervalTicks() { return CAMERA_SCAN_INTERVAL_TICKS.get(); }
    public static int cameraMaxRaycastsPerScan() { return CAMERA_MAX_RAYCASTS_PER_SCAN.get(); }
    public static int cameraEventCooldownTicks() { return CAMERA_EVENT_COOLDOWN_TICKS.get(); }
    public static int cameraSweepTicks() { return CAMERA_SWEEP_TICKS.get(); }
    public static int cameraPowerPerTick() { return CAMERA_POWER_PER_TICK.get(); }
    public static int cameraEnergyCapacity() { return CAMERA_ENERGY_CAPACITY.get(); }

    public static int alarmCoalesceSeconds() { return ALARM_COALESCE_SECONDS.get(); }
    public static int alarmRedstonePulseTicks() { return ALARM_REDSTONE_PULSE_TICKS.get(); }
    public static int alarmActiveTicks() { return ALARM_ACTIVE_TICKS.get(); }
    public static int alarmSilenceMaxMinutes() { return ALARM_SILENCE_MAX_MINUTES.get(); }
    /**
     * The string is read and parsed on every call; no parsed enum is kept between calls.
     */
    public static SecuritySeverity alarmLockdownMinSeverity() {
        return parseLockdownMinSeverity(ALARM_LOCKDOWN_MIN_SEVERITY.get());
    }
    /** Fail safe: anything that is not exactly "warn" uses the stricter default. */
    public static SecuritySeverity parseLockdownMinSeverity(@Nullable String raw) {
        // The null check comes before trim, and Locale.ROOT keeps lowercasing independent of the
        // default locale. " Warn" and "WARN" give WARN; "warning", the empty string and null give
        // CRITICAL.
        return raw != null && "warn".equals(raw.trim().toLowerCase(java.util.Locale.ROOT))
                ? SecuritySeverity.WARN : SecuritySeverity.CRITICAL;
    }
    public static int alarmLockdownAutoReleaseSeconds() { return ALARM_LOCKDOWN_AUTO_RELEASE_SECONDS.get(); }
    public static int alarmLockdownCooldownSeconds() { return ALARM_LOCKDOWN_COOLDOWN_SECONDS.get(); }

    public static int noticeMarginBlocks() { return NOTICE_MARGIN_BLOCKS.get(); }
    public static int noticeCheckIntervalTicks() { return NOTICE_CHECK_INTERVAL_TICKS.get(); }

    public static int monitorEventCount() { return MONITOR_EVENT_COUNT.get(); }

    public static int keycardsPerInstallation() { return KEYCARDS_PER_INSTALLATION.get(); }
    /**
     * Parsed on every read, like the other string settings.
     */
    public static AccessLevel keycardBasicMaxLevel() {
        return parseBasicMax(KEYCARD_BASIC_MAX_LEVEL.get());
    }

    /** Fail safe: junk reads as officer, and PUBLIC is raised to officer. */
    public static AccessLevel parseBasicMax(@Nullable String raw) {
        // byName returns an Optional here; any input for which it is empty falls back to OFFICER.
        AccessLevel level = AccessLevel.byName(raw).orElse(AccessLevel.OFFICER);
        // PUBLIC is lifted, so the result is never PUBLIC; MEMBER passes through and tightens the
        // cap below the default.
        return level == AccessLevel.PUBLIC ? AccessLevel.OFFICER : level;
    }

    public static boolean doorsRequirePower() { return DOORS_REQUIRE_POWER.get(); }
    public static int doorPowerPerTick() { return DOOR_POWER_PER_TICK.get(); }
    public static int doorOpenCost() { return DOOR_OPEN_COST.get(); }
    public static int doorEnergyCapacity() { return DOOR_ENERGY_CAPACITY.get(); }
    public static int doorOpenTicks() { return DOOR_OPEN_TICKS.get(); }
    public static int doorAutoCloseTicks() { return DOOR_AUTO_CLOSE_TICKS.get(); }
    public static double doorMaxBlastResistance() { return DOOR_MAX_BLAST_RESISTANCE.get(); }
    public static boolean doorRedstoneAllowed() { return DOOR_REDSTONE_ALLOWED.get(); }
    public static int doorDeniedEventCooldownTicks() { return DOOR_DENIED_EVENT_COOLDOWN_TICKS.get(); }

    /** Null = automation disabled. Anything that is not exactly member/officer reads as null. */
    @Nullable
    public static AccessLevel chestAutomationDefault() {
        // Parsed on every read; callers must handle null, which means automation is off.
        return parseAutomation(CHEST_AUTOMATION_DEFAULT.get());
    }

    @Nullable
    public static AccessLevel parseAutomation(@Nullable String raw) {
        // Unresolved text becomes null rather than a default level.
        AccessLevel level = AccessLevel.byName(raw).orElse(null);
        // Only MEMBER and OFFICER pass; OWNER and PUBLIC also become null, so automation can never
        // act as owner or as public.
        return level == AccessLevel.MEMBER || level == AccessLevel.OFFICER ? level : null;
    }

    /**
     * Returned unchanged within 20..72000 ticks.
     */
    public static int chestAutomationEventIntervalTicks() {
        return CHEST_AUTOMATION_EVENT_INTERVAL_TICKS.get();
    }

    public static int maxDevicesPerInstallation() { return MAX_DEVICES_PER_INSTALLATION.get(); }

    /**
     * Read independently of isLockdownChannelEnabled().
     */
    public static boolean isLockdownEnabled() { return LOCKDOWN_ENABLED.get(); }
    public static boolean isLockdownChannelEnabled() { return LOCKDOWN_CHANNEL_ENABLED.get(); }

    public static int maxInstallationsPerPlayer() { return MAX_INSTALLATIONS_PER_PLAYER.get(); }
    public static int maxMembersPerInstallation() { return MAX_MEMBERS_PER_INSTALLATION.get(); }
    public static int maxDeviceDistance() { return MAX_DEVICE_DISTANCE.get(); }

    /**
     * Returns the current stored value; by the description, a change only takes effect on restart.
     */
    public static boolean isTelemetryEnabled() { return TELEMETRY.get(); }

    /** Client-only: whether security-device animation still plays. */
    public static boolean renderAnimationsEnabled() { return RENDER_ANIMATIONS_ENABLED.get(); }

    // ----- NeroLink (companion apps) -----

    /** What the companion app may do about lockdown. FULL includes RELEASE. */
    public enum LinkLockdownMode {
        OFF, RELEASE, FULL;

        /**
         * Lowercases the constant name with Locale.ROOT: OFF gives off, RELEASE gives release and
         * FULL gives full, each of which parseLinkLockdownMode maps back to the same constant.
         */
        public String jsonName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static boolean isLinkModuleEnabled() { return LINK_MODULE_ENABLED.get(); }
    public static boolean isPushNotificationsEnabled() { return PUSH_NOTIFICATIONS_ENABLED.get(); }
    public static int pushCooldownSeconds() { return PUSH_COOLDOWN_SECONDS.get(); }
    public static int pushDeniedThreshold() { return PUSH_DENIED_THRESHOLD.get(); }
    public static int pushDeniedWindowSeconds() { return PUSH_DENIED_WINDOW_SECONDS.get(); }

    public static LinkLockdownMode linkLockdownMode() {
        return parseLinkLockdownMode(LINK_LOCKDOWN_MODE.get());
    }

    /** Fail safe: anything that is not exactly release/full is off. */
    public static LinkLockdownMode parseLinkLockdownMode(@Nullable String raw) {
        // Null returns OFF before trim could throw.
        if (raw == null) return LinkLockdownMode.OFF;
        // Trims and lowercases with Locale.ROOT, so " Release " gives RELEASE.
        return switch (raw.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "release" -> LinkLockdownMode.RELEASE;
            case "full" -> LinkLockdownMode.FULL;
            // Any other text, including the empty string and off itself, gives OFF.
            default -> LinkLockdownMode.OFF;
        };
    }

    public static boolean isLinkLockdownAllowOffline() { return LINK_LOCKDOWN_ALLOW_OFFLINE.get(); }
    public static boolean isLinkActionAckEnabled() { return LINK_ACTION_ACK_ENABLED.get(); }
    public static boolean isLinkActionSilenceEnabled() { return LINK_ACTION_SILENCE_ENABLED.get(); }
    public static boolean isLoginAlertSummaryEnabled() { return LOGIN_ALERT_SUMMARY_ENABLED.get(); }

    /**
     * The first call of any static member runs the class's static initializers, which build SCHEMA
     * and attach every setting above to it, so the schema is complete when it is registered.
     */
    public static void init() {
        ConfigManager.register(SCHEMA);
    }
}
