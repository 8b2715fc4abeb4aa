// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The one client of this process. The host names the player the client plays as with
 * {@link #setPlayer}; payloads the server sends to that player reach the receivers here, and
 * {@link #send} carries a payload to the server's receiver as sent by that player.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile @Nullable ServerPlayer player;
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();

    private ClientPlayNetworking() {
    }

    /** Registers the receiver of {@code type}; false (and the old one kept) when it already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Sends {@code payload} to the server as the client's player; fails when no client player is set
     * or its type is not registered client-to-server.
     */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer sender = player;
        if (sender == null) {
            throw new IllegalStateException("No client is connected");
        }
        ServerPlayNetworking.deliver(sender, PayloadTypeRegistry.playC2S().roundTrip(payload));
    }

    /** Host: the player the client plays as, or null when no client is connected. */
    public static void setPlayer(@Nullable ServerPlayer clientPlayer) {
        player = clientPlayer;
    }

    /**
     * Queues a payload the server sent to {@code target} for its client receiver, when {@code target}
     * is the client's player and the type has a receiver; otherwise it is dropped. The client
     * handles queued payloads on its own thread, in {@link #flush()}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ServerPlayer target, T payload) {
        ServerPlayer clientPlayer = player;
        if (clientPlayer == null || clientPlayer != target) {
            return;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            PENDING.add(() -> handler.receive(payload, new Context(clientPlayer)));
        }
    }

    /** Host: the client handles the payloads that arrived, in order. */
    public static void flush() {
        for (Runnable next = PENDING.poll(); next != null; next = PENDING.poll()) {
            next.run();
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client a payload arrived at: its player. */
    public record Context(Player player) {
    }
}
