package za.co.weldedor.nerosecurity.economy;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/**
 * The single seam that touches NeroEconomy directly, through
 * {@link za.co.weldedor.neroeconomy.api.SiblingEconomy}.
 */
final class NeroEconomyBridge {

    private NeroEconomyBridge() {
    }

    /** Non-null only once a claim succeeded. */
    private static volatile EconomyCaller caller;

    /**
     * Claims the caller identity used for all charges.
     */
    static void claim() {
        // Stays null if claim throws, so every charge then reports the economy as absent.
        caller = SiblingEconomy.claim("nerosecurity", Set.of("security_tier"));
    }

    /** Routes a paid-tier charge through the shared economy. */
    static EconomyOutcome charge(MinecraftServer server, UUID subject, long amount, String reason, String requestKey) {
        // Reads the volatile field once so the null check and the charge use the same handle.
        EconomyCaller handle = caller;
        if (handle == null) {
            return EconomyOutcome.absentOutcome();
        }
        return outcome(handle.charge(server, subject, amount, reason, requestKey));
    }

    /** Converts the shared result to the plugin's own outcome. */
    private static EconomyOutcome outcome(EconomyResult result) {
        if (result == null) {
            // A missing result is treated as an invalid request.
            return EconomyOutcome.invalid();
        }
        // The shared result's translation key is passed through unchanged for both applied and
        // refused.
        return result.ok()
                ? EconomyOutcome.applied(result.translationKey())
                : EconomyOutcome.refused(result.translationKey());
    }
}
