package za.co.weldedor.nerosecurity.notice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.DeviceIds;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.platform.VersionCompat;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Notices before recording.
 *
 * <p>Every {@code noticeCheckIntervalTicks} ticks, while a player's position is inside an
 * installation's monitored area ({@link InstallationAreas}) and that installation
 * <em>records</em> them, a translatable overlay names that installation. Once per player per
 * installation, per server session (the map clears on server start/stop and on logout).
 */
public final class RecordingNotice {
    private RecordingNotice() {
    }

    /** Translatable overlay key. */
    public static final String KEY = "notice.nerosecurity.recording";

    /**
     * Ensures the server hooks are registered once, however many times init is called.
     */
    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    /** installation ids already noticed, per player, this server session. */
    private static final Map<UUID, Set<UUID>> NOTICED = new ConcurrentHashMap<>();

    public static void init() {
        if (!INITIALISED.compareAndSet(false, true)) return;
        // Session state is cleared on server start/stop; everything is registered inside the
        // single-init guard so a re-init cannot double up.
        ServerHooks.onStarted(server -> {
            NOTICED.clear();
            // The area cache is static and outlives a server, so it is rebuilt against the new
            // server's installation store.
            InstallationAreas.invalidateAll();
        });
        ServerHooks.onStopping(server -> NOTICED.clear());
        // Dropping the player's set on logout means they are noticed again after rejoining.
        ServerHooks.onPlayerLeave(player -> NOTICED.remove(player.getUUID()));
        ServerHooks.onTick(RecordingNotice::tick);
        // permadelete: an erased player starts fresh and is noticed again in monitored areas
        SecurityData.addStore(ERASER);
    }

    /**
     * Forgets every installation {@code player} has been noticed for this session, so the notice
     * shows again in their next monitored area. Safe from any thread (single map op).
     */
    public static void forget(UUID player) {
        if (player != null) NOTICED.remove(player);
    }

    /**
     * Whether the player still holds notice state for any installation (state must die with the
     * erased player).
     */
    public static boolean holdsAnyFor(UUID player) {
        return player != null && NOTICED.containsKey(player);
    }

    /**
     * The notice store's {@link SecurityData.StoreEraser} — the permadelete hook, registered via
     * {@link #init}. Erasing forgets the player's noticed state; there is nothing to back up.
     */
    static final SecurityData.StoreEraser ERASER = new SecurityData.StoreEraser() {
        @Override
        public String name() {
            return "notices";
        }

        @Override
        public void erase(MinecraftServer server, UUID player) {
            forget(player);
        }

        // Notice state is session-only and never persisted, so there is nothing to back up.
        @Override
        public void backupNow(MinecraftServer server) {
        }
    };

    private static void tick(MinecraftServer server) {
        // Clamped to at least 1 so that a zero or negative config cannot make the modulo divide by
        // zero. An interval of 20 checks once every 20 server ticks.
        int interval = Math.max(1, NeroSecurityConfig.noticeCheckIntervalTicks());
        if (server.getTickCount() % interval != 0) return;
        boolean audit = NeroSecurityConfig.isAuditLogEnabled();
        boolean cameras = NeroSecurityConfig.isCamerasEnabled();
        // The store is fetched lazily, only once some player stands in an area they have not yet
        // been noticed for.
        SecurityInstallations store = null;
        // Players grouped by dimension so each dimension's areas are computed once per tick.
        Map<Identifier, List<InstallationAreas.Area>> byDimension = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Identifier dimension = player.level().dimension().identifier();
            // This map lives for one tick only, so each dimension's areas are read once per tick
            // regardless of player count.
            List<InstallationAreas.Area> areas = byDimension.computeIfAbsent(
                    dimension, dim -> InstallationAreas.areas(server, dim));
            for (InstallationAreas.Area area : areas) {
                if (!area.box().contains(player.position())) continue;
                // The player's set is created before the records check. holdsAnyFor therefore
                // turns true once a player enters any area, even if nothing was shown.
                Set<UUID> seen = NOTICED.computeIfAbsent(player.getUUID(), u -> ConcurrentHashMap.newKeySet());
                if (seen.contains(area.installationId())) continue;
                if (store == null) store = SecurityInstallations.get(server);
                Installation installation = store.byId(area.installationId()).orElse(null);
                // A deleted or non-recording installation is skipped without being marked. It is
                // checked again next interval and noticed if it starts recording.
                if (installation == null || !records(installation, audit, cameras)) continue;
                // Marked only when the overlay is about to be sent, so each installation is shown
                // at most once per player per session.
                seen.add(area.installationId());
                VersionCompat.overlay(player,
                        Component.translatable(KEY, installation.name()));
            }
        }
    }

    /**
     * Notices {@code player} about {@code installation} before an action of theirs is logged:
     * the same {@link #KEY} overlay the standing-in-area tick sends, shown only if the
     * installation records and the player has not yet been noticed for it this session
     * ({@link #markNoticed} shares the per-player set with the tick).
     */
    public static void noticeBeforeLogging(ServerPlayer player, Installation installation) {
        if (player == null || installation == null) return;
        try {
            if (!records(installation,
                    NeroSecurityConfig.isAuditLogEnabled(), NeroSecurityConfig.isCamerasEnabled())) return;
            // This is true only on the first mark. Because the set is shared with the tick, the
            // overlay appears once per installation, whichever path reaches it first.
            if (markNoticed(player.getUUID(), installation.id())) {
                VersionCompat.overlay(player,
                        Component.translatable(KEY, installation.name()));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // A corrupt installation or a failing overlay must not break the gameplay action that
            // called here; other Error subtypes still propagate.
        }
    }

    /**
     * Resolves {@code actor} to an online player and notices them as above; does nothing if any
     * argument is null or the player is not online.
     */
    public static void noticeBeforeLogging(@Nullable MinecraftServer server,
            @Nullable UUID actor, @Nullable Installation installation) {
        if (server == null || actor == null || installation == null) return;
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(actor);
            if (player != null) noticeBeforeLogging(player, installation);
        } catch (RuntimeException | LinkageError ignored) {
            // Best effort: the calling action must not depend on the notice succeeding.
        }
    }

    /** The shared per-player-per-installation noticed set; {@code true} only on the first mark. */
    static boolean markNoticed(UUID player, UUID installation) {
        // Concurrent sets let the tick and callers on other threads add marks without extra
        // locking.
        return NOTICED.computeIfAbsent(player, u -> ConcurrentHashMap.newKeySet()).add(installation);
    }

    /** Test support: clears the noticed map so tests isolate from one another. */
    static void resetForTests() {
        NOTICED.clear();
    }

    /**
     * Whether {@code installation} RECORDS — the notice-worthy condition: always when the Audit Log
     * is enabled, otherwise only when cameras are enabled and the installation has a sensor.
     * Pure of its inputs so it is unit-testable.
     */
    public static boolean records(Installation installation, boolean auditLogEnabled, boolean camerasEnabled) {
        if (installation == null) return false;
        // With the audit log on, every installation records, whatever devices it has.
        if (auditLogEnabled) return true;
        if (!camerasEnabled) return false;
        // Only device block ids count here. With cameras on but no sensor device, the installation
        // does not record.
        for (Identifier block : installation.devices().values()) {
            if (DeviceIds.isSensor(block)) return true;
        }
        return false;
    }

    /** Test support: how many players are currently remembered (so permadelete leaves none). */
    static int rememberedPlayers() {
        return NOTICED.size();
    }
}
