/*
 * Tests the security monitor screen against a hub linked to a monitor, a camera and a laser grid
 * node. Setup powers only the laser node and stands Alice beside the monitor. One test opens the
 * monitor and checks the device rows and events in the snapshot it sends, then checks that a
 * non-member is refused with an overlay and a feedback payload. The other checks that refresh
 * requests yield new snapshots no more often than MonitorMenu.REFRESH_INTERVAL_TICKS allows, and
 * only for the monitor's own position. Snapshots are read back from every payload the host has
 * recorded.
 */
package za.co.weldedor.nerosecurity.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.audit.ActorKind;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorMenu;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloads.MonitorRefresh;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot.DeviceKind;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot.DeviceRow;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorSnapshot.DeviceState;

/** A monitor linked with a camera and a laser node to Alice's hub. */
class SecurityMonitorTest {
    private static final BlockPos MONITOR = new BlockPos(2, 64, 0);

    private final TestHost host = new TestHost();
    private ServerPlayer alice;
    private Installation installation;

    @BeforeEach
    void linkAMonitorAndSensors() {
        alice = host.join("Alice");
        // Only the laser node gets energy, so the camera row reads UNPOWERED and the laser row
        // reads UNPAIRED, since no second node is placed.
        host.run("give security_hub", "place 0 64 0", "give security_monitor", "place 2 64 0",
                "give security_camera", "place 4 64 0", "give laser_grid_node", "place 6 64 0", "give linking_tool",
                "use 0 64 0 sneak", "use 2 64 0", "use 4 64 0", "use 6 64 0", "energy 6 64 0 1000", "tp 2 64 1",
                "give keycard");
        installation = SecurityInstallations.get(host.server).all().get(0);
    }

    /**
     * The list is rebuilt from every payload the host has sent since it was created, so its size
     * counts all snapshots so far.
     */
    private List<MonitorSnapshot> snapshots() {
        return host.host.sent().stream().map(s -> s.payload()).filter(MonitorSnapshot.class::isInstance)
                .map(MonitorSnapshot.class::cast).toList();
    }

    private MonitorSnapshot last() {
        // This throws if no snapshot has been sent yet.
        return snapshots().get(snapshots().size() - 1);
    }

    @Test
    void useShowsTheSensorRowsAndRecentEventsWithoutActors() {
        List<String> out = host.run("use 2 64 0");
        assertTrue(out.contains("payload -> Alice: nerosecurity:monitor_snapshot"), out::toString);
        assertInstanceOf(MonitorMenu.class, alice.containerMenu);
        MonitorSnapshot snapshot = last();
        assertEquals(installation.name(), snapshot.installationName());
        // The rows come in the order camera, then laser node.
        assertEquals(List.of(new DeviceRow(new BlockPos(4, 64, 0), DeviceKind.CAMERA, DeviceState.UNPOWERED),
                new DeviceRow(new BlockPos(6, 64, 0), DeviceKind.LASER, DeviceState.UNPAIRED)), snapshot.devices());
        // The first event is the link of the laser node, the last device linked, so the event list
        // starts with the newest entry. For the actor, only its kind, PLAYER, is checked.
        assertEquals(SecurityEventType.DEVICE_LINKED, snapshot.events().get(0).type());
        assertEquals(new BlockPos(6, 64, 0), snapshot.events().get(0).devicePos());
        assertEquals(ActorKind.PLAYER, snapshot.events().get(0).actorKind());

        // Bob joins without a membership. After the same move and use he gets the access overlay
        // and a device_feedback payload, and no menu opens.
        ServerPlayer bob = host.join("Bob");
        host.run("tp 2 64 1");
        out = host.run("use 2 64 0");
        assertTrue(out.contains("Bob overlay: Needs Member; you are Public."), out::toString);
        assertTrue(out.contains("payload -> Bob: nerosecurity:device_feedback"), out::toString);
        assertNull(bob.containerMenu);
    }

    @Test
    void refreshSendsAFreshSnapshotAtMostEveryTenTicks() {
        // Opening sends snapshot one and the first refresh sends snapshot two. The second refresh
        // falls inside the interval and sends nothing.
        host.run("use 2 64 0");
        host.send(alice, new MonitorRefresh(MONITOR));
        assertEquals(2, snapshots().size());
        host.send(alice, new MonitorRefresh(MONITOR));
        assertEquals(2, snapshots().size());

        // A manual lockdown changes the installation, so the next snapshot can show that it is
        // fresh through its lockdown flag.
        SecurityInstallations.get(host.server).setLockdown(installation.id(), Lockdown.manual(System.currentTimeMillis(), true));
        // Advancing the full interval makes a refresh allowed again.
        host.run("tick " + MonitorMenu.REFRESH_INTERVAL_TICKS);
        // Even past the interval, a refresh naming the wrong position is ignored. The following
        // refresh with MONITOR is still answered, raising the count to three.
        host.send(alice, new MonitorRefresh(new BlockPos(9, 64, 9)));
        assertEquals(2, snapshots().size());
        host.send(alice, new MonitorRefresh(MONITOR));
        assertEquals(3, snapshots().size());
        assertTrue(last().lockdown());
    }
}
