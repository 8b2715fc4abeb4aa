/*
 * Starts the mod in TestHost's NeoForge mode and runs one long scenario over the parts that depend
 * on the loader. It covers commands, energy and item capabilities, the hub snapshot and rename
 * payloads, the menu screen registration, the client render hook, the break guard and the logout
 * listener. The scenario ends with the owner breaking the hub, which leaves no installations in
 * the store.
 */
package za.co.weldedor.nerosecurity.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.client.ClientHubState;
import za.co.weldedor.nerosecurity.client.screen.SecurityHubScreen;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubRename;
import za.co.weldedor.nerosecurity.platform.Services;

/** The mod started by the host as NeoForge starts it: @Mod class, mod-bus and game-bus events, payloads, capabilities. */
class NeoForgeStartTest {
    private final TestHost host = new TestHost("neoforge");

    /**
     * Runs the lines and requires the exact expected line among the output; on failure the message
     * shows the whole output.
     */
    private void check(String expected, String... lines) {
        List<String> out = host.run(lines);
        assertTrue(out.contains(expected), out::toString);
    }

    @Test
    void theModRunsOnNeoForgesEventsNetworkAndCapabilities() {
        assertEquals("NeoForge", Services.PLATFORM.getPlatformName());
        assertEquals("1.0.0", Services.PLATFORM.getModVersion());
        host.join("Alice");
        check("Alice chat: You are opted in: security logs show your name.", "/nerosecurity privacy status");
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give secure_chest", "place 5 64 0", "give linking_tool", "use 0 64 0 sneak", "use 3 64 0", "use 5 64 0");
        Installation installation = SecurityInstallations.get(host.server).all().get(0);

        // The energy store here reports a capacity of 20000, where the Forge test's laser node
        // reports 4000.
        check("energy accepted 1000, stored 1000/20000", "energy 3 65 0 1000");
        check("inserted 0", "items 5 64 0 insert keycard 5");
        // Insertion is refused until the automation command has run, and then accepted.
        check("inserted 5", "/nerosecurity automation {installation} member", "items 5 64 0 insert keycard 5");
        check("extracted 2", "items 5 64 0 extract keycard 2");

        // hub_snapshot travels server to client; the screen comes from RegisterMenuScreensEvent.
        check("payload -> Alice: nerosecurity:hub_snapshot", "give security_hub 0", "use 0 64 0");
        assertEquals(installation.id(), ClientHubState.current().installationId());
        // The open screen is checked by type to show that the hub menu got its client screen.
        assertInstanceOf(SecurityHubScreen.class, Minecraft.getInstance().screen);
        // hub_rename travels client to server; the server answers with a fresh snapshot.
        Services.NETWORK.sendToServer(new HubRename(installation.id(), "Vault"));
        // The rename takes effect on the server at once; the client mirror shows it after one
        // tick.
        assertEquals("Vault", installation.name());
        host.run("tick");
        assertEquals("Vault", ClientHubState.current().name());
        check("client chat: NeroSecurity BER stats reset.", "client /nsber reset");
        assertTrue(String.join("\n", host.run("render 3 64 0", "client /nsber")).contains("over 1 frames"), "RenderFrameEvent ends it");

        // Bob's break of Alice's hub is refused.
        check("break refused", "join Bob", "tp 1 64 1", "break 0 64 0");
        // NeoForge's logout event runs the leave listeners: a rejoining player is noticed again.
        host.run("tick 40");
        // The 40 ticks pass before Bob leaves; after he rejoins and moves near, the overlay names
        // the renamed installation again.
        check("Bob overlay: This area is monitored by Vault.", "leave Bob", "join Bob", "tp 1 64 1", "tick 40");
        // Bob's break attempt and rejoin leave the same installation as the first entry; only
        // Alice's sneak-break removes it.
        assertEquals(installation, SecurityInstallations.get(host.server).all().get(0));
        check("break done", "as Alice", "break 0 64 0 sneak");
        assertTrue(SecurityInstallations.get(host.server).all().isEmpty());
    }
}
