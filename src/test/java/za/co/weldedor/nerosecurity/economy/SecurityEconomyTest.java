/*
 * Checks that tier charges made through SecurityEconomy draw on a player's NeroEconomy balance.
 * Each test joins a player, seeds a balance of 100 through a host command, charges, and reads the
 * balance back through SiblingEconomy. The first test shows that a keyed charge is applied only
 * once and that a charge larger than the balance is refused. The second shows that malformed
 * charges are answered with the invalid-key outcome and leave the balance untouched.
 */
package za.co.weldedor.nerosecurity.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerosecurity.TestHost;

/** A paid tier is charged from the player's NeroEconomy balance, or refused without touching it. */
class SecurityEconomyTest {

    @Test
    void aTierChargeAppliesOnceFromTheBalanceOrIsRefused() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        host.run("balance Alice 100");
        // The economy has to be active, or the outcomes below would not come from a real debit.
        assertTrue(SecurityEconomy.isActive());

        EconomyOutcome paid = SecurityEconomy.chargeTier(alice, 40, "tier:vault-1");
        assertEquals(EconomyOutcome.Status.APPLIED, paid.status());
        // Repeating the charge with the same key returns an equal outcome. The balance check shows
        // that only one 40 was taken: 100 - 40 = 60.
        assertEquals(paid, SecurityEconomy.chargeTier(alice, 40, "tier:vault-1"));
        assertEquals(60, SiblingEconomy.balance(host.server, alice.getUUID()));

        // 61 is one more than the 60 left, so the charge is refused. A null key does not count as
        // malformed here, because the call reaches the funds check.
        EconomyOutcome short_ = SecurityEconomy.chargeTier(alice, 61, null);
        assertEquals(EconomyOutcome.Status.REFUSED, short_.status());
        assertEquals("economy_result.neroeconomy.insufficient_funds", short_.translationKey());
        assertEquals(60, SiblingEconomy.balance(host.server, alice.getUUID()));
    }

    @Test
    void malformedChargesNeverReachTheEconomy() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        host.run("balance Alice 100");
        // Each key is passed as the assertion message, so a failing case names the key that
        // slipped through.
        for (String key : new String[] {alice.getUUID().toString(), "a".repeat(65), "has space", ""}) {
            assertEquals(EconomyOutcome.INVALID_KEY, SecurityEconomy.chargeTier(alice, 1, key).translationKey(), key);
        }
        // A zero amount and a null player are also answered with INVALID_KEY, so that outcome
        // covers any malformed charge, not only bad keys.
        assertEquals(EconomyOutcome.INVALID_KEY, SecurityEconomy.chargeTier(alice, 0, null).translationKey());
        assertEquals(EconomyOutcome.INVALID_KEY, SecurityEconomy.chargeTier(null, 5, null).translationKey());
        // The unchanged 100 shows that none of the rejected charges touched the balance.
        assertEquals(100, SiblingEconomy.balance(host.server, alice.getUUID()));
    }
}
