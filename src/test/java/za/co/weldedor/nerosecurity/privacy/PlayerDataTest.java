/*
 * Checks that the core's data commands export and erase what NeroSecurity holds about a player.
 * Setup registers DataCommands on a separate dispatcher, has Alice build a hub linked to a door,
 * and has Erin use the door, opt out of privacy and acknowledge an event through the app. It then
 * makes Erin a member. The tests run export and eraseme through the core helper and check each
 * store before and after. They also check that erasing the only owner leaves a tombstoned
 * installation, and that an installed PrivacyActions backend replaces the default until null is
 * installed.
 */
package za.co.weldedor.nerosecurity.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.data.DataCommands;
import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.link.SecurityLinkModule;
import za.co.weldedor.nerosecurity.notice.RecordingNotice;

/** The core's /weldedor data commands reach everything NeroSecurity holds about a player. */
class PlayerDataTest {
    private final TestHost host = new TestHost();
    /**
     * This dispatcher holds only the commands DataCommands registers in setup, apart from the
     * TestHost's own command handling.
     */
    private final CommandDispatcher<CommandSourceStack> core = new CommandDispatcher<>();
    private ServerPlayer alice;
    private ServerPlayer erin;
    private Installation installation;
    private SecurityInstallations store;

    @BeforeEach
    void erinLeavesTraces() {
        DataCommands.register(core);
        alice = host.join("Alice");
        erin = host.join("Erin");
        // Each of Erin's steps leaves a trace that the erase test checks for later: an audit
        // entry, an opt-out flag, and records held by SecurityLinkModule and RecordingNotice.
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give linking_tool", "use 0 64 0 sneak", "use 3 64 0",
                "as Erin", "tp 2 64 2", "use 3 64 0", "/nerosecurity privacy optout",
                "app Erin action ack_event {\"eventId\":\"nerosecurity.none\",\"requestId\":\"r1\"}");
        store = SecurityInstallations.get(host.server);
        installation = store.all().get(0);
        store.setMember(installation.id(), erin.getUUID(), AccessLevel.MEMBER, 16);
    }

    /** Runs a core data command as {@code player} and returns its reply. */
    private String core(ServerPlayer player, String command) throws CommandSyntaxException {
        // The reply is the last message the source recorded. A command that does not parse throws
        // CommandSyntaxException, which the tests declare.
        CommandSourceStack source = player.createCommandSourceStack();
        core.execute(command, source);
        return source.messages().get(source.messages().size() - 1).text().getString();
    }

    private boolean auditNames(UUID player) {
        // Only the newest 100 audit entries of the installation are searched for the player as
        // actor.
        return AuditService.peek(host.server, installation, 100).stream().map(AuditEntry::actor).anyMatch(player::equals);
    }

    @Test
    void eraseMeRemovesThePlayerFromEveryStoreAndExportShowsWhatIsHeld() throws CommandSyntaxException {
        host.run("as Erin", "/nerosecurity privacy export");
        // The privacy export writes a JSON file named by the player's UUID under the world's
        // nerosecurity/exports folder.
        Path exported = host.folder.resolve("world/nerosecurity/exports/" + erin.getUUID() + ".json");
        assertTrue(Files.exists(exported));
        // Every trace is confirmed present before erasing, so the assertFalse checks after eraseme
        // prove a removal rather than an absence.
        assertTrue(auditNames(erin.getUUID()) && PrivacyOptOuts.get(host.server).isOptedOut(erin.getUUID()));
        assertTrue(SecurityLinkModule.holdsAnyFor(erin.getUUID()) && RecordingNotice.holdsAnyFor(erin.getUUID()));
        String before = core(erin, "weldedor data export");
        JsonObject held = JsonParser.parseString(before.substring(before.indexOf('{'))).getAsJsonObject();
        assertTrue(held.getAsJsonObject("nerosecurity").getAsJsonObject("privacy").get("opted_out").getAsBoolean(), before);
        assertEquals(1, held.getAsJsonObject("nerosecurity").getAsJsonArray("memberships").size(), before);

        // After eraseme, the membership row, the audit actor entries, the opt-out flag, the export
        // file and both module records are gone.
        assertEquals("Your data was erased.", core(erin, "weldedor data eraseme"));
        assertFalse(store.hasMemberRow(erin.getUUID()));
        assertFalse(auditNames(erin.getUUID()));
        assertFalse(PrivacyOptOuts.get(host.server).isOptedOut(erin.getUUID()));
        assertFalse(Files.exists(exported));
        assertFalse(SecurityLinkModule.holdsAnyFor(erin.getUUID()));
        assertFalse(RecordingNotice.holdsAnyFor(erin.getUUID()));
        // With nothing held, the export reply is an empty JSON object.
        assertEquals("Your data: {}", core(erin, "weldedor data export"));
        // Erasing Erin leaves the audit entries that name Alice.
        assertTrue(auditNames(alice.getUUID()));
    }

    @Test
    void erasingTheLastOwnerOrphansTheInstallationUnderATombstone() throws CommandSyntaxException {
        // Alice is the only owner of the installation, so erasing her must keep the installation
        // and replace her as owner.
        assertEquals("Your data was erased.", core(alice, "weldedor data eraseme"));
        Installation orphan = store.byId(installation.id()).orElseThrow();
        assertTrue(orphan.isOrphaned());
        // The owner set holds exactly the tombstone, and the name no longer contains the erased
        // owner's name.
        assertEquals(List.of(Installation.TOMBSTONE_OWNER), List.copyOf(orphan.owners()));
        assertFalse(orphan.name().contains("Alice"));
        assertFalse(auditNames(alice.getUUID()));
        // Other players' memberships survive the orphaning.
        assertTrue(store.hasMemberRow(erin.getUUID()));
    }

    @Test
    void theInstalledPrivacyBackendAnswersThePlayersCommandsUntilRemoved() {
        // A stub backend: only export gives a successful outcome with a literal message, which the
        // privacy command must show in chat.
        PrivacyActions custom = new PrivacyActions() {
            @Override public boolean available() { return true; }
            @Override public Outcome export(ServerPlayer player) { return new Outcome(true, Component.literal("custom export")); }
            @Override public Outcome setOptOut(ServerPlayer subject, boolean optOut) { return new Outcome(false, null); }
            @Override public Status status(ServerPlayer subject) { return new Status(false); }
        };
        // SecurityPrivacyActions is the default backend before anything is installed.
        assertTrue(PrivacyActions.current() instanceof SecurityPrivacyActions);
        PrivacyActions.install(custom);
        try {
            assertTrue(host.run("as Alice", "/nerosecurity privacy export").contains("Alice chat: custom export"));
        } finally {
            PrivacyActions.install(null);
        }
        assertTrue(PrivacyActions.current() instanceof SecurityPrivacyActions);
    }
}
