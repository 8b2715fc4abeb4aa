package za.co.weldedor.nerosecurity.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.data.PlayerDataEraser;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * Wires NeroSecurity into the player-data erasure framework
 * ({@link PlayerDataErasure}).
 *
 * <p>NeroSecurity owns world-side security state that the framework cannot
 * reach on its own. A single {@link PlayerDataEraser} is registered with the
 * framework; it forwards each erasure to every store contributed via
 * {@link #addStore}, isolating each store so one failing step does not stop the
 * rest.
 */
public final class SecurityData {

    /** A world-side security store able to erase one player's rows synchronously. */
    public interface StoreEraser {
        String name();

        /** Forget everything about {@code player} from this store, synchronously. */
        void erase(MinecraftServer server, UUID player);

        /** Persist the erasure immediately. */
        void backupNow(MinecraftServer server);
    }

    /**
     * Copy-on-write so eraseAll can iterate while stores are added or removed on other threads
     * without a ConcurrentModificationException; each loop walks a snapshot.
     */
    private static final List<StoreEraser> STORES = new CopyOnWriteArrayList<>();

    /** The single erasure hook registered with the framework. */
    private static final PlayerDataEraser ERASER = SecurityData::eraseAll;

    /**
     * Guards init so the hook reaches the framework only once, even under repeated or concurrent
     * calls.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private SecurityData() {
    }

    /**
     * Registers the erasure hook. Idempotent.
     */
    public static void init() {
        if (REGISTERED.compareAndSet(false, true)) {
            PlayerDataErasure.register(ERASER);
            NeroSecurityCommon.LOGGER.debug("[NeroSecurity] data-erasure hook registered ({} store(s))", STORES.size());
        }
    }

    /** Contributes a world-side store; a repeat registration of the same store is ignored. */
    public static void addStore(StoreEraser store) {
        if (store == null) {
            throw new IllegalArgumentException("A security store eraser must not be null");
        }
        // Duplicates are detected by equals, so two distinct eraser objects for the same store are
        // both kept.
        if (!STORES.contains(store)) {
            STORES.add(store);
        }
    }

    /** Withdraws a store; reports whether it was previously contributed. */
    public static boolean removeStore(StoreEraser store) {
        return STORES.remove(store);
    }

    /** The number of registered stores. */
    public static int storeCount() {
        return STORES.size();
    }

    /** The hook registered with the framework. */
    public static PlayerDataEraser eraser() {
        return ERASER;
    }

    /**
     * Each store is erased and then persisted in turn. A failing store is counted and skipped, so
     * the remaining stores still run.
     */
    private static void eraseAll(MinecraftServer server, UUID player) {
        int failed = 0;
        for (StoreEraser store : STORES) {
            try {
                store.erase(server, player);
                // With no server, only the erase runs and backupNow is skipped.
                if (server != null) {
                    store.backupNow(server);
                }
            } catch (RuntimeException | LinkageError e) {
                failed++;
                NeroSecurityCommon.LOGGER.warn(
                        "[NeroSecurity] erasure step for store '{}' failed ({}); continuing with the rest.",
                        store.name(),
                        e.getClass().getName());
            }
        }
        // For example, one of three stores throwing ends in "1 of 3 store(s) failed". The total is
        // read at throw time.
        if (failed > 0) {
            // Report the incomplete erasure instead of treating it as a success.
            throw new IllegalStateException(
                    "NeroSecurity erasure incomplete: " + failed + " of " + STORES.size() + " store(s) failed");
        }
    }
}
