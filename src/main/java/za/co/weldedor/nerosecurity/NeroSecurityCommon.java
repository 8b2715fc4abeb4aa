/*
 * Runs the mod's shared start-up once, in a fixed order: config and telemetry, then the content
 * registries and their creative-tab entries, common network setup, the data-erasure hub with its
 * stores, access sources and integrations, services and lockdown hooks, and last the registries
 * shared with sibling mods. Each step is a static call with no return value, so the order of these
 * lines is the only ordering the method enforces. A synchronized guard flag makes every call after
 * the first return at once.
 */
package za.co.weldedor.nerosecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerosecurity.access.AccessSources;
import za.co.weldedor.nerosecurity.alarm.AlarmDispatcher;
import za.co.weldedor.nerosecurity.block.field.FieldLockdownHook;
import za.co.weldedor.nerosecurity.installation.SecurityClaimCheck;
import za.co.weldedor.nerosecurity.link.SecurityLinkModule;
import za.co.weldedor.nerosecurity.lockdown.LockdownHooks;
import za.co.weldedor.nerosecurity.lockdown.LockdownScheduler;
import za.co.weldedor.nerosecurity.lockdown.VisualLockdownHook;
import za.co.weldedor.nerosecurity.map.SecurityMapLayers;
import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;
import za.co.weldedor.nerosecurity.registry.CameraRegistrations;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;
import za.co.weldedor.nerosecurity.registry.ModCreativeTab;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlockEntities;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlocks;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;
import za.co.weldedor.nerosecurity.registry.NeroSecurityMenus;
import za.co.weldedor.nerosecurity.registry.ProgrammerRegistrations;
import za.co.weldedor.nerosecurity.access.KeycardSource;
import za.co.weldedor.nerosecurity.audit.AuditRecorder;
import za.co.weldedor.nerosecurity.audit.RetentionSweeper;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.compat.CompatSources;
import za.co.weldedor.nerosecurity.compat.claims.ClaimsCompat;
import za.co.weldedor.nerosecurity.compat.colonies.ColoniesCompat;
import za.co.weldedor.nerosecurity.compat.factions.FactionsCompat;
import za.co.weldedor.nerosecurity.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.economy.SecurityEconomy;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.lockdown.LockdownChannel;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;
import za.co.weldedor.nerosecurity.platform.Services;
import za.co.weldedor.nerosecurity.privacy.SecurityPrivacy;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;
import za.co.weldedor.nerosecurity.server.ServerHooks;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * Loader-neutral start of the mod: every loader's start class calls {@link #init()} once, before it
 * registers payloads, capabilities and commands.
 */
public final class NeroSecurityCommon {
    /**
     * Namespace string for the mod; the logger below is named separately and does not use this
     * value.
     */
    public static final String MOD_ID = "nerosecurity";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroSecurity");

    /**
     * Read and written only inside the synchronized init, so it is guarded by the class lock;
     * false until the first call begins.
     */
    private static boolean initialised;

    private NeroSecurityCommon() {
    }

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // The flag is set before any step runs, so a step that throws still leaves init marked
        // done and a later call does not repeat the steps.
        initialised = true;
        // Config first: later steps read it.
        NeroSecurityConfig.init();
        // Telemetry starts only after config has been read, and is handed Services.PLATFORM.
        NeroSecurityTelemetry.start(Services.PLATFORM);

        // Registries: loading the classes runs their register calls, blocks first.
        NeroSecurityBlocks.init();
        NeroSecurityItems.init();
        NeroSecurityBlockEntities.init();
        NeroSecurityMenus.init();
        NeroSecurityDataComponents.init();
        ModCreativeTab.init();
        ProgrammerRegistrations.init();
        MonitorRegistrations.init();
        ChestRegistrations.init();
        CameraRegistrations.init();
        AlarmRegistrations.init();
        LaserRegistrations.init();
        DoorRegistrations.init();
        FieldRegistrations.init();
        // Creative tab contents in tab order, the hub first, before the tab is first built.
        NeroSecurityItems.addToCreativeTab();
        // Each device group adds its entries after the hub items, so the order of these calls is
        // the order of entries in the tab.
        ProgrammerRegistrations.addToCreativeTab();
        MonitorRegistrations.addToCreativeTab();
        ChestRegistrations.addToCreativeTab();
        CameraRegistrations.addToCreativeTab();
        AlarmRegistrations.addToCreativeTab();
        LaserRegistrations.addToCreativeTab();
        DoorRegistrations.addToCreativeTab();
        FieldRegistrations.addToCreativeTab();

        // Common network setup comes after every registry and tab entry and before the data and
        // service steps below.
        SecurityNetwork.registerCommon();

        // Erasure hub and the stores it covers.
        SecurityData.init();
        // Each of the three stores registers its eraser only after SecurityData.init above has set
        // up the hub.
        SecurityInstallations.registerEraser();
        SecurityAuditLog.registerEraser();
        KeycardSource.registerEraser();

        // Access sources and integrations.
        AccessSources.init();
        ClaimsCompat.init();
        FactionsCompat.init();
        ColoniesCompat.init();
        NerospaceCompat.init();
        CompatSources.init();
        // Per-session compat state is dropped each time a server stops, so a later server session
        // in the same process starts without it.
        ServerHooks.onStopping(server -> CompatSources.clearSessionState());

        // Services and hooks.
        AuditRecorder.init();
        RetentionSweeper.init();
        SecurityPrivacy.init();
        RecordingNotice.init();
        LockdownScheduler.init();
        LockdownChannel.init();
        AlarmDispatcher.init();
        // Both lockdown hooks are registered after the scheduler, channel and alarm dispatcher
        // have been initialised.
        LockdownHooks.register(new VisualLockdownHook());
        LockdownHooks.register(new FieldLockdownHook());
        SecurityEconomy.init();

        // Sibling-mod registries.
        SecurityLinkModule.init();
        // Map layers and claim checks are registered last, once every store and access source
        // above has been initialised.
        SecurityMapLayers.register();
        SecurityClaimCheck.register();
        // Reached only when no step above threw.
        LOGGER.info("NeroSecurity initialised");
    }
}
