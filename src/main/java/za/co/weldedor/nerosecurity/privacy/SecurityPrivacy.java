package za.co.weldedor.nerosecurity.privacy;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.audit.AuditRecorder;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.data.SecurityData;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Wires the privacy features: opt-out and export erasers, the export contributor, the audit actor
 * policy, the privacy actions, and periodic purging of expired export files.
 */
public final class SecurityPrivacy {

    /** Guards against registering twice. */
    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    private SecurityPrivacy() {}

    /** Registers the hooks; safe to call repeatedly. */
    public static void init() {
        // Only the first caller wins the compare-and-set; later calls, including concurrent ones,
        // return without registering anything.
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }
        PrivacyOptOuts.registerEraser();
        // The directory function maps a null server to a null path instead of resolving it.
        SecurityData.addStore(
                exportsEraser(
                        server -> server == null ? null : PrivacyExport.directory(server),
                        SecurityPrivacyActions.INSTANCE));

        PlayerDataExport.register("nerosecurity", PrivacyExport::exportForCore);
        AuditRecorder.setActorPolicy(PrivacyOptOuts.policy());
        PrivacyActions.install(SecurityPrivacyActions.INSTANCE);
        ServerHooks.onStarted(SecurityPrivacy::purgeExports);
        ServerHooks.onTick(
                server -> {
                    // 1200 ticks per minute.
                    long interval =
                            Math.max(
                                    1L,
                                    NeroSecurityConfig.privacyPurgeIntervalMinutes() * 1200L);
                    // At 1200 ticks per minute, 5 minutes gives 6000 ticks. The max(1) keeps a
                    // zero or negative setting from dividing by zero in the modulo; such a setting
                    // purges every tick.
                    int tick = server.getTickCount();
                    // Tick 0 is skipped; the startup purge is done by onStarted.
                    if (tick > 0 && tick % interval == 0L) {
                        purgeExports(server);
                    }
                });
    }

    private static void purgeExports(MinecraftServer server) {
        int removed =
                PrivacyExport.purgeExpired(
                        PrivacyExport.directory(server), System.currentTimeMillis());
        // Nothing is logged when no file had expired.
        if (removed > 0) {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] export retention removed {} file(s).", removed);
        }
    }

    /**
     * Builds the store eraser that removes a player's export files and rate-limit memory.
     *
     * @param directory resolves the export directory, or {@code null}
     */
    static SecurityData.StoreEraser exportsEraser(
            Function<MinecraftServer, @Nullable Path> directory, SecurityPrivacyActions actions) {
        return new SecurityData.StoreEraser() {
            @Override
            public String name() {
                return "exports";
            }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                // The rate-limit memory is dropped before the files, so it is cleared even if the
                // delete throws.
                actions.forget(player);
                PrivacyExport.delete(directory.apply(server), player);
            }

            @Override
            public void backupNow(MinecraftServer server) {
                // Nothing to back up.
            }
        };
    }
}
