/*
 * Discovers claim providers once and answers whether a player may interact or build at a place.
 * init looks for a known claim mod, loads ClaimProvider services through ServiceLoader and
 * publishes them as an immutable list. The public checks consult that list only while isActive,
 * and allow everything otherwise. Every provider must agree, and a missing argument, a null
 * provider or a thrown error counts as a refusal. Failures are logged once per provider id.
 */
package za.co.weldedor.nerosecurity.compat.claims;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.platform.Services;

public final class ClaimsCompat {

    public static final List<String> KNOWN_CLAIM_MODS = List.of(
            "openpartiesandclaims");

    /**
     * Empty until init publishes what it found; volatile so readers see the published list without
     * taking the init lock.
     */
    private static volatile List<ClaimProvider> providers = List.of();

    /**
     * Set before any work, so a failed or fruitless first attempt is never repeated.
     */
    private static volatile boolean initialised;

    /**
     * Provider ids already warned about; never cleared, so each id logs at most one failure
     * warning per process.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private ClaimsCompat() {}

    public static synchronized void init() {
        if (initialised) return;
        initialised = true;

        // Providers are searched for only when at least one listed claim mod is loaded; otherwise
        // providers stays empty and every public check allows.
        boolean anyInstalled = false;
        for (String mod : KNOWN_CLAIM_MODS) {
            anyInstalled |= Services.PLATFORM.isModLoaded(mod);
        }
        if (!anyInstalled) {
            return;
        }

        List<ClaimProvider> found = new ArrayList<>();
        try {
            // The outer catch covers failures of the lookup itself; whatever was added to found
            // before such a failure is still published below.
            Iterator<ClaimProvider> it = ServiceLoader.load(ClaimProvider.class, ClaimsCompat.class.getClassLoader()).iterator();
            // A provider that fails to load is skipped; the rest are still tried.
            while (true) {
                try {
                    if (!it.hasNext()) break;
                    ClaimProvider provider = it.next();
                    if (provider != null) found.add(provider);
                } catch (ServiceConfigurationError | LinkageError bad) {
                    NeroSecurityCommon.LOGGER.debug(
                            "[NeroSecurity] skipped a claim provider ({})",
                            bad.getClass().getSimpleName());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] Could not load claim providers ({}); claims are not consulted.",
                    e.getClass().getSimpleName());
        }
        // Null entries are kept out above, since List.copyOf rejects them.
        providers = List.copyOf(found);

        if (providers.isEmpty()) {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] A claim mod is installed but this build has no claim integration for it; claims are not consulted.");
        } else {
            NeroSecurityCommon.LOGGER.info(
                    "[NeroSecurity] {} claim provider(s) active; claimed land can refuse access.", providers.size());
        }
    }

    public static List<ClaimProvider> providers() {
        return providers;
    }

    /**
     * Config is read on each call, so toggling the integration applies at once.
     */
    public static boolean isActive() {
        return !providers.isEmpty() && NeroSecurityConfig.isClaimsIntegrationEnabled();
    }

    public static boolean mayInteract(@Nullable MinecraftServer server, Identifier dimension, BlockPos pos, UUID actor) {
        return !isActive() || mayInteract(providers, server, dimension, pos, actor);
    }

    public static boolean mayBuild(@Nullable MinecraftServer server, Identifier dimension, int chunkX, int chunkZ, Set<UUID> owners) {
        return !isActive() || mayBuild(providers, server, dimension, chunkX, chunkZ, owners);
    }

    /**
     * A null or empty list allows because nothing can object, while a missing dimension, position
     * or actor refuses.
     */
    public static boolean mayInteract(List<ClaimProvider> list, @Nullable MinecraftServer server,
                                      Identifier dimension, BlockPos pos, UUID actor) {
        if (list == null || list.isEmpty()) {
            return true;
        }

        if (dimension == null || pos == null || actor == null) {
            return false;
        }
        // Every provider must allow; a failing provider counts as a refusal.
        for (ClaimProvider provider : list) {
            if (provider == null) return false;

            try {
                if (!provider.mayInteract(server, dimension, pos, actor)) {
                    return false;
                }
            } catch (RuntimeException | LinkageError bad) {
                // Logs at most once per provider id, but the refusal is returned on every failure.
                warnOnce(provider, bad);
                return false;
            }
        }
        return true;
    }

    public static boolean mayBuild(List<ClaimProvider> list, @Nullable MinecraftServer server,
                                   Identifier dimension, int chunkX, int chunkZ, Set<UUID> owners) {
        if (list == null || list.isEmpty()) {
            return true;
        }

        // An empty owner set also returns false, since the loop finds nobody.
        if (owners == null) {
            return false;
        }
        // Checked at the chunk's centre column; one owner with access is enough.
        BlockPos centre = new BlockPos((chunkX << 4) + 8, 0, (chunkZ << 4) + 8);
        for (UUID owner : owners) {
            // Null and tombstone owners are skipped, so a set holding only those refuses; a
            // provider failing for one owner refuses just that owner, and the next owner is still
            // tried.
            if (owner == null || Installation.TOMBSTONE_OWNER.equals(owner)) continue;
            if (mayInteract(list, server, dimension, centre, owner)) {
                return true;
            }
        }
        return false;
    }

    private static void warnOnce(ClaimProvider provider, Throwable e) {
        String id;
        try {
            // String.valueOf turns a null id into the text null; if id() itself throws, the
            // class's simple name is used instead.
            id = String.valueOf(provider.id());
        } catch (RuntimeException | LinkageError ignored) {
            id = provider.getClass().getSimpleName();
        }
        if (WARNED.add(id)) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] claim provider {} failed ({}); treating the position as claimed against the player.",
                    id, e.getClass().getSimpleName());
        }
    }
}
