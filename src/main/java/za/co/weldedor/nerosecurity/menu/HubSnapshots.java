package za.co.weldedor.nerosecurity.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessDecision;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.audit.AuditService;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.Lockdown;
import za.co.weldedor.nerosecurity.installation.LockdownSource;
import za.co.weldedor.nerosecurity.installation.PlayerNames;

/// Assembly of the hub's [HubSnapshot].
///
/// [#build] resolves display names, device states and the audit peek from the
/// server; [#deviceRows] and [#assemble] work on already-resolved parts, so the
/// ordering and clamping rules can be tested without a server. The lockdown
/// clock is wall-clock milliseconds turned into whole seconds.
public final class HubSnapshots {
    private HubSnapshots() {
    }

    /// Build the live snapshot for [installation] as seen through [decision].
    ///
    /// Owners and members are listed separately. Devices are read live via
    /// [DeviceStates]; the audit trail shows the newest five anonymous digests.
    public static HubPayloads.HubSnapshot build(MinecraftServer server,
                                                Installation installation,
                                                AccessDecision decision,
                                                boolean ok,
                                                @Nullable Component message) {
        List<HubPayloads.MemberRow> owners = new ArrayList<>();
        for (UUID owner : installation.owners()) {
            // The tombstone owner is a placeholder, never a listed player.
            if (!Installation.TOMBSTONE_OWNER.equals(owner)) {
                owners.add(new HubPayloads.MemberRow(owner, PlayerNames.display(server, owner), AccessLevel.OWNER));
            }
        }
        List<HubPayloads.MemberRow> members = new ArrayList<>();
        for (Map.Entry<UUID, AccessLevel> member : installation.members().entrySet()) {
            members.add(new HubPayloads.MemberRow(member.getKey(),
                    PlayerNames.display(server, member.getKey()), member.getValue()));
        }
        List<HubPayloads.DeviceRow> devices = deviceRows(installation.devices(),
                (at, block) -> {
                    // The dimension id is turned back into a level key. A dimension the server
                    // doesn't have gives a null level, which is passed to DeviceStates unchanged.
                    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, at.dimension()));
                    return DeviceStates.of(level, at.pos());
                });
        // With the audit log disabled nothing is peeked, and the trail is an empty list.
        var events = NeroSecurityConfig.isAuditLogEnabled()
                ? AuditService.peekAnonymous(server, installation, HubPayloads.MAX_EVENTS)
                : List.<za.co.weldedor.nerosecurity.audit.AnonymousEvent>of();
        return assemble(installation.id(), installation.name(), installation.lockdown(),
                NeroSecurityConfig.isLockdownEnabled(), System.currentTimeMillis(), members, owners,
                decision.effective(), decision.admin(), devices, events, ok, message);
    }

    /// Linked devices sorted by block id, ties broken by position for a stable
    /// order, capped at 4096 rows; a missing state reads as unloaded.
    public static List<HubPayloads.DeviceRow> deviceRows(Map<DevicePos, Identifier> devices,
                                                         BiFunction<DevicePos, Identifier,
                                                                 DeviceStates.DeviceState> probe) {
        List<Map.Entry<DevicePos, Identifier>> sorted = new ArrayList<>();
        for (Map.Entry<DevicePos, Identifier> entry : devices.entrySet()) {
            // Null keys or values are dropped before sorting, because the comparator dereferences
            // both.
            if (entry.getKey() != null && entry.getValue() != null) {
                sorted.add(entry);
            }
        }
        // Sorting by the id string, then by block position, makes the row order independent of the
        // map's iteration order.
        sorted.sort(Comparator
                .<Map.Entry<DevicePos, Identifier>, String>comparing(e -> e.getValue().toString())
                .thenComparing(e -> e.getKey().pos()));
        // Only the first 4096 sorted entries become rows, and the probe runs only for those, so
        // devices past the cap are never read.
        int n = Math.min(sorted.size(), HubPayloads.MAX_DEVICES);
        List<HubPayloads.DeviceRow> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Map.Entry<DevicePos, Identifier> entry = sorted.get(i);
            DeviceStates.DeviceState state = probe.apply(entry.getKey(), entry.getValue());
            rows.add(new HubPayloads.DeviceRow(entry.getKey().pos(), entry.getValue(),
                    state == null ? DeviceStates.DeviceState.UNLOADED : state));
        }
        return rows;
    }

    /// Roll-up over already-resolved parts. Audit digests are clamped to the
    /// newest five; lockdown math clamps to non-negative seconds.
    public static HubPayloads.HubSnapshot assemble(UUID installationId, String name,
                                                   @Nullable Lockdown lockdown,
                                                   boolean lockdownEnabled, long now,
                                                   List<HubPayloads.MemberRow> members,
                                                   List<HubPayloads.MemberRow> owners,
                                                   AccessLevel viewerLevel, boolean admin,
                                                   List<HubPayloads.DeviceRow> devices,
                                                   List<AnonymousEvent> events, boolean ok,
                                                   @Nullable Component message) {
        // With lockdown disabled in config, a stored active lockdown is hidden: active is false,
        // both clocks are 0 and the source reads MANUAL.
        boolean active = lockdownEnabled && lockdown != null && lockdown.active();
        int since = 0;
        int release = 0;
        LockdownSource source = LockdownSource.MANUAL;
        if (active && lockdown != null) {
            // Elapsed time rounds down and the countdown rounds up, so the countdown reaches 0
            // only once the release time has passed. With 1,500 ms on both clocks, since is 1 and
            // release is 2.
            since = seconds(now - lockdown.since(), false);
            // Only alarm lockdowns auto-release; any other kind reports no countdown.
            release = lockdown.isAlarm() ? seconds(lockdown.autoReleaseAt() - now, true) : 0;
            source = lockdown.source();
        }
        // The first five entries are kept as the newest. subList is a view over the caller's list,
        // not a copy.
        List<AnonymousEvent> newest = events.size() > HubPayloads.MAX_EVENTS ? events.subList(0, HubPayloads.MAX_EVENTS) : events;
        return new HubPayloads.HubSnapshot(installationId, name, active, source, since, release,
                lockdownEnabled, members, owners, viewerLevel, admin, devices, newest, ok, message);
    }

    /// Whole seconds, clamped to non-negative and to int range (a far-future
    /// auto-release would otherwise wrap).
    private static int seconds(long millis, boolean roundUp) {
        // Zero or negative spans, such as a release time already passed, read as 0.
        if (millis <= 0) {
            return 0;
        }
        // Example: 2,000 ms gives 2 either way; 2,001 ms gives 3 rounded up and 2 rounded down.
        long s = roundUp ? (millis + 999L) / 1000L : millis / 1000L;
        // Example: 3,000,000,000,000 ms is 3,000,000,000 s, which is above Integer.MAX_VALUE and
        // clamps to 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, s);
    }
}
