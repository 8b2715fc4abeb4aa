package za.co.weldedor.nerosecurity.privacy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.telemetry.NeroSecurityTelemetry;

/**
 * Privacy actions for a player's own data: export it, and opt out of the audit trail. Exports are
 * limited to one per player per cooldown.
 */
public final class SecurityPrivacyActions implements PrivacyActions {

    public static final String KEY_EXPORTED_PATH = "command.nerosecurity.privacy.exported";
    public static final String KEY_EXPORT_FAILED = "command.nerosecurity.privacy.export_failed";
    public static final String KEY_EXPORT_WAIT = "command.nerosecurity.privacy.export_wait";
    public static final String KEY_OPTOUT_ON = "privacy.nerosecurity.optout.on";
    public static final String KEY_OPTOUT_OFF = "privacy.nerosecurity.optout.off";
    public static final String KEY_EXPORTED = "privacy.nerosecurity.exported";
    /**
     * Seconds are multiplied by 1000L so the product is a long; for example, 300 seconds gives
     * 300000 ms.
     */
    public static final SecurityPrivacyActions INSTANCE =
            new SecurityPrivacyActions(
                    System::currentTimeMillis,
                    () -> NeroSecurityConfig.privacyExportCooldownSeconds() * 1000L);

    private final LongSupplier clock;
    private final LongSupplier cooldownMs;
    /** Time of the last export per player, in clock milliseconds. */
    private final Map<UUID, Long> lastExport = new ConcurrentHashMap<>();

    SecurityPrivacyActions(LongSupplier clock, LongSupplier cooldownMs) {
        this.clock = clock;
        this.cooldownMs = cooldownMs;
    }

    @Override
    public boolean available() {
        return true;
    }

    /** Writes the player's own export, then tells them the path in chat. */
    @Override
    public Outcome export(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        UUID self = player.getUUID();
        // tryExport records the attempt before anything is written, so the failure path below has
        // to remove it again.
        long wait = tryExport(self, clock.getAsLong());
        if (wait > 0) {
            // The wait is rounded up to whole seconds: 1500 ms shows as 2 and 1 ms as 1, so a
            // waiting player never sees 0.
            return new Outcome(
                    false,
                    Component.translatable(
                            KEY_EXPORT_WAIT, (wait + 999L) / 1000L));
        }
        try {
            PrivacyExport.Result result =
                    PrivacyExport.export(
                            server,
                            self,
                            PrivacyOptOuts.get(server).isOptedOut(self),
                            ownAlerts(server, self));
            player.sendSystemMessage(
                    Component.translatable(
                            KEY_EXPORTED_PATH,
                            result.relativePath(),
                            result.owned(),
                            result.memberships(),
                            result.cards(),
                            result.auditRows(),
                            PrivacyExport.RETENTION_DAYS));
            return new Outcome(true, Component.translatable(KEY_EXPORTED));
        } catch (IOException | RuntimeException failure) {
            // Do not burn the player's window on a failure they did nothing to cause.
            lastExport.remove(self);
            // Only the exception's class name is logged and reported, not its message.
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] privacy export failed ({}).", failure.getClass().getName());
            NeroSecurityTelemetry.captureHandledException(
                    new IOException("Export failed: " + failure.getClass().getName()),
                    "privacy",
                    "export");
            return new Outcome(false, Component.translatable(KEY_EXPORT_FAILED));
        }
    }

    /** Sets the player's own opt-out. */
    @Override
    public Outcome setOptOut(ServerPlayer player, boolean optedOut) {
        MinecraftServer server = player.level().getServer();
        UUID self = player.getUUID();
        // The reply is success whichever value the store's set returns.
        applyOptOut(PrivacyOptOuts.get(server), self, optedOut);
        return new Outcome(
                true,
                Component.translatable(
                        optedOut ? KEY_OPTOUT_ON : KEY_OPTOUT_OFF));
    }

    /** Applies the opt-out to its persisted store. */
    static boolean applyOptOut(PrivacyOptOuts store, UUID self, boolean optedOut) {
        return store.set(self, optedOut);
    }

    /** Reports whether the player has opted out. */
    @Override
    public Status status(ServerPlayer player) {
        return new Status(PrivacyOptOuts.get(player.level().getServer()).isOptedOut(player.getUUID()));
    }

    /**
     * The anti-spam gate. Returns {@code 0} when an export is allowed (and records it), or the
     * remaining wait in milliseconds.
     */
    long tryExport(UUID player, long now) {
        // A negative cooldown counts as 0, which prunes every entry and lets every export through.
        long cooldown = Math.max(0L, cooldownMs.getAsLong());
        // Prune lapsed entries so the map cannot grow per distinct player over a long-lived server.
        lastExport.values().removeIf(at -> now - at >= cooldown);
        Long last = lastExport.get(player);
        // For example, with a 60000 ms cooldown, a last export at 10000 and now at 40000, this
        // returns 30000.
        if (last != null && now - last < cooldown) {
            return cooldown - (now - last);
        }
        // Recording happens here, so a call that returns 0 has already used up the player's
        // window.
        lastExport.put(player, now);
        return 0L;
    }

    /** Drops one player's rate-limit memory; {@code null} is ignored. */
    void forget(UUID player) {
        if (player != null) {
            lastExport.remove(player);
        }
    }

    /** The number of players currently rate-limited. */
    int trackedPlayers() {
        return lastExport.size();
    }

    /**
     * Whether the limiter currently holds anything about the player.
     *
     * @param player may be {@code null}, which reads as not-held
     */
    boolean holdsAnyFor(UUID player) {
        return player != null && lastExport.containsKey(player);
    }

    /**
     * This player's alerts that belong to this module; empty if the alert store cannot be reached.
     */
    static List<LinkAlert> ownAlerts(MinecraftServer server, UUID player) {
        // Any runtime failure or linkage error from the alert store gives an empty list, so the
        // export still runs without alerts.
        try {
            List<LinkAlert> out = new ArrayList<>();
            // Null entries and other modules' alerts are skipped; only "nerosecurity" alerts go
            // into the export.
            for (LinkAlert alert : LinkAlerts.get(server).list(player)) {
                if (alert != null && "nerosecurity".equals(alert.moduleId())) {
                    out.add(alert);
                }
            }
            return out;
        } catch (RuntimeException | LinkageError e) {
            return List.of();
        }
    }
}
