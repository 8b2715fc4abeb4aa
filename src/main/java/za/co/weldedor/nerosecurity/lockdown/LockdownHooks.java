package za.co.weldedor.nerosecurity.lockdown;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Fan-out hook called whenever an installation's lockdown changes state:
 * entered, or cleared.
 *
 * <h2>Isolation</h2>
 *
 * <p>One fault must not silence the others: an escaping
 * {@link RuntimeException} / {@link LinkageError} from a listener is
 * swallowed, logged once per listener class, and iteration continues.
 * The listener list is a {@link CopyOnWriteArrayList}, so registering
 * while firing is safe.
 */
public final class LockdownHooks {

    @FunctionalInterface
    public interface LockdownHook {
        /**
         * @param server  the server, possibly {@code null}
         * @param active  {@code true} when lockdown just ENTERED,
         *                {@code false} when it just cleared
         */
        void onLockdown(MinecraftServer server, Installation installation, boolean active);
    }

    /**
     * The for loop in fire walks a snapshot. A hook registered mid-fire is first called on the
     * next fire, and one removed mid-fire still runs this time.
     */
    private static final List<LockdownHook> HOOKS = new CopyOnWriteArrayList<>();

    /** Classes already warned about, so a failing listener logs once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private LockdownHooks() {
    }

    /** Subscribe a listener; registering the same listener twice is a no-op. */
    public static void register(LockdownHook hook) {
        // A null hook is rejected here, so it never enters the list.
        if (hook == null) {
            throw new IllegalArgumentException("hook must not be null");
        }
        // Duplicates are judged by the hook's equals.
        if (!HOOKS.contains(hook)) {
            HOOKS.add(hook);
        }
    }

    /**
     * Unsubscribe a previously-registered listener.
     *
     * @return {@code true} if the listener was registered and was removed
     */
    public static boolean unregister(LockdownHook hook) {
        // A hook that was never registered, or a null, returns false and changes nothing.
        return HOOKS.remove(hook);
    }

    /**
     * Fire every listener with a lockdown-state transition.
     *
     * @param server       the server, possibly {@code null} (see {@link LockdownHook})
     * @param installation the installation that changed; nothing fires when
     *                     it is {@code null}
     * @param active       entered (true) or cleared (false)
     */
    public static void fire(MinecraftServer server, Installation installation, boolean active) {
        // Hooks therefore always receive a non-null installation. The server may still be null.
        if (installation == null) {
            return;
        }
        for (LockdownHook hook : HOOKS) {
            try {
                hook.onLockdown(server, installation, active);
            } catch (RuntimeException | LinkageError e) {
                // Fault isolation: one bad listener must not silence the rest.
                // Warn once per offending listener class.
                String offender = hook.getClass().getName();
                // The set is static and never cleared, and it is keyed by class name. After the
                // first warning, every later failure of that class, from any instance, stays
                // silent.
                if (WARNED.add(offender)) {
                    NeroSecurityCommon.LOGGER.warn(
                            "[NeroSecurity] lockdown hook {} failed ({}); others still ran.",
                            offender, e.getClass().getName());
                }
            }
        }
    }
}
