/*
 * Uses the public entry points as an add-on mod would. SecurityAccess.mayOpen answers for linked
 * and unlinked doors, an access source registered through AccessSources votes on one installation
 * only, and a LockdownHook is called on each lockdown change until it is removed. Registrations
 * outlive any one TestHost, so static state keeps the add-on's votes limited to a single
 * installation.
 */
package za.co.weldedor.nerosecurity.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.access.AccessSource;
import za.co.weldedor.nerosecurity.access.AccessSources;
import za.co.weldedor.nerosecurity.access.AccessVote;
import za.co.weldedor.nerosecurity.access.DenyReason;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.lockdown.LockdownHooks;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubLockdown;

/** What another mod may ask and add: the open check, an access source of its own, and a lockdown hook. */
class PublicApiTest {
    /**
     * Registering a second source with this id throws, as registerDuplicate shows.
     */
    private static final Identifier ADDON = Identifier.fromNamespaceAndPath("nerosecurity_test", "addon");
    /** The add-on votes only on this installation, so its global registration touches no other test. */
    private static volatile UUID target;
    /**
     * The vote the add-on gives for the target installation. It abstains by default, so only the
     * shown test changes outcomes.
     */
    private static volatile AccessVote vote = AccessVote.Abstain.INSTANCE;

    /**
     * Registering happens only if no source with this id is present yet, because the registry
     * lasts for the whole process and a repeated id is refused.
     */
    private static synchronized void registerAddonOnce() {
        if (AccessSources.all().stream().noneMatch(source -> source.id().equals(ADDON))) {
            AccessSources.register(new AccessSource() {
                @Override public Identifier id() { return ADDON; }
                @Override public AccessVote vote(za.co.weldedor.nerosecurity.access.AccessQuery query) {
                    return query.installation() != null && query.installation().id().equals(target)
                            ? vote : AccessVote.Abstain.INSTANCE;
                }
            });
        }
    }

    @Test
    void unmanagedBlocksAreOpenAndAnAddonSourceGrantsOrDeniesOnlyWhereItVotes() {
        TestHost host = new TestHost();
        host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give security_door", "place 6 64 0", "give linking_tool", "use 0 64 0 sneak", "use 3 64 0");
        ServerLevel level = host.server.overworld();
        BlockPos linked = new BlockPos(3, 64, 0);
        // The door at 6 64 0 was never linked, so it belongs to no installation and anyone may
        // open it. The linked door is closed to Bob, a stranger.
        assertTrue(SecurityAccess.mayOpen(bob, level, new BlockPos(6, 64, 0)));
        assertFalse(SecurityAccess.mayOpen(bob, level, linked));

        registerAddonOnce();
        // The target is set only after registering. Until then the add-on compares against a null
        // target, never matches, and abstains.
        target = SecurityInstallations.get(host.server).all().get(0).id();
        try {
            vote = new AccessVote.Grant(AccessLevel.MEMBER);
            // A MEMBER grant from the add-on is enough to let the stranger open the linked door.
            assertTrue(SecurityAccess.mayOpen(bob, level, linked));
            vote = new AccessVote.Deny(DenyReason.SOURCE_DENY, "access.nerosecurity.deny.source");
            // A deny from the add-on outweighs ownership: even Alice is refused.
            assertFalse(SecurityAccess.mayOpen(host.host.player("Alice"), level, linked));
            // The overlay names the refusing source by a key built from its id, not by the deny's
            // own message key.
            assertTrue(host.run("as Alice", "use 0 64 0").contains("Alice overlay: Access refused (access.nerosecurity_test.source.addon)."));
        } finally {
            // Resetting the target in finally keeps the add-on abstaining for later tests, even if
            // an assertion above fails.
            target = null;
        }
        // Registering the same id again throws exactly IllegalStateException, not just any
        // RuntimeException.
        assertEquals(IllegalStateException.class, assertThrows(RuntimeException.class, PublicApiTest::registerDuplicate).getClass());
    }

    @Test
    void aLockdownHookHearsLockdownStartAndEndUntilItIsUnregistered() {
        TestHost host = new TestHost();
        ServerPlayer alice = host.join("Alice");
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "use 0 64 0");
        UUID id = SecurityInstallations.get(host.server).all().get(0).id();
        List<Boolean> heard = new ArrayList<>();
        LockdownHooks.LockdownHook hook = (server, installation, active) -> {
            // Hooks are global, so the hook records changes only for this test's installation.
            if (installation.id().equals(id)) {
                heard.add(active);
            }
        };
        LockdownHooks.register(hook);
        host.send(alice, new HubLockdown(id, true));
        host.send(alice, new HubLockdown(id, false));
        // Each packet calls the hook before send returns, first with true when the lockdown starts
        // and then with false when it ends.
        assertEquals(List.of(true, false), heard);
        // unregister returns true when the hook was registered, and after that the hook is not
        // called again.
        assertTrue(LockdownHooks.unregister(hook));
        host.send(alice, new HubLockdown(id, true));
        assertEquals(List.of(true, false), heard);
    }

    private static void registerDuplicate() {
        AccessSources.register(new AccessSource() {
            @Override public Identifier id() { return ADDON; }
            @Override public AccessVote vote(za.co.weldedor.nerosecurity.access.AccessQuery query) { return null; }
        });
    }
}
