package za.co.weldedor.nerosecurity.compat.nerospace;

import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * Station bridge. Only active when Nerospace is loaded and a
 * {@link NerospaceBridge} provider is found through {@link ServiceLoader};
 * NeroSecurity runs identically without it.
 */
public final class NerospaceCompat {

    public static final String MOD_ID = "nerospace";

    /**
     * The volatile fields let other threads see what init() stored without taking the lock; only
     * init() is synchronized.
     */
    @Nullable
    private static volatile NerospaceBridge bridge;

    private static volatile boolean initialised;
    private static volatile boolean warned;

    private NerospaceCompat() {}

    /**
     * Looks up the provider once; later calls do nothing.
     */
    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // This is set before the mod check and the lookup, so an absent mod or a failed lookup is
        // never retried.
        initialised = true;

        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }
        try {
            // Only the first provider is used. The lookup uses this class's loader, so the
            // provider must be visible to it.
            bridge = ServiceLoader.load(
                            NerospaceBridge.class,
                            NerospaceCompat.class.getClassLoader())
                    .findFirst()
                    .orElse(null);
        } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
            // A provider that will not load costs the feature, never the mod.
            bridge = null;
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Could not hook Nerospace ({}); station bindings stay inert.",
                    e.getClass().getSimpleName());
            return;
        }

        if (bridge == null) {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] Nerospace is installed but this build has no station integration; station bindings stay inert.");
            return;
        }

        NeroSecurityCommon.LOGGER.info(
                "[NeroSecurity] Nerospace found; installations can be bound to a station.");
    }

    /**
     * @return the provider, or {@code null} when none was found. Present even
     *     when {@link #isActive()} is {@code false}.
     */
    @Nullable
    public static NerospaceBridge bridgeOrNull() {
        // This ignores the config switch; callers that must respect it go through isActive().
        return bridge;
    }

    public static boolean isLoaded() {
        return bridge != null;
    }

    public static boolean isActive() {
        // The config is read on every call, so turning the integration off takes effect without
        // re-running init().
        return bridge != null && NeroSecurityConfig.isNerospaceIntegrationEnabled();
    }

    /**
     * Each read below treats a failing bridge as absent and answers as if the
     * integration were off.
     */
    public static boolean ownedBy(@Nullable MinecraftServer server, int station, UUID player) {
        NerospaceBridge nerospaceBridge = active();
        // The station is a primitive int, so only the player needs a null check.
        if (nerospaceBridge == null || player == null) {
            return false;
        }
        try {
            return nerospaceBridge.ownedBy(server, station, player);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    public static List<Integer> stationsOwnedBy(@Nullable MinecraftServer server, UUID player) {
        NerospaceBridge nerospaceBridge = active();
        if (nerospaceBridge == null || player == null) {
            return List.of();
        }
        try {
            List<Integer> out = nerospaceBridge.stationsOwnedBy(server, player);
            // A null element makes List.copyOf throw; the catch turns that into an empty list and
            // a warning.
            return out == null ? List.of() : List.copyOf(out);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return List.of();
        }
    }

    @Nullable
    private static NerospaceBridge active() {
        return isActive() ? bridge : null;
    }

    private static void warn(Throwable e) {
        // Only the first failure is logged. warned is never reset, so later failures are silent.
        if (!warned) {
            warned = true;
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Nerospace bridge failed ({}); treating it as absent for that call.",
                    e.getClass().getSimpleName());
        }
    }
}
