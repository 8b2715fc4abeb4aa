/*
 * Starts the mod in TestHost's Forge mode and checks the wiring that depends on the loader. It
 * covers the commands, the guard that stops a hub being broken, the channel in both directions,
 * the client render hook and the logout listener, then energy and item capabilities. Each step is
 * a scripted host command whose output lines are searched for an expected line.
 */
package za.co.weldedor.nerosecurity.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;
import za.co.weldedor.nerosecurity.client.ClientHubState;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubRename;
import za.co.weldedor.nerosecurity.platform.Services;

/** The mod started through its Forge @Mod class, with Forge's events, channel and capabilities. */
class ForgeStartTest {
    /**
     * The "forge" argument picks the loader the host boots, which getPlatformName then reports.
     */
    private final TestHost host = new TestHost("forge");

    @Test
    void commandsTheHubBreakGuardAndTheChannelWorkThroughForge() {
        host.join("Alice");
        assertEquals("Forge", Services.PLATFORM.getPlatformName());
        assertTrue(host.run("/nerosecurity privacy status").contains("Alice chat: You are opted in: security logs show your name."));

        host.run("give security_hub", "place 0 64 0");
        host.join("Bob");
        // Bob is not a member, so his break is refused and the hub's block entity stays in place.
        List<String> out = host.run("break 0 64 0");
        assertTrue(out.contains("break refused"), out::toString);
        assertTrue(host.server.overworld().getBlockEntity(new BlockPos(0, 64, 0)) instanceof SecurityHubBlockEntity);

        // Server to client: the hub's snapshot reaches the client's mirror through the channel.
        UUID id = SecurityInstallations.get(host.server).all().get(0).id();
        // Alice moves next to the hub before using it; the host logs the snapshot payload sent to
        // her, and the client mirror then holds that installation.
        assertTrue(host.run("as Alice", "tp 1 64 1", "use 0 64 0").contains("payload -> Alice: nerosecurity:hub_snapshot"));
        assertEquals(id, ClientHubState.current().installationId());
        // Client to server: the client's rename runs on the server, whose new snapshot comes back.
        Services.NETWORK.sendToServer(new HubRename(id, "Vault"));
        assertEquals("Vault", SecurityInstallations.get(host.server).byId(id).orElseThrow().name());
        host.run("block 0 64 0");
        assertEquals("Vault", ClientHubState.current().name());
        // Stats are reset first, so rendering one block entity frame gives a report of exactly one
        // frame.
        host.run("client /nsber reset");
        assertTrue(String.join("\n", host.run("render 0 64 0", "client /nsber")).contains("over 1 frames"), "RenderTickEvent.Post ends it");
        // Forge's logout event runs the leave listeners: a rejoining player is noticed again.
        host.run("tick 40");
        assertTrue(host.run("leave Alice", "join Alice", "tp 1 64 1", "tick 40").contains("Alice overlay: This area is monitored by Vault."));
    }

    @Test
    void energyAndChestItemsGoThroughForgeCapabilities() {
        host.join("Alice");
        host.run("give security_hub", "place 0 64 0", "give secure_chest", "place 2 64 0", "give linking_tool",
                "use 0 64 0 sneak", "use 2 64 0", "give laser_grid_node", "place 10 64 0 east");
        // The laser grid node accepts 1000 into a 4000 store, while the chest exposes no energy
        // storage.
        assertTrue(host.run("energy 10 64 0 1000").contains("energy accepted 1000, stored 1000/4000"));
        assertTrue(host.run("energy 2 64 0 10").contains("no energy storage at 2 64 0"));

        // The chest accepts no keycards until the automation command enables members; after that
        // it inserts and extracts, and the laser node has no item storage at all.
        assertTrue(host.run("items 2 64 0 insert keycard 5").contains("inserted 0"), "automation is off at first");
        host.run("/nerosecurity automation {installation} member");
        assertTrue(host.run("items 2 64 0 insert keycard 5").contains("inserted 5"));
        assertTrue(host.run("items 2 64 0 extract keycard 2").contains("extracted 2"));
        assertTrue(host.run("items 10 64 0 insert keycard 1").contains("no item storage"));
    }
}
