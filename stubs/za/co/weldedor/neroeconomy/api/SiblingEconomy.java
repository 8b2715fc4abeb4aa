// Stand-in for NeroEconomy's SiblingEconomy: hands sibling mods a charging handle over in-memory balances.
package za.co.weldedor.neroeconomy.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class SiblingEconomy {

    static final String KEY_APPLIED = "economy_result.neroeconomy.applied";
    static final String KEY_INSUFFICIENT = "economy_result.neroeconomy.insufficient_funds";
    static final String KEY_INVALID = "economy_result.neroeconomy.invalid";

    /** Remembered request keys per server; the oldest are forgotten past this many. */
    private static final int MAX_REMEMBERED = 4096;

    private static final Map<MinecraftServer, Ledger> LEDGERS = new WeakHashMap<>();

    private SiblingEconomy() {
    }

    /** Claims a charging handle for {@code modId}, limited to the given charge reasons. */
    public static EconomyCaller claim(String modId, Set<String> reasons) {
        if (modId == null || modId.isBlank() || reasons == null || reasons.isEmpty()) {
            throw new IllegalArgumentException("a claim needs a mod id and at least one reason");
        }
        return new EconomyCaller(modId, reasons);
    }

    /** For the host and tests: sets a player's balance on this server. */
    public static void setBalance(@Nullable MinecraftServer server, UUID player, long balance) {
        Ledger ledger = ledger(server);
        synchronized (ledger) {
            ledger.balances.put(player, balance);
        }
    }

    /** For the host and tests: a player's balance on this server (0 if never set). */
    public static long balance(@Nullable MinecraftServer server, UUID player) {
        Ledger ledger = ledger(server);
        synchronized (ledger) {
            return ledger.balances.getOrDefault(player, 0L);
        }
    }

    static Ledger ledger(@Nullable MinecraftServer server) {
        synchronized (LEDGERS) {
            return LEDGERS.computeIfAbsent(server, s -> new Ledger());
        }
    }

    static final class Ledger {

        private final Map<UUID, Long> balances = new java.util.HashMap<>();
        private final Map<String, EconomyResult> requests = new LinkedHashMap<>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, EconomyResult> eldest) {
                return size() > MAX_REMEMBERED;
            }
        };

        synchronized EconomyResult debit(String modId, UUID subject, long amount, @Nullable String requestKey) {
            String remembered = requestKey == null ? null : modId + "|" + subject + "|" + requestKey;
            if (remembered != null) {
                EconomyResult earlier = requests.get(remembered);
                if (earlier != null) {
                    return earlier;
                }
            }
            long held = balances.getOrDefault(subject, 0L);
            EconomyResult result;
            if (held < amount) {
                result = new EconomyResult(false, KEY_INSUFFICIENT);
            } else {
                balances.put(subject, held - amount);
                result = new EconomyResult(true, KEY_APPLIED);
            }
            // Only an applied charge is remembered, so a refused request may be retried once funded.
            if (remembered != null && result.ok()) {
                requests.put(remembered, result);
            }
            return result;
        }
    }
}
