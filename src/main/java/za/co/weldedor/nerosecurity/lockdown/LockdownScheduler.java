package za.co.weldedor.nerosecurity.lockdown;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationService;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Drives timed lockdown auto-release: every {@value #INTERVAL_TICKS} ticks
 * it hands each installation whose lockdown is due for release to
 * {@link InstallationService#autoRelease}. It rides the {@link ServerHooks}
 * tick subscription.
 */
public final class LockdownScheduler {

    /** The sweep interval, in ticks. */
    public static final int INTERVAL_TICKS = 20;

    /**
     * compareAndSet lets exactly one of several concurrent init calls subscribe.
     */
    private static final AtomicBoolean INITIALISED = new AtomicBoolean();

    private LockdownScheduler() {
    }

    /** Subscribe the sweep to the server tick. Idempotent. */
    public static void init() {
        if (INITIALISED.compareAndSet(false, true)) {
            ServerHooks.onTick(LockdownScheduler::tick);
        }
    }

    private static void tick(MinecraftServer server) {
        // Sweeps run at tick counts 0, 20, 40 and so on. A due release can therefore wait up to 19
        // ticks beyond its time.
        if (server.getTickCount() % INTERVAL_TICKS != 0) {
            return;
        }
        // Master switch read on every sweep; while it is off nothing is released.
        if (!NeroSecurityConfig.isLockdownEnabled()) {
            return;
        }
        // One timestamp serves the whole sweep, so every installation is selected and released
        // against the same now.
        long now = System.currentTimeMillis();
        for (Installation installation : SecurityInstallations.get(server).dueForAutoRelease(now)) {
            InstallationService.autoRelease(server, installation, now);
        }
    }
}
