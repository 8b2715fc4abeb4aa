/*
 * Tests the per-installation audit log and the recording notice shown to players. Before each
 * test, Alice places a hub at 0 64 0 while standing beside it, and the resulting installation is
 * kept as home. Entries are read newest first through AuditService.peek. Events are also fed
 * straight into an AuditRecorder listener built with stub suppliers. Notices are counted as
 * received chat messages carrying RecordingNotice.KEY.
 */
package za.co.weldedor.nerosecurity.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditRecorder;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;

/** What the audit log records per installation, whose names it withholds, and the recording notice. */
class AuditAndNoticeTest {
    private final TestHost host = new TestHost();
    private SecurityInstallations store;
    private ServerPlayer alice;
    private Installation home;

    @BeforeEach
    void placeHub() {
        alice = host.join("Alice");
        host.run("tp 1 64 1", "give security_hub", "place 0 64 0");
        store = SecurityInstallations.get(host.server);
        home = store.all().get(0);
    }

    private long notices(ServerPlayer player) {
        // Only translatable messages with the notice key are counted, so other chat the player
        // gets does not affect the count.
        return player.receivedMessages().stream().filter(m -> m.text().getContents() instanceof TranslatableContents t
                && t.getKey().equals(RecordingNotice.KEY)).count();
    }

    @Test
    void anOptedOutPlayersActionsAreLoggedWithoutTheirName() {
        // Alice opts out before linking, so the link entry is written after the opt-out.
        host.run("/nerosecurity privacy optout", "give secure_chest", "place 2 64 0", "give linking_tool",
                "use 0 64 0 sneak", "use 2 64 0");
        AuditEntry linked = AuditService.peek(host.server, home, 1).get(0);
        assertEquals(SecurityEventType.DEVICE_LINKED, linked.type());
        assertTrue(linked.actorWithheld());
        assertNull(linked.actor());
        // The device position is still kept even though the actor is withheld.
        assertEquals(new BlockPos(2, 64, 0), linked.devicePos().pos());

        List<String> log = host.run("/nerosecurity log {installation}");
        // A withheld actor is rendered as "?" in the chat listing.
        assertTrue(log.contains("Alice chat: Device linked by ?, just now"), log::toString);
        // Reading the log is itself logged, and it names Alice even though she opted out.
        AuditEntry read = AuditService.peek(host.server, home, 1).get(0);
        assertEquals(SecurityEventType.LOG_READ, read.type());
        assertEquals(alice.getUUID(), read.actor());
    }

    @Test
    void eachInstallationKeepsItsOwnLogAndTheRecorderWithholdsWhenThePolicyFails() {
        // The sneak-use selects the second hub, so the chest at 12 64 0 is linked to the second
        // installation.
        host.run("give security_hub", "place 10 64 0", "give secure_chest", "place 12 64 0", "give linking_tool",
                "use 10 64 0 sneak", "use 12 64 0");
        assertEquals(1, store.all().get(1).deviceCount());
        assertEquals(List.of(SecurityEventType.INSTALLATION_CREATED),
                AuditService.peek(host.server, home, 10).stream().map(AuditEntry::type).toList());

        SecurityAuditLog log = new SecurityAuditLog();
        UUID id = home.id();
        // The last supplier yields a policy that throws for every actor, so the recorder's
        // fallback decides what is stored.
        SecurityEventBus.Listener recorder = AuditRecorder.listener(() -> log, () -> host.server, () -> true, () -> 10,
                () -> (server, actor) -> { throw new IllegalStateException("policy down"); });
        recorder.on(SecurityEvent.of(SecurityEventType.MEMBER_ADDED, id, null, alice.getUUID(), 1L));
        recorder.on(SecurityEvent.of(SecurityEventType.LOG_READ, id, null, alice.getUUID(), 2L));
        recorder.on(SecurityEvent.of(SecurityEventType.AUDIT_PURGED, id, null, null, 3L));
        List<AuditEntry> rows = log.newestFirst(id, 10);
        // Only two rows are stored: the purge event leaves no entry.
        assertEquals(2, rows.size());
        // Newest first, the log read keeps Alice's id despite the throwing policy.
        assertEquals(alice.getUUID(), rows.get(0).actor());
        // The member addition falls back to a withheld actor.
        assertTrue(rows.get(1).actorWithheld());
    }

    @Test
    void theRecordingNoticeShowsOncePerPlayerAndInstallationInsideItsArea() {
        // The second hub is placed at x 200, far from home.
        host.run("give security_hub", "place 200 64 0");
        ServerPlayer bob = host.join("Bob");
        // The commands now act as Bob, who joined last. At x 1000 he is outside both areas.
        host.run("tp 1000 64 0", "tick 40");
        assertEquals(0, notices(bob));
        host.run("tp 5 64 5", "tick 40");
        assertEquals(1, notices(bob));
        host.run("tick 80");
        // Eighty more ticks inside the same area bring no repeat.
        assertEquals(1, notices(bob));
        host.run("tp 205 64 5", "tick 40");
        // Entering the second hub's area gives a notice for that installation.
        assertEquals(2, notices(bob));
    }

    @Test
    void aPlayerWhoLeftIsNoticedAgainWhenTheyRejoin() {
        // Alice first spends 40 ticks beside the hub, then leaves. The single notice counted is
        // the one shown after she rejoins.
        host.run("tick 40", "leave Alice");
        alice = host.join("Alice");
        host.run("tp 1 64 1", "tick 40");
        assertEquals(1, notices(alice));
    }

    @Test
    void anInstallationRecordsWhileTheLogIsOnOrWhileCamerasWatchThroughALinkedSensor() {
        assertTrue(RecordingNotice.records(home, true, false));
        // Without a linked camera the second flag alone does not make the installation record.
        assertFalse(RecordingNotice.records(home, false, true));
        // Linking a security camera device at 3 64 0 is what lets the same call return true.
        store.link(home.id(), DevicePos.of(host.server.overworld(), new BlockPos(3, 64, 0)), DeviceIds.SECURITY_CAMERA, 64);
        assertTrue(RecordingNotice.records(home, false, true));
        assertFalse(RecordingNotice.records(home, false, false));
    }
}
