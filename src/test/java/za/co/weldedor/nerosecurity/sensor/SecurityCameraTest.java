/*
 * Sets up one hub and one linked camera through scripted host commands, then checks the camera's
 * behaviour through the security events it publishes and through its block state, stored energy
 * and settings. Before each test the script runs, the first installation is fetched, and a
 * subscriber appends every event for that installation to a list that the assertions filter by
 * type. Time passes only through "tick" commands, so each assertion sees the events from the ticks
 * run before it. The assertions show that commands like tp and use act as the player who joined
 * last.
 */
package za.co.weldedor.nerosecurity.sensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlock;
import za.co.weldedor.nerosecurity.block.camera.SecurityCameraBlockEntity;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads;
import za.co.weldedor.nerosecurity.menu.sensor.SensorSettingsMenu;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/** A camera placed, linked and powered through the Fabric start, watching east from 5 64 0. */
class SecurityCameraTest {
    static final BlockPos CAMERA = new BlockPos(5, 64, 0);

    final TestHost host = new TestHost();
    final List<SecurityEvent> events = new ArrayList<>();
    ServerPlayer alice;
    Installation installation;
    SecurityEventBus.Subscription subscription;

    @BeforeEach
    void placeCamera() {
        alice = host.join("Alice");
        host.run("give security_hub", "place 0 64 0", "give security_camera", "place 5 64 0 east",
                "give linking_tool", "use 0 64 0 sneak", "use 5 64 0");
        // The hub placed in the script is expected to give the only installation; with none,
        // get(0) throws and the setup fails.
        installation = SecurityInstallations.get(host.server).all().get(0);
        // The subscription feeds events, so it has to exist before any test runs ticks, or early
        // events are lost.
        subscription = SecurityEventBus.subscribe(installation.id(), events::add);
    }

    @AfterEach
    void close() throws Exception {
        // Closing unsubscribes this test's list, so later tests do not keep filling it.
        subscription.close();
    }

    SecurityCameraBlockEntity camera() {
        return (SecurityCameraBlockEntity) host.server.overworld().getBlockEntity(CAMERA);
    }

    List<UUID> actorsOf(SecurityEventType type) {
        // Keeps arrival order and duplicates, so size() counts events, not distinct actors.
        return events.stream().filter(e -> e.type() == type).map(SecurityEvent::actor).toList();
    }

