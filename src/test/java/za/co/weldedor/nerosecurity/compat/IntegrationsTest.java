/*
 * Checks how faction, colony and land-claim integrations change whether Bob may open Alice's door.
 * Each test starts from Alice's hub at the origin, linked to a door three blocks east. Faction,
 * colony and claim commands run through the TestHost script runner, and the verdict is read back
 * from SecurityAccess.mayOpen. Config switches are flipped with ConfigFile during a test and reset
 * after each one, so no toggle carries into the next test. The last test calls ClaimsCompat
 * directly with stub providers to show how their answers combine.
 */
package za.co.weldedor.nerosecurity.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xaero.pac.common.server.api.OpenPACServerAPI;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.api.SecurityAccess;
import za.co.weldedor.nerosecurity.compat.claims.ClaimProvider;
import za.co.weldedor.nerosecurity.compat.claims.ClaimsCompat;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** Faction and colony bindings grant access at linked devices; a land claim takes it away. */
class IntegrationsTest {
    private static final BlockPos DOOR = new BlockPos(3, 64, 0);
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);
    /**
     * JUnit creates a new test instance for each method by default, so every test gets its own
     * host and world.
     */
    private final TestHost host = new TestHost();
    private ServerPlayer bob;
    private Installation installation;

    @BeforeEach
    void placeHubAndDoor() {
        host.join("Alice");
        bob = host.join("Bob");
        // Bob joins first, so "as Alice" is needed for the script to act as Alice. A sneak-use on
        // the hub followed by a plain use on the door is what links them.
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give linking_tool", "use 0 64 0 sneak", "use 3 64 0");
        // Taking get(0) assumes the script created exactly one installation; it throws if placing
        // the hub failed.
        installation = SecurityInstallations.get(host.server).all().get(0);
    }

    @AfterEach
    void restoreConfig() {
        ConfigFile.reset();
    }

    private boolean bobMayOpenTheDoor() {
        return SecurityAccess.mayOpen(bob, host.server.overworld(), DOOR);
    }

    /**
     * Only the final output line is returned; on empty output the index is -1 and get throws.
     */
    private String last(String... lines) {
        List<String> out = host.run(lines);
        return out.get(out.size() - 1);
    }

    @Test
    void aMemberOfTheBoundFactionMayOpenALinkedDoorWhileTheBindingAndMembershipLast() {
        // Bob is a member before any binding exists, which shows that membership alone grants
        // nothing.
        host.run("faction guards join Bob member");
        assertFalse(bobMayOpenTheDoor());
        // A bind is refused while the binder herself is not in the faction.
        assertEquals("Alice chat: You are not a member of that.",
                last("/nerosecurity bind {installation} faction nerofactions:guards"));
        host.run("faction guards join Alice member", "/nerosecurity bind {installation} faction nerofactions:guards");
        assertEquals(Identifier.fromNamespaceAndPath("nerofactions", "guards"), installation.boundFaction());
        assertTrue(bobMayOpenTheDoor());
        // Turning the integration off revokes access at once while the binding stays. The reset
        // before the next step means only membership changes after that.
        ConfigFile.set("factionsIntegrationEnabled", false);
        assertFalse(bobMayOpenTheDoor());
        ConfigFile.reset();
        host.run("faction guards leave Bob");
        assertFalse(bobMayOpenTheDoor());
        // Bob rejoins first, so the final denial can only come from the unbind.
        host.run("faction guards join Bob member", "/nerosecurity unbind {installation} faction");
        assertNull(installation.boundFaction());
        assertFalse(bobMayOpenTheDoor());
    }

    @Test
    void aColonyBindingNeedsTheBindersRoleAndGrantsAllies() {
        String founded = last("colony Home 0 64 0 32");
        // The colony's UUID is taken from after the last space of the command's output. With no
        // space, lastIndexOf gives -1 and the whole line is parsed.
        UUID colony = UUID.fromString(founded.substring(founded.lastIndexOf(' ') + 1));
        // The bind is refused until Alice holds a role in the colony.
        assertEquals("Alice chat: You are not a member of that.", last("/nerosecurity bind {installation} colony " + colony));
        host.run("colony Home role Alice chief", "/nerosecurity bind {installation} colony " + colony);
        assertEquals(colony, installation.boundColony());
        // A bound colony alone does not admit a player with no role; the ally role admits Bob and
        // the enemy role takes it away again.
        assertFalse(bobMayOpenTheDoor());
        host.run("colony Home role Bob ally");
        assertTrue(bobMayOpenTheDoor());
        host.run("colony Home role Bob enemy");
        assertFalse(bobMayOpenTheDoor());
    }

    @Test
    void aClaimByAnotherPlayerShutsLinkedDevicesWhileTheClaimsSwitchIsOn() {
        // The dimension is read before the try block, so finally can release the claim even when
        // an assertion fails.
        Identifier overworld = host.server.overworld().dimension().identifier();
        SecurityInstallations store = SecurityInstallations.get(host.server);
        try {
            // Bob is made a member first, so Carol's claim is the only thing that can deny him.
            store.setMember(installation.id(), bob.getUUID(), AccessLevel.MEMBER, 16);
            assertTrue(bobMayOpenTheDoor());
            host.run("join Carol", "claim 3 0 Carol");
            assertFalse(bobMayOpenTheDoor());
            // With the claims switch off the claim is ignored; the AfterEach reset turns it back
            // on.
            ConfigFile.set("claimsIntegrationEnabled", false);
            assertTrue(bobMayOpenTheDoor());
        } finally {
            OpenPACServerAPI.unclaim(overworld, 0, 0);
        }
    }

    @Test
    void claimProvidersMustAllAllowAFailingOneRefusesAndOneTrustedOwnerLetsAFieldBuild() {
        UUID actor = UUID.randomUUID();
        UUID trusted = UUID.randomUUID();
        Identifier dim = Identifier.fromNamespaceAndPath("minecraft", "overworld");
        ClaimProvider allows = provider((pos, who) -> true);
        ClaimProvider onlyTrusted = provider((pos, who) -> who.equals(trusted));
        ClaimProvider broken = provider((pos, who) -> { throw new IllegalStateException("down"); });
        // An empty provider list allows interaction.
        assertTrue(ClaimsCompat.mayInteract(List.of(), null, dim, ORIGIN, actor));
        assertTrue(ClaimsCompat.mayInteract(List.of(allows), null, dim, ORIGIN, actor));
        // A throwing provider makes the whole check refuse, even next to one that allows.
        assertFalse(ClaimsCompat.mayInteract(List.of(allows, broken), null, dim, ORIGIN, actor));
        // A null position refuses even when every provider allows.
        assertFalse(ClaimsCompat.mayInteract(List.of(allows), null, dim, null, actor));
        // One allowed owner in the set is enough for mayBuild: the trusted UUID passes even though
        // actor fails. With only actor and the tombstone owner, nothing passes.
        assertTrue(ClaimsCompat.mayBuild(List.of(onlyTrusted), null, dim, 0, 0, Set.of(actor, trusted)));
        assertFalse(ClaimsCompat.mayBuild(List.of(onlyTrusted), null, dim, 0, 0, Set.of(actor, Installation.TOMBSTONE_OWNER)));
    }

    /**
     * Wraps a predicate in a ClaimProvider with a fixed test id; the server and dimension
     * arguments are ignored.
     */
    private static ClaimProvider provider(java.util.function.BiPredicate<BlockPos, UUID> rule) {
        return new ClaimProvider() {
            @Override public Identifier id() { return Identifier.fromNamespaceAndPath("test", "claims"); }
            @Override public boolean mayInteract(net.minecraft.server.MinecraftServer server, Identifier dimension,
                    BlockPos pos, UUID actor) { return rule.test(pos, actor); }
        };
    }
}
