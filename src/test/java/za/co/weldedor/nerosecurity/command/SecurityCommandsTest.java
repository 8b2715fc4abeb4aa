/*
 * Runs each /nerosecurity command through the host as a player would type it, after Alice places a
 * hub that creates her installation. Tests check the effect on the installation store, the link
 * alerts, the export folder and the bound station rather than only the chat replies. Admin
 * commands are tried first without and then with operator permission, and from the console. Where
 * a command refers to the installation, the command text carries the {installation} token.
 */
package za.co.weldedor.nerosecurity.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerospace.api.NerospaceStations;
import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** Each /nerosecurity command as a player types it, after placing a hub through the Fabric start. */
class SecurityCommandsTest {
    private final TestHost host = new TestHost();
    private SecurityInstallations store;
    private ServerPlayer alice;
    private Installation installation;

    @BeforeEach
    void placeHub() {
        alice = host.join("Alice");
        host.run("give security_hub", "place 0 64 0");
        store = SecurityInstallations.get(host.server);
        // Placing the hub is what creates the installation, and with only one hub it is at index
        // 0.
        installation = store.all().get(0);
    }

    private String last(List<String> out) {
        // Commands print their chat replies last, so the final output line is the one checked.
        return out.get(out.size() - 1);
    }

    @Test
    void placingAHubCreatesAnInstallationThatOnlyItsOwnerMayBreakWhileSneaking() {
        assertTrue(installation.isOwner(alice.getUUID()));
        BlockPos hub = new BlockPos(0, 64, 0);
        host.join("Bob");
        // Bob cannot break Alice's hub, and the block stays in place.
        assertTrue(host.run("break 0 64 0").contains("break refused"));
        assertTrue(host.server.overworld().getBlockState(hub).getBlock() instanceof SecurityHubBlock);
        host.run("as Alice");
        // Even the owner is refused unless sneaking; the sneaking break removes both the hub and
        // the installation.
        assertTrue(host.run("break 0 64 0").contains("break refused"));
        assertTrue(host.run("break 0 64 0 sneak").contains("break done"));
        assertFalse(host.server.overworld().getBlockState(hub).getBlock() instanceof SecurityHubBlock);
        assertTrue(store.byId(installation.id()).isEmpty());
    }

    @Test
    void privacyOptOutAndExport() {
        assertTrue(last(host.run("/nerosecurity privacy optout")).startsWith("Alice chat:"));
        assertTrue(last(host.run("/nerosecurity privacy status")).contains("opted out"));
        host.run("/nerosecurity privacy export");
        // The export is written under the world folder as a JSON file named by the player's UUID.
        assertTrue(Files.exists(host.folder.resolve("world/nerosecurity/exports/" + alice.getUUID() + ".json")));
    }

    @Test
    void alertsListAndAcknowledge() {
        // The alert key joins the mod id, installation id and alert name, and "Door forced" is the
        // text the listing must show.
        LinkAlerts.get(host.server).raise(host.server, alice.getUUID(), LinkAlert.raise(
                "nerosecurity." + installation.id() + ".door_forced", "nerosecurity", LinkAlert.Severity.WARN, "Door forced"));
        assertTrue(host.run("/nerosecurity alerts").stream().anyMatch(line -> line.contains("Door forced")));
        host.run("/nerosecurity alerts ack all");
        assertTrue(LinkAlerts.get(host.server).list(alice.getUUID()).get(0).acked());
    }

    @Test
    void adminUnlockAndDissolveNeedAGamemaster() {
        store.setLockdown(installation.id(), Lockdown.manual(0L, true));
        // Without permission the unlock fails with a command error; permission level 4 on Op lets
        // the same command end the lockdown.
        assertTrue(host.run("/nerosecurity admin unlock {installation}").get(0).startsWith("command error"));
        host.join("Op");
        host.server.getPlayerList().getPlayerByName("Op").setPermissionLevel(4);
        host.run("/nerosecurity admin unlock {installation}");
        assertFalse(store.byId(installation.id()).orElseThrow().lockdown().active());
        // While Alice still owns it, dissolving only replies with a mention of orphan; once her
        // data is erased, the console's dissolve removes the installation.
        assertTrue(last(host.run("/nerosecurity admin dissolve {installation}")).contains("orphan"));
        store.erase(alice.getUUID());
        host.run("as console", "/nerosecurity admin dissolve {installation}");
        assertTrue(store.byId(installation.id()).isEmpty());
    }

    @Test
    void logShowsTheNewestEntries() {
        List<String> out = host.run("/nerosecurity log {installation} 5");
        assertTrue(out.stream().anyMatch(line -> line.contains("Installation created by Alice")), out::toString);
    }

    @Test
    void keycardsRevokeOneOrAll() {
        // Two member cards are issued, and the first one's serial is kept for revoking it alone.
        long first = store.issueCard(installation.id(), AccessLevel.MEMBER, false, null, 0L, 64).serial();
        store.issueCard(installation.id(), AccessLevel.MEMBER, false, null, 0L, 64);
        host.run("/nerosecurity keycards revoke {installation} " + first);
        // Revoking one serial removes only that card, leaving a count of 1.
        assertNull(installation.card(first));
        assertEquals(1, installation.cardCount());
        host.run("/nerosecurity keycards revoke {installation} all");
        assertEquals(0, installation.cardCount());
        // Revoking all empties the cards and raises the minimum valid serial above the first
        // card's, so older serials stop counting as valid.
        assertTrue(installation.minValidSerial() > first);
    }

    @Test
    void automationLevelIsSetOrTurnedOff() {
        host.run("/nerosecurity automation {installation} officer");
        assertEquals(AccessLevel.OFFICER, installation.automationLevel());
        host.run("/nerosecurity automation {installation} off");
        // Turning automation off leaves the level null, which is the state the secure chest reads
        // as no policy.
        assertNull(installation.automationLevel());
    }

    @Test
    void notifyOfficersTurnsOnAndOff() {
        host.run("/nerosecurity notify_officers {installation} on");
        assertTrue(installation.notifyOfficers());
        host.run("/nerosecurity notify_officers {installation} off");
        assertFalse(installation.notifyOfficers());
    }

    @Test
    void bindAndUnbindAStationTheOwnerHolds() {
        // Station 7 is registered to Alice and station 8 has no owner; binding to 8 is refused and
        // leaves no bound station.
        NerospaceStations.put(host.server, 7, alice.getUUID());
        NerospaceStations.put(host.server, 8, null);
        host.run("/nerosecurity bind {installation} station 8");
        assertNull(installation.boundStation());
        host.run("/nerosecurity bind {installation} station 7");
        assertEquals(7, installation.boundStation());
        host.run("/nerosecurity unbind {installation} station");
        assertNull(installation.boundStation());
    }
}
