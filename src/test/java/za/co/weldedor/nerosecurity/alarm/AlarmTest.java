/*
 * Drives the alarm through scripted host commands and client packets. placeLinkedAlarm sets up
 * Alice's devices and records every event published for her installation. The tests then use
 * doors, advance ticks, and send AlarmSilence and AlarmConfigure packets. Results are read from
 * the host's printed lines, the alarm's POWERED and ACTIVE block states, the redstone signal above
 * it, the stored installation and the recorded events.
 */
package za.co.weldedor.nerosecurity.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlock;
import za.co.weldedor.nerosecurity.block.alarm.AlarmBlockEntity;
import za.co.weldedor.nerosecurity.block.alarm.AlarmResponse;
import za.co.weldedor.nerosecurity.block.alarm.AlarmRules;
import za.co.weldedor.nerosecurity.block.door.AbstractSecurityDoorBlock;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads.AlarmConfigure;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads.AlarmSilence;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads.AlarmSnapshot;

/** The alarm as a linked installation's events set it off, and its settings menu, through the Fabric start. */
class AlarmTest {
    /**
     * These positions must match the coordinates in the scripted commands below.
     */
    private static final BlockPos ALARM = new BlockPos(5, 64, 5);
    private static final BlockPos DOOR = new BlockPos(3, 64, 0);

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host, level
     * and event list.
     */
    private final TestHost host = new TestHost();
    private final ServerLevel level = host.server.overworld();
    private final List<SecurityEvent> events = new ArrayList<>();
    private ServerPlayer alice;
    private SecurityInstallations store;
    private Installation installation;
    private AlarmBlockEntity alarm;

    /** Alice's hub at 0 64 0 with a linked door at 3 64 0 and a linked alarm at 5 64 5. */
    @BeforeEach
    void placeLinkedAlarm() {
        alice = host.join("Alice");
        // The linking tool's sneaking use on the hub comes before the plain uses on the door and
        // the alarm, which links both devices to the hub's installation.
        host.run("tp 3 64 3", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give alarm", "place 5 64 5", "give linking_tool", "use 0 64 0 sneak", "use 3 64 0", "use 5 64 5",
                "give security_hub 0");
        store = SecurityInstallations.get(host.server);
        // Each test has a new host, so the hub's installation is the only one in the store.
        installation = store.all().get(0);
        alarm = (AlarmBlockEntity) level.getBlockEntity(ALARM);
        // Every event published for this installation goes into the events list, which the
        // assertions on ALARM_TRIGGERED and ALARM_SILENCED read.
        SecurityEventBus.subscribe(installation.id(), events::add);
    }

    /**
     * A null level leaves the player a stranger. The tp moves the player who just joined, who is
     * now the acting player, next to the devices.
     */
    private ServerPlayer join(String name, AccessLevel level) {
        ServerPlayer player = host.join(name);
        host.run("tp 3 64 3");
        if (level != null) {
            store.setMember(installation.id(), player.getUUID(), level, 64);
        }
        return player;
    }

    private boolean is(net.minecraft.world.level.block.state.properties.BooleanProperty property) {
        return level.getBlockState(ALARM).getValue(property);
    }

    private void publish(SecurityEventType type) {
        // Publishes an event directly on the bus, as if it came from the door, so the alarm's
        // reaction can be tested without forcing a door.
        SecurityEventBus.publish(SecurityEvent.of(type, installation.id(), DevicePos.of(level, DOOR), null,
                System.currentTimeMillis()));
    }

    private Installation current() {
        // Installation values are fetched again because the field keeps the one read in setup.
        return store.byId(installation.id()).orElseThrow();
    }

    @Test
    void aStrangerDeniedAtALinkedDoorSetsOffTheAlarm() {
        join("Bob", null);
        // Bob, a stranger, uses the linked door, which is refused. One tick later the alarm has
        // reacted.
        List<String> out = host.run("use 3 64 0", "tick 1");
        assertTrue(out.contains("Alice chat: [" + installation.name() + "] Alarm: Door denied"), out::toString);
        assertTrue(out.contains("sound minecraft:block.bell.use at 5 64 5"), out::toString);
        // Only players at owner level get the chat alert; Bob, the one who triggered it, gets
        // nothing.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("Bob chat")), "only owners hear it");
        assertTrue(is(AlarmBlock.POWERED) && is(AlarmBlock.ACTIVE));
        assertEquals(15, level.getBestNeighborSignal(ALARM.above()));
        assertTrue(events.stream().anyMatch(event -> event.type() == SecurityEventType.ALARM_TRIGGERED));

        // After 41 ticks in all, the pulse has ended but the beacon is still lit. After 201 ticks
        // in all, the beacon has gone out as well.
        host.run("tick 40");
        assertFalse(is(AlarmBlock.POWERED), "the pulse ends after alarmRedstonePulseTicks");
        assertEquals(0, level.getBestNeighborSignal(ALARM.above()));
        assertTrue(is(AlarmBlock.ACTIVE));
        host.run("tick 160");
        assertFalse(is(AlarmBlock.ACTIVE), "the beacon goes out after alarmActiveTicks");
    }

