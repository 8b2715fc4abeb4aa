/*
 * Tests the linking tool: a sneak-use on a hub stores the selected installation on the held tool,
 * a plain use on a device links it, and a sneak-use on a linked device unlinks it. Each outcome is
 * reported to the player as a chat message with a translation key. Before each test, Alice holds a
 * tool next to her hub at 0 64 0 and a secure chest at 2 64 0. The helpers read the last message's
 * key and look up a position in the installation's device map.
 */
package za.co.weldedor.nerosecurity.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlocks;
import za.co.weldedor.nerosecurity.registry.NeroSecurityDataComponents;

/** The linking tool on hubs and devices. */
class LinkingToolTest {
    private final TestHost host = new TestHost();
    private ServerPlayer alice;
    private Installation installation;

    @BeforeEach
    void placeHubAndChest() {
        alice = host.join("Alice");
        host.run("give security_hub", "place 0 64 0", "give secure_chest", "place 2 64 0", "give linking_tool");
        installation = SecurityInstallations.get(host.server).all().get(0);
    }

    private String lastKey(ServerPlayer player) {
        List<Player.ReceivedMessage> messages = player.receivedMessages();
        // The key is read through SecurityHubTest.key, which casts the contents, so a last message
        // that is not translatable fails the test.
        return SecurityHubTest.key(messages.get(messages.size() - 1).text());
    }

    private boolean linked(int x) {
        // The lookup uses an overworld position at y 64, z 0, so only the x coordinate varies.
        return installation.devices().containsKey(DevicePos.of(host.server.overworld(), new BlockPos(x, 64, 0)));
    }

    @Test
    void sneakOnTheHubSelectsItUseLinksADeviceAndSneakUnlinksIt() {
        host.run("use 0 64 0 sneak");
        assertEquals(installation.id(), NeroSecurityDataComponents.selectedHub(alice.getMainHandItem()).installationId());
        host.run("use 2 64 0");
        assertTrue(linked(2));
        assertEquals("tool.nerosecurity.linked", lastKey(alice));
        host.run("use 2 64 0 sneak");
        assertEquals("tool.nerosecurity.unlinked", lastKey(alice));
        assertTrue(installation.devices().isEmpty());
        List<SecurityEventType> logged = AuditService.peek(host.server, installation, 2).stream()
                .map(AuditEntry::type).toList();
        // peek lists entries newest first, so the unlink comes before the link.
        assertEquals(List.of(SecurityEventType.DEVICE_UNLINKED, SecurityEventType.DEVICE_LINKED), logged);
    }

    @Test
    void misusesAreReportedAndChangeNothing() {
        // With no hub selected, a plain use on a device does nothing but report.
        host.run("use 2 64 0");
        assertEquals("tool.nerosecurity.no_hub", lastKey(alice));
        // A sneak-use on the unlinked chest is reported as not_a_device.
        host.run("use 2 64 0 sneak");
        assertEquals("tool.nerosecurity.not_a_device", lastKey(alice));
        // There is no device at 5 64 5, so the use is reported even with a hub selected.
        host.run("use 0 64 0 sneak", "use 5 64 5");
        assertEquals("tool.nerosecurity.not_a_device", lastKey(alice));
        host.run("give secure_chest", "place 200 64 0", "give linking_tool", "use 0 64 0 sneak", "use 200 64 0");
        // The chest at x 200 is refused as too far from the hub.
        assertEquals("tool.nerosecurity.too_far", lastKey(alice));
        // The first use links the chest and the second reports already_linked, leaving one device
        // since the far chest was never added.
        host.run("use 2 64 0", "use 2 64 0");
        assertEquals("tool.nerosecurity.already_linked", lastKey(alice));
        assertEquals(1, installation.deviceCount());
    }

    @Test
    void aStrangerNeitherSelectsTheHubNorUnlinksItsDevices() {
        host.run("use 0 64 0 sneak", "use 2 64 0");
        ServerPlayer bob = host.join("Bob");
        // These commands act as Bob, who joined last, on his own tool.
        host.run("give linking_tool", "use 0 64 0 sneak");
        assertNull(NeroSecurityDataComponents.selectedHub(bob.getMainHandItem()));
        host.run("use 2 64 0 sneak");
        assertTrue(linked(2));
        // A stranger's refusal is reported under an access key rather than a tool key.
        assertTrue(lastKey(bob).startsWith("access.nerosecurity."), lastKey(bob));
    }

    @Test
    void anInertHubIsReportedAndAStaleSelectionIsDropped() {
        host.run("use 0 64 0 sneak");
        BlockPos inert = new BlockPos(4, 64, 0);
        // Setting the block directly creates a hub with no installation behind it.
        host.server.overworld().setBlock(inert, NeroSecurityBlocks.SECURITY_HUB.get().defaultBlockState(), Block.UPDATE_ALL);
        host.run("use 4 64 0 sneak");
        assertEquals("hub.nerosecurity.inert", lastKey(alice));
        // Touching the inert hub keeps the selection made earlier.
        assertNotNull(NeroSecurityDataComponents.selectedHub(alice.getMainHandItem()));

        host.run("break 0 64 0 sneak", "use 2 64 0");
        // After the selected hub is broken, the first use reports hub_gone.
        assertEquals("tool.nerosecurity.hub_gone", lastKey(alice));
        host.run("use 2 64 0");
        // The next use reports no_hub, so the stale selection was cleared by the previous use.
        assertEquals("tool.nerosecurity.no_hub", lastKey(alice));
    }
}
