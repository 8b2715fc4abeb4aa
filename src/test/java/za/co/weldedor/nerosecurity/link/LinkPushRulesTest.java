/*
 * Tests three push rules: PushCoalescer folding a burst and summarising it later,
 * LinkEventMapper's per-installation denial streak, and the pipeline's retention sweep of stored
 * alerts. The coalescer and the mapper get fixed suppliers for their window and threshold, and
 * every call passes its time explicitly, so each case is settled only by the numbers in the calls.
 * The sweep test uses a real host and ages alerts against the system clock.
 */
package za.co.weldedor.nerosecurity.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** When a push is sent, folded or summarised, when a denial streak pushes, and when old alerts go. */
class LinkPushRulesTest {
    /**
     * One day in milliseconds, used to age alerts on each side of the seven-day sweep window.
     */
    private static final long DAY = 86_400_000L;
    private final UUID recipient = UUID.randomUUID();
    private final UUID site = UUID.randomUUID();

    @Test
    void aBurstSendsItsFirstPushAndOneSummaryWithTheHighestSeverityWhileLockdownsBypass() {
        PushCoalescer coalescer = new PushCoalescer(() -> 60_000L, 16);
        // The first offer of a burst is emitted at once; the DOOR_FORCED and MOTION_DETECTED
        // offers at 1_000 and 2_000 fall inside the 60_000 window and are folded, even the
        // CRITICAL one.
        assertTrue(coalescer.offer(recipient, site, PushKind.MOTION_DETECTED, LinkAlert.Severity.WARN, 0).emitted());
        assertFalse(coalescer.offer(recipient, site, PushKind.DOOR_FORCED, LinkAlert.Severity.CRITICAL, 1_000).emitted());
        assertFalse(coalescer.offer(recipient, site, PushKind.MOTION_DETECTED, LinkAlert.Severity.WARN, 2_000).emitted());
        // LOCKDOWN_ENTERED is emitted even with the burst open, and it is not counted among the
        // folded offers.
        assertTrue(coalescer.offer(recipient, site, PushKind.LOCKDOWN_ENTERED, LinkAlert.Severity.CRITICAL, 3_000).emitted());
        // Nothing is due at 59_999. At 60_000 the summary carries the first kind
        // (MOTION_DETECTED), the highest folded severity (CRITICAL from DOOR_FORCED), and 2
        // extras.
        assertEquals(List.of(), coalescer.drain(59_999));
        assertEquals(List.of(new PushCoalescer.Emit(recipient, site, PushKind.MOTION_DETECTED, LinkAlert.Severity.CRITICAL, 2)),
                coalescer.drain(60_000));

        // A new burst opens at 70_000 and folds the offer at 71_000; at 130_000 (70_000 + 60_000)
        // the next offer is emitted and hands back the pending summary, POWER_LOST with 1 extra,
        // without a drain call.
        coalescer.offer(recipient, site, PushKind.POWER_LOST, LinkAlert.Severity.WARN, 70_000);
        coalescer.offer(recipient, site, PushKind.POWER_LOST, LinkAlert.Severity.WARN, 71_000);
        PushCoalescer.Offer next = coalescer.offer(recipient, site, PushKind.FIELD_COLLAPSED, LinkAlert.Severity.WARN, 130_000);
        assertTrue(next.emitted());
        assertEquals(1, next.flushed().extra());
        assertEquals(PushKind.POWER_LOST, next.flushed().kind());
    }

    @Test
    void aDenialStreakPushesOncePerWindowPerInstallation() {
        // The threshold is two denials and the window is 60_000 ms.
        LinkEventMapper mapper = new LinkEventMapper(() -> 2, () -> 60_000L);
        UUID other = UUID.randomUUID();
        // The denial for the other installation at 1_000 does not add to site's count. Site's
        // second denial at 2_000 pushes, those at 3_000 and 60_000 stay silent, and the one at
        // 61_000 pushes again.
        assertNull(denied(mapper, site, 0));
        assertNull(denied(mapper, other, 1_000));
        assertEquals(PushKind.REPEATED_DENIED, denied(mapper, site, 2_000));
        assertNull(denied(mapper, site, 3_000));
        assertNull(denied(mapper, site, 60_000));
        assertEquals(PushKind.REPEATED_DENIED, denied(mapper, site, 61_000));
        // A DOOR_OPENED event maps to no link event at all, so the Optional is empty.
        assertTrue(mapper.map(SecurityEvent.of(SecurityEventType.DOOR_OPENED, site, null, null, 0), 0).isEmpty());
    }

    private static PushKind denied(LinkEventMapper mapper, UUID installation, long at) {
        // orElseThrow fails the test if a denial maps to nothing; a denial that doesn't push still
        // yields an event whose push is null.
        return mapper.map(SecurityEvent.of(SecurityEventType.DOOR_DENIED, installation, null, null, at), at).orElseThrow().push();
    }

    @Test
    void theRetentionSweepDismissesOnlyThisModulesAlertsOlderThanTheWindow() {
        TestHost host = new TestHost();
        UUID owner = host.join("Owner").getUUID();
        Installation installation = SecurityInstallations.get(host.server).create(owner, "Vault",
                DevicePos.of(host.server.overworld(), new BlockPos(0, 64, 0)), 0L, 4).installation();
        long now = System.currentTimeMillis();
        // The alert ids start with this module's prefix, which includes the installation id.
        String prefix = "nerosecurity." + installation.id() + ".";
        LinkAlerts alerts = LinkAlerts.get(host.server);
        // The alerts are 8, 6 and 30 days old; the 30-day one belongs to another module.
        alerts.raise(host.server, owner, new LinkAlert(prefix + "door_forced", "nerosecurity", LinkAlert.Severity.CRITICAL, "old", now - 8 * DAY, false, 0));
        alerts.raise(host.server, owner, new LinkAlert(prefix + "power_lost", "nerosecurity", LinkAlert.Severity.WARN, "new", now - 6 * DAY, false, 0));
        alerts.raise(host.server, owner, new LinkAlert("nerofactions.war", "nerofactions", LinkAlert.Severity.INFO, "theirs", now - 30 * DAY, false, 0));

        SecurityLinkEvents.Pipeline pipeline = new SecurityLinkEvents.Pipeline(LiveLinkContext.INSTANCE);
        // With a 7-day window only the 8-day-old alert is dismissed, so the count is 1; the
        // 30-day-old alert survives because it is not this module's.
        assertEquals(1, pipeline.sweepAlerts(now, 7));
        assertEquals(List.of("new", "theirs"), alerts.list(owner).stream().map(LinkAlert::text).sorted().toList());
    }
}