    @Test
    void aPoweredCameraArmsAndReportsAStrangerItSees() {
        assertFalse(host.server.overworld().getBlockState(CAMERA).getValue(SecurityCameraBlock.ARMED));
        // Arming needs energy and at least one tick; before this the block state reads unarmed.
        host.run("energy 5 64 0 1000", "tick 2");
        assertTrue(host.server.overworld().getBlockState(CAMERA).getValue(SecurityCameraBlock.ARMED));
        ServerPlayer bob = host.join("Bob");
        // Bob joined last, so he is the one teleported to x 10, five blocks east of the camera and
        // in its view.
        List<String> out = host.run("tp 10 63 0", "tick 20");
        assertEquals(List.of(bob.getUUID()), actorsOf(SecurityEventType.MOTION_DETECTED));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("Bob overlay: This area is monitored")), out::toString);
        assertTrue(actorsOf(SecurityEventType.CAMERA_MEMBER_SEEN).isEmpty());
        // The expected 956 is 1000 less 2 for each of the 22 ticks run since charging (tick 2 plus
        // tick 20).
        assertEquals(1000 - 2 * 22, camera().energyAmount());
        // The same stranger is reported once per cooldown, however many scans see him.
        host.run("tick 40");
        assertEquals(1, actorsOf(SecurityEventType.MOTION_DETECTED).size());
    }

    @Test
    void anUnpoweredCameraStaysUnarmedAndReportsPowerLostOnce() {
        host.join("Bob");
        // No energy command runs here, so the camera never arms, and 30 ticks still give a single
        // POWER_LOST, not one per tick.
        host.run("tp 10 63 0", "tick 30");
        assertFalse(camera().armed());
        assertTrue(actorsOf(SecurityEventType.MOTION_DETECTED).isEmpty());
        assertEquals(1, actorsOf(SecurityEventType.POWER_LOST).size());
    }

    @Test
    void aStrangerBreakingTheCameraIsLoggedAsForcedAndTheCameraLeavesTheInstallation() {
        ServerPlayer bob = host.join("Bob");
        // Bob, the last to join, breaks the block; he is not a member, so the break is logged as
        // forced against his UUID.
        assertTrue(host.run("break 5 64 0").contains("break done"));
        assertEquals(List.of(bob.getUUID()), actorsOf(SecurityEventType.DEVICE_FORCED));
        assertTrue(installation.devices().isEmpty());
    }

    @Test
    void entityModeDecidesWhichMobsAreIntruders() {
        host.run("energy 5 64 0 1000", "spawn villager 9 63 0", "tick 20");
        assertTrue(actorsOf(SecurityEventType.MOTION_DETECTED).isEmpty(), "a mob that is no enemy is ignored by default");
        host.run("spawn zombie 11 63 0");
        host.run("tick 20");
        // Under the default mode the zombie counts as an intruder while the villager placed
        // earlier does not.
        assertEquals(1, actorsOf(SecurityEventType.MOTION_DETECTED).size());
        camera().setSensorSettings(SensorSettings.DEFAULT.withEntityMode(SensorEntityMode.ALL_LIVING));
        host.run("tick 20");
        // After switching to ALL_LIVING, one more event arrives within 20 ticks, bringing the
        // count to 2.
        assertEquals(2, actorsOf(SecurityEventType.MOTION_DETECTED).size());
    }

    @Test
    void membersAreLoggedOnlyWhenThePrivacySettingAllowsIt() {
        host.run("energy 5 64 0 1000", "tp 10 63 0", "tick 20");
        // Alice is the only player and a member, so by default she produces neither a member
        // sighting nor a motion event.
        assertTrue(events.stream().noneMatch(e -> e.type() == SecurityEventType.CAMERA_MEMBER_SEEN
                || e.type() == SecurityEventType.MOTION_DETECTED));
        // The privacy flag is read while the camera is running, so flipping it mid-test affects
        // the next scans.
        ConfigFile.set("privacyCameraLogsMembers", true);
        host.run("tick 20");
        assertEquals(List.of(alice.getUUID()), actorsOf(SecurityEventType.CAMERA_MEMBER_SEEN));
    }

    @Test
    void theSettingsMenuOpensForTheOwnerAppliesChangesAndTakesRangeModules() {
        // An empty hand makes the use below open the menu instead of using a held item.
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.run("tp 4 64 0", "use 5 64 0");
        SensorPayloads.SensorSnapshot snapshot = lastSnapshot(alice);
        assertEquals(AccessLevel.OWNER, snapshot.viewerLevel());
        assertFalse(snapshot.laser());
        SensorSettingsMenu menu = assertInstanceOf(SensorSettingsMenu.class, alice.containerMenu);

        int base = camera().range();
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NeroSecurityItems.RANGE_MODULE.get(), 3));
        // The slot index lies 27 past the module slots; the hand count dropping from 3 to 2 shows
        // it is the held stack, and one module moves in.
        menu.quickMoveStack(alice, SensorSettingsMenu.MAX_MODULE_SLOTS + 27);
        // A single range module adds 4 to the range.
        assertEquals(base + 4, camera().range());
        assertEquals(2, alice.getMainHandItem().getCount());

        SensorSettings wanted = new SensorSettings(AccessLevel.OFFICER, SensorEntityMode.PLAYERS_ONLY, 120);
        host.send(alice, new SensorPayloads.SensorConfigure(CAMERA, wanted));
        assertEquals(wanted, camera().sensorSettings());
        assertEquals(wanted, lastSnapshot(alice).settings());
        // The configure payload logs one DEVICE_CONFIGURED event with the sender as its actor.
        assertEquals(List.of(alice.getUUID()), actorsOf(SecurityEventType.DEVICE_CONFIGURED));
    }

    @Test
    void strangersMayNotOpenTheMenuAndOfficersMayNotMakeItOwnerOnly() {
        ServerPlayer bob = host.join("Bob");
        List<String> out = host.run("tp 4 64 0", "use 5 64 0");
        assertFalse(bob.containerMenu instanceof SensorSettingsMenu);
        assertTrue(out.stream().anyMatch(line -> line.startsWith("Bob overlay:")), out::toString);
        // A stranger gets only an overlay message, and no snapshot is sent to anyone.
        assertTrue(host.host.sent().stream().noneMatch(s -> s.payload() instanceof SensorPayloads.SensorSnapshot));

        SecurityInstallations.get(host.server).setMember(installation.id(), bob.getUUID(), AccessLevel.OFFICER, 64);
        host.run("use 5 64 0");
        assertInstanceOf(SensorSettingsMenu.class, bob.containerMenu);
        host.send(bob, new SensorPayloads.SensorConfigure(CAMERA,
                SensorSettings.DEFAULT.withMinLevel(AccessLevel.OWNER)));
        // An officer may not raise the minimum level to OWNER; the settings stay at DEFAULT and
        // the reply snapshot reports failure.
        assertEquals(SensorSettings.DEFAULT, camera().sensorSettings());
        assertFalse(lastSnapshot(bob).ok());
        // A payload for a device whose menu is not open is dropped.
        host.send(bob, new SensorPayloads.SensorConfigure(CAMERA.above(),
                SensorSettings.DEFAULT.withFov(60)));
        assertEquals(SensorSettings.DEFAULT, camera().sensorSettings());
    }

    SensorPayloads.SensorSnapshot lastSnapshot(ServerPlayer player) {
        // Players are compared by identity; the last snapshot sent to this player wins, and
        // orElseThrow fails the test if there is none.
        return host.host.sent().stream().filter(s -> s.player() == player)
                .map(s -> s.payload()).filter(SensorPayloads.SensorSnapshot.class::isInstance)
                .map(SensorPayloads.SensorSnapshot.class::cast).reduce((a, b) -> b).orElseThrow();
    }
}
