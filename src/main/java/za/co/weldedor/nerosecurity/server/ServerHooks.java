/*
 * Keeps one static listener list per server event (started, stopping, tick, player join, player
 * leave), filled through the onX methods and run in registration order by the matching fireX
 * method. All five firings go through a shared fire loop, which skips a null argument and catches
 * a failing listener so the rest still run. A failure is logged once for each listener class. The
 * running server is held in a shared field: fireStarted sets it, fireStopping clears it, and
 * currentServer reads it.
 */
package za.co.weldedor.nerosecurity.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * Loader-neutral seam for explicit server lifecycle and player join/leave notifications.
 */
public final class ServerHooks {
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a listener registered while a hook is
     * firing is first called on the next fire.
     */
    private static final List<Started> STARTED = new CopyOnWriteArrayList<>();
    private static final List<Stopping> STOPPING = new CopyOnWriteArrayList<>();
    private static final List<Tick> TICK = new CopyOnWriteArrayList<>();
    private static final List<PlayerJoin> JOIN = new CopyOnWriteArrayList<>();
    private static final List<PlayerLeave> LEAVE = new CopyOnWriteArrayList<>();
    /**
     * Listener class names already warned about, shared across all hooks: a class that failed on
     * "tick" gets no second warning when it fails on "join".
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so any thread calling currentServer sees the latest write.
     */
    private static volatile @Nullable MinecraftServer current;

    private ServerHooks() {
    }

    public static @Nullable MinecraftServer currentServer() {
        return current;
    }

    public static void onStarted(Started listener) {
        STARTED.add(require(listener));
    }

    public static void onStopping(Stopping listener) {
        STOPPING.add(require(listener));
    }

    public static void onTick(Tick listener) {
        TICK.add(require(listener));
    }

    public static void onPlayerJoin(PlayerJoin listener) {
        JOIN.add(require(listener));
    }

    public static void onPlayerLeave(PlayerLeave listener) {
        LEAVE.add(require(listener));
    }

    public static void fireStarted(MinecraftServer server) {
        if (server != null) {
            // A null server leaves the previous value in place, and fire then returns without
            // calling any listener.
            current = server;
        }
        fire(STARTED, server, (listener, value) -> listener.on(value), "started");
    }

    public static void fireStopping(MinecraftServer server) {
        fire(STOPPING, server, (listener, value) -> listener.on(value), "stopping");
        // Cleared only after the stopping listeners have run, so they can still read
        // currentServer; it is cleared even when the server passed in is null.
        current = null;
    }

    public static void fireTick(MinecraftServer server) {
        fire(TICK, server, (listener, value) -> listener.on(value), "tick");
    }

    public static void firePlayerJoin(ServerPlayer player) {
        fire(JOIN, player, (listener, value) -> listener.on(value), "join");
    }

    public static void firePlayerLeave(ServerPlayer player) {
        fire(LEAVE, player, (listener, value) -> listener.on(value), "leave");
    }

    // A failing listener never stops the others; each listener class is warned about once.
    private static <L, A> void fire(List<L> listeners, A argument, Call<L, A> call, String hook) {
        // A null server or player makes the whole fire a no-op.
        if (argument == null) {
            return;
        }
        for (var listener : listeners) {
            try {
                call.run(listener, argument);
            } catch (RuntimeException | LinkageError e) {
                String listenerClass = listener.getClass().getName();
                // Set.add returns false for a class already recorded, so a listener failing every
                // tick logs one line.
                if (WARNED.add(listenerClass)) {
                    NeroSecurityCommon.LOGGER.warn(
                            "[NeroSecurity] server {} listener {} failed ({}); other listeners still ran.",
                            hook, listenerClass, e.getClass().getName());
                }
            }
        }
    }

    private static <T> T require(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        return listener;
    }

    /**
     * Package-private; clears listeners, warnings and the current server so each test starts
     * empty.
     */
    static void reset() {
        STARTED.clear();
        STOPPING.clear();
        TICK.clear();
        JOIN.clear();
        LEAVE.clear();
        WARNED.clear();
        current = null;
    }

    /**
     * Runs the shared fire loop with plain Consumers under the hook name "test".
     */
    static <A> void fireForTest(List<Consumer<A>> listeners, A argument) {
        fire(listeners, argument, Consumer::accept, "test");
    }

    @FunctionalInterface
    public interface Started {
        void on(MinecraftServer server);
    }

    @FunctionalInterface
    public interface Stopping {
        void on(MinecraftServer server);
    }

    @FunctionalInterface
    public interface Tick {
        void on(MinecraftServer server);
    }

    @FunctionalInterface
    public interface PlayerJoin {
        void on(ServerPlayer player);
    }

    @FunctionalInterface
    public interface PlayerLeave {
        void on(ServerPlayer player);
    }

    @FunctionalInterface
    private interface Call<L, A> {
        void run(L listener, A argument);
    }
}
