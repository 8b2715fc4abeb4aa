package za.co.weldedor.nerosecurity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerosecurity.access.AccessSources;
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
    public static final String MOD_ID = "nerosecurity";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroSecurity");

    private static boolean initialised;

    private NeroSecurityCommon() {
    }

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        initialised = true;
        // Config first: later steps read it.
        NeroSecurityConfig.init();
        NeroSecurityTelemetry.start(Services.PLATFORM);

        // Registries: loading the classes runs their register calls.
        NeroSecurityDataComponents.init();

        SecurityNetwork.registerCommon();

        // Erasure hub and the stores it covers.
        SecurityData.init();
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
        ServerHooks.onStopping(server -> CompatSources.clearSessionState());

        // Services and hooks.
        AuditRecorder.init();
        RetentionSweeper.init();
        SecurityPrivacy.init();
        RecordingNotice.init();
        LockdownChannel.init();
        SecurityEconomy.init();
        LOGGER.info("NeroSecurity initialised");
    }
}
