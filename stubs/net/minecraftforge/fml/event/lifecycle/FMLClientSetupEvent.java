// Stand-in for Forge's FMLClientSetupEvent: the client-side setup of each mod, on its mod bus group.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Listeners may run off the main thread; work that must run on it is handed to
 * {@link #enqueueWork}, which the loader runs on the main thread after the event.
 */
public final class FMLClientSetupEvent {
    private final Executor mainThread;

    /** Loader: the event, whose enqueued work goes to {@code mainThread}. */
    public FMLClientSetupEvent(Executor mainThread) {
        this.mainThread = mainThread;
    }

    /** The bus of this event in a mod's bus group. */
    public static EventBus<FMLClientSetupEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, FMLClientSetupEvent.class);
    }

    /** Runs {@code work} on the main thread after the event; a failure also reaches the loader. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainThread.execute(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
