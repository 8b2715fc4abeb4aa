/*
 * Drives NeroSecurity's companion-app side through TestHost's text commands. "app <player>
 * snapshot <section>" prints JSON as its last output line, and "app <player> action <id> <json>"
 * answers with an ok or error line. setUp has Alice build a hub with a linked door and subscribes
 * a collector to the link event bus; tearDown unsubscribes it and resets the config, so
 * ConfigFile.set calls in one test do not carry into the next. Bob is never added to Alice's
 * installation, so his calls show what a stranger gets back.
 */
package za.co.weldedor.nerosecurity.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.config.ConfigFile;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** The companion app's view of NeroSecurity: what it reads, what it may do, and what it is pushed. */
class SecurityLinkModuleTest {
    private final TestHost host = new TestHost();
    /**
     * Collects every event the bus delivers while a test runs; tests filter it by player
     * afterwards.
     */
    private final List<LinkEvent> pushed = new ArrayList<>();
    /**
     * The subscriber is held in a field because each evaluation of a method reference may build a
     * new object, and unsubscribe needs the same instance that was subscribed.
     */
    private final Consumer<LinkEvent> subscriber = pushed::add;
    private Installation installation;
    private UUID alice;

    @BeforeEach
    void placeHubAndDoor() {
        alice = host.join("Alice").getUUID();
        host.join("Bob");
        // Alice stands at 2 64 2 and places the hub and a door. Sneak-using the linking tool on
        // the hub and then using it on the door links the door, which gives the doors count of 1
        // checked later.
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give linking_tool", "use 0 64 0 sneak", "use 3 64 0");
        installation = SecurityInstallations.get(host.server).all().get(0);
        NeroLinkRegistry.eventBus().subscribe(subscriber);
    }

    @AfterEach
    void tearDown() {
        NeroLinkRegistry.eventBus().unsubscribe(subscriber);
        ConfigFile.reset();
    }

    private JsonObject app(String line) {
        List<String> out = host.run(line);
        // Only the last line is parsed, so any output printed before the JSON is ignored.
        return JsonParser.parseString(out.get(out.size() - 1)).getAsJsonObject();
    }

    private String action(String player, String id, String json) {
        // Takes the first ok or error line; orElseThrow fails the test if the action printed no
        // reply.
        return host.run("app " + player + " action " + id + " " + json).stream()
                .filter(line -> line.startsWith("ok ") || line.startsWith("error ")).findFirst().orElseThrow();
    }

    @Test
    void theModuleIsRegisteredAndEachSectionShowsOnlyWhatTheRoleMaySee() {
        LinkModuleInfo info = NeroLinkRegistry.module("nerosecurity").orElseThrow();
        assertEquals(List.of("installations", "events", "devices", "log", "wiki"), info.sections());
        assertEquals(List.of("lockdown", "ack_event", "silence_alarm"), info.actions());

        // Alice's row reports her role and device counts; Bob, who is not a member, gets an empty
        // list.
        JsonObject row = app("app Alice snapshot installations").getAsJsonArray("installations").get(0).getAsJsonObject();
        assertEquals("owner", row.get("role").getAsString());
        assertEquals(1, row.getAsJsonObject("deviceCounts").get("doors").getAsInt());
        assertEquals(0, app("app Bob snapshot installations").getAsJsonArray("installations").size());

        String param = " installation=" + installation.id();
        assertEquals("device_linked", app("app Alice snapshot events" + param)
                .getAsJsonArray("events").get(0).getAsJsonObject().get("type").getAsString());
        // Asking for the events of an installation he doesn't belong to, Bob gets "unknown
        // installation".
        assertEquals("unknown installation", app("app Bob snapshot events" + param).get("error").getAsString());
        assertEquals("security_door", app("app Alice snapshot devices" + param)
                .getAsJsonArray("devices").get(0).getAsJsonObject().get("kind").getAsString());
        assertTrue(app("app Alice snapshot log").get("headline").getAsString().startsWith("1 installation \u00b7 0 in lockdown"));
    }

    @Test
    void theWikiServesTheShippedPagesAndEchoesOnlySafeUnknownSlugs() {
        JsonObject index = app("app Bob snapshot wiki");
        assertEquals(3, index.getAsJsonArray("pages").size());
        assertEquals("Keycards", index.getAsJsonArray("pages").get(1).getAsJsonObject().get("title").getAsString());
        JsonObject page = app("app Bob snapshot wiki page=lockdown");
        assertEquals("Lockdown", page.get("title").getAsString());
        assertTrue(page.get("content").getAsString().startsWith("# Lockdown"));
        // An unknown plain slug is echoed back, while a path-like slug comes back as an empty
        // string.
        assertEquals("nope", app("app Bob snapshot wiki page=nope").get("slug").getAsString());
        assertEquals("", app("app Bob snapshot wiki page=../lang/en_us").get("slug").getAsString());
    }

