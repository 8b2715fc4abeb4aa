// Stand-in for NeroEconomy's EconomyCaller: a sibling mod's claimed handle for charging players.
package za.co.weldedor.neroeconomy.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class EconomyCaller {

    private final String modId;
    private final Set<String> reasons;

    EconomyCaller(String modId, Set<String> reasons) {
        this.modId = modId;
        this.reasons = Set.copyOf(reasons);
    }

    /**
     * Debits {@code amount} from the subject's balance, or refuses when it is short. A repeated
     * {@code requestKey} from this mod, after an applied charge, returns that result without charging again.
     */
    public EconomyResult charge(MinecraftServer server, UUID subject, long amount, String reason,
            @Nullable String requestKey) {
        if (subject == null || amount <= 0 || reason == null || !reasons.contains(reason)) {
            return new EconomyResult(false, SiblingEconomy.KEY_INVALID);
        }
        return SiblingEconomy.ledger(server).debit(modId, subject, amount, requestKey);
    }
}
