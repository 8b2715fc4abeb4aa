package za.co.weldedor.nerosecurity.compat.factions;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.block.field.FieldPassability;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * Faction bridge. Only active when NeroFactions is loaded and a
 * {@link FactionsBridge} provider is found through {@link ServiceLoader};
 * NeroSecurity runs identically without it.
 */
public final class FactionsCompat {

    public static final String MOD_ID = "nerofactions";

    /** The threshold channel whose crossings mean a reputation tier moved. */
    public static final Identifier REPUTATION_TIER = Identifier.fromNamespaceAndPath(
            MOD_ID, "reputation_tier");

    /**
     * The volatile fields let other threads see what init() stored without taking the lock; only
     * init() is synchronized.
     */
    @Nullable
    private static volatile FactionsBridge bridge;

    private static volatile boolean initialised;
    private static volatile boolean warned;

    private FactionsCompat() {}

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
                            FactionsBridge.class,
                            FactionsCompat.class.getClassLoader())
                    .findFirst()
                    .orElse(null);
        } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
            // A provider that will not load costs the feature, never the mod.
            bridge = null;
            // Only the exception's class name is logged, not its message or stack.
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Could not hook NeroFactions ({}); faction bindings stay inert.",
                    e.getClass().getSimpleName());
            return;
        }

        // Only a successful lookup reaches the listener registration below, and the initialised
        // guard makes that happen at most once.
        if (bridge == null) {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] NeroFactions is installed but this build has no faction integration; faction bindings stay inert.");
            return;
        }

        // A reputation tier change can change field passability.
        ThresholdEvents.onSourcedCrossing(event -> {
            // A null event or crossing is skipped; only crossings on REPUTATION_TIER bump
            // passability.
            if (event != null && event.crossing() != null
                    && REPUTATION_TIER.equals(event.crossing().channel())) {
                FieldPassability.bump();
            }
        });

        NeroSecurityCommon.LOGGER.info(
                "[NeroSecurity] NeroFactions found; installations can be bound to a faction.");
    }

    /**
     * @return the provider, or {@code null} when none was found. Present even
     *     when {@link #isActive()} is {@code false}.
     */
    @Nullable
    public static FactionsBridge bridgeOrNull() {
        // This ignores the config switch; callers that must respect it go through isActive().
        return bridge;
    }

    public static boolean isLoaded() {
        return bridge != null;
    }

    public static boolean isActive() {
        // The config is read on every call, so turning the integration off takes effect without
        // re-running init().
        return bridge != null && NeroSecurityConfig.isFactionsIntegrationEnabled();
    }

    /**
     * Each read below treats a failing bridge as absent and answers as if the
     * integration were off.
     */
    public static boolean isMember(@Nullable MinecraftServer server, UUID player, Identifier faction) {
        FactionsBridge factionsBridge = active();
        // A null player or faction answers false without calling the bridge.
        if (factionsBridge == null || player == null || faction == null) {
            return false;
        }
        try {
            return factionsBridge.isMember(server, player, faction);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    public static Set<Identifier> membershipsOf(@Nullable MinecraftServer server, UUID player) {
        FactionsBridge factionsBridge = active();
        if (factionsBridge == null || player == null) {
            return Set.of();
        }
        try {
            Set<Identifier> out = factionsBridge.membershipsOf(server, player);
            // Set.copyOf throws NullPointerException on a null element; that is caught below and
            // yields an empty set.
            return out == null ? Set.of() : Set.copyOf(out);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return Set.of();
        }
    }

    /**
     * @return the tier, or {@code null} when there is none, the integration is
     *     off, or the bridge failed.
     */
    @Nullable
    public static FactionsBridge.Tier tierOf(@Nullable MinecraftServer server, UUID player, Identifier faction) {
        FactionsBridge factionsBridge = active();
        if (factionsBridge == null || player == null || faction == null) {
            return null;
        }
        try {
            return factionsBridge.tierOf(server, player, faction);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    @Nullable
    private static FactionsBridge active() {
        return isActive() ? bridge : null;
    }

    private static void warn(Throwable e) {
        // Only the first failure is logged. warned is never reset, so later failures are silent.
        if (!warned) {
            warned = true;
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] NeroFactions bridge failed ({}); treating it as absent for that call.",
                    e.getClass().getSimpleName());
        }
    }
}