    @Test
    void repeatedDenialsPushOnceRaiseAnAlertGreetedAtLoginThatTheOwnerAcknowledges() {
        host.run("as Bob", "tp 2 64 2");
        // Each pass has Bob use the door and then waits 41 ticks. All four denials reach Alice as
        // events, and only the third carries a _notify block.
        for (int i = 0; i < 4; i++) {
            host.run("use 3 64 0", "tick 41");
        }
        List<JsonObject> toAlice = pushed.stream().filter(e -> alice.equals(e.player())).map(LinkEvent::payload).toList();
        assertEquals(4, toAlice.size());
        assertEquals(List.of(false, false, true, false), toAlice.stream().map(row -> row.has("_notify")).toList());
        assertEquals("Repeated access denied", toAlice.get(2).getAsJsonObject("_notify").get("title").getAsString());

        String alertId = "nerosecurity." + installation.id() + ".repeated_denied";
        assertEquals(List.of(alertId), LinkAlerts.get(host.server).list(alice).stream().map(LinkAlert::id).toList());
        // After rejoining, Alice sees nothing in 39 ticks, and the greeting appears on the tick
        // after that.
        host.run("join Alice", "tick 39");
        assertTrue(host.run("tick 1").contains("Alice chat: You have 1 unread security alerts from 1 installations."
                + " Type /nerosecurity alerts to read them."));

        String ack = "{\"eventId\":\"" + alertId + "\"}";
        // Bob's ack of Alice's alert fails as unknown. Alice's first ack succeeds and marks the
        // alert acked, and her second ack fails the same way Bob's did.
        assertEquals("error VALIDATION: Unknown alert.", action("Bob", "ack_event", ack));
        assertTrue(action("Alice", "ack_event", ack).startsWith("ok {\"eventId\""));
        assertTrue(LinkAlerts.get(host.server).list(alice).get(0).acked());
        assertEquals("error VALIDATION: Unknown alert.", action("Alice", "ack_event", ack));
    }

    @Test
    void appActionsFollowTheirSwitchesOwnershipReplayAndRateLimits() {
        // Lena places a second hub, so her installation is the second entry.
        host.join("Lena");
        host.run("give security_hub", "place 20 64 20");
        Installation installation = SecurityInstallations.get(host.server).all().get(1);
        String on = "{\"installationId\":\"" + installation.id() + "\",\"enabled\":true,\"requestId\":\"" + UUID.randomUUID() + "\"}";
        // The lockdown action starts out disabled. In "release" mode a start request is refused
        // with an explanation, and "full" allows it.
        assertTrue(action("Lena", "lockdown", on).startsWith("error ACTION_DISABLED"));
        ConfigFile.set("linkLockdownMode", "release");
        String alicesOn = "{\"installationId\":\"" + this.installation.id() + "\",\"enabled\":true}";
        assertTrue(action("Alice", "lockdown", alicesOn).contains("released from the app, not started"));
        ConfigFile.set("linkLockdownMode", "full");
        assertTrue(action("Bob", "lockdown", on).startsWith("error NOT_OWNER"));
        String first = action("Lena", "lockdown", on);
        assertTrue(first.startsWith("ok ") && installation.lockdown().active(), first);
        // Sending the same body again, with the same requestId, returns the identical reply.
        assertEquals(first, action("Lena", "lockdown", on));
        // The release request carries a new requestId and is rate limited for 10 s, so the
        // lockdown stays active.
        String off = on.replace("true", "false").replaceAll("requestId\":\"[^\"]+", "requestId\":\"other");
        assertEquals("error VALIDATION: Too many requests; try again in 10 s.", action("Lena", "lockdown", off));
        assertTrue(SecurityInstallations.get(host.server).byId(installation.id()).orElseThrow().lockdown().active());

        String silence = "{\"installationId\":\"" + installation.id() + "\",\"minutes\":";
        // Minutes must be from 1 to 60, so 61 is rejected and 5 is accepted; switching silencing
        // off disables the action.
        assertEquals("error VALIDATION: Choose between 1 and 60 minutes.", action("Lena", "silence_alarm", silence + "61}"));
        assertTrue(action("Lena", "silence_alarm", silence + "5}").contains("silencedUntil"));
        ConfigFile.set("linkActionSilenceEnabled", false);
        assertTrue(action("Lena", "silence_alarm", silence + "5}").startsWith("error ACTION_DISABLED"));
    }
}
