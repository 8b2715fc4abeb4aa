/*
 * Checks lockdown from three sources: HubLockdown payloads sent as a player at the hub, an alarm
 * trip with a scheduled auto release, and direct writes to the store. setUp has Alice build a hub
 * linked to a secure chest and an alarm, with Bob present but not a member. Each test reads the
 * result from the installation record, the hub's LOCKDOWN block state, the last HubSnapshot sent,
 * the translation keys of messages a player received, and the audit log.
 */
package za.co.weldedor.nerosecurity.lockdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.LockdownSource;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubLockdown;
import za.co.weldedor.nerosecurity.menu.HubPayloads.HubSnapshot;
import za.co.weldedor.nerosecurity.menu.SecurityHubMenu;


/** Lockdown entered and left at the hub, released by the scheduler, shown on the blocks. */
class LockdownTest {
    private static final BlockPos HUB = new BlockPos(0, 64, 0);

    private final TestHost host = new TestHost();
    private SecurityInstallations store;
    private ServerPlayer alice;
    private ServerPlayer bob;
    private Installation installation;

    @BeforeEach
    void linkAChestAndAnAlarm() {
        bob = host.join("Bob");
        // Both players move to 1 64 1, within reach of the hub, the chest and the alarm.
        host.run("tp 1 64 1");
        alice = host.join("Alice");
        host.run("tp 1 64 1", "give security_hub", "place 0 64 0", "give secure_chest", "place 2 64 0",
                "give alarm", "place 4 64 0", "give linking_tool", "use 0 64 0 sneak", "use 2 64 0", "use 4 64 0");
        store = SecurityInstallations.get(host.server);
        installation = store.all().get(0);
    }

    private boolean hubShowsLockdown() {
        // This reads the hub block's own LOCKDOWN property, which is separate from the
        // installation record.
        return host.server.overworld().getBlockState(HUB).getValue(SecurityHubBlock.LOCKDOWN);
    }

    private void lockdown(ServerPlayer player, boolean on) {
        host.send(player, new HubLockdown(installation.id(), on));
    }

    private HubSnapshot snapshot() {
        // Searches every payload the host has sent to anyone and keeps the most recent
        // HubSnapshot.
        List<HubSnapshot> all = host.host.sent().stream().map(s -> s.payload())
                .filter(HubSnapshot.class::isInstance).map(HubSnapshot.class::cast).toList();
        return all.get(all.size() - 1);
    }

    private List<String> keys(ServerPlayer player) {
        // Every message is cast to TranslatableContents, so a message that is not translatable
        // would throw here.
        return player.receivedMessages().stream()
                .map(m -> ((TranslatableContents) m.text().getContents()).getKey()).toList();
    }

    private String lastKey(ServerPlayer player) {
        List<String> keys = keys(player);
        return keys.get(keys.size() - 1);
    }

    @Test
    void lockdownFromTheHubKeepsMembersOutUntilTheOwnerLiftsIt() {
        store.setMember(installation.id(), bob.getUUID(), AccessLevel.MEMBER, 64);
        // Alice opens the hub before sending the payload, and the lockdown it requests is
        // accepted.
        host.run("use 0 64 0");
        lockdown(alice, true);
        assertTrue(installation.lockdown().active());
        assertTrue(snapshot().lockdown());
        assertTrue(hubShowsLockdown());
        host.run("as Bob", "use 2 64 0");
        assertFalse(bob.containerMenu instanceof ChestMenu);
        // Bob is a member, but the chest stays closed and he is told the reason is lockdown.
        assertTrue(keys(bob).contains("access.nerosecurity.deny.lockdown"));

        // Switching to Bob closed Alice's hub, as her leaving would.
        host.run("as Alice", "use 0 64 0");
        lockdown(alice, false);
        assertFalse(installation.lockdown().active());
        assertFalse(hubShowsLockdown());
        host.run("as Bob", "use 2 64 0");
        assertTrue(bob.containerMenu instanceof ChestMenu);
        // The audit log is read newest first: the chest opening after the lift comes before
        // LOCKDOWN_EXITED.
        assertEquals(List.of(SecurityEventType.CHEST_OPENED, SecurityEventType.LOCKDOWN_EXITED),
                AuditService.peek(host.server, installation, 2).stream().map(e -> e.type()).toList());
    }

