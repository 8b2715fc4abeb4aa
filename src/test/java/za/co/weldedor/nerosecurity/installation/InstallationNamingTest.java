package za.co.weldedor.nerosecurity.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;

class InstallationNamingTest {
    private final TestHost host = new TestHost();
    private final SecurityInstallations store = SecurityInstallations.get(host.server);
    private final UUID owner = UUID.randomUUID();

    private Installation create(String name, int x) {
        return store.create(owner, name, DevicePos.of(host.server.overworld(), new BlockPos(x, 64, 0)), 0L, 8)
                .installation();
    }

    @Test
    void storedNamesAreCleanedCappedAndNeverEmpty() {
        Installation blank = create("", 0);
        assertFalse(blank.name().isBlank());
        assertTrue(blank.name().contains(InstallationNames.shortId(blank.id())));
        assertEquals("Red Base", create("Red\u00a7\u0007 Base", 1).name());
        assertEquals(Installation.NAME_MAX, create("x".repeat(50), 2).name().length());
        String shortId = InstallationNames.shortId(blank.id());
        assertEquals(8, shortId.length());
        assertTrue(blank.id().toString().startsWith(shortId));
    }

    @Test
    void lookupGoesByIdThenPrefixThenName() {
        Installation alpha = create("Alpha", 0);
        Installation beta = create("Beta", 1);
        create("Twin", 2);
        create("Twin", 3);
        var all = (java.util.function.Predicate<Installation>) i -> true;
        assertSame(alpha, store.resolveDetailed(alpha.id().toString(), all).installation());
        assertSame(beta, store.resolveDetailed(InstallationNames.shortId(beta.id()).toUpperCase(), all).installation());
        assertSame(alpha, store.resolveDetailed("  Alpha ", all).installation());
        assertEquals(SecurityInstallations.Lookup.AMBIGUOUS, store.resolveDetailed("Twin", all).status());
        assertEquals(SecurityInstallations.Lookup.NOT_FOUND, store.resolveDetailed("alpha", all).status());
        assertEquals(SecurityInstallations.Lookup.NOT_FOUND,
                store.resolveDetailed(alpha.id().toString(), i -> i != alpha).status());
    }

    @Test
    void erasingTheLastOwnerOrphansAndRenamesAndTheStoreSurvivesARestart() {
        Installation base = create("Home", 0);
        store.erase(owner);
        assertTrue(base.isOrphaned());
        assertEquals(InstallationNames.orphanedFor(base.id()), base.name());

        host.server.saveAll();
        MinecraftServer restarted = new MinecraftServer(host.folder.resolve("world"));
        Installation loaded = SecurityInstallations.get(restarted).byId(base.id()).orElseThrow();
        assertEquals(base.name(), loaded.name());
        assertTrue(loaded.isOrphaned());
        assertEquals(base.hubPos(), loaded.hubPos());
    }
}
