package za.co.weldedor.nerosecurity.link;

import java.util.List;
import java.util.UUID;

import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * The NeroSecurity module for the shared control link.
 *
 * <p>Three pieces: a {@link SecurityLinkSnapshots} provider (the read model — installations,
 * events, devices, the log, and wiki articles), the {@link SecurityLinkActions} handler
 * (remote lockdown, event acknowledgement and alarm silence), and the
 * {@link SecurityLinkEvents} bridge for security events.
 *
 * <p>Registration failures are logged and swallowed so installations keep working without
 * the link. Per-player state held by this module ({@link LinkRequestDedup},
 * {@link LinkRateLimiter}, the event pipeline) is registered as a store with
 * {@link SecurityData} so it can be swept per player.
 */
public final class SecurityLinkModule {

    /** Module id — the Monitor card anchor. */
    public static final String MODULE_ID = "nerosecurity";

    /** Snapshot envelope schema version for the nerosecurity module. */
    public static final int SCHEMA_VERSION = 1;

    /** Installations section. */
    public static final String SECTION_INSTALLATIONS = "installations";
    /** Security-events section. */
    public static final String SECTION_EVENTS = "events";
    /** Devices section — per-device live states. */
    public static final String SECTION_DEVICES = "devices";
    /** Action-log section. */
    public static final String SECTION_LOG = "log";
    /** Wiki section. */
    public static final String SECTION_WIKI = "wiki";

    /** Every section id this module advertises, in registration order. */
    public static final List<String> SECTIONS = List.of(
            SECTION_INSTALLATIONS, SECTION_EVENTS, SECTION_DEVICES, SECTION_LOG, SECTION_WIKI);

    /** Remote lockdown (see {@link SecurityLinkActions}). */
    public static final String ACTION_LOCKDOWN = "lockdown";
    /** Acknowledge an alarm event (see {@link SecurityLinkActions}). */
    public static final String ACTION_ACK = "ack_event";
    /** Silence an in-progress alarm (see {@link SecurityLinkActions}). */
    public static final String ACTION_SILENCE = "silence_alarm";

    /** Every action name this module advertises. */
    public static final List<String> ACTIONS = List.of(ACTION_LOCKDOWN, ACTION_ACK, ACTION_SILENCE);

    // ---- private keyspaces (swept via holdsAnyFor) ----
    private static final LinkRequestDedup DEDUP = new LinkRequestDedup();
    /**
     * These single instances go both to the eraser and to the action handler, so a player sweep
     * clears the very maps the handler fills.
     */
    private static final LinkRateLimiter LIMITER = LinkRateLimiter.standard();

    /** The security event bridge, held so {@link #holdsAnyFor} can sweep its keys. */
    private static volatile SecurityLinkEvents.Pipeline pipeline;

    /**
     * All members are static, so the class is never instantiated.
     */
    private SecurityLinkModule() {
    }

    /**
     * Wire the provider, handler and event bridge. Inert when {@code linkModuleEnabled}
     * is off in the config. Registration failures are logged and swallowed: the local
     * installations are unaffected.
     */
    public static void init() {
        // LinkageError is caught too, since missing link classes show up as linkage errors rather
        // than exceptions.
        try {
            // Returning here leaves the pipeline null. holdsAnyFor then checks only the dedup,
            // limiter and login-summary state.
            if (!NeroSecurityConfig.isLinkModuleEnabled()) {
                NeroSecurityCommon.LOGGER.info("[NeroSecurity] link module disabled by config (linkModuleEnabled=false).");
                return;
            }
            final LinkContext ctx = LiveLinkContext.INSTANCE;
            final SecurityLinkEvents.Pipeline events = new SecurityLinkEvents.Pipeline(ctx);
            // The pipeline is published before any registration, so if a later step throws,
            // holdsAnyFor still sweeps the keys it holds. If init is skipped or fails before this
            // line, the field stays null.
            pipeline = events;
            // Register an eraser for the event pipeline and the dedup/throttle maps.
            SecurityData.addStore(SecurityLinkEvents.eraser(events, DEDUP, LIMITER));
            final LinkModuleInfo info = new LinkModuleInfo(
                    MODULE_ID, modVersion(), SCHEMA_VERSION, SECTIONS, ACTIONS);
            NeroLinkRegistry.registerSnapshotProvider(new SecurityLinkSnapshots(ctx), info);
            NeroLinkRegistry.registerActionHandler(new SecurityLinkActions(ctx, DEDUP, LIMITER), info);
            SecurityLinkEvents.init(events);
            LoginAlertSummary.init(ctx);
            NeroSecurityCommon.LOGGER.info("[NeroSecurity] link module registered ({} sections, {} actions).",
                    SECTIONS.size(), ACTIONS.size());
        } catch (RuntimeException | LinkageError e) {
            // Link API missing or registration rejected — the mod keeps working without the link.
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] link module not registered ({}); installations are unaffected.",
                    e.getClass().getName());
        }
    }

    /**
     * True when any link-private map (including the event bridge's, if wired) still
     * references {@code player}.
     */
    public static boolean holdsAnyFor(final UUID player) {
        // Reads the volatile field once so the null check and the call use the same pipeline.
        final SecurityLinkEvents.Pipeline p = pipeline;
        return (p != null && p.holdsAnyFor(player))
                || DEDUP.holdsAnyFor(player)
                || LIMITER.holdsAnyFor(player)
                || LoginAlertSummary.holdsAnyFor(player);
    }

    /** The mod's version, or {@code "unknown"} when it is unavailable or blank. */
    private static String modVersion() {
        // Any failure here falls back to "unknown" instead of reaching init's catch, so
        // registration goes ahead without a version.
        try {
            final String version = Services.PLATFORM.getModVersion();
            // A null or blank version is reported as "unknown", so the module info always carries
            // a non-empty version.
            return version != null && !version.isBlank() ? version : "unknown";
        } catch (RuntimeException | LinkageError e) {
            return "unknown";
        }
    }
}
