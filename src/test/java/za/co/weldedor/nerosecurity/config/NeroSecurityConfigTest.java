/*
 * Reads the generated config file from the host's config folder and checks that edits made through
 * ConfigFile change live behaviour. The first test counts the real keys, reads a default, and
 * shows how enum values are parsed, trimmed or replaced by a fallback. The second turns off
 * lockdown and then the link module, and watches the effect on a door and on the app endpoints.
 * Every test ends by deleting the file, which restores the defaults.
 */
package za.co.weldedor.nerosecurity.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.api.SecurityAccess;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** The config file in the server's config folder holds every key, and an edited value changes behaviour. */
class NeroSecurityConfigTest {
    private final TestHost host = new TestHost();

    @AfterEach
    void restore() {
        ConfigFile.reset();
    }

    @Test
    void theFileHoldsEveryKeyWithItsCommentAndItsValuesAreRead() throws IOException {
        assertEquals(host.folder.resolve("config/nerosecurity.json"), ConfigFile.path());
        JsonObject file = JsonParser.parseString(Files.readString(ConfigFile.path())).getAsJsonObject();
        // Keys starting with an underscore hold comments such as _telemetryEnabled, so only the
        // other keys are counted. Adding a setting means changing 94.
        assertEquals(94, file.keySet().stream().filter(key -> !key.startsWith("_")).count());
        assertTrue(file.get("_telemetryEnabled").getAsString().contains("local setting"));
        assertEquals(8, file.get("maxInstallationsPerPlayer").getAsInt());

        // " Full " still parses to FULL, so padding and letter case are tolerated.
        ConfigFile.set("maxInstallationsPerPlayer", 1, "linkLockdownMode", " Full ");
        assertEquals(NeroSecurityConfig.LinkLockdownMode.FULL, NeroSecurityConfig.linkLockdownMode());
        host.join("Alice");
        host.run("give security_hub", "place 0 64 0");
        List<String> second = host.run("give security_hub", "place 10 64 0");
        // With the limit lowered to 1, the second hub is refused with the overlay message.
        assertTrue(second.contains("Alice overlay: You already own 1 hubs, the most allowed."), second.toString());
        ConfigFile.set("linkLockdownMode", "everything");
        // An unknown value falls back to OFF.
        assertEquals(NeroSecurityConfig.LinkLockdownMode.OFF, NeroSecurityConfig.linkLockdownMode());
    }

    @Test
    void switchingLockdownOffLetsAMemberThroughAndSwitchingTheLinkOffEmptiesTheApp() {
        host.join("Alice");
        ServerPlayer bob = host.join("Bob");
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give linking_tool", "use 0 64 0 sneak", "use 3 64 0");
        SecurityInstallations store = SecurityInstallations.get(host.server);
        Installation installation = store.all().get(0);
        store.setMember(installation.id(), bob.getUUID(), AccessLevel.MEMBER, 16);
        // Bob is a member, so the manual lockdown is the only thing keeping him out until
        // lockdownEnabled is turned off.
        store.setLockdown(installation.id(), Lockdown.manual(0L, true));
        BlockPos door = new BlockPos(3, 64, 0);
        assertFalse(SecurityAccess.mayOpen(bob, host.server.overworld(), door));
        ConfigFile.set("lockdownEnabled", false);
        assertTrue(SecurityAccess.mayOpen(bob, host.server.overworld(), door));

        ConfigFile.set("linkModuleEnabled", false);
        // With the link module off, the installations snapshot comes back empty and actions fail
        // with ACTION_DISABLED. The wiki snapshot is still served.
        assertTrue(host.run("app Alice snapshot installations").get(0).contains("\"installations\":[]"));
        assertTrue(host.run("app Alice action silence_alarm {}").get(0).startsWith("error ACTION_DISABLED"));
        assertTrue(host.run("app Alice snapshot wiki").get(0).contains("\"slug\":\"getting_started\""));
    }
}
