/*
 * Tests audit retention. RetentionSweeper.sweep removes rows according to their event type and
 * age, drops the logs of installations that no longer exist, and publishes an AUDIT_PURGED event.
 * RetentionPolicy.of clamps the limits it is given. SecurityAuditLog.append keeps each log within
 * the bound it is passed.
 */
package za.co.weldedor.nerosecurity.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.event.SecurityEvent;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

class AuditRetentionTest {
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    private static AuditEntry entry(long at, SecurityEventType type) {
        // Only the time and the event type matter in these tests; the actor is a random UUID.
        return new AuditEntry(at, type, UUID.randomUUID(), false, null, null);
    }

    @Test
    void theSweepAgesOutRowsByClassAndDropsOrphanedLogs() {
        TestHost host = new TestHost();
        SecurityInstallations installations = SecurityInstallations.get(host.server);
        SecurityAuditLog audit = SecurityAuditLog.get(host.server);
        Installation live = installations.create(UUID.randomUUID(), "Live",
                DevicePos.of(host.server.overworld(), new BlockPos(0, 64, 0)), 0L, 4).installation();
        UUID gone = UUID.randomUUID();
        // Day 100 keeps every time computed below positive.
        long now = 100 * DAY;

        audit.append(live.id(), entry(now - 8 * DAY, SecurityEventType.MEMBER_ADDED), 500);
        audit.append(live.id(), entry(now - 2 * HOUR, SecurityEventType.MOTION_DETECTED), 500);
        audit.append(live.id(), entry(now - 2 * HOUR, SecurityEventType.MEMBER_ADDED), 500);
        audit.append(gone, entry(now - HOUR, SecurityEventType.MEMBER_ADDED), 500);

        List<SecurityEvent> published = new ArrayList<>();
        // Three rows are removed: the 8-day-old MEMBER_ADDED row, the 2-hour-old MOTION_DETECTED
        // row, which has a shorter retention, and the only row of `gone`, which has no
        // installation.
        assertEquals(3, RetentionSweeper.sweep(installations, audit, now, published::add));
        assertEquals(1, audit.size(live.id()));
        // The one survivor is the 2-hour-old MEMBER_ADDED row.
        assertEquals(SecurityEventType.MEMBER_ADDED, audit.newestFirst(live.id(), 10).get(0).type());
        assertEquals(0, audit.size(gone));
        assertEquals(1, published.size());
        assertEquals(SecurityEventType.AUDIT_PURGED, published.get(0).type());
        // A second sweep at the same time finds nothing more, so sweeping again changes nothing.
        assertEquals(0, RetentionSweeper.sweep(installations, audit, now, published::add));
    }

    @Test
    void policiesClampToTheHardCapAndKeepPresenceWithinTheAuditWindow() {
        RetentionPolicy overridden = RetentionPolicy.of(7, 60, 500, 30, 120);
        assertEquals(30, overridden.auditDays());
        RetentionPolicy tight = RetentionPolicy.of(1, 5000, 0, 365, 0);
        assertEquals(1, tight.auditDays());
        // 1440 minutes is one day, which matches the one-day audit window.
        assertEquals(1440, tight.presenceMinutes());
        // A limit of zero is raised to one entry.
        assertEquals(1, tight.maxEntries());
        assertEquals(90, tight.hardCapDays());
    }

    @Test
    void appendKeepsTheNewestRowsWithinTheBound() {
        // A log made directly, with no server, is enough to test the bound on append.
        SecurityAuditLog audit = new SecurityAuditLog();
        UUID id = UUID.randomUUID();
        for (int i = 0; i < 5; i++) {
            audit.append(id, entry(i * HOUR, SecurityEventType.MEMBER_ADDED), 3);
        }
        assertEquals(3, audit.size(id));
        // With the bound at 3, the five rows at hours 0 to 4 come down to the last three, and the
        // newest is the one at hour 4.
        assertEquals(4 * HOUR, audit.newestFirst(id, 1).get(0).at());
    }
}