    @Test
    void silencingARingingAlarmStopsItsSoundAndLight() {
        join("Bob", null);
        // "as Alice" makes Alice the acting player before she uses the alarm. The 10 in
        // AlarmSilence is a number of minutes, as the clamping test shows.
        host.run("use 3 64 0", "tick 1", "as Alice", "use 5 64 5");
        host.send(alice, new AlarmSilence(ALARM, 10));
        List<String> out = host.run("tick 20");
        assertTrue(out.stream().noneMatch(line -> line.contains("bell")), out::toString);
        assertFalse(is(AlarmBlock.ACTIVE));
    }

    @Test
    void theSettingsMenuChangesSubscriptionsAndOnlyAnOwnerArmsLockdown() {
        ServerPlayer bob = join("Bob", AccessLevel.OFFICER);
        assertTrue(host.run("use 5 64 5").contains("Bob opened Alarm"));
        // The menu snapshot is the last payload the server sent, which is why it is taken from the
        // end of the sent list.
        AlarmSnapshot snapshot = (AlarmSnapshot) host.host.sent().get(host.host.sent().size() - 1).payload();
        // A new alarm is subscribed to every subscribable event type.
        assertEquals(AlarmRules.subscribable(), snapshot.subscribed());
        assertEquals(AccessLevel.OFFICER, snapshot.viewerLevel());

        Set<AlarmResponse> withLockdown = EnumSet.of(AlarmResponse.REDSTONE, AlarmResponse.LOCKDOWN);
        List<String> out = new ArrayList<>();
        // Bob is an officer, not an owner, so asking for LOCKDOWN is refused and the responses
        // stay at their defaults.
        host.send(bob, new AlarmConfigure(ALARM, Set.of(SecurityEventType.DOOR_FORCED), withLockdown));
        out.addAll(host.run("tick 1"));
        assertTrue(out.contains("Bob chat: Only an owner can change the lockdown response."), out::toString);
        assertEquals(AlarmRules.defaultResponses(), alarm.responses());

        // This request is applied as soon as it is sent, with no tick. DOOR_OPENED is not
        // subscribable and is dropped.
        host.send(bob, new AlarmConfigure(ALARM, Set.of(SecurityEventType.DOOR_FORCED, SecurityEventType.DOOR_OPENED),
                Set.of(AlarmResponse.REDSTONE)));
        assertEquals(Set.of(SecurityEventType.DOOR_FORCED), alarm.subscribed(), "unsubscribable types are dropped");
        assertEquals(Set.of(AlarmResponse.REDSTONE), alarm.responses());

        join("Carol", null);
        host.run("use 3 64 0", "tick 1");
        // The alarm now listens only to DOOR_FORCED, so Carol's denied use of the door no longer
        // powers it.
        assertFalse(is(AlarmBlock.POWERED), "door denials no longer wake it");
        // Opening the alarm menu needs Officer level; Carol is a stranger and resolves to Public.
        assertTrue(host.run("use 5 64 5").contains("Carol overlay: Needs Officer; you are Public."));
    }

    @Test
    void anAlarmSetToLockDownSealsTheInstallationOnACriticalEvent() {
        host.run("use 5 64 5");
        Set<AlarmResponse> responses = EnumSet.copyOf(AlarmRules.defaultResponses());
        responses.add(AlarmResponse.LOCKDOWN);
        // Alice is the owner, so adding LOCKDOWN to the default responses is accepted.
        host.send(alice, new AlarmConfigure(ALARM, AlarmRules.subscribable(), responses));
        assertTrue(alarm.responses().contains(AlarmResponse.LOCKDOWN));

        publish(SecurityEventType.DOOR_FORCED);
        host.run("tick 1");
        // The alarm's LOCKDOWN response starts an alarm-type lockdown, and the linked door becomes
        // sealed.
        assertTrue(current().lockdown().active() && current().lockdown().isAlarm());
        assertTrue(level.getBlockState(DOOR).getValue(AbstractSecurityDoorBlock.SEALED));
    }

    @Test
    void aSilencedAlarmStaysQuietUntilALockdownRearmsIt() {
        host.run("use 5 64 5");
        host.send(alice, new AlarmSilence(ALARM, 999));
        // Adding 30 seconds before the integer division rounds to the nearest minute, allowing for
        // the milliseconds that pass after the send. For example, 3,599,995 ms left plus 30,000 is
        // 3,629,995, and dividing by 60,000 gives 60.
        long minutes = (alarm.silencedUntil() - System.currentTimeMillis() + 30_000) / 60_000;
        assertEquals(60, minutes, "clamped to alarmSilenceMaxMinutes");
        assertTrue(events.stream().anyMatch(event -> event.type() == SecurityEventType.ALARM_SILENCED));

        publish(SecurityEventType.DOOR_FORCED);
        List<String> out = host.run("tick 1");
        assertFalse(is(AlarmBlock.POWERED));
        // While silenced, a forced door neither powers the alarm nor sends an alert.
        assertTrue(out.stream().noneMatch(line -> line.contains("Alarm:")), out::toString);

        // Entering a lockdown clears the silence both on the alarm block and on the stored
        // installation.
        assertTrue(InstallationService.enterLockdown(alice, current()).ok());
        assertEquals(0L, alarm.silencedUntil());
        assertEquals(0L, current().alarmSilencedUntil());
    }
}
