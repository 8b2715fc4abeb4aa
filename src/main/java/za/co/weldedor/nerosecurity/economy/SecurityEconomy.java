package za.co.weldedor.nerosecurity.economy;

import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * The paywall bridge: optional paid tiers whose payment is a direct
 * shared-economy {@code charge}.
 *
 * <p>The one seam that touches the shared API is {@link NeroEconomyBridge};
 * while NeroEconomy is absent or could not be hooked, the paywall is inactive.
 */
public final class SecurityEconomy {

    /** Economy reason recorded with tier charges. */
    public static final String REASON_TIER = "security_tier";

    /**
     * Volatile so a flag set during init is visible to threads that charge later.
     */
    private static volatile boolean active;

    private SecurityEconomy() {
    }

    /** One-time hookup; idempotent. Call from init. */
    public static void init() {
        // When already active, or when NeroEconomy is not loaded, nothing is claimed.
        if (active || !Services.PLATFORM.isModLoaded("neroeconomy")) {
            return;
        }
        // If anything in the hookup fails, the paywall stays off.
        try {
            // The flag is set only after claim returns, so a throwing claim leaves the paywall off
            // and a later init tries again.
            NeroEconomyBridge.claim();
            active = true;
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] NeroEconomy found; paid security tiers are available.");
        } catch (RuntimeException | LinkageError failure) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Could not hook NeroEconomy ({}); paid security tiers stay off.",
                    failure.getClass().getSimpleName());
        }
    }

    /** Whether a shared economy is live on this server. */
    public static boolean isActive() {
        return active;
    }

    /**
     * Charge a tier price through the shared economy.
     *
     * @param requestKey optional request key; {@code null} omits it
     */
    public static EconomyOutcome chargeTier(ServerPlayer player, long price, String requestKey) {
        // Checked before validation, so even malformed input reports ABSENT while the paywall is
        // off.
        if (!active) {
            return EconomyOutcome.absentOutcome();
        }
        // A price of zero or below, a null player or a bad key counts as invalid.
        if (player == null || price <= 0 || !RequestKeys.isValidOrNull(requestKey)) {
            // Malformed input never reaches the shared economy.
            return EconomyOutcome.invalid();
        }
        return NeroEconomyBridge.charge(
                player.level().getServer(), player.getUUID(), price, REASON_TIER, requestKey);
    }
}
