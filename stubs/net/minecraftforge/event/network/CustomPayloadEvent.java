// Stand-in for Forge's CustomPayloadEvent: a payload that arrived through a channel.
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /**
     * Where a payload came from. Handlers run on the network thread; {@link #enqueueWork} hands work
     * to the receiving side's main thread (the server thread, or the client thread).
     */
    public static final class Context {
        private final @Nullable ServerPlayer sender;
        private final Executor mainThread;
        private boolean handled;

        /** Channel: a payload from {@code sender} (null: from the server), whose work goes to {@code mainThread}. */
        public Context(@Nullable ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** The player who sent a payload to the server; null on the client. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }

        public boolean isServerSide() {
            return sender != null;
        }

        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean getPacketHandled() {
            return handled;
        }
    }
}
