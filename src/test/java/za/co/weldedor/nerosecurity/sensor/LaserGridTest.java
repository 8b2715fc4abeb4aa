/*
 * Tests laser grid nodes that pair into a beam, arm, and report players crossing it. Setup places
 * two nodes facing each other five blocks apart, links them to Alice's hub, subscribes to the
 * installation's event bus, joins Bob, and switches back to Alice. The tests power the nodes and
 * run ticks, then read each node's partner, ARMED state, energy and trip events. They cover trip
 * damage from config with a higher access gate, pairing blocked by a block or by range until a
 * range module is fitted, and a sensor settings change through the node's screen. The subscription
 * is closed after each test.
 */
package za.co.weldedor.nerosecurity.sensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlock;
import za.co.weldedor.nerosecurity.block.laser.LaserGridNodeBlockEntity;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventBus;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads;
import za.co.weldedor.nerosecurity.registry.NeroSecurityItems;

/** Two laser nodes at 10 64 0 (facing east) and 15 64 0 (facing west), linked to Alice's hub. */
class LaserGridTest {
    /**
     * WEST and EAST name the nodes by x position: WEST at x=10 faces east toward EAST at x=15.
     */
    static final BlockPos WEST = new BlockPos(10, 64, 0);
    static final BlockPos EAST = new BlockPos(15, 64, 0);

    final TestHost host = new TestHost();
    final List<SecurityEvent> events = new ArrayList<>();
    ServerPlayer alice;
    ServerPlayer bob;
    Installation installation;
    SecurityEventBus.Subscription subscription;

    @BeforeEach
    void placeNodes() {
        alice = host.join("Alice");
        host.run("give security_hub", "place 0 64 0", "give laser_grid_node 2", "place 10 64 0 east",
                "place 15 64 0 west", "give linking_tool", "use 0 64 0 sneak", "use 10 64 0", "use 15 64 0");
        installation = SecurityInstallations.get(host.server).all().get(0);
        // The subscription is made before Bob joins, so all later events land in events until
        // close() in AfterEach.
        subscription = SecurityEventBus.subscribe(installation.id(), events::add);
        bob = host.join("Bob");
        // Joining Bob made him the actor, so later commands go back to Alice.
        host.run("as Alice");
    }

    @AfterEach
    void close() throws Exception {
        subscription.close();
    }

    LaserGridNodeBlockEntity node(BlockPos pos) {
        return (LaserGridNodeBlockEntity) host.server.overworld().getBlockEntity(pos);
    }

    boolean armed(BlockPos pos) {
        return host.server.overworld().getBlockState(pos).getValue(LaserGridNodeBlock.ARMED);
    }

    List<UUID> trips() {
        // The actors of LASER_TRIPPED events, in the order the bus delivered them.
        return events.stream().filter(e -> e.type() == SecurityEventType.LASER_TRIPPED).map(SecurityEvent::actor).toList();
    }

    @Test
    void facingNodesPairArmAndAStrangerCrossingTheBeamTripsIt() {
        // After 21 ticks, the west node has spent one unit of energy per tick: 1000 - 21 = 979.
        host.run("energy 10 64 0 1000", "energy 15 64 0 1000", "tick 21");
        assertEquals(EAST, node(WEST).beamPartner());
        assertTrue(armed(WEST) && armed(EAST));
        assertEquals(1000 - 21, node(WEST).energyAmount());
        // Alice, the owner, stands between the nodes at x=12 and trips nothing.
        host.run("tp 12 64 0", "tick 4");
        assertTrue(trips().isEmpty(), "the owner passes");
        // Bob at x=13 trips the beam once. He gets the monitored overlay, and a sound plays at the
        // west node.
        List<String> out = host.run("as Bob", "tp 13 64 0", "tick 4");
        assertEquals(List.of(bob.getUUID()), trips());
        assertTrue(out.stream().anyMatch(line -> line.startsWith("Bob overlay: This area is monitored")), out::toString);
        assertTrue(out.stream().anyMatch(line -> line.startsWith("sound ") && line.endsWith("at 10 64 0")), out::toString);
        assertEquals(20.0F, bob.getHealth(), "no trip damage by default");
    }

