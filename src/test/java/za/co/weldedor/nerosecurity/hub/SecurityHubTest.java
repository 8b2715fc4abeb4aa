/*
 * Drives the hub console through the test host. Opening the console sends the viewer a
 * HubSnapshot, and each rename or member payload is answered with a fresh snapshot whose message
 * carries a translation key and an ok flag. Setup joins Bob and then Alice, both standing at 1 64
 * 1, and Alice places the hub. The tests cover the owner's changes and their audit trail, payloads
 * ignored without an open menu or for another id, an officer's limits, and how losing the hub
 * block orphans the installation.
 */
package za.co.weldedor.nerosecurity.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubAddMember;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubRename;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubSetMember;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubSnapshot;
import za.co.weldedor.nerosecurity.menu.HubPayloads.MemberRow;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;

/** The hub console as its owner and an officer drive it, and the hub's loss. */
class SecurityHubTest {
    private static final BlockPos HUB = new BlockPos(0, 64, 0);

    private final TestHost host = new TestHost();
    private ServerPlayer alice;
    private ServerPlayer bob;
    private Installation installation;

    @BeforeEach
    void placeHub() {
        bob = host.join("Bob");
        host.run("tp 1 64 1");
        alice = host.join("Alice");
        host.run("tp 1 64 1", "give security_hub", "place 0 64 0");
        installation = SecurityInstallations.get(host.server).all().get(0);
    }

    private HubSnapshot snapshot(ServerPlayer player) {
        // Snapshots are matched to the player by identity, and the newest is returned. get throws
        // if none was sent to that player.
        List<HubSnapshot> snapshots = host.host.sent().stream().filter(s -> s.player() == player)
                .map(s -> s.payload()).filter(HubSnapshot.class::isInstance).map(HubSnapshot.class::cast).toList();
        return snapshots.get(snapshots.size() - 1);
    }

    static String key(Component message) {
        // The cast fails if the message is not translatable; LinkingToolTest uses this helper too.
        return ((TranslatableContents) message.getContents()).getKey();
    }

    @Test
    void usingTheHubOpensItsConsoleAndItsPayloadsRenameAndManageMembers() {
        // Alice links a chest and then opens the console with a plain use on the hub.
        host.run("give secure_chest", "place 2 64 0", "give linking_tool", "use 0 64 0 sneak", "use 2 64 0",
                "use 0 64 0");
        assertTrue(alice.containerMenu instanceof SecurityHubMenu);
        HubSnapshot opened = snapshot(alice);
        assertEquals(installation.id(), opened.installationId());
        assertEquals(AccessLevel.OWNER, opened.viewerLevel());
        // At this point Alice is the only owner.
        assertEquals(List.of(new MemberRow(alice.getUUID(), "Alice", AccessLevel.OWNER)), opened.owners());
        assertEquals(new BlockPos(2, 64, 0), opened.devices().get(0).pos());
        // The newest event in the snapshot is the chest link.
        assertEquals(SecurityEventType.DEVICE_LINKED, opened.events().get(0).type());
        assertFalse(opened.lockdown());

        UUID id = installation.id();
        host.send(alice, new HubRename(id, "Vault"));
        // Members are added by name, and Bob is online.
        host.send(alice, new HubAddMember(id, "Bob", AccessLevel.MEMBER));
        host.send(alice, new HubSetMember(id, bob.getUUID(), AccessLevel.OFFICER));
        // The snapshot after promotion shows the rename, Bob as officer, and the change message.
        HubSnapshot promoted = snapshot(alice);
        assertEquals("Vault", promoted.name());
        assertEquals(List.of(new MemberRow(bob.getUUID(), "Bob", AccessLevel.OFFICER)), promoted.members());
        assertEquals("hub.nerosecurity.member.changed", key(promoted.message()));
        host.send(alice, new HubSetMember(id, bob.getUUID(), AccessLevel.MEMBER));
        assertEquals(AccessLevel.MEMBER, installation.memberLevel(bob.getUUID()));
        host.send(alice, new HubSetMember(id, bob.getUUID(), AccessLevel.PUBLIC));
        // Setting a member to PUBLIC removes them from the list.
        assertTrue(snapshot(alice).members().isEmpty());
        List<SecurityEventType> logged = AuditService.peek(host.server, installation, 4).stream()
                .map(AuditEntry::type).toList();
        // Newest first: the removal, the demotion to member, the promotion to officer, then the
        // addition.
        assertEquals(List.of(SecurityEventType.MEMBER_REMOVED, SecurityEventType.LEVEL_CHANGED,
                SecurityEventType.LEVEL_CHANGED, SecurityEventType.MEMBER_ADDED), logged);
    }