    @Test
    void aLockdownStartedAtTheHubCrossesTheLockdownThreshold() {
        // This follows the screen path by clicking through the start and confirm buttons; the host
        // reports the lockdown threshold rising to 1 of 1.
        List<String> out = host.run("give security_hub 0", "use 0 64 0", "click Start lockdown", "click Lock down");
        assertTrue(out.contains("threshold nerosecurity:lockdown inst:" + installation.id() + " rose to 1 of 1 (from nerosecurity)"),
                out::toString);
    }

    @Test
    void anAlarmLockdownReleasesItselfOnScheduleAndAManualOneStays() {
        DevicePos alarm = DevicePos.of(host.server.overworld(), new BlockPos(4, 64, 0));
        // trippedAt is set one second past the whole window, so the auto release is already due
        // when the scheduler runs; autoReleaseAt is trippedAt + window.
        long window = NeroSecurityConfig.alarmLockdownAutoReleaseSeconds() * 1000L;
        long trippedAt = System.currentTimeMillis() - window - 1000L;
        assertTrue(InstallationService.enterLockdownByAlarm(host.server, installation, alarm,
                SecuritySeverity.CRITICAL, trippedAt));
        assertEquals(trippedAt + window, installation.lockdown().autoReleaseAt());
        assertTrue(hubShowsLockdown());

        // One scheduler interval of ticks is enough for the release to happen.
        host.run("tick " + LockdownScheduler.INTERVAL_TICKS);
        assertFalse(installation.lockdown().active());
        assertFalse(hubShowsLockdown());
        assertTrue(installation.lastAlarmLockdownEndedAt() > trippedAt);
        assertEquals(SecurityEventType.LOCKDOWN_AUTO_RELEASED, AuditService.peek(host.server, installation, 1).get(0).type());
        // A new alarm lockdown right after the auto release is refused.
        assertFalse(InstallationService.enterLockdownByAlarm(host.server, installation, alarm,
                SecuritySeverity.CRITICAL, System.currentTimeMillis()));

        // A manual lockdown from the same past time survives the ticks, because only alarm
        // lockdowns carry an auto release.
        store.setLockdown(installation.id(), Lockdown.manual(trippedAt, true));
        host.run("tick 40");
        assertTrue(installation.lockdown().active());
        assertTrue(hubShowsLockdown());
    }

    @Test
    void theOwnerConfirmsAnAlarmLockdownFromTheHubAndItNoLongerCountsDown() {
        long now = System.currentTimeMillis();
        // An alarm lockdown due for release in 60 s; the snapshot shows it as ALARM with more than
        // 50 s left.
        store.setLockdown(installation.id(), Lockdown.alarm(now, now + 60_000L));
        host.run("use 0 64 0");
        assertEquals(LockdownSource.ALARM, snapshot().source());
        assertTrue(snapshot().autoReleaseInSeconds() > 50);
        // Locking down while the alarm lockdown is active turns it into a manual one with no
        // countdown, so it is not due even at now + 120 s. A second press only gets the "already"
        // reply.
        lockdown(alice, true);
        assertEquals(LockdownSource.MANUAL, installation.lockdown().source());
        assertEquals(0, snapshot().autoReleaseInSeconds());
        assertTrue(store.dueForAutoRelease(now + 120_000L).isEmpty());
        lockdown(alice, true);
        assertEquals("hub.nerosecurity.lockdown.already", lastKey(alice));
    }

    @Test
    void anOfficerWhoLocksDownIsShutOutOfTheHubUntilTheOwnerLiftsIt() {
        store.setMember(installation.id(), bob.getUUID(), AccessLevel.OFFICER, 64);
        host.run("as Bob", "use 0 64 0");
        // Bob, as officer, starts the lockdown and loses the hub menu at once; opening it again is
        // also refused until Alice lifts the lockdown.
        lockdown(bob, true);
        assertTrue(installation.lockdown().active());
        assertFalse(bob.containerMenu instanceof SecurityHubMenu);
        assertEquals("access.nerosecurity.deny.lockdown", lastKey(bob));
        host.run("use 0 64 0");
        assertFalse(bob.containerMenu instanceof SecurityHubMenu);
        host.run("as Alice", "use 0 64 0");
        lockdown(alice, false);
        assertFalse(installation.lockdown().active());
    }
}
