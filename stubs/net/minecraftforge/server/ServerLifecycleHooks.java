// Stand-in for Forge's ServerLifecycleHooks: the running server, and work handed to its thread.
package net.minecraftforge.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The server that runs now and its thread (the thread that started it). Work handed over from
 * another thread waits for the server thread; work handed over on the server thread runs at once.
 */
public final class ServerLifecycleHooks {
    private static volatile @Nullable MinecraftServer current;
    private static volatile @Nullable Thread serverThread;
    private static final Queue<Runnable> QUEUED = new ConcurrentLinkedQueue<>();

    private ServerLifecycleHooks() {
    }

    public static @Nullable MinecraftServer getCurrentServer() {
        return current;
    }

    /** Host: {@code server} runs from now on, on the calling thread (null: no server runs). */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        current = server;
        serverThread = server == null ? null : Thread.currentThread();
        if (server == null) {
            QUEUED.clear();
        }
    }

    /** Runs {@code work} on the server thread: now when called there, otherwise when the server runs its queue. */
    public static void execute(Runnable work) {
        if (Thread.currentThread() == serverThread) {
            work.run();
        } else {
            QUEUED.add(work);
        }
    }

    /** Host, on the server thread: runs the work handed over from other threads, in order. */
    public static void runQueuedWork() {
        for (Runnable next = QUEUED.poll(); next != null; next = QUEUED.poll()) {
            next.run();
        }
    }
}
