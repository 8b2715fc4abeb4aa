/*
 * Holds the single colony bridge, found once by init through ServiceLoader when the colony mod is
 * loaded, and wraps its calls. Each wrapper uses the bridge only while isActive, which also needs
 * the config switch, and turns null input, a null answer or a thrown error into a neutral result:
 * false, STRANGER or null. Failures are logged once per process.
 */
package za.co.weldedor.nerosecurity.compat.colonies;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.platform.Services;

public final class ColoniesCompat {

    public static final String MOD_ID = "nerocolonies";

    /**
     * Stays null when the mod is absent, the lookup fails or no service is registered; volatile so
     * the value set under the init lock is seen by other threads.
     */
    @Nullable
    private static volatile ColoniesBridge bridge;

    private static volatile boolean initialised;

    private static volatile boolean warned;

    private ColoniesCompat() {}

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // Set first, so init runs its lookup at most once even if that lookup fails.
        initialised = true;

        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }

        try {
            // findFirst uses only the first registered bridge; any others are ignored.
            bridge = ServiceLoader.load(ColoniesBridge.class, ColoniesCompat.class.getClassLoader())
                    .findFirst()
                    .orElse(null);
        } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
            bridge = null;
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Could not hook NeroColonies ({}); colony bindings stay inert.",
                    e.getClass().getSimpleName());
            return;
        }

        if (bridge == null) {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] NeroColonies is installed but this build has no colony integration; colony bindings stay inert.");
        } else {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] NeroColonies found; installations can be bound to a colony.");
        }
    }

    @Nullable
    public static ColoniesBridge bridgeOrNull() {
        return bridge;
    }

    /**
     * Unlike isActive, this ignores the config switch.
     */
    public static boolean isLoaded() {
        return bridge != null;
    }

    public static boolean isActive() {
        return bridge != null && NeroSecurityConfig.isColoniesIntegrationEnabled();
    }

    public static boolean exists(@Nullable MinecraftServer server, UUID colony) {
        // Config is rechecked on every call through active(), so disabling the integration takes
        // effect at once.
        ColoniesBridge b = active();
        if (b == null || colony == null) {
            return false;
        }
        try {
            return b.exists(server, colony);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    public static ColoniesBridge.Role roleOf(@Nullable MinecraftServer server, UUID colony, UUID player) {
        ColoniesBridge b = active();
        if (b == null || colony == null || player == null) {
            return ColoniesBridge.Role.STRANGER;
        }
        try {
            ColoniesBridge.Role role = b.roleOf(server, colony, player);
            // A bridge answering null is treated as STRANGER.
            return role == null ? ColoniesBridge.Role.STRANGER : role;
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return ColoniesBridge.Role.STRANGER;
        }
    }

    @Nullable
    public static UUID colonyAt(ServerLevel level, BlockPos pos) {
        ColoniesBridge b = active();
        if (b == null || level == null || pos == null) {
            return null;
        }
        try {
            return b.colonyAt(level, pos);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    @Nullable
    private static ColoniesBridge active() {
        return isActive() ? bridge : null;
    }

    /**
     * One flag for all three wrappers and never reset, so only the first failure of any kind is
     * logged.
     */
    private static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] NeroColonies bridge failed ({}); treating it as absent for that call.",
                    e.getClass().getSimpleName());
        }
    }
}
