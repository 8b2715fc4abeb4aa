// Stand-in for Fabric API's ServerPlayConnectionEvents: a player joining or leaving the server.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host fires JOIN once a player is in the world and DISCONNECT when they leave, each with the
 * player's {@link Connection}.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, server) -> {
        for (Join listener : listeners) {
            listener.onPlayReady(handler, sender, server);
        }
    });

    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, server);
        }
    });

    private ServerPlayConnectionEvents() {
    }

    /** One player's connection; a sender for it is {@link #sender()}. */
    public static final class Connection {
        public final ServerPlayer player;

        public Connection(ServerPlayer player) {
            this.player = player;
        }

        /** Sends payloads to this connection's player through {@link ServerPlayNetworking}. */
        public PacketSender sender() {
            return payload -> ServerPlayNetworking.send(player, payload);
        }
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(Connection handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(Connection handler, MinecraftServer server);
    }
}