    @Test
    void tripDamageHarmsStrangersButSparesMembersWhoStillTripAHigherGate() {
        // A trip now deals 4 damage. Bob drops from 20 to 16, while Carol, a member, keeps 20.
        ConfigFile.set("laserTripDamage", 4.0);
        ServerPlayer carol = host.join("Carol");
        SecurityInstallations.get(host.server).setMember(installation.id(), carol.getUUID(), AccessLevel.MEMBER, 64);
        // With both nodes gated at OFFICER, Carol as a member still trips the beam. The teleport
        // to x=12 below is hers, since she was the last to join.
        node(WEST).setSensorSettings(SensorSettings.DEFAULT.withMinLevel(AccessLevel.OFFICER));
        node(EAST).setSensorSettings(SensorSettings.DEFAULT.withMinLevel(AccessLevel.OFFICER));
        host.run("energy 10 64 0 1000", "energy 15 64 0 1000", "tick 21", "tp 12 64 0", "as Bob", "tp 13 64 0", "tick 4");
        assertEquals(2, trips().size());
        assertTrue(trips().containsAll(List.of(carol.getUUID(), bob.getUUID())), "the owner passes an officer gate");
        assertEquals(16.0F, bob.getHealth());
        assertEquals(20.0F, carol.getHealth());
        // The damage uses the nerosecurity.laser damage type.
        assertEquals("nerosecurity.laser", bob.getLastDamageSource().type().msgId());
    }

    @Test
    void nodesDoNotPairAcrossABlockOrBeyondRangeUntilARangeModuleIsAdded() {
        // The camera at x=12 sits in the beam's path, so the nodes do not pair or arm. Once it is
        // broken, 21 more ticks arm them.
        host.run("give security_camera", "place 12 64 0", "energy 10 64 0 1000", "energy 15 64 0 1000", "tick 21");
        assertNull(node(WEST).beamPartner());
        assertFalse(armed(WEST));
        host.run("break 12 64 0", "tick 21");
        assertTrue(armed(WEST));

        // A second pair at y=65 is 11 blocks apart, and only the node at 0 65 0 is powered.
        host.run("give laser_grid_node 2", "place 0 65 0 east", "place 11 65 0 west", "give linking_tool",
                "use 0 64 0 sneak", "use 0 65 0", "use 11 65 0", "energy 0 65 0 1000", "tick 21");
        assertNull(node(new BlockPos(0, 65, 0)).beamPartner(), "11 blocks is past the base range of 8");
        // A range module in module slot 0 raises the range to 12 after one tick, which reaches the
        // node 11 blocks away.
        node(new BlockPos(0, 65, 0)).modules().setStack(0, new ItemStack(NeroSecurityItems.RANGE_MODULE.get()));
        host.run("tick 1");
        assertEquals(12, node(new BlockPos(0, 65, 0)).range());
        assertEquals(new BlockPos(11, 65, 0), node(new BlockPos(0, 65, 0)).beamPartner());
    }

    @Test
    void aLaserSettingsChangeKeepsTheBeamsFieldOfView() {
        // Alice's hand is emptied so that the use on the node opens its settings.
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.run("tp 9 64 0", "use 10 64 0");
        // The request sets level, mode and a field of view of 120. The node stores the new level
        // and mode but reports 90 for the field of view.
        host.send(alice, new SensorPayloads.SensorConfigure(WEST,
                new SensorSettings(AccessLevel.OFFICER, SensorEntityMode.ALL_LIVING, 120)));
        assertEquals(new SensorSettings(AccessLevel.OFFICER, SensorEntityMode.ALL_LIVING, 90), node(WEST).sensorSettings());
    }
}