    @Test
    void payloadsNeedTheirHubMenuOpenAndRefusalsComeBackInTheSnapshot() {
        UUID id = installation.id();
        String name = installation.name();
        // A rename sent before the menu is open is ignored. Once the menu is open, a rename for a
        // random id is ignored too.
        host.send(alice, new HubRename(id, "Closed"));
        host.run("use 0 64 0");
        host.send(alice, new HubRename(UUID.randomUUID(), "Other"));
        assertEquals(name, installation.name());

        host.send(alice, new HubAddMember(id, "Carol", AccessLevel.MEMBER));
        // Carol has not joined, so she cannot be added by name.
        assertEquals("hub.nerosecurity.member.not_online", key(snapshot(alice).message()));
        assertFalse(snapshot(alice).ok());
        host.send(alice, new HubSetMember(id, bob.getUUID(), AccessLevel.MEMBER));
        // Bob is online but not a member, so changing his level is refused.
        assertEquals("hub.nerosecurity.member.unknown_player", key(snapshot(alice).message()));
        assertTrue(installation.members().isEmpty());
    }

    @Test
    void anOfficerManagesOnlyTheRanksBelowItsOwn() {
        ServerPlayer carol = host.join("Carol");
        SecurityInstallations.get(host.server).setMember(installation.id(), bob.getUUID(), AccessLevel.OFFICER, 64);
        SecurityInstallations.get(host.server).setMember(installation.id(), carol.getUUID(), AccessLevel.MEMBER, 64);
        UUID id = installation.id();
        // These commands act as Carol, who joined last. As a member she gets no console.
        host.run("tp 1 64 1", "use 0 64 0");
        assertFalse(carol.containerMenu instanceof SecurityHubMenu);
        // The console opens for Bob as an officer.
        host.run("as Bob", "use 0 64 0");
        assertEquals(AccessLevel.OFFICER, snapshot(bob).viewerLevel());

        host.send(bob, new HubRename(id, "Mine"));
        // An officer may not rename the hub.
        assertFalse(snapshot(bob).ok());
        host.send(bob, new HubSetMember(id, carol.getUUID(), AccessLevel.OFFICER));
        // An officer may not raise someone to its own rank.
        assertEquals("hub.nerosecurity.member.rank_too_high", key(snapshot(bob).message()));
        host.send(bob, new HubSetMember(id, bob.getUUID(), AccessLevel.MEMBER));
        assertEquals("hub.nerosecurity.member.self", key(snapshot(bob).message()));
        host.send(bob, new HubSetMember(id, alice.getUUID(), AccessLevel.MEMBER));
        assertEquals("hub.nerosecurity.member.is_owner", key(snapshot(bob).message()));
        // Removing a member below the officer's rank is allowed.
        host.send(bob, new HubSetMember(id, carol.getUUID(), AccessLevel.PUBLIC));
        assertFalse(installation.members().containsKey(carol.getUUID()));
    }

    @Test
    void losingTheHubWithoutAPlayerBreakOrphansItsInstallation() {
        // An explosion at the hub does not orphan the installation.
        host.run("explode 0 64 0 4");
        assertFalse(installation.isOrphaned());
        // Removing the block with no player involved does orphan it.
        host.server.overworld().removeBlock(HUB, false);
        assertTrue(installation.isOrphaned());
        assertNull(installation.hubPos());
        // The orphaned installation stays in the store, with no hub position.
        assertTrue(SecurityInstallations.get(host.server).byId(installation.id()).isPresent());
        AuditEntry orphaned = AuditService.peek(host.server, installation, 1).get(0);
        assertEquals(SecurityEventType.INSTALLATION_ORPHANED, orphaned.type());
        // The orphaning is logged with no actor.
        assertNull(orphaned.actor());
    }
}
